/*
 * Drives the watch app's photo screens end to end under Robolectric, with real PNG decoding, and
 * checks what they show by reading pixel colours back. Standalone tests point the Picasa client at
 * a local PhotoServer seeded with 12 one-colour PNGs whose file times fix their order. Companion
 * tests join a fake phone to the DataLayer that answers queries and records actions. Each screen
 * is built by hand from the intent the previous screen started, taken from the application's
 * started-activity queue by next(). Helpers then find views by text or type, tap them, and wait
 * until asynchronous loads land.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.photoserver.PhotoServer;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.ShareActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.views.VerticalViewPager;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo screens as the watch app joins them: folder list, photo stream, photo viewer, share
 * menu, picker and the viewer of a phone file. Standalone photos come from a PhotoServer over 12
 * one-colour PNGs; photo i has red 20 * i + 10 and is the (i * 5 % 12)th oldest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest {

    /**
     * Count of seeded photos and the modulus of their age formula; newestFirst() and the picker's
     * expected date both depend on it.
     */
    private static final int PHOTOS = 12;
    /**
     * One server for the whole class, started in startServer() and stopped in stopServer(), so
     * every test sees the same 12 files.
     */
    private static final PhotoServer server = new PhotoServer();
    /**
     * Temporary directory the server serves; the share test reads the source PNG back from it to
     * compare bytes.
     */
    private static File root;

    /**
     * Application of the current Robolectric environment, used to reach shadows, the account
     * manager and the files directory.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // The app builds its Picasa client when it starts, so the address is set before that.
        root = Files.createTempDirectory("photos").toFile();
        // Since 5 and 12 share no factor, i * 5 % 12 takes every value 0..11 once, so the 12 file
        // times are distinct. Example: i = 7 gives 35 % 12 = 11, time 12_000_000, the newest.
        for (int i = 0; i < PHOTOS; i++) {
            File file = new File(root, "Holidays/" + i + ".png");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), png(20 * i + 10));
            // The assertion fails the setup at once if the file system refuses the time, since
            // every ordering check relies on these values.
            assertTrue(file.setLastModified(1_000_000L * (1 + i * 5 % PHOTOS)));
        }
        // The property is read from the running server, so it is set only after start().
        server.start(root);
        System.setProperty(Picasa.ROOT_URL_PROPERTY, server.getRootUrl());
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that later test classes in the same JVM do not reach a stopped server.
        System.clearProperty(Picasa.ROOT_URL_PROPERTY);
        server.stop();
    }

    @Before
    public void installedToday() {
        // Installed now: the free version shows FreeVersionRestriction's newest allowance, 10.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // Undoes the DataLayer.join done by joinPhone() under the name "phone", so the next test
        // starts without that peer.
        DataLayer.leave("phone");
    }

    @Test
    @Config(qualifiers = "w320dp-h1200dp")
    public void theStreamShowsTheFolderNewestFirstAndTheViewerPagesSharesAndOffersTheUnlock() throws Exception {
        // Sign-in must come first: the folder list only shows the album once the account is
        // usable.
        goStandaloneAndSignIn();
        openFolder(new Intent(app, WearActivity.class));
        ImageStreamActivity stream = Robolectric.buildActivity(ImageStreamActivity.class,
                next(ImageStreamActivity.class)).setup().get();

        // A blank header row, 5 rows of 2 thumbnails (the free 10, newest first), the unlock row;
        // the screen is tall enough to show them all.
        ListView list = stream.findViewById(R.id.imageStreamListView);
        // ListView creates children only for rows that fit; the tall qualifier above makes all 7
        // rows fit, so index 6 exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, list.getChildCount());
        List<ImageView> tiles = new ArrayList<>();
        for (int row = 1; row <= 5; row++) {
            View view = list.getChildAt(row);
            tiles.add(view.findViewById(R.id.imageStreamListEntryImageView1));
            tiles.add(view.findViewById(R.id.imageStreamListEntryImageView2));
        }
        // Thumbnails load asynchronously; reading colours before every tile has a bitmap would see
        // nulls.
        waitFor(() -> tiles.stream().allMatch(tile -> bitmapOf(tile) != null));
        List<Integer> shown = new ArrayList<>();
        for (ImageView tile : tiles) {
            shown.add(photoOf(bitmapOf(tile)));
        }
        // With the ages from startServer(), the first three are photos 7, 2 and 9, the files with
        // times 12, 11 and 10 million.
        assertEquals(newestFirst().subList(0, 10), shown);
        View unlockRow = list.getChildAt(6);
        assertEquals(View.VISIBLE, unlockRow.findViewById(R.id.imageStreamListEntryFullVersionView).getVisibility());
        assertEquals(View.GONE, unlockRow.findViewById(R.id.imageStreamListEntryImageLayout).getVisibility());
        // Unlocking is bought on the phone; with none there, the failure shows.
        unlockRow.findViewById(R.id.imageStreamListEntryFullVersionView).performClick();
        // Drains started activities until a ConfirmationActivity intent with the failure animation
        // appears; other intents on the way are dropped.
        next(intent -> intent.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0) == ConfirmationActivity.FAILURE_ANIMATION);

        // The newest photo opens full screen; paging shows the next one
        tiles.get(0).performClick();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, next(ImageActivity.class)).setup().get();
        VerticalViewPager pager = find(viewer.getWindow().getDecorView(), VerticalViewPager.class);
        // The first page is compared by rendered colour, not by id, so this checks which image is
        // drawn.
        waitFor(() -> photoShown(pager) == newestFirst().get(0));
        pager.setCurrentItem(1, false);
        waitFor(() -> photoShown(pager) == newestFirst().get(1));
        // A Google photo can't be deleted or rotated: share and open on phone only
        waitFor(() -> actions(viewer).equals(List.of("Share", "Open on phone")));
        // The viewer stores the selected image in its result intent; a zero id would mean none was
        // set.
        Intent selected = shadowOf(viewer).getResultIntent();
        assertTrue(selected.getLongExtra(ImageActivity.EXTRA_SELECTED_IMAGE, 0) != 0);

        // Share: the photo goes as a watch file to the library's share menu
        clickText(viewer, "Share");
        // The share intent carries a content URI of the provider's authority; its path, resolved
        // against the files directory, is the copied watch file.
        Intent share = next(ShareActivity.class);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.jalnetra.wearphotos.shareprovider", file.getAuthority());
        // Page 1 is current after setCurrentItem(1), so the shared file must be byte-equal to the
        // second-newest source PNG.
        assertArrayEquals(Files.readAllBytes(new File(root, "Holidays/" + newestFirst().get(1) + ".png").toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), file.getPath()).toPath()));
        ShareActivity menu = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // Lets the share menu finish building its rows before clickText searches them for the
        // message title.
        shadowOf(Looper.getMainLooper()).idle();
        clickText(menu, menu.getString(R.string.share_message));
        // The message row hands the same content URI to the messages package; matched by package
        // because its intent names no component.
        Intent message = next(intent -> "com.jalnetra.wearmessages".equals(intent.getPackage()));
        assertEquals(file, message.getParcelableExtra(Intent.EXTRA_STREAM));

        // The page past the free 10 offers the unlock
        pager.setCurrentItem(10, false);
        shadowOf(Looper.getMainLooper()).idle();
        // 10 free photos plus the single unlock page gives 11 pages, even though the folder holds
        // 12.
        assertEquals(11, pager.getAdapter().getCount());
        View unlockPage = currentPage(pager);
        assertEquals(View.VISIBLE, unlockPage.findViewById(R.id.imageContentMoreText).getVisibility());
        assertEquals(View.GONE, unlockPage.findViewById(R.id.imageContentView).getVisibility());
    }

    @Test
    public void thePickerReturnsTheTappedPhotoToItsCaller() throws Exception {
        goStandaloneAndSignIn();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Started for result, so the folder list and then the stream run in picker mode and pass
        // the pick back.
        WearActivity.startPicker(caller, 7);
        WearActivity folders = openFolder(shadowOf(caller).getNextStartedActivityForResult().intent);
        // The folder list starts the stream for result too; that intent is kept so the stream's
        // result can be routed back to it.
        ShadowActivity.IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        ImageStreamActivity stream = Robolectric.buildActivity(ImageStreamActivity.class, pick.intent).setup().get();

        ListView list = stream.findViewById(R.id.imageStreamListView);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the blank header, so row 1 slot 2 is the second-newest photo, index 2.
        ImageView second = list.getChildAt(1).findViewById(R.id.imageStreamListEntryImageView2);
        waitFor(() -> bitmapOf(second) != null);
        second.performClick();
        // A tap in picker mode sets a result and finishes the stream instead of opening the
        // viewer.
        waitFor(stream::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(stream).getResultCode());
        // Robolectric does not chain results between activities, so the stream's result is handed
        // to the folder list by hand.
        shadowOf(folders).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(stream).getResultIntent());

        assertTrue(folders.isFinishing());
        Intent result = shadowOf(folders).getResultIntent();
        MediaProviderApiBase.MediaImage photo = (MediaProviderApiBase.MediaImage)
                IntentHelper.getObject(result, ImageStreamActivity.EXTRA_PICKED_PHOTO);
        // The second-newest file has age 11, so its date is 1_000_000 * 11, which is PHOTOS - 1
        // times a million.
        assertEquals(1_000_000L * (PHOTOS - 1), photo.date);
        // The result's data is the server's media URL built from the picked photo's id.
        assertEquals(server.getRootUrl() + "media/" + photo.id + "/image", result.getData().toString());
        assertNotNull(result.getByteArrayExtra(WearIntents.EXTRA_FILE_THUMBNAIL));
    }

    @Test
    public void aPhoneFileOpensInTheViewerWhoseActionsGoToThePhone() throws Exception {
        // The phone must be connected before the view intent arrives, or the import query would
        // have no peer.
        Phone phone = joinPhone();

        // The first import is still on its way when a second file comes: the second one opens
        ActivityController<ImageViewIntentActivity> view = Robolectric.buildActivity(ImageViewIntentActivity.class,
                viewIntent("content://phone/slow")).setup();
        // Waits until the slow import has reached the phone, so the second intent truly overlaps
        // an unanswered request.
        waitFor(() -> phone.asked.size() == 1);
        view.newIntent(viewIntent("content://phone/2"));
        waitFor(() -> view.get().isFinishing());
        // Both imports are asked in arrival order; only the second gets an answer, and it is the
        // one that opens the viewer.
        assertEquals(List.of("import content://phone/slow", "import content://phone/2"), phone.asked);
        Intent opened = next(ImageActivity.class);

        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, opened).setup().get();
        VerticalViewPager pager = find(viewer.getWindow().getDecorView(), VerticalViewPager.class);
        waitFor(() -> photoShown(pager) == 2);
        // Phone photos can be edited, so the drawer lists all five actions, against two for a
        // Google photo.
        waitFor(() -> actions(viewer).equals(List.of("Share", "Delete", "Rotate right", "Rotate left", "Open on phone")));

        clickText(viewer, "Rotate right");
        // Rotate right is sent as an angle of 90 for image 2; the phone records it before
        // answering success.
        waitFor(() -> phone.asked.contains("rotate 2 90"));
        clickText(viewer, "Open on phone");
        waitFor(() -> phone.asked.contains("open 2"));
        // The phone refuses the delete: its message shows
        phone.refuse = "No such photo";
        clickText(viewer, "Delete");
        // The delete plays an overlay animation; building it and idling three seconds lets it
        // finish so the failure result is handled.
        Robolectric.buildActivity(OverlayActionAnimation.class, next(OverlayActionAnimation.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> "No such photo".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(phone.asked.contains("delete 2"));
        // A refused delete leaves the pager at photos 1, 2 and the video.
        assertEquals(3, pager.getAdapter().getCount());

        // The video page shows its thumbnail, and its background follows it
        pager.setCurrentItem(2, false);
        View page = currentPage(pager);
        ImageView still = page.findViewById(R.id.videoContentViewImageView);
        waitFor(() -> bitmapOf(still) != null);
        // The progress indicator is hidden once the still has loaded.
        assertEquals(View.GONE, page.findViewById(R.id.imageContentProgress).getVisibility());
        ImageView background = viewer.findViewById(R.id.backgroundImageLayoutBackground2);
        // The video still has red 20 * 9 + 10 = 190, which photoOf() reads as 9, so the background
        // shows the current page's still.
        waitFor(() -> bitmapOf(background) != null && photoOf(bitmapOf(background)) == 9);
    }

    @Test
    public void aPhoneFolderStaysNewestFirstWhenThePhoneAnswersAgainAndAVideoWithoutStillShowsNone() throws Exception {
        joinPhone();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened with the folder without photo 3; the phone's folders answer, folder(true), brings
        // it.
        ImageStreamActivity.start(host, Phone.folder(false));
        ImageStreamActivity stream = Robolectric.buildActivity(ImageStreamActivity.class, next(ImageStreamActivity.class)).setup().get();
        // The phone's answer brings a newer photo; photos and the video stay newest first.
        waitFor(() -> stream.medias.size() == 4);
        List<Long> ids = new ArrayList<>();
        for (MediaProviderApiBase.Media media : stream.medias) {
            ids.add(media instanceof MediaProviderApiBase.MediaImage
                    ? ((MediaProviderApiBase.MediaImage) media).id : ((MediaProviderApiBase.MediaVideo) media).id);
        }
        // Sorted by date descending: 3 (4000), 2 (3000), video 8 (2000), 1 (1000).
        assertEquals(List.of(3L, 2L, 8L, 1L), ids);

        // The newest photo opens in the viewer; the phone has no still for the video.
        ListView list = stream.findViewById(R.id.imageStreamListView);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 slot 1 is the newest item, photo 3; the pager follows the stream's order, so page
        // 2 is video 8.
        list.getChildAt(1).findViewById(R.id.imageStreamListEntryImageView1).performClick();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, next(ImageActivity.class)).setup().get();
        VerticalViewPager pager = find(viewer.getWindow().getDecorView(), VerticalViewPager.class);
        pager.setCurrentItem(2, false);
        // Waiting for the progress to hide means the still query has been answered, here with
        // null.
        waitFor(() -> currentPage(pager).findViewById(R.id.imageContentProgress).getVisibility() == View.GONE);
        assertNull(bitmapOf(currentPage(pager).findViewById(R.id.videoContentViewImageView)));
    }

    // ---- the phone of the companion tests

    private Phone joinPhone() throws InterruptedException {
        // The fake phone is joined before any query, since messages the app sends before the join
        // would go unanswered.
        Phone phone = new Phone();
        DataLayer.join("phone", phone);
        // A one-element array lets the callback set a flag the lambda can read back.
        final boolean[] connected = new boolean[1];
        waitFor(() -> {
            // The check is repeated on each poll until the callback reports the link up.
            Connection.checkConnection(app, up -> connected[0] = up);
            return connected[0];
        });
        return phone;
    }

    /**
     * The phone's end of the link: a folder of photos 1, 2 and a video (red of 9), and their
     * actions; the folder "Phone" of photos 1, 2 and a video 8 without a still, and 3 newer.
     */
    private static class Phone implements DataLayer.Listener {
        /** What answer() gives for a query the phone leaves unanswered. */
        private static final Object NO_ANSWER = new Object();
        /**
         * Read by the tests' waits while onMessageReceived appends; the synchronized list keeps
         * both consistent if they run on different threads.
         */
        final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Null means actions succeed; any text makes them fail and is sent back as the error.
         * Volatile so a value set by the test is seen by the listener.
         */
        volatile String refuse;

        @Override
        public void onPeerConnected(String nodeId) {
        }

        @Override
        public void onPeerDisconnected(String nodeId) {
        }

        @Override
        public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
        }

        @Override
        public void onMessageReceived(String watch, String path, byte[] data) {
            // Messages on other paths are ignored.
            if (!PhoneData.QUERY.equals(path) && !"/phoneaction_execute".equals(path)) {
                return;
            }
            try {
                // A query carries its request id, a boolean and the selector object; an action
                // carries its id, a second long and the action object. Both are read in that
                // order.
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
                long id = in.readLong();
                if (PhoneData.QUERY.equals(path)) {
                    in.readBoolean();
                    Object answer = answer(in.readObject());
                    // No reply is sent for a NO_ANSWER query, which leaves the request pending. A
                    // null answer is still sent, as for video 8's still.
                    if (answer != NO_ANSWER) {
                        send(watch, PhoneData.RESULT, id, answer);
                    }
                } else {
                    in.readLong();
                    Object action = in.readObject();
                    if (action instanceof MediaProviderApiBase.RotateAction) {
                        MediaProviderApiBase.RotateAction rotate = (MediaProviderApiBase.RotateAction) action;
                        asked.add("rotate " + rotate.imageId + " " + rotate.angle);
                    } else if (action instanceof MediaProviderApiBase.OpenOnPhoneAction) {
                        asked.add("open " + ((MediaProviderApiBase.OpenOnPhoneAction) action).imageId);
                    } else if (action instanceof MediaProviderApiBase.DeleteAction) {
                        asked.add("delete " + ((MediaProviderApiBase.DeleteAction) action).imageId);
                    }
                    // Every action is recorded first, then answered on the success or failure path
                    // with the same request id.
                    if (refuse == null) {
                        send(watch, "/phoneaction_execute_success", id, null);
                    } else {
                        send(watch, "/phoneaction_execute_failed", id, refuse);
                    }
                }
            } catch (Exception e) {
                // Failures are raised as AssertionError so a broken message fails loudly instead
                // of being lost.
                throw new AssertionError(e);
            }
        }

        private Object answer(Object selector) throws Exception {
            if (selector instanceof MediaProviderApiBase.ImageImportSelector) {
                String uri = ((MediaProviderApiBase.ImageImportSelector) selector).phoneFileUri;
                asked.add("import " + uri);
                // The slow import is recorded but never answered, which keeps the first import
                // pending in the overlap test.
                if (uri.endsWith("slow")) {
                    return NO_ANSWER;
                }
                MediaProviderApiBase.ImageImportResult result = new MediaProviderApiBase.ImageImportResult();
                result.folder = new MediaProviderApiBase.MediaFolder();
                for (long i = 1; i <= 2; i++) {
                    MediaProviderApiBase.MediaImage image = new MediaProviderApiBase.MediaImage();
                    image.id = i;
                    result.folder.images.add(image);
                }
                MediaProviderApiBase.MediaVideo video = new MediaProviderApiBase.MediaVideo();
                video.id = 9;
                video.duration = 75_000;
                result.folder.videos.add(video);
                result.image = result.folder.images.get(Integer.parseInt(uri.substring(uri.length() - 1)) - 1);
                return result;
            }
            if (selector instanceof MediaProviderApiBase.ImageSelector) {
                // Full images and thumbnails share the id-to-colour rule of the seeded files, so
                // photoOf() reads the id back.
                return png(20 * (int) ((MediaProviderApiBase.ImageSelector) selector).imageId + 10);
            }
            if (selector instanceof MediaProviderApiBase.ThumbnailSelector) {
                return png(20 * (int) ((MediaProviderApiBase.ThumbnailSelector) selector).imageId + 10);
            }
            if (selector instanceof MediaProviderApiBase.FoldersSelector) {
                // The folder list always answers with the newer folder, holding photo 3.
                return new ArrayList<>(List.of(folder(true)));
            }
            // This check must come before the general video branch below, or video 8 would get a
            // still.
            if (selector instanceof MediaProviderApiBase.VideoQualityThumbnailSelector
                    && ((MediaProviderApiBase.VideoQualityThumbnailSelector) selector).videoId == 8) {
                return null;
            }
            if (selector instanceof MediaProviderApiBase.VideoThumbnailSelector
                    || selector instanceof MediaProviderApiBase.VideoQualityThumbnailSelector) {
                // Every other video gets red 190, which photoOf() reads as 9.
                return png(20 * 9 + 10);
            }
            if (selector instanceof MediaProviderApiBase.ImageUriSelector) {
                return "content://phone/photo/" + ((MediaProviderApiBase.ImageUriSelector) selector).imageId;
            }
            // Unknown selectors are left unanswered, not answered with null.
            return NO_ANSWER;
        }

        /** The folder "Phone": photos 1 and 2, the video 8 taken between them, and with newer the photo 3. */
        static MediaProviderApiBase.MediaFolder folder(boolean newer) {
            MediaProviderApiBase.MediaFolder folder = new MediaProviderApiBase.MediaFolder();
            folder.id = "phone";
            folder.name = "Phone";
            // The newer flag adds photo 3 with date 4000, newer than everything else.
            for (long id = 1; id <= (newer ? 3 : 2); id++) {
                MediaProviderApiBase.MediaImage image = new MediaProviderApiBase.MediaImage();
                image.id = id;
                image.date = id == 1 ? 1000 : id == 2 ? 3000 : 4000;
                folder.images.add(image);
            }
            MediaProviderApiBase.MediaVideo video = new MediaProviderApiBase.MediaVideo();
            video.id = 8;
            video.date = 2000;
            folder.videos.add(video);
            return folder;
        }

        /**
         * The reply starts with the request id so the watch can match it to its query.
         */
        private static void send(String watch, String path, long id, Object value) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeLong(id);
                // A failure message goes as UTF; a query result is written even when null; a
                // success with no value carries only the id.
                if (value instanceof String && path.endsWith("failed")) {
                    out.writeUTF((String) value);
                } else if (value != null || PhoneData.RESULT.equals(path)) {
                    out.writeObject(value);
                }
            }
            DataLayer.sendMessage("phone", watch, path, bytes.toByteArray());
        }
    }

    private static Intent viewIntent(String phoneFile) {
        // The phone file travels as an extra; the image type is what routes the intent to the view
        // activity.
        return new Intent(Intent.ACTION_VIEW).setType("image/*").putExtra(WearIntents.EXTRA_PHONE_FILE_URI, Uri.parse(phoneFile));
    }

    // ---- standalone: sign-in and the folder list

    /** The user chose standalone and signs in to the Google account the device has. */
    private void goStandaloneAndSignIn() throws InterruptedException {
        // Standalone mode makes the app use the Google account instead of the phone.
        CompanionApp.setUserChoiceStandalone(app);
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("someone@gmail.com", GoogleApiProviderBase.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(account);
        // The token is stored for the "oauth2:" token type built from the Picasa scopes, so the
        // app's token request finds it without a prompt.
        accounts.setAuthToken(account, "oauth2:" + String.join(" ", Picasa.SCOPES), "token");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // signIn starts an account chooser for result; it is answered below with the added
        // account.
        MediaProviderApi.getInstance().signIn(host);
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // Sign-in finishes asynchronously, so later steps wait until the provider reports it.
        waitFor(() -> MediaProviderApi.getInstance().isSignedIn());
    }

    /** Starts the folder list with intent and taps the album Holidays. */
    private WearActivity openFolder(Intent intent) throws InterruptedException {
        WearActivity folders = Robolectric.buildActivity(WearActivity.class, intent).setup().get();
        ListView list = folders.findViewById(R.id.mainListView);
        // Header, the album, the month it was taken in and a blank between them, footer
        waitFor(() -> list.getAdapter().getCount() == 5);
        for (int i = 1; i < 4; i++) {
            // getView builds a fresh row for the position, so its text can be checked even when
            // the row is off screen.
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, "Holidays") != null) {
                list.performItemClick(row, i, 0);
            }
        }
        return folders;
    }

    // ---- what the screens show

    /** The photos by index, newest first. */
    private static List<Integer> newestFirst() {
        List<Integer> photos = new ArrayList<>();
        // Walks ages from 12 down to 1 and finds the one photo with each age, giving a permutation
        // of 0..11 that starts 7, 2, 9.
        for (int age = PHOTOS; age >= 1; age--) {
            for (int i = 0; i < PHOTOS; i++) {
                if (1 + i * 5 % PHOTOS == age) {
                    photos.add(i);
                }
            }
        }
        return photos;
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Anything but a BitmapDrawable, including no drawable, counts as not loaded.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    private static int photoOf(Bitmap bitmap) {
        // Red sits in bits 16 to 23. Example: red 70 gives (70 - 10) / 20 = 3; rounding tolerates
        // small colour shifts from scaling.
        int red = (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >> 16) & 0xff;
        return Math.round((red - 10) / 20f);
    }

    /** The photo the pager's current page shows, or -1 while it shows none. */
    private static int photoShown(VerticalViewPager pager) {
        View page = currentPage(pager);
        View document = page == null ? null : page.findViewById(R.id.imageContentView);
        // A view of width 0 is not laid out yet, and createBitmap rejects a zero size, so -1 is
        // returned instead.
        if (document == null || document.getVisibility() != View.VISIBLE || document.getWidth() == 0) {
            return -1;
        }
        // Drawing the view into a bitmap reads what is actually rendered, whatever drawable type
        // the page uses.
        Bitmap picture = Bitmap.createBitmap(document.getWidth(), document.getHeight(), Bitmap.Config.ARGB_8888);
        document.draw(new Canvas(picture));
        return photoOf(picture);
    }

    private static View currentPage(VerticalViewPager pager) {
        // Idles first so a pending setCurrentItem has laid out its pages.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page whose left edge equals the pager's scroll position is the one in view; null
            // while none lines up.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** The titles of the action drawer's rows. */
    static List<String> actions(Activity activity) {
        List<String> titles = new ArrayList<>();
        ViewGroup drawer = activity.findViewById(R.id.activityDrawerActionDrawer);
        collectTexts(drawer, titles);
        return titles;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only shown text counts, so hidden rows are not listed; a TextView's children are not
        // searched.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the row showing text: the nearest clickable view around it, or the list item. */
    static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs to the nearest ancestor with a click listener, stopping at a direct child of a
        // RecyclerView, whose items take taps as touches.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            // A RecyclerView item gets a down and an up at its centre, in the parent's
            // coordinates, dispatched to the RecyclerView.
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                        view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f, 0));
            }
        }
        // Idles so the work the tap posted has run before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findText(View view, String text) {
        // Depth-first search returning the first exact match of the text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Returns the first view of the type in depth-first order, or null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Intent next(Class<? extends Activity> type) throws InterruptedException {
        // Matches by the component's class name; intents with no component never match.
        return next(intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()));
    }

    /** The next started activity that matches, skipping others (the app keeps one list of them). */
    static Intent next(Predicate<Intent> matches) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll takes intents off the queue until one matches. Those that don't are
            // dropped for good, so later calls never see them.
            for (Intent intent; found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = matches.test(intent) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static byte[] png(int red) {
        try {
            // An 8 by 6 image of one colour, so the centre pixel read by photoOf() is the same
            // wherever it is sampled.
            BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 6; y++) {
                    // Red goes into bits 16 to 23 with a fixed low byte. The largest red used, 20
                    // * 11 + 10 = 230, still fits in one byte.
                    image.setRGB(x, y, red << 16 | 0x40);
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // ImageIO encodes the PNG on the JVM, so the bytes can be served or sent without
            // Android's encoder.
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

}
