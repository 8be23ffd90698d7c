/*
 * Runs the phone's serving side and the watch app in one Robolectric process. A content provider
 * over an in-memory SQLite table plays MediaStore, and the setup writes three PNGs, registers
 * them, then starts the link and the phone's media API. Each test drives the watch API or its
 * screens and waits for what the phone sends back. The answer and act helpers turn the callback
 * APIs into blocking calls. A latch on deletes lets one test hold back the phone's answer while
 * the watch goes on. Teardown clears the latch, leaves the link and empties FileProvider's cache.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.content.FileProvider;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.util.ShareFileProvider;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.ListPreferenceActivity;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.views.VerticalViewPager;
import com.jalnetra.wearlibrary.wear.views.WearListView;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

/**
 * The watch app in companion mode and the phone's end of the link in one process: the watch's
 * photo queries and actions reach the phone's MediaStore photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneServingTest {

    /** Stands in for the platform's media provider: MediaStore's images over a database. */
    public static class MediaStoreProvider extends ContentProvider {
        /** While set, a delete waits until it opens: the phone answers the watch late. */
        static volatile CountDownLatch deleting;
        /**
         * An in-memory database that lives only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns are the MediaStore fields that addPhoto writes and the phone reads: the
            // file path, the date taken and the MIME type.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, mime_type TEXT)");
            return true;
        }

        private static String byId(Uri uri, String selection) {
            // A URI with more than three path segments names one row, and its id replaces the
            // selection. For example, external/images/media has three segments and keeps the
            // selection; external/images/media/7 has four and becomes "_id = 7".
            return uri.getPathSegments().size() > 3 ? "_id = " + ContentUris.parseId(uri) : selection;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("images", projection, byId(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI with the new row id appended, as MediaStore does.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            try {
                // Waits at most ten seconds; on a timeout the delete simply goes on.
                if (deleting != null) deleting.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The files are deleted before their rows, so a later openFile on the same URI throws
            // FileNotFoundException.
            try (Cursor cursor = query(uri, new String[] {"_data"}, selection, args, null)) {
                while (cursor.moveToNext()) {
                    new File(cursor.getString(0)).delete();
                }
            }
            return db.delete("images", byId(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The path comes from the row's _data column, and the file opens read-only. A URI with
            // no row throws FileNotFoundException.
            try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
                if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startThePhone() throws Exception {
        // Registered under the "media" authority, so the MediaStore URIs resolve to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // The platform makes MediaStore's thumbnails.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888));
        // second.png is the newer Camera photo, so it comes first in Camera's images.
        addPhoto("Camera/first.png", 40, 20, 1500000000000L);
        addPhoto("Camera/second.png", 30, 30, 1500000100000L);
        // Large enough for its full image to come over a channel rather than in a message
        addPhoto("Holidays/beach.png", 300, 300, 1400000000000L);

        // The phone app's start, in the watch app's process: the link, then its photo answers.
        Connection.addApi(app);
        // One base API instance is shared by the phone's media API and the Google provider.
        MediaProviderApiBase api = new MediaProviderApiBase(app);
        PhoneMediaProviderApi.start(app, api, new GoogleMediaProvider(app, api));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that no later test's delete waits on a leftover latch.
        MediaStoreProvider.deleting = null;
        DataLayer.leave(Connection.NODE_ID);
        // FileProvider keeps the files folder it first saw for the share authority, and each test
        // has a folder of its own.
        Field shareRoots = FileProvider.class.getDeclaredField("sCache");
        shareRoots.setAccessible(true);
        ((Map<?, ?>) shareRoots.get(null)).clear();
    }

    private void addPhoto(String name, int width, int height, long date) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Random pixels, seeded by width, give the same file on every run. They also keep PNG from
        // compressing much, so the 300 by 300 photo stays above the 100 KB that the image test
        // asserts.
        bitmap.setPixels(new Random(width).ints(width * height).toArray(), 0, width, 0, 0, width, height);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, date);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting through the resolver adds the row to the fake provider registered above.
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private <D> D answer(Consumer<PhoneData.PhoneDataCallback<D>> query) throws InterruptedException {
        final AtomicReference<D> answer = new AtomicReference<>();
        // The callback stores whatever the phone answers; a null answer never ends the wait.
        query.accept(new PhoneData.PhoneDataCallback<D>() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public void onDataReceived(D data) {
                answer.set(data);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private String act(Consumer<PhoneActions.PhoneActionCallback> action) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        // Maps the three outcomes to "success", "timeout" or "failed " followed by the error, so
        // tests can compare them as text.
        action.accept(new PhoneActions.PhoneActionCallback() {
            @Override
            public void onFail(String error) {
                result.set("failed " + error);
            }

            @Override
            public void onSuccess() {
                result.set("success");
            }

            @Override
            public void onTimeout() {
                result.set("timeout");
            }
        });
        waitFor(() -> result.get() != null);
        return result.get();
    }

    private static int widthOf(File photo) {
        try {
            byte[] saved = Files.readAllBytes(photo.toPath());
            // The phone may still be writing the rotated file: a part-written file reads as no width.
            Bitmap bitmap = BitmapFactory.decodeByteArray(saved, 0, saved.length);
            // Returns -1 while the file cannot be decoded, so a polling wait keeps trying.
            return bitmap == null ? -1 : bitmap.getWidth();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private MediaProviderApiBase.MediaFolder folder(List<MediaProviderApiBase.MediaFolder> folders, String name) {
        for (MediaProviderApiBase.MediaFolder folder : folders) {
            // Skips the null separator and returns null when no folder has the name.
            if (folder != null && name.equals(folder.name)) return folder;
        }
        return null;
    }

    @Test
    public void theWatchListsThePhoneFoldersAndGetsTheirPictures() throws Exception {
        MediaProviderApi watch = MediaProviderApi.getInstance();
        ArrayList<MediaProviderApiBase.MediaFolder> folders = answer(watch::queryFolders);

        // Directory folders first, Camera on top, then the month folders.
        assertEquals("Camera", folders.get(0).name);
        assertEquals(2, folders.get(0).images.size());
        assertEquals(1, folder(folders, "Holidays").images.size());
        // The null entry marks where the month folders begin.
        assertTrue(folders.contains(null));
        assertEquals(1, folder(folders, "May 2014").images.size());

        // Camera's images are newest first, so index 1 is first.png.
        MediaProviderApiBase.MediaImage first = folders.get(0).images.get(1);
        assertEquals(MediaProviderApiBase.LOCAL_PROVIDER, first.provider);
        byte[] thumbnail = answer(callback -> watch.queryThumbnail(first, true, callback));
        // Squared, as the watch's list shows it.
        assertEquals(48, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());
        byte[] image = answer(callback -> watch.queryImage(folder(folders, "Holidays").images.get(0), callback));
        // Over 100 KB: the size at which, per the setup, the image comes over a channel rather
        // than a message.
        assertTrue(image.length > 100 * 1024);
        assertEquals(300, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void rotateOpenOnPhoneAndDeleteActOnThePhonePhoto() throws Exception {
        MediaProviderApi watch = MediaProviderApi.getInstance();
        MediaProviderApiBase.MediaImage first = folder(answer(watch::queryFolders), "Camera").images.get(1);
        File file = new File(app.getExternalFilesDir(null), "Camera/first.png");

        byte[] shown = answer(callback -> watch.queryImage(first, callback));
        assertEquals(40, BitmapFactory.decodeByteArray(shown, 0, shown.length).getWidth());
        // A -90 rotation turns the 40 by 20 photo into 20 by 40 in the phone's file.
        assertEquals("success", act(callback -> watch.rotate(first, -90, callback)));
        byte[] saved = Files.readAllBytes(file.toPath());
        Bitmap rotated = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        // The watch shows the rotated photo, not the one it held before.
        byte[] reloaded = answer(callback -> watch.queryImage(first, callback));
        assertEquals(20, BitmapFactory.decodeByteArray(reloaded, 0, reloaded.length).getWidth());

        watch.openOnPhone(first);
        // The viewer start comes from the phone's end asynchronously, so the test waits until it
        // is queued.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, first.id), viewer.getData());

        assertEquals("success", act(callback -> watch.deleteImage(first, callback)));
        assertFalse(file.exists());
        // The folder list is loaded again; the next query must show Camera with one image left.
        watch.reloadFolders();
        assertEquals(1, folder(answer(watch::queryFolders), "Camera").images.size());

        // The Google provider cannot delete: the watch hears the failure.
        MediaProviderApiBase.MediaImage google = new MediaProviderApiBase.MediaImage();
        google.provider = MediaProviderApiBase.GOOGLE_PROVIDER;
        assertTrue(act(callback -> watch.deleteImage(google, callback)).startsWith("failed"));
    }

    @Test
    public void thePhoneLicenceReachesTheWatch() throws Exception {
        assertFalse(LicenseState.isFullVersion(app));
        // The licence is set at the phone's end and reaches the watch asynchronously, so the test
        // waits for it.
        LicenseManager.setFullVersion(app, true);
        waitFor(() -> LicenseState.isFullVersion(app));
        assertFalse(LicenseState.isFlatBundle(app));
    }

    @Test
    public void aFolderHiddenFromTheLauncherLeavesTheOpenListOnceThePhoneConfirms() throws Exception {
        WearActivity wear = Robolectric.buildActivity(WearActivity.class).setup().get();
        waitFor(() -> StandaloneTest.rows(wear).contains("Holidays: 1 photo"));

        // A long click asks for confirmation; the test builds that dialog from its intent, presses
        // OK and passes the dialog's result back to the list.
        StandaloneTest.row(wear, "Holidays").performLongClick();
        ShadowActivity.IntentForResult confirm = shadowOf(wear).getNextStartedActivityForResult();
        ConfirmActivity dialog = Robolectric.buildActivity(ConfirmActivity.class, confirm.intent).setup().get();
        dialog.findViewById(R.id.dialogButtonOk).performClick();
        shadowOf(wear).receiveResult(confirm.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Success means the toast was shown and the list was refreshed without Holidays, while
        // Camera remains.
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.folder_hidden))
                && StandaloneTest.rows(wear).contains("Camera: 2 photos")
                && !StandaloneTest.rows(wear).contains("Holidays: 1 photo"));
    }

    private ImageActivity viewer(ArrayList<MediaProviderApiBase.Media> medias, MediaProviderApiBase.MediaImage image) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The viewer is started for a result from a host, then built from the intent the host
        // captured.
        ImageActivity.start(host, medias, image, 1);
        return Robolectric.buildActivity(ImageActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void aDeleteInTheViewerRemovesTheDeletedPhotoAndTheActionsActOnThePhotoShown() throws Exception {
        ArrayList<MediaProviderApiBase.MediaFolder> folders = answer(MediaProviderApi.getInstance()::queryFolders);
        MediaProviderApiBase.MediaFolder camera = folder(folders, "Camera");
        MediaProviderApiBase.MediaImage beach = folder(folders, "Holidays").images.get(0);
        // second (shown first, the newest), first, then the beach
        ArrayList<MediaProviderApiBase.Media> medias = new ArrayList<>(camera.images);
        medias.add(beach);
        ImageActivity viewer = viewer(medias, camera.images.get(0));
        VerticalViewPager pager = PhotoScreensTest.find(viewer.getWindow().getDecorView(), VerticalViewPager.class);
        waitFor(() -> PhotoScreensTest.actions(viewer).contains("Delete"));

        // The user pages on to "first" before the phone has answered the delete of "second".
        MediaStoreProvider.deleting = new CountDownLatch(1);
        PhotoScreensTest.clickText(viewer, "Delete");
        // The delete plays an overlay animation activity, which is built here so the flow goes on.
        Robolectric.buildActivity(OverlayActionAnimation.class, PhotoScreensTest.next(OverlayActionAnimation.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pager.setCurrentItem(1, false);
        // Releases the delete only after the pager has moved to page 1.
        MediaStoreProvider.deleting.countDown();
        File first = new File(app.getExternalFilesDir(null), "Camera/first.png");
        // Done once second.png is gone and the pager has two pages: first and the beach.
        waitFor(() -> !new File(app.getExternalFilesDir(null), "Camera/second.png").exists()
                && pager.getAdapter().getCount() == 2);
        // The page at that position now shows the beach: the result names it.
        waitFor(() -> shadowOf(viewer).getResultIntent().getLongExtra(ImageActivity.EXTRA_SELECTED_IMAGE, 0) == beach.id);

        // Page 0 now shows first.png; rotating and opening must act on that photo, not the deleted
        // one.
        pager.setCurrentItem(0, false);
        waitFor(() -> PhotoScreensTest.actions(viewer).contains("Rotate right"));
        PhotoScreensTest.clickText(viewer, "Rotate right");
        // Polled with widthOf, because the phone writes the rotated file asynchronously.
        waitFor(() -> widthOf(first) == 20);
        PhotoScreensTest.clickText(viewer, "Open on phone");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camera.images.get(1).id),
                shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void aPhotoGoneFromThePhoneStopsTheViewersSpinner() throws Exception {
        MediaProviderApiBase.MediaImage beach = folder(answer(MediaProviderApi.getInstance()::queryFolders), "Holidays").images.get(0);
        // Deleting the row also removes the beach file, so the phone has nothing to send.
        app.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach.id), null, null);

        ImageActivity viewer = viewer(new ArrayList<>(List.of(beach)), beach);
        // The spinner stops: the phone's answer, no data, was taken.
        waitFor(() -> viewer.findViewById(R.id.imageContentProgress).getVisibility() == View.GONE);
    }

    @Test
    public void aChangeInTheWatchSettingsIsStoredByThePhone() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsActivity.showSettings(host, 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        StandaloneTest.clickPreference(settings, app.getString(R.string.settings_sorting));
        ShadowActivity.IntentForResult list = shadowOf(settings).getNextStartedActivityForResult();
        // The list screen's reply names the sorting preference and the new value bySize.
        shadowOf(settings).receiveResult(list.intent, Activity.RESULT_OK, new Intent()
                .putExtra(ListPreferenceActivity.EXTRA_PREF_NAME, "account_photos_sort_preference")
                .putExtra(ListPreferenceActivity.EXTRA_PREF_VALUE, "bySize"));

        // Both ends share one preferences file here: the phone's copy is set back to what a real
        // phone would still hold, then the watch's message arrives at the phone's end.
        DefaultSharedPreferences.get(app).edit().putString("account_photos_sort_preference", "byDate").commit();
        waitFor(() -> "bySize".equals(Settings.getSortingPreference(app)));
    }

    @Test
    public void aWatchFileSharedOnThePhoneReachesItWithItsBytes() throws Exception {
        // A Google photo as the viewer hands it on: a file of the app's own share provider
        File photo = new File(app.getFilesDir(), "photos/google/7.png");
        photo.getParentFile().mkdirs();
        // 3000 random bytes, seeded, so the copy on the phone can be compared byte for byte.
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Hands the share chooser the file's URI from the app's own share provider.
        WearIntents.showShareActivityChooserForWearFile(host, "Image", "", ShareFileProvider.getUriForFile(app, photo), "image/*", null);
        ShareActivity menu = Robolectric.buildActivity(ShareActivity.class, PhotoScreensTest.next(ShareActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The third row, "Share on phone"
        WearListView list = menu.findViewById(R.id.listLayoutList);
        list.clickItem(list.getListAdapter().getItem(2));
        // Sharing on the phone ends in a chooser whose inner intent carries the stream URI.
        Intent chooser = PhotoScreensTest.next(intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
        Uri onThePhone = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI's path is read as a path under the files folder, and that file must hold exactly
        // the shared bytes.
        assertArrayEquals(bytes, Files.readAllBytes(new File(app.getFilesDir(), onThePhone.getPath()).toPath()));
    }
}
