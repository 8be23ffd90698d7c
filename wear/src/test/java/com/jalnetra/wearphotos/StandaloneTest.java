/*
 * Robolectric tests of the watch app running on its own. A local PhotoServer serves PNG folders
 * from a temporary directory, and its root URL reaches the Picasa client through a system
 * property. Each test signs in through the account chooser, then drives the folder list, the image
 * stream, the confirm dialog and the settings screen. The server, the album directory and the
 * saved property are static and are set up once per class, then restored afterwards; before each
 * test the companion choice is set to standalone and an account with a cached token is registered.
 * Helpers read rows and thumbnails off the views and poll with waitFor, which advances the main
 * looper between checks so background loads can land.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.photoserver.PhotoServer;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Standalone watch: signed in on the watch, photos from the Google Photos stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w200dp-h1000dp")
public class StandaloneTest {

    /**
     * Base modification time; photos are stamped at it plus whole days (86400000 ms each), so
     * their order by time is fixed.
     */
    private static final long MARCH_2021 = 1615372800000L;
    /**
     * One server shared by every test in the class, started in startServer and stopped in
     * stopServer.
     */
    private static final PhotoServer server = new PhotoServer();
    private static File albums;
    /**
     * Value the root-URL property had before the class ran, restored in stopServer; null means it
     * was unset.
     */
    private static String previousRootUrl;

    private final Context context = RuntimeEnvironment.getApplication();

    /** MediaProviderApi builds its Picasa client when the application starts: the address goes first. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Each subfolder of this directory becomes one album: Holidays gets three photos and Pets
        // gets one.
        albums = Files.createTempDirectory("albums").toFile();
        // Told apart on screen by their heights: a thumbnail cell shows a square of it.
        writePng(new File(albums, "Holidays/a.png"), 40, MARCH_2021);
        // b is stamped two days after the base, c one day after it and a at the base, so newest
        // first is b, c, a, which is heights 48, 44, 40 as the first test expects.
        writePng(new File(albums, "Holidays/b.png"), 48, MARCH_2021 + 2 * 86400000L);
        writePng(new File(albums, "Holidays/c.png"), 44, MARCH_2021 + 86400000L);
        // d is the newest photo; the expected month row counts all four photos, so every stamp
        // must fall in the same month.
        writePng(new File(albums, "Pets/d.png"), 40, MARCH_2021 + 3 * 86400000L);
        server.start(albums);
        // System.setProperty returns the old value, which is kept so stopServer can put it back.
        previousRootUrl = System.setProperty(Picasa.ROOT_URL_PROPERTY, server.getRootUrl());
    }

    @AfterClass
    public static void stopServer() {
        // System.setProperty throws on a null value, so an originally unset property has to be
        // cleared instead.
        if (previousRootUrl == null) {
            System.clearProperty(Picasa.ROOT_URL_PROPERTY);
        } else {
            System.setProperty(Picasa.ROOT_URL_PROPERTY, previousRootUrl);
        }
        server.stop();
        // Deletes two levels, album then photo, to match the layout writePng builds; File.delete
        // does not remove a non-empty directory, so the photos go first.
        for (File album : albums.listFiles()) {
            for (File photo : album.listFiles()) {
                photo.delete();
            }
            album.delete();
        }
        albums.delete();
    }

    @Before
    public void standaloneWithAnAccount() {
        CompanionApp.setUserChoiceStandalone(context);
        AccountManager accounts = AccountManager.get(context);
        // The chooser result in startSignedIn names this same account name and type, so the app
        // can find it in the account manager.
        Account account = new Account("someone@gmail.com", GoogleApiProviderBase.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        // Caches a token under "oauth2:" plus the first Picasa scope, on the account manager's
        // shadow.
        accounts.setAuthToken(account, "oauth2:" + Picasa.SCOPES.get(0), "token");
    }

    @Test
    public void signedInTheAlbumsAreListedAndAFolderShowsItsPhotosNewestFirstWithThumbnails() throws Exception {
        WearActivity wear = startSignedIn();

        ListView list = wear.findViewById(R.id.mainListView);
        View holidays = row(wear, "Holidays");
        // The position comes from the list itself, so the click matches wherever the Holidays row
        // lands.
        list.performItemClick(holidays, list.getPositionForView(holidays), 0);
        // Robolectric only records started intents; the next one is taken and built into a running
        // activity by hand.
        ImageStreamActivity stream = Robolectric.buildActivity(ImageStreamActivity.class,
                shadowOf(wear).getNextStartedActivity()).setup().get();
        assertEquals("Holidays", ((TextView) stream.findViewById(R.id.imageStreamTitleTextView)).getText().toString());
        // b, c, a: newest first, each shown with its thumbnail
        waitFor(() -> thumbnailSizes(stream).equals(List.of(48, 44, 40)));
    }

    @Test
    public void aHiddenFolderComesBackFromSettingsAndSigningOutEmptiesTheList() throws Exception {
        WearActivity wear = startSignedIn();

        // A long click asks to hide the folder through a ConfirmActivity started for a result.
        row(wear, "Pets").performLongClick();
        ShadowActivity.IntentForResult confirm = shadowOf(wear).getNextStartedActivityForResult();
        ConfirmActivity dialog = Robolectric.buildActivity(ConfirmActivity.class, confirm.intent).setup().get();
        dialog.findViewById(R.id.dialogButtonOk).performClick();
        // The dialog's result code and data are handed back to the folder screen by hand, since
        // Robolectric does not deliver them.
        shadowOf(wear).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Pets is gone from the list, yet the month row still counts 4 photos.
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.folder_hidden))
                && rows(wear).equals(List.of("Holidays: 3 photos", "March 2021: 4 photos")));

        // The settings entry is found by its label anywhere in the window's view tree.
        clickText(wear.getWindow().getDecorView(), context.getString(R.string.settings));
        ShadowActivity.IntentForResult settingsIntent = shadowOf(wear).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent.intent).setup().get();
        clickPreference(settings, context.getString(R.string.settings_restore_hidden_folders));
        waitFor(() -> ShadowToast.showedToast(context.getString(R.string.settings_hidden_folders_restored)));
        // Returning the settings result lets the folder screen show the restored folder; the data
        // intent is null.
        shadowOf(wear).receiveResult(settingsIntent.intent, shadowOf(settings).getResultCode(), null);
        waitFor(() -> rows(wear).equals(List.of("Holidays: 3 photos", "Pets: 1 photo", "March 2021: 4 photos")));

        // The same settings activity stays usable after its result was delivered, so sign-out is
        // clicked there.
        clickPreference(settings, context.getString(R.string.menu_sign_out));
        waitFor(() -> rows(wear).isEmpty() && statusText(wear).equals(context.getString(R.string.not_signed_in)));
        // The folder screen offers the account chooser again; the user goes without.
        ShadowActivity.IntentForResult chooser = shadowOf(wear).getNextStartedActivityForResult();
        // Cancelling the chooser must leave the screen in its not-signed-in state, checked after
        // one idle.
        shadowOf(wear).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(context.getString(R.string.not_signed_in), statusText(wear));
    }

    @Test
    public void aPhotoAddedToAnAlbumIsPickedUpOnTheNextStartAlsoAfterItsPageFailedToLoad() throws Exception {
        startSignedIn();
        // e.png is created only after the first run has loaded, and it is deleted in finally so
        // the other tests still see one Pets photo.
        File added = new File(albums, "Pets/e.png");
        // Between the app and the server: the first request for a page of photos fails.
        AtomicBoolean failed = new AtomicBoolean();
        // Port 0 lets the system pick a free loopback port, read back through getAddress when the
        // URL is built.
        HttpServer network = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        network.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = new byte[0];
            int status = 500;
            // Every other request is forwarded to the real server; the failed one answers 500 with
            // an empty body.
            if (!path.contains("/photos?") || !failed.compareAndSet(false, true)) {
                // Drops the path's leading slash so it joins onto the server's root URL, just as
                // the app joins paths onto the proxy root that ends in a slash.
                HttpURLConnection photos = (HttpURLConnection) new URL(server.getRootUrl() + path.substring(1)).openConnection();
                // The app's Authorization header is passed through unchanged.
                photos.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
                status = photos.getResponseCode();
                body = photos.getInputStream().readAllBytes();
                exchange.getResponseHeaders().set("Content-Type", photos.getContentType());
            }
            // For HttpServer a length of -1 means no body, while 0 would mean chunked, so empty
            // bodies send -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        network.start();
        try {
            writePng(added, 40, MARCH_2021 + 4 * 86400000L);
            // A new start: the provider is built again from what the first run stored.
            System.setProperty(Picasa.ROOT_URL_PROPERTY,
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + network.getAddress().getPort() + "/");
            // Re-initialising reads the property again, so the new provider talks to the proxy.
            MediaProviderApi.init(context);
            WearActivity next = Robolectric.buildActivity(WearActivity.class).setup().get();
            // Reloading only after the failure has happened tests the recovery rather than a clean
            // first load.
            waitFor(failed::get);
            // The user pulls to reload.
            MediaProviderApi.getInstance().reloadFolders();
            // e is stamped four days after the base, so Pets now has 2 photos and the month row
            // has 5.
            waitFor(() -> rows(next).equals(List.of("Holidays: 3 photos", "Pets: 2 photos", "March 2021: 5 photos")));
        } finally {
            // Points the property back at the server directly, for the tests that run later.
            System.setProperty(Picasa.ROOT_URL_PROPERTY, server.getRootUrl());
            network.stop(0);
            added.delete();
        }
    }

    /** The folder screen, not signed in, opens the account chooser; the account is chosen. */
    private WearActivity startSignedIn() throws InterruptedException {
        WearActivity wear = Robolectric.buildActivity(WearActivity.class).setup().get();
        // The status text has to show not signed in before the chooser intent is taken.
        waitFor(() -> statusText(wear).equals(context.getString(R.string.not_signed_in)));
        ShadowActivity.IntentForResult chooser = shadowOf(wear).getNextStartedActivityForResult();
        // The result carries the account name and type that the account manager looks up.
        shadowOf(wear).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleApiProviderBase.ACCOUNT_TYPE));
        waitFor(() -> rows(wear).equals(List.of("Holidays: 3 photos", "Pets: 1 photo", "March 2021: 4 photos")));
        return wear;
    }

    private static String statusText(WearActivity wear) {
        TextView status = wear.findViewById(R.id.mainStatusText);
        // A hidden status reads as the empty string, so waits can compare plain strings.
        return status.isShown() ? status.getText().toString() : "";
    }

    /** The folder rows the list shows: "title: subtitle". */
    static List<String> rows(WearActivity wear) {
        ListView list = wear.findViewById(R.id.mainListView);
        List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so the tall w200dp-h1000dp configuration keeps every
        // row on screen; a hidden list gives an empty result.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.folderListEntryTitleTextView);
            // Children with no shown title view are skipped.
            if (title != null && title.isShown()) {
                TextView subTitle = list.getChildAt(i).findViewById(R.id.folderListEntrySubTitleTextView);
                rows.add(title.getText() + ": " + subTitle.getText());
            }
        }
        return rows;
    }

    /**
     * Returns the first child whose title matches exactly; it throws AssertionError if none
     * matches.
     */
    static View row(WearActivity wear, String title) {
        ListView list = wear.findViewById(R.id.mainListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.folderListEntryTitleTextView);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The size of each photo cell's thumbnail, in the order shown (0 while it has none). */
    private static List<Integer> thumbnailSizes(ImageStreamActivity stream) {
        ListView list = stream.findViewById(R.id.imageStreamListView);
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each list row holds two photo cells, and only the shown ones are counted.
            for (int id : new int[] {R.id.imageStreamListEntryImageView1, R.id.imageStreamListEntryImageView2}) {
                ImageView cell = list.getChildAt(i).findViewById(id);
                if (cell.isShown()) {
                    Drawable thumbnail = cell.getDrawable();
                    Bitmap bitmap = thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap() : null;
                    // Uses the height because every PNG is 60 wide and only its height varies; 0
                    // means the thumbnail has not arrived yet.
                    sizes.add(bitmap != null ? bitmap.getHeight() : 0);
                }
            }
        }
        return sizes;
    }

    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            // Climbs from the label to its nearest clickable ancestor, which holds the click
            // listener.
            while (!clickable.isClickable()) {
                clickable = (View) clickable.getParent();
            }
            clickable.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search goes on after a match, so every view with this text is clicked.
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void clickPreference(SettingsActivity settings, String title) {
        WearListView list = settings.findViewById(R.id.listLayoutList);
        // Clicks the first preference whose title matches, through the list's own click path.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Preference preference = (Preference) list.getListAdapter().getItem(i);
            if (preference != null && title.equals(String.valueOf(preference.getTitle()))) {
                list.clickItem(preference);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void idle() {
        // Moves the main looper on by 20 ms of virtual time and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of idle plus a 20 ms real sleep, about two seconds, giving background
        // threads time to post their results.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        // A last idle and check, so a condition that never holds fails with an AssertionError.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private static void writePng(File file, int height, long modified) throws Exception {
        file.getParentFile().mkdirs();
        // ImageIO.write returns false when no PNG writer is found, which fails here instead of
        // later.
        assertTrue(ImageIO.write(new BufferedImage(60, height, BufferedImage.TYPE_INT_RGB), "png", file));
        // The time is set after writing, since writing the file updates its modification time.
        assertTrue(file.setLastModified(modified));
    }
}
