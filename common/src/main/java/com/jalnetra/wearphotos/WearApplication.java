/*
 * Sets up app-wide services when the main process starts: notification channels, crash reporting,
 * analytics, the phone connection API, the media provider API, a rating prompt and the in-app
 * shop.
 */
package com.jalnetra.wearphotos;

import android.app.Application;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.ApplicationHelper;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.marketing.WearInAppShop;
import com.jalnetra.wearlibrary.wear.util.GoogleAnalyticsService;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.WearCrashReporting;

@UserClass
public class WearApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		// only initialize in main process.
		if (ApplicationHelper.isRunningOnSubProcess(this)) {
			return;
		}
		
		NotificationChannels.init(this);
		WearCrashReporting.init(this);
		GoogleAnalyticsService.init(this, "UA-00000000-0");
		Connection.addApi(this);
		MediaProviderApi.init(this);
		
		// The rating prompt and the shop both reuse the launcher icon and the app name resource.
		RateNotification.init(this, 93283, R.mipmap.ic_launcher, R.string.app_name);
		WearInAppShop.init(this, R.mipmap.ic_launcher, R.string.app_name);
	}
}
