package com.jalnetra.wearphotos;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.vending.billing.UnpaidInAppBillingService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The phone the phone tests and the start command run on: Robolectric takes this class, named
 * "Test" + the manifest's application, in its place. It is PhoneApplication on a phone that has
 * the Play Store, whose billing service (bound by the app as on a device) is the unpaid
 * stand-in, and that granted the app's billing permission at install.
 */
public class TestPhoneApplication extends PhoneApplication {

    private static final String PLAY_STORE = "com.android.vending";
    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    @Override
    public void onCreate() {
        ShadowPackageManager packages = shadowOf(getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PLAY_STORE;
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = PLAY_STORE;
        packages.installPackage(playStore);
        ComponentName billing = new ComponentName(PLAY_STORE, "com.android.vending.billing.InAppBillingService");
        packages.addServiceIfNotPresent(billing);
        packages.addIntentFilterForService(billing, new IntentFilter(BILLING_BIND));
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage(PLAY_STORE), billing, new UnpaidInAppBillingService());
        shadowOf(this).grantPermissions("com.android.vending.BILLING");
        super.onCreate();
    }
}
