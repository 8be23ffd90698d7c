/*
 * Chooses the style for the wear screens from the "app_theme" preference.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;

@UserClass public class AppTheme
{
	public static int getAppTheme(final Context context)
	{
		final SharedPreferences preferences = DefaultSharedPreferences.get(context);
		final String appTheme = preferences.getString("app_theme", "default");

		switch (appTheme)
		{
			case "light":
				return R.style.WearAppTheme;
			case "dark":
				return R.style.WearAppThemeDark;
			// Any other stored value, including the "default" read when the key is missing, gives
			// the dark style where VersionHelper.isAndroidWear2 returns true and the light style
			// otherwise.
			default:
				if (VersionHelper.isAndroidWear2(context))
					return R.style.WearAppThemeDark;
				else
					return R.style.WearAppTheme;
		}
	}
}
