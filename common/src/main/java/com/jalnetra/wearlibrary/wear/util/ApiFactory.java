/*
 * Registers the library's wear feature set in one static call: a protocol version entry under
 * ApiFactory, then fifteen feature classes added to Connection, then two API initializers, all
 * given the same Context. The class keeps no state of its own, so any effect lives in what
 * Connection and the two APIs keep.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.apis.AudioManagerApi;
import com.jalnetra.wearlibrary.apis.ClipboardApi;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.features.ChromecastMediaPlayer;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.CompanionAppAnalytics;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneDataStream;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearActions;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

@UserClass public class ApiFactory
{
	/**
	 * Declares protocol version "1.1" under ApiFactory before adding the feature classes to
	 * Connection. A feature class not listed here is not added by this call. The audio manager and
	 * clipboard APIs are initialized last, after all features are added.
	 */
	public static void addApi(final Context context)
	{
		// The version string is given under ApiFactory.class itself, not under any one of the
		// feature classes added below.
		Connection.addProtocolVersion(context, ApiFactory.class, "1.1");
		// The list of features is fixed here and nothing in this method discovers others, so
		// adding or dropping a feature means editing these lines.
		Connection.add(context, HttpBridge.class);
		Connection.add(context, PhoneIntents.class);
		Connection.add(context, InstallStatus.class);
		Connection.add(context, ConnectivityStatus.class);
		Connection.add(context, ApplicationSettings.class);
		Connection.add(context, LicenseState.class);
		Connection.add(context, AssetLoader.class);
		Connection.add(context, CompanionAppAnalytics.class);
		Connection.add(context, WearIntents.class);
		Connection.add(context, PhoneActions.class);
		Connection.add(context, WearActions.class);
		Connection.add(context, PhoneData.class);
		Connection.add(context, PhoneDataStream.class);
		Connection.add(context, CompanionApp.class);
		Connection.add(context, ChromecastMediaPlayer.class);

		// Each init takes only the context. If any Connection.add call above throws, neither init
		// runs.
		AudioManagerApi.init(context);
		ClipboardApi.init(context);
	}
}
