/*
 * Runs the three complication providers against a local photo server in one Robolectric process. A
 * class-wide server serves a temporary folder of PNGs, and each test first signs in through a
 * faked account chooser. A test then plays the system's update request and checks the data the
 * provider serves. Config screens are opened by the action the provider declares in its meta-data
 * and driven by touches on their list. The update requests the app starts as services are caught
 * from the shadow application and delivered by hand, so each test decides when a provider runs.
 * Served images are compared byte for byte with the files on disk.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.photoserver.PhotoServer;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/**
 * The three complications of the watch app, standalone on Google Photos (the PhotoServer): the
 * system asks the providers for updates, the user sets two of them up on their config screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w227dp-h227dp-round-watch")
public class ComplicationsTest {

    /**
     * Shared by every test in the class: the albums are written and the server is started once, so
     * a test that renames album folders must put them back before it ends.
     */
    private static final PhotoServer server = new PhotoServer();
    private static File root;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Albums "Beach" and "Camera" with photos, "Archive" (listed first) without; set before the app starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("photos").toFile();
        // Each PNG gets its own last-modified time, because fileOf finds a photo's file by that
        // time. The five sizes differ, so no two files have equal bytes, which lets assertImageOf
        // tell which album an image came from.
        writePng("Beach/a.png", 30, 20, 0x3366ff, 1_600_000_000_000L);
        writePng("Beach/b.png", 20, 30, 0xffcc00, 1_600_100_000_000L);
        writePng("Camera/c.png", 40, 30, 0xff0000, 1_600_200_000_000L);
        writePng("Camera/d.png", 30, 40, 0x00ff00, 1_600_300_000_000L);
        writePng("Camera/e.png", 10, 10, 0x0000ff, 1_600_400_000_000L);
        // Archive holds only a non-image file, so it is an album with no photos.
        assertTrue(new File(root, "Archive").mkdirs());
        Files.write(new File(root, "Archive/notes.txt").toPath(), new byte[] {1});
        // The root URL is known only once the server has started, so the property is set after
        // start and before any test signs in or queries.
        server.start(root);
        System.setProperty(Picasa.ROOT_URL_PROPERTY, server.getRootUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared before the stop, so nothing run later in the JVM reads the URL of a stopped
        // server.
        System.clearProperty(Picasa.ROOT_URL_PROPERTY);
        server.stop();
    }

    /** The user runs the watch app standalone and signs in to the Google account. */
    @Before
    public void signIn() throws Exception {
        // The standalone choice is made before sign-in, so the app talks to the server directly
        // rather than through a phone.
        CompanionApp.setUserChoiceStandalone(app);
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("someone@gmail.com", GoogleApiProviderBase.ACCOUNT_TYPE);
        shadowOf(accountManager).addAccount(account);
        // The token is set for "oauth2:" plus the first Picasa scope, so sign-in can finish with
        // the added account and no real OAuth flow.
        accountManager.setAuthToken(account, "oauth2:" + Picasa.SCOPES.get(0), "token");
        // A throwaway activity that signIn can start the account chooser from for a result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaProviderApi.getInstance().signIn(activity);
        // signIn has started a chooser for a result; the test answers it with the name and type of
        // the added account, as the user's pick would.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // Sign-in ends asynchronously, so the test waits for it before any test body runs.
        waitFor(() -> MediaProviderApi.getInstance().isSignedIn());
    }

    @Test
    public void theWallpaperConfigPicksAPhotoThatTheWallpaperComplicationThenServes() throws Exception {
        requestUpdate(WallpaperComplication.class, 1, ComplicationData.TYPE_LARGE_IMAGE);
        // Before the user has picked a photo, the provider answers the request with no data.
        assertEquals(ComplicationData.TYPE_NO_DATA, servedData(WallpaperComplication.class, 1).getType());

        Activity config = openConfig(WallpaperComplication.class);
        // Tapping the row starts the photo picker for a result instead of finishing the screen.
        tapRow(config, app.getString(R.string.complication_choose_photo));
        ShadowActivity.IntentForResult picker = shadowOf(config).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(WearActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The picker answers with the photo the user tapped in "Beach".
        MediaProviderApiBase.MediaImage photo = folder("Beach").images.get(1);
        Intent picked = new Intent();
        // The photo goes into the reply through IntentHelper, the same way the picker would put it
        // there.
        IntentHelper.putExtra(picked, ImageStreamActivity.EXTRA_PICKED_PHOTO, photo);
        shadowOf(config).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The config screen finishes only after it has handled the result asynchronously, so the
        // test waits for it before checking the result code.
        waitFor(config::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        // Storing the choice makes the app ask once for an update; delivering that request lets
        // the provider serve the picked photo, which fileOf then finds on disk by its date.
        deliverUpdates(WallpaperComplication.class, 1);
        assertArrayEquals(fileOf(photo), served(WallpaperComplication.class, 1));
    }

    @Test
    public void theFolderConfigListsFoldersWithImagesAndTheFolderSlideshowServesTheChosenOne() throws Exception {
        requestUpdate(SlideshowFolderComplication.class, 2, ComplicationData.TYPE_SMALL_IMAGE);
        assertEquals(ComplicationData.TYPE_NO_DATA, servedData(SlideshowFolderComplication.class, 2).getType());

        Activity config = openConfig(SlideshowFolderComplication.class);
        // The folder rows fill in asynchronously, so the test waits for the first expected title.
        waitFor(() -> rowTitles(config).contains("Beach"));
        assertTrue(rowTitles(config).contains("Camera"));
        // Archive is left out of the rows because it has no images, as the next assert confirms.
        assertFalse(rowTitles(config).contains("Archive"));
        assertTrue(folder("Archive").images.isEmpty());
        tapRow(config, "Beach");
        // Unlike the wallpaper config, a folder tap finishes the screen at once, so no wait is
        // needed.
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());

        deliverUpdates(SlideshowFolderComplication.class, 1);
        assertImageOf("Beach", served(SlideshowFolderComplication.class, 2));
        // Every period the system's request brings another photo of the folder.
        nextPeriod(SlideshowFolderComplication.class);
        assertImageOf("Beach", served(SlideshowFolderComplication.class, 2));

        // A folder without photos serves nothing new, and nothing breaks.
        MediaProviderApi.getInstance().addSlideshowFolderComplication(folder("Archive"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theSlideshowServesPhotosOfTheCameraFolderElseOfTheFirstFolderWithPhotos() throws Exception {
        // This provider has no config screen: it serves as soon as the requested update is
        // delivered.
        requestUpdate(SlideshowComplication.class, 3, ComplicationData.TYPE_LARGE_IMAGE);
        deliverUpdates(SlideshowComplication.class, 1);
        assertImageOf("Camera", served(SlideshowComplication.class, 3));
        // "Beach" comes first in the folder list; it must not get into the slideshow.
        for (int period = 0; period < 6; period++) {
            nextPeriod(SlideshowComplication.class);
            assertImageOf("Camera", served(SlideshowComplication.class, 3));
        }

        // The albums change and the list is loaded again, which the slideshow hears too.
        File camera = new File(root, "Camera");
        File beach = new File(root, "Beach");
        // A dot-named copy takes each album out of the list; the finally block renames both back
        // so the other tests see every album again.
        File[] gone = {new File(root, ".Camera"), new File(root, ".Beach")};
        try {
            // No "Camera": "Archive", listed first, has no photos; "Beach" is the first with photos.
            assertTrue(camera.renameTo(gone[0]));
            // Reloading the list makes the slideshow send exactly one update request, which picks
            // the new first folder with photos.
            MediaProviderApi.getInstance().reloadFolders();
            deliverUpdates(SlideshowComplication.class, 1);
            assertImageOf("Beach", served(SlideshowComplication.class, 3));

            // No folder has photos: nothing new is served, and nothing breaks.
            assertTrue(beach.renameTo(gone[1]));
            MediaProviderApi.getInstance().reloadFolders();
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            // A fresh folder answer whose first entry is Archive proves that the reload has run
            // before the test checks that no update request was started.
            List<ArrayList<MediaProviderApiBase.MediaFolder>> answers = new ArrayList<>();
            MediaProviderApi.getInstance().queryFolders(new PhoneData.PhoneDataCallback<ArrayList<MediaProviderApiBase.MediaFolder>>() {
                @Override
                public Context getContext() {
                    return screen;
                }

                @Override
                public void onDataReceived(ArrayList<MediaProviderApiBase.MediaFolder> folders) {
                    answers.add(folders);
                }
            });
            waitFor(() -> !answers.isEmpty());
            assertEquals("Archive", answers.get(0).get(0).name);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            // renameTo just returns false for a copy that was never made, so the restore runs
            // safely even when an assert failed early.
            gone[0].renameTo(camera);
            gone[1].renameTo(beach);
        }
    }

    /**
     * Only pixel (0,0) gets the colour; every other pixel stays black.
     */
    private static void writePng(String path, int width, int height, int rgb, long modified) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        assertTrue(ImageIO.write(image, "png", file));
        // Setting the time can fail on some file systems; the assert stops the tests then, because
        // fileOf needs these times.
        assertTrue(file.setLastModified(modified));
    }

    /** The photo's file: the server gives a photo its file's time. */
    private static byte[] fileOf(MediaProviderApiBase.MediaImage image) throws Exception {
        // Scans every file of every album and matches the file time with the photo's date. For
        // example, date 1_600_100_000_000 maps to Beach/b.png. Archive's text file keeps the time
        // it was written, so it never matches.
        for (File folder : root.listFiles()) {
            for (File file : folder.listFiles()) {
                if (file.lastModified() == image.date) {
                    return Files.readAllBytes(file.toPath());
                }
            }
        }
        throw new AssertionError("no file for " + image.date);
    }

    private static void assertImageOf(String folder, byte[] image) throws Exception {
        // Passes as soon as any file in the folder has exactly these bytes; a folder with no
        // matching file fails.
        for (File file : new File(root, folder).listFiles()) {
            if (Arrays.equals(Files.readAllBytes(file.toPath()), image)) {
                return;
            }
        }
        fail("not an image of " + folder);
    }

    private MediaProviderApiBase.MediaFolder folder(String name) throws Exception {
        // Collects every folder with this name from the queried list and skips the null entries
        // the list can hold. If no folder has the name, found stays empty and the wait never
        // succeeds.
        final List<MediaProviderApiBase.MediaFolder> found = new ArrayList<>();
        MediaProviderApi.getInstance().queryFolders(new PhoneData.PhoneDataCallback<ArrayList<MediaProviderApiBase.MediaFolder>>() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public void onDataReceived(ArrayList<MediaProviderApiBase.MediaFolder> folders) {
                for (MediaProviderApiBase.MediaFolder folder : folders) {
                    if (folder != null && name.equals(folder.name)) {
                        found.add(folder);
                    }
                }
            }
        });
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    /** Opens the provider's config screen as the system does: by the action in its meta-data. */
    private Activity openConfig(Class<? extends ComplicationProviderService> provider) throws Exception {
        String action = null;
        // Looks through every service that handles the update-request action and picks the one
        // whose class is this provider.
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(
                new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST), PackageManager.GET_META_DATA)) {
            if (info.serviceInfo.name.equals(provider.getName())) {
                action = info.serviceInfo.metaData.getString("android.support.wearable.complications.PROVIDER_CONFIG_ACTION");
            }
        }
        assertNotNull(action);
        Intent intent = new Intent(action);
        // Resolves the screen for the action and builds that activity class with the same intent,
        // as the system would launch it.
        ResolveInfo screen = app.getPackageManager().resolveActivity(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets the work the screen posted while starting run before the test looks at its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A depth-first search that returns the first WearListView in child order, or null if there is
     * none.
     */
    private static WearListView listOf(View view) {
        if (view instanceof WearListView) {
            return (WearListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WearListView list = listOf(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static List<String> rowTitles(Activity activity) {
        // Only Preference items count as rows; other adapter items are skipped. A null title
        // becomes the text "null".
        WearListViewAdpater<?> adapter = (WearListViewAdpater<?>) listOf(activity.getWindow().getDecorView()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof Preference) {
                titles.add(String.valueOf(((Preference) adapter.getItem(i)).getTitle()));
            }
        }
        return titles;
    }

    /** Taps the row: the first tap brings it to the centre, a tap on the centre row clicks it. */
    private static void tapRow(Activity activity, String title) {
        WearListView list = listOf(activity.getWindow().getDecorView());
        WearListViewAdpater<?> adapter = (WearListViewAdpater<?>) list.getAdapter();
        // Up to four rounds, each one idles, finds the target row and the centre row, then taps.
        // Each tap either scrolls the row toward the centre or clicks it, so four taps must be
        // enough.
        for (int tap = 0; tap < 4; tap++) {
            shadowOf(Looper.getMainLooper()).idle();
            View row = null;
            View centre = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                Object item = adapter.getItem(list.getChildAdapterPosition(child));
                if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                    row = child;
                }
                // The centre row is the child whose middle lies nearest half the list's height,
                // and ties keep the earlier child. For a 227-pixel list (half 113) with middles
                // 60, 120 and 180, the row at 120 is the centre.
                if (centre == null || Math.abs(middle(child) - list.getHeight() / 2) < Math.abs(middle(centre) - list.getHeight() / 2)) {
                    centre = child;
                }
            }
            // The row must be among the children laid out on screen, or the tap has no target.
            assertNotNull("no row " + title, row);
            long now = SystemClock.uptimeMillis();
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = middle(row);
            // A down and an up event at the same point, 50 ms apart, form one tap.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // One second of looper time lets the scroll animation or the click handling finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The centre was found before the tap, so when they match, the tap was a click and the
            // test is done.
            if (row == centre) {
                return;
            }
        }
        fail("row " + title + " never reached the centre");
    }

    private static int middle(View view) {
        // Integer division rounds the middle down.
        return (view.getTop() + view.getBottom()) / 2;
    }

    /** The system's update request for one complication of the provider (id and wanted type). */
    private static void requestUpdate(Class<? extends ComplicationProviderService> provider, int id, int type) {
        Intent intent = new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST);
        intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, id);
        intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_TYPE, type);
        deliver(provider, intent);
    }

    private static void deliver(Class<? extends ComplicationProviderService> provider, Intent intent) {
        // Runs the whole service life for one request: create, handle one start command with id 1,
        // then destroy.
        Robolectric.buildService(provider, intent).create().startCommand(0, 1).destroy();
    }

    /** Delivers the update requests the app sends the provider, as the system does, until there were count. */
    private void deliverUpdates(Class<? extends ComplicationProviderService> provider, int count) throws Exception {
        // A one-element array, so the lambda can count the requests.
        int[] delivered = {0};
        waitFor(() -> {
            Intent intent;
            // Drains every service intent the app has started, and each one must name this
            // provider.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                assertEquals(new ComponentName(app, provider), intent.getComponent());
                deliver(provider, intent);
                delivered[0]++;
            }
            return delivered[0] >= count;
        });
        // A single drain can deliver more than count requests; the exact check then fails the
        // test.
        assertEquals(count, delivered[0]);
    }

    /** The period passes: the provider is asked for an update, which loads a new image and serves it. */
    private void nextPeriod(Class<? extends ComplicationProviderService> provider) throws Exception {
        // Two minutes of main-looper time pass the period, after which the test expects two
        // requests to deliver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        deliverUpdates(provider, 2);
    }

    private ComplicationData servedData(Class<?> provider, int id) {
        // The last data the provider gave for this complication id, read back through
        // ComplicationManager.
        return ComplicationManager.getServedData(new ComponentName(app, provider), id);
    }

    private byte[] served(Class<?> provider, int id) {
        ComplicationData data = servedData(provider, id);
        // Reads the large image for a large-image complication, and the small image for any other
        // type.
        Icon icon = data.getType() == ComplicationData.TYPE_LARGE_IMAGE ? data.getLargeImage() : data.getSmallImage();
        assertNotNull("no image served", icon);
        // Copies only the icon's data range, so the bytes can be compared with the file's bytes.
        return Arrays.copyOfRange(icon.getDataBytes(), icon.getDataOffset(), icon.getDataOffset() + icon.getDataLength());
    }

}
