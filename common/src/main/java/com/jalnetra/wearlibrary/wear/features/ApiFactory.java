/*
 * Registers the feature protocols with Connection for the given context in one call. The classes
 * added here are the ones other code fetches with Connection.get, such as ChromecastMediaPlayer in
 * the device chooser and LicenseManager in its static listener setter.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

public class ApiFactory {
    public static void addApi(Context context) {
        Connection.add(context, HttpBridge.class);
        Connection.add(context, Suggestions.class);
        Connection.add(context, Intents.class);
        Connection.add(context, InstallStatus.class);
        Connection.add(context, ChromecastMediaPlayer.class);
        Connection.add(context, ConnectivityStatus.class);
        Connection.add(context, DeviceState.class);
        Connection.add(context, UserContacts.class);
        Connection.add(context, ApplicationSettings.class);
        Connection.add(context, LicenseManager.class);
        Connection.add(context, AssetLoader.class);
        Connection.add(context, Analytics.class);
    }
}
