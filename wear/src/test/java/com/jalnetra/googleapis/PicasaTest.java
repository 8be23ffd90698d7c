/*
 * Tests a Picasa-style client against a local PhotoServer whose root folder holds image files. The
 * client is pointed at the server through a system property that is set before each test and
 * cleared after it. The first test expects each subfolder to read as an album and photos to be
 * paged newest first by file modification time. It also expects full images back byte for byte,
 * thumbnails scaled down, and unsigned calls refused. The second test drives a
 * GoogleApiProviderBase subclass through account choice, request signing, persistence across
 * instances, account removal and sign-out, counting each change the base reports.
 */
package com.jalnetra.googleapis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.photoserver.PhotoServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PicasaTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final PhotoServer server = new PhotoServer();
    private File holidays;

    @Before
    public void startServer() throws Exception {
        File root = temp.getRoot();
        holidays = new File(root, "Holidays");
        // Modification times set the expected order: b.png is newest, c.png next and a.png oldest,
        // so newest first reads b, c, a.
        writePng(new File(holidays, "a.png"), 300, 200, 1_000_000L);
        writePng(new File(holidays, "b.png"), 300, 200, 3_000_000L);
        writePng(new File(holidays, "c.png"), 300, 200, 2_000_000L);
        // A second folder with one smaller image makes the album list hold two entries.
        writePng(new File(root, "Pets/d.png"), 50, 40, 4_000_000L);
        server.start(root);
        // The client finds the server through this property, so it must be set after start() has
        // given the server its URL; stopServer clears it so no later test reaches a stopped
        // server.
        System.setProperty(Picasa.ROOT_URL_PROPERTY, server.getRootUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty(Picasa.ROOT_URL_PROPERTY);
        server.stop();
    }

    @Test
    public void albumsPagesAndThumbnailsComeFromTheFolder() throws Exception {
        // The test expects any bearer token to be accepted; the unsigned client at the end shows
        // that the header itself is required.
        HttpRequestInitializer credential = request -> request.getHeaders().setAuthorization("Bearer any-token");
        Picasa picasa = new Picasa.Builder(new NetHttpTransport(), new JacksonFactory(), credential)
                .setApplicationName("WearPhotos")
                .build();

        List<Picasa.Album> albums = picasa.albums().list().setKey("YOUR_API_KEY").execute().getAlbums();
        assertEquals(2, albums.size());
        Picasa.Album album = albums.get(0);
        assertEquals("Holidays", album.getMediaGroup().getTitle());
        assertEquals("Pets", albums.get(1).getMediaGroup().getTitle());
        // Holidays holds a.png, b.png and c.png, hence three.
        assertEquals(3, album.getPhotoCount());
        assertFalse(album.isAutoBackup() || album.isPhotoUploads());

        // Pages of 2 from start index 1 (1-based), newest first.
        List<Picasa.Photo> first = picasa.photos().list(album.getAlbumId(), 1, 2).execute().getPhotos();
        // Start index 3 with page size 2 covers positions 3 and 4 of a three-photo album, so only
        // the oldest photo, a.png, comes back.
        List<Picasa.Photo> second = picasa.photos().list(album.getAlbumId(), 3, 2).execute().getPhotos();
        assertEquals(2, first.size());
        assertEquals(1, second.size());
        assertEquals(3_000_000L, first.get(0).getTimestamp());
        assertEquals(2_000_000L, first.get(1).getTimestamp());
        Picasa.Photo oldest = second.get(0);
        assertEquals(1_000_000L, oldest.getTimestamp());
        assertFalse(oldest.isVideo());
        assertNotEquals(first.get(0).getId(), oldest.getId());

        Picasa.Photo photo = picasa.photos().get(oldest.getId()).execute().getPhoto();
        assertEquals(oldest.getId(), photo.getId());
        // The full image must be the file on disk unchanged, not a re-encoded copy.
        byte[] image = picasa.media().get(photo.getImageContent().getUrl()).execute().getBytes();
        assertArrayEquals(Files.readAllBytes(new File(holidays, "a.png").toPath()), image);
        // The thumbnail is the image scaled down to fit 144x144: a 144x96 PNG.
        byte[] thumbnail = picasa.media().get(photo.getMicroThumbnail().getUrl()).execute().getBytes();
        // A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
        // type, so the big-endian width sits at bytes 16 to 19 and the height at 20 to 23; 300x200
        // scaled by 144/300 = 0.48 gives 144x96.
        assertEquals(144, ByteBuffer.wrap(thumbnail, 16, 4).getInt());
        assertEquals(96, ByteBuffer.wrap(thumbnail, 20, 4).getInt());

        // A null initializer adds no Authorization header, and the server is expected to answer
        // 401.
        Picasa unsigned = new Picasa.Builder(new NetHttpTransport(), new JacksonFactory(), null).build();
        try {
            unsigned.albums().list().execute();
            fail("answered without Authorization");
        } catch (HttpResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    @Test
    public void theChosenAccountSignsRequestsUntilSignOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accountManager = AccountManager.get(context);
        // The account type must match the base's so that the provider's chooser and token lookup
        // see this account.
        Account account = new Account("someone@gmail.com", GoogleApiProviderBase.ACCOUNT_TYPE);
        shadowOf(accountManager).addAccount(account);
        // Seeding the token for "oauth2:" plus the first scope lets the token lookup answer
        // token-1 without a network call.
        accountManager.setAuthToken(account, "oauth2:" + Picasa.SCOPES.get(0), "token-1");

        PhotosProvider provider = new PhotosProvider(context);
        // Nothing is stored yet, so a fresh provider starts signed out.
        assertNull(provider.getAccount());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.startAccountChooser(activity, false);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's answer carries the account name and type as the system account picker
        // would return them.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        // Running the main looper lets any work the provider posted after the result finish before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("someone@gmail.com", provider.getAccount());
        assertEquals(1, provider.accountChanges);
        // The credential handed to createApi is checked by building a request with it and reading
        // the header it sets.
        assertEquals("Bearer token-1", new NetHttpTransport().createRequestFactory(provider.credential)
                .buildGetRequest(new GenericUrl(server.getRootUrl())).getHeaders().getAuthorization());
        assertEquals(2, provider.picasa.albums().list().execute().getAlbums().size());
        // The account survives a restart.
        assertEquals("someone@gmail.com", new PhotosProvider(context).getAccount());
        assertFalse(provider.checkReSignInRequired());
        // Once the account is gone from the AccountManager, the provider reports that signing in
        // again is needed.
        accountManager.removeAccountExplicitly(account);
        assertTrue(provider.checkReSignInRequired());

        // After shutdown(true) and a looper run, the account is cleared, counted as a second
        // change, and absent for new instances too.
        provider.shutdown(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(provider.getAccount());
        assertEquals(2, provider.accountChanges);
        assertNull(new PhotosProvider(context).getAccount());
    }

    /** Extends the base as GoogleMediaProvider does. */
    private static class PhotosProvider extends GoogleApiProviderBase {

        /**
         * Set by createApi so the test can inspect what the base passes in.
         */
        HttpRequestInitializer credential;
        Picasa picasa;
        /**
         * Counts calls to onAuthorizedAccountChanged.
         */
        int accountChanges;

        PhotosProvider(Context context) {
            super(context);
            init();
        }

        @Override
        protected List<String> getScopes() {
            return Picasa.SCOPES;
        }

        @Override
        protected void createApi(HttpRequestInitializer credential) {
            this.credential = credential;
            picasa = new Picasa.Builder(new NetHttpTransport(), new JacksonFactory(), credential)
                    .setApplicationName("WearPhotos")
                    .build();
        }

        @Override
        protected void onAuthorizedAccountChanged() {
            accountChanges++;
        }
    }

    private static void writePng(File file, int width, int height, long modified) throws Exception {
        // The parent folder is created first, since Pets/d.png sits in a subfolder that does not
        // exist yet.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xff8800);
        assertTrue(ImageIO.write(image, "png", file));
        // The expected photo order rests on these times, so a failure to set one fails the test at
        // once.
        assertTrue(file.setLastModified(modified));
    }
}
