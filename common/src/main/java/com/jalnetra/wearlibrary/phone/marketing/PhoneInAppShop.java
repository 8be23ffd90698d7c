package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearphotos.PhotosInAppBillingService;

/**
 * The phone's shop: purchases go through the app's Google Play billing (PhotosInAppBillingService,
 * started here), which checks every purchase and unlocks the full version in LicenseManager. The
 * billing also schedules the shop's sale notification, with the app's icon and a shop intent.
 */
public class PhoneInAppShop extends InAppShop {

    public static void init(Context context, int smallIconRes, int appNameRes, PendingIntent showShopIntent) {
        new PhoneInAppShop(context);
    }

    private PhoneInAppShop(Context context) {
        super();
        PhotosInAppBillingService.init(context);
    }

    @Override
    public void showShop(Activity activity, String source) {
        PhotosInAppBillingService.getInstance().showShop(activity, source);
    }
}
