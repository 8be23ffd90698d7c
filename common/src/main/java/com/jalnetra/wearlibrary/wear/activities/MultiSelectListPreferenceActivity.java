/*
 * Shows a checkbox list for picking several values of one preference, and is started for a result
 * through show. show packs the current selection, parallel value and label arrays, an icon bitmap
 * and the preference and file names into the intent. getPreferences turns those extras into one
 * checkbox per label, and onPreferenceChanged reads the checkboxes back. Each change stores the
 * set of all checked values under the preference name, not under the key of the box that changed.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.IntentHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@UserClass
public class MultiSelectListPreferenceActivity extends WearPreferencesActivityBase {

    /* extender interface for external use */
    public static final String EXTRA_PREF_VALUES = "EXTRA_PREF_VALUES";
    public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";

    private static final String EXTRA_PREFERENCES_FILE_NAME =
        "EXTRA_PREFERENCES_FILE_NAME";
    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_VALUES = "EXTRA_VALUES";
    private static final String EXTRA_TEXTS = "EXTRA_TEXTS";

    /* extender interface for external use */
    public static void show(Activity activity, int requestCode,
            String pref, String prefFile,
            HashSet<String> selection,
            String[] values, String[] texts, int iconId) {
        // Resolves the resource id to a drawable and hands off to the overload below.
        show(activity, requestCode, pref, prefFile, selection, values, texts,
                activity.getResources().getDrawable(iconId));
    }

    public static void show(Activity activity, int requestCode,
            String pref, String prefFile,
            HashSet<String> selection,
            String[] values, String[] texts, Drawable icon) {

        Intent intent = new Intent(activity, MultiSelectListPreferenceActivity.class);
        IntentHelper.putExtra(intent, EXTRA_PREF_VALUES, selection);
        intent.putExtra(EXTRA_PREFERENCES_FILE_NAME, prefFile);
        intent.putExtra(EXTRA_PREF_NAME, pref);
        // Only a BitmapDrawable can travel as a bitmap extra, so any other drawable type sends a
        // null bitmap.
        intent.putExtra(EXTRA_ICON, (icon instanceof BitmapDrawable) ?
            ((BitmapDrawable) icon).getBitmap() : null);
        intent.putExtra(EXTRA_TEXTS, texts);
        intent.putExtra(EXTRA_VALUES, values);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Filled by getPreferences and read by onPreferenceChanged, so a change can only be handled
     * after the list has been built.
     */
    private List<Preference> preferences;

    @Override
    protected List<Preference> getPreferences() {
        Intent intent = getIntent();
        Bitmap icon = (Bitmap) intent.getParcelableExtra(EXTRA_ICON);
        @SuppressWarnings("unchecked")
        HashSet<String> selection = (HashSet<String>) IntentHelper.getObject(getIntent(),
                EXTRA_PREF_VALUES);
        String[] values = intent.getStringArrayExtra(EXTRA_VALUES);
        String[] texts = intent.getStringArrayExtra(EXTRA_TEXTS);

        // The labels drive the loop, so values must hold at least as many entries as texts, and
        // selection must be non-null. Value i is both the key of box i and the string saved when
        // that box is checked. For example, values {"a","b"} with selection {"b"} give only the
        // second box checked.
        preferences = new ArrayList<Preference>();
        for (int i = 0; i < texts.length; ++i) {
            CheckBoxPreference pref = new CheckBoxPreference(this);
            pref.setTitle(texts[i]);
            pref.setIcon(new BitmapDrawable(icon));
            pref.setKey(values[i]);
            pref.setChecked(selection.contains(values[i]));
            preferences.add(pref);
        }
        return preferences;
    }

    @Override
    protected String getPreferencesFile() {
        return getIntent().getStringExtra(EXTRA_PREFERENCES_FILE_NAME);
    }

    @Override
    protected void onPreferenceChanged(String key, Object value) {
        // The key and value of the single changed box are ignored. The whole list is rescanned so
        // the saved set matches every box's current state: a checked and b unchecked stores {"a"}.
        String pref = getIntent().getStringExtra(EXTRA_PREF_NAME);
        HashSet<String> result = new HashSet<String>();
        for (Preference p : preferences) {
            CheckBoxPreference cbp = (CheckBoxPreference) p;
            if (cbp.isChecked()) {
                result.add(cbp.getKey());
            }
        }
        super.onPreferenceChanged(pref, result);
    }
}
