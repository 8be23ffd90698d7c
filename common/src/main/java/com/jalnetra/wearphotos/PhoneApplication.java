/*
 * Sets up the app's shared services when the application object is created in its main process. It
 * hands the shop and what's-new notifications pending intents that reopen PhoneActivity with the
 * matching extra.
 */
package com.jalnetra.wearphotos;

import android.app.Application;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.ApplicationHelper;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.googleservices.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.phone.marketing.PhoneInAppShop;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;
import com.jalnetra.wearlibrary.phone.util.WearCrashReportingPhone;

@UserClass
public class PhoneApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();

    // In a secondary process of the app the whole setup is skipped, so the services below are
    // initialised only in the main process.
    if (ApplicationHelper.isRunningOnSubProcess(this)) {
      return;
    }

    NotificationChannels.init(this);
    UserPresentBroadcastReceiver.init(this);
    WearCrashReportingPhone.init(this);
    GoogleAnalyticsService.init(this, "UA-00000000-0");
    // Shop notification taps open PhoneActivity with the source "notification", which
    // showDialogAfterStart routes to showShop.
    PhoneInAppShop.init(this,
                        R.drawable.ic_launcher_wear,
                        R.string.app_name,
                        PhoneActivity.getShowShopPendingIntent(this, "notification"));
    WhatsNewNotification.init(this,
                              23453,
                              R.drawable.ic_launcher_wear,
                              R.string.app_name,
                              PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(this));
    Connection.addApi(this);
    // PhoneActivity reads sign-in state through MediaProviderApi.getInstance. Application.onCreate
    // runs before any activity in the process is created, so this init comes first.
    MediaProviderApi.init(this);
  }
}
