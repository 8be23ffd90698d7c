package com.jalnetra.marketing;

import android.app.Activity;

/**
 * The app's shop for the full version, shared by the watch and the phone: each side's shop
 * (WearInAppShop on the watch) is created by its init and becomes the instance getInstance
 * returns. Whether the user owns the full version stays with the licence check; the shop only
 * offers the purchase.
 */
public abstract class InAppShop {

    private static InAppShop instance;

    /** The shop created last is the one getInstance returns. */
    protected InAppShop() {
        instance = this;
    }

    /** The shop set up by the application's init, or null before it. */
    public static InAppShop getInstance() {
        return instance;
    }

    /**
     * Offers the full version. source names what the user was doing ("unlockimage",
     * "sound_setting", ...) and goes with the purchase for analytics.
     */
    public abstract void showShop(Activity activity, String source);
}
