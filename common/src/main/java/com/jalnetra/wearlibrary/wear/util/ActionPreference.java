package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.preference.Preference;

/**
 * A preferences-list row that runs an action when tapped instead of editing a stored value.
 * WearPreferencesActivityBase runs the action from its default click handling.
 */
public class ActionPreference extends Preference {

    private Runnable action;

    public ActionPreference(Context context) {
        super(context);
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    /**
     * Does nothing while no action is set.
     */
    public void runAction() {
        if (action != null) {
            action.run();
        }
    }
}
