/*
 * Drives the phone app's companion screen through Robolectric, with a fake watch joined to an
 * in-process DataLayer link. Each test opens the screen through one of two start helpers, which
 * accept or deny the first requests and clear recorded dialogs, then works the toolbar menu,
 * dialogs, notifications and billing. Messages in both directions go through DataLayer between the
 * nodes "watch" and "phone". Watch keeps every path and payload it hears, so tests can wait for a
 * message and decode its serialized body. tearDown removes both nodes, so each test starts with an
 * empty link.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.wearlibrary.phone.features.CompanionApp;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;
import com.jalnetra.wearlibrary.phone.googleservices.GooglePlayInAppBillingService;
import com.jalnetra.wearlibrary.phone.marketing.WhatsNewNotification;
import com.jalnetra.wearlibrary.phone.util.AlarmNotification;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone app as the manifest starts it: PhoneApplication and its companion screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PhoneActivityTest {

    /** A watch with the watch app on the link: it records what it hears and answers pings. */
    private static class Watch implements DataLayer.Listener {
        /**
         * Paths and payloads are stored at matching indexes, so the i-th payload belongs to the
         * i-th path.
         */
        final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

        @Override
        public void onPeerConnected(String nodeId) {
        }

        @Override
        public void onPeerDisconnected(String nodeId) {
        }

        @Override
        public void onMessageReceived(String sourceNodeId, String path, byte[] bytes) {
            // Runs on whatever thread DataLayer delivers on, which is why both lists are
            // synchronized.
            paths.add(path);
            data.add(bytes);
            if (path.equals("/ping")) {
                // The reply goes back from "watch" to "phone"; the screen's "Installed on your
                // watch" status depends on it.
                send("/ping");
            }
        }

        @Override
        public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
        }

        /**
         * Encodes values the way the watch side of the wear library does, so the phone decodes
         * them as if a real watch had sent them.
         */
        void send(String path, Object... values) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The try-with-resources block closes the ObjectOutputStream before toByteArray is
            // read; ObjectOutputStream buffers, so reading earlier could return a truncated
            // stream.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                com.jalnetra.wearlibrary.wear.connection.Connection.writeValues(out, values);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Messages always leave from node "watch" and go to node "phone", whatever the path.
            DataLayer.sendMessage("watch", "phone", path, bytes.toByteArray());
        }

        /**
         * Returns the payload of the latest message on the path, or null if none has arrived.
         * Tests poll this with waitFor.
         */
        byte[] received(String path) {
            // Holding the paths lock keeps lastIndexOf and the matching get as one step while the
            // listener thread may be adding.
            synchronized (paths) {
                int i = paths.lastIndexOf(path);
                return i < 0 ? null : data.get(i);
            }
        }
    }

    /**
     * The toast text the app shows when billing gives no buy intent. Tests compare the latest
     * toast to it.
     */
    private static final String BILLING_UNAVAILABLE = "In-app billing not supported. Upgrade to a newer version of the Play Store.";

    /**
     * JUnit creates a new instance for each test, so every test gets a fresh Watch with empty
     * lists.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final Watch watch = new Watch();

    @After
    public void tearDown() {
        // DataLayer.join and leave are static calls, so a node joined in one test stays on the
        // link until it is left here.
        DataLayer.leave("watch");
        DataLayer.leave("phone");
    }

    /** Starts the screen and answers its storage permission request (denied: it goes on anyway). */
    private PhoneActivity start(Intent intent) {
        // setup() runs create, start and resume. The idle call then runs the posted work that
        // leads to the permission request.
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first permission asked for must be storage, or the start sequence has changed.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request is denied. The screen still has to reach its normal state, which every test
        // relies on.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Forget the permission screen it started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        return activity;
    }

    /**
     * Used by every test except the first, which checks the first-start dialog itself.
     */
    private PhoneActivity start() {
        PhoneActivity activity = start(new Intent(context, PhoneActivity.class));
        // The first start offers the other app once.
        AlertDialog promo = latestDialog();
        // The dialog shows only on the first start within a test, so it may be absent or already
        // closed.
        if (promo != null && promo.isShowing()) {
            promo.dismiss();
        }
        // Clears the recorded dialogs, so latestDialog in a test sees only dialogs that test
        // opened.
        ShadowDialog.reset();
        return activity;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Rebuilds the menu and drains the looper first, so visibility reflects the current state
     * (signed in or out, paid or unpaid). Returns visible titles in menu order.
     */
    private static List<String> visibleMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.appToolbar)).getMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.companionAppStatus)).getText().toString();
    }

    @Test
    public void itStartsWithTheWatchAppItsInstallStatusTheMenuAndTheCrossPromoOnce() throws Exception {
        // Uses the plain helper so the promo dialog is still showing and can be checked.
        PhoneActivity activity = start(new Intent(context, PhoneActivity.class));
        assertEquals(context.getString(R.string.keyboard_promo_app_name), dialogTitle(latestDialog()));
        latestDialog().dismiss();
        assertEquals("Photos for Wear OS", ((TextView) activity.findViewById(R.id.companionAppName)).getText().toString());
        assertEquals("No watch connected", status(activity));
        // Expects the order of a signed-out, unpaid phone with no watch.
        assertEquals(List.of("Settings", "Buy full version", "Sign in", "About", "Community", "What's new"), visibleMenu(activity));

        // A watch with the app answers the phone's ping.
        DataLayer.join("watch", watch);
        // The watch joining triggers the phone's ping. Watch answers it, and the status text
        // changes once the reply arrives.
        waitFor(() -> status(activity).equals("Installed on your watch"));

        ShadowDialog.reset();
        // A second start in the same test must not show the promo again.
        start(new Intent(context, PhoneActivity.class));
        assertNull(latestDialog());
    }

    @Test
    public void settingsOpenAfterTheStandaloneWarningAndTheirChangesGoToTheWatch() throws Exception {
        PhoneActivity activity = start();
        DataLayer.join("watch", watch);
        // The watch reports the user's standalone choice as true, which makes the phone treat the
        // watch as standalone.
        watch.send(com.jalnetra.wearlibrary.wear.features.CompanionApp.USER_CHOICE, true);
        waitFor(() -> CompanionApp.isWatchStandalone(context));

        shadowOf(activity).clickMenuItem(R.id.mainMenuSettings);
        AlertDialog warning = latestDialog();
        assertEquals(context.getString(R.string.standalone_warning_title), dialogTitle(warning));
        // While the warning is up, nothing has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        // The activity is built from the intent exactly as it was opened. SettingsActivity sends
        // through the phone-side Connection only when EXTRA_PHONE is true, so the watch getting
        // UPDATE_SETTINGS shows that the extra came along.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // onPreferenceChanged builds its map from the stored preferences, trimmed by retainAll to
        // its four keys. The assertions below expect the new value to be stored by then.
        settings.onPreferenceChanged("show_camera_always_on_top", false);
        waitFor(() -> watch.received(ApplicationSettings.UPDATE_SETTINGS) != null);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(watch.received(ApplicationSettings.UPDATE_SETTINGS)))) {
            Map<?, ?> pushed = (Map<?, ?>) in.readObject();
            assertEquals(false, pushed.get("show_camera_always_on_top"));
            // Layout and sorting were never touched, yet they arrive with their defaults,
            // "foldersOnTop" and "byDate".
            assertEquals("foldersOnTop", pushed.get("account_photos_layout_preference"));
            assertEquals("byDate", pushed.get("account_photos_sort_preference"));
        }
        // The phone's own Settings reads the same stored value, so the change holds locally as
        // well as on the watch.
        assertFalse(Settings.showCameraAlwaysOnTop(context));
    }

    @Test
    public void purchaseAndBundleShowTheShopAndStayUnpaid() throws Exception {
        PhoneActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.mainMenuPurchase);
        // The Play Store's billing (the unpaid stand-in) was reached and gave no buy intent.
        waitFor(() -> BILLING_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting the toasts keeps the next wait from being met by the purchase toast already
        // shown.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.mainMenuBundlePurchase);
        waitFor(() -> BILLING_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));
        // No buy intent was handed to the activity, so no purchase screen was opened.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        // A purchase result that Google Play did not sign (with the app's key) unlocks nothing.
        GooglePlayInAppBillingService.getInstance().onShopActivityResult(1194684, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full_unlock_key\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"abc.def\",\"developerPayload\":\"\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        // Runs any result handling posted to the main looper before the license is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LicenseManager.isFullVersion(context));
        // The buy entry stays visible because the license did not change.
        assertTrue(visibleMenu(activity).contains("Buy full version"));
    }

    @Test
    public void aboutShowsAboutHtml() throws Exception {
        PhoneActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.mainMenuAbout);
        AlertDialog about = latestDialog();
        assertEquals("About", dialogTitle(about));
        // The dialog's WebView has no known id here, so it is found by walking the view tree.
        WebView page = findWebView(about.getWindow().getDecorView());
        assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = context.getAssets().open("about.html")) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("<h1>Photos</h1>"));
        }
    }

    /**
     * Depth-first search that returns the first WebView under the view, or null. A view that is
     * not a ViewGroup skips the loop because of the instanceof check.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void signInAndSignOutChangeTheAccount() throws Exception {
        AccountManager accounts = AccountManager.get(context);
        // The account uses the provider's account type, so the account chooser and token lookup
        // can find it.
        Account account = new Account("someone@gmail.com", GoogleApiProviderBase.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        // Stores a token under the token type made of "oauth2:" and the space-joined Picasa
        // scopes.
        accounts.setAuthToken(account, "oauth2:" + TextUtils.join(" ", Picasa.SCOPES), "token");
        PhoneActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.mainMenuSignIn);
        // Sign-in opens the account chooser for a result; the test answers it with the added
        // account's name and type.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // Sign-in finishes asynchronously, so the test waits for MediaProviderApi to report it
        // before checking the menu.
        waitFor(() -> MediaProviderApi.getInstance().isSignedIn());
        assertTrue(visibleMenu(activity).contains("Sign out"));

        shadowOf(activity).clickMenuItem(R.id.mainMenuSignOut);
        // After sign-out the menu must offer sign-in again.
        waitFor(() -> !MediaProviderApi.getInstance().isSignedIn());
        assertTrue(visibleMenu(activity).contains("Sign in"));
    }

    @Test
    public void communityAndWhatsNewOpen() throws Exception {
        PhoneActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.mainMenuCommunity);
        Intent community = shadowOf(activity).getNextStartedActivity();
        // Community opens as a view intent to a web page, not as an in-app screen.
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        assertTrue(community.getDataString().startsWith("https://plus.google.com/communities/"));

        shadowOf(activity).clickMenuItem(R.id.mainMenuWhatsNew);
        assertEquals("What's new", dialogTitle(latestDialog()));
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void theSaleAndUpdateNotificationsOpenTheShopAndWhatsNew() throws Exception {
        // The sale reminder the billing scheduled at the first start.
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // No start has happened in this test; the alarm was scheduled while the application was
        // being created. Its saved intent is delivered to the receiver directly.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmNotification().onReceive(context, alarm);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The sale notification is expected to be the first one posted.
        Notification sale = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("50% off", sale.extras.getString(Notification.EXTRA_TITLE));
        // Starting from the notification's content intent opens the shop, which ends in the same
        // billing toast.
        start(shadowOf(sale.contentIntent).getSavedIntent());
        waitFor(() -> BILLING_UNAVAILABLE.equals(ShadowToast.getTextOfLatestToast()));

        // The next start after an update.
        context.getSharedPreferences("WhatsNew", 0).edit().putInt("VersionCode", -1).commit();
        WhatsNewNotification.init(context, 23453, R.drawable.ic_launcher_wear, R.string.app_name,
                PhoneActivity.getPackageUpgradedNotificationClickedPendingIntent(context));
        Notification update = shadowOf(notifications).getNotification(23453);
        assertNotNull(update);
        // Clears dialogs so the check below sees only the one opened by this start.
        ShadowDialog.reset();
        start(shadowOf(update.contentIntent).getSavedIntent());
        assertEquals("What's new", dialogTitle(latestDialog()));
    }
}
