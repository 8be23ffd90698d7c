/*
 * Robolectric tests for how ComplicationsData feeds images to complication providers built on
 * ComplicationProviderServiceBase. Each test plays the system: requestUpdate sends an update
 * request straight into a provider, deliverRequestedUpdates hands over the update requests the
 * library queued as started services, and served reads back what the provider last sent for a
 * complication id. The first test checks that setImage under a provider's key reaches each
 * complication that provider has seen, in the type each one asked for. The second checks that a
 * registered refresher runs once per period and that the end of the period brings a new request.
 */
package com.jalnetra.wearlibrary.wear.complications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The native graphics mode makes Bitmap encode and decode real pixels, which the size and colour
 * checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComplicationsDataTest {

    /**
     * The string this provider returns is the key that the first test passes to
     * ComplicationsData.setImage.
     */
    public static class PhotoProvider extends ComplicationProviderServiceBase {
        @Override
        protected String getComplication() {
            return "PHOTO_COMPLICATION";
        }
    }

    /**
     * A second provider with its own key, used only by the refresher test.
     */
    public static class SlideshowProvider extends ComplicationProviderServiceBase {
        @Override
        protected String getComplication() {
            return "SLIDESHOW_COMPLICATION";
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Encodes a width-by-height image of one colour as PNG bytes, the form setImage takes; PNG is
     * lossless, so every pixel decodes back to color.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The system's update request for one of the provider's complications (id and wanted type). */
    private static void requestUpdate(Class<? extends ComplicationProviderServiceBase> provider, int complicationId, int type) {
        Intent intent = new Intent(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST);
        intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_ID, complicationId);
        intent.putExtra(ComplicationProviderService.EXTRA_COMPLICATION_TYPE, type);
        deliver(provider, intent);
    }

    private static void deliver(Class<? extends ComplicationProviderServiceBase> provider, Intent intent) {
        // Runs one whole service lifecycle per intent, so each request meets a newly created
        // provider, and destroy ends it before the next delivery.
        Robolectric.buildService(provider, intent).create().startCommand(0, 1).destroy();
    }

    /** Delivers the update requests the app sent to the provider since the last call; returns how many. */
    private int deliverRequestedUpdates(Class<? extends ComplicationProviderServiceBase> provider) {
        int count = 0;
        Intent intent;
        // Each intent the app started as a service since the previous drain is checked to be an
        // update request aimed at this provider, then delivered as the system would deliver it.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            assertEquals(ComplicationProviderService.ACTION_COMPLICATION_UPDATE_REQUEST, intent.getAction());
            assertEquals(new ComponentName(application, provider), intent.getComponent());
            deliver(provider, intent);
            count++;
            // Ten rounds is the cap: a request that keeps queuing another would otherwise loop
            // forever.
            assertTrue("update requests keep coming", count < 10);
        }
        return count;
    }

    private ComplicationData served(Class<? extends ComplicationProviderServiceBase> provider, int complicationId) {
        // Reads the data the provider last sent for this component and complication id.
        return ComplicationManager.getServedData(new ComponentName(application, provider), complicationId);
    }

    private static Bitmap bitmapOf(android.graphics.drawable.Icon icon) {
        // Assumes the icon loads as a BitmapDrawable, so its size and pixels can be compared.
        return ((BitmapDrawable) icon.loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
    }

    @Test
    public void setImageUpdatesTheKeysComplicationsWithThatImage() {
        requestUpdate(PhotoProvider.class, 1, ComplicationData.TYPE_LARGE_IMAGE);
        requestUpdate(PhotoProvider.class, 2, ComplicationData.TYPE_SMALL_IMAGE);
        // Before any image is set the provider answers with no data, yet both ids must be kept for
        // setImage to update them.
        assertEquals(ComplicationData.TYPE_NO_DATA, served(PhotoProvider.class, 1).getType());

        ComplicationsData.setImage(application, "PHOTO_COMPLICATION", png(6, 4, Color.RED));
        // One queued request per complication seen so far, ids 1 and 2.
        assertEquals(2, deliverRequestedUpdates(PhotoProvider.class));

        ComplicationData large = served(PhotoProvider.class, 1);
        assertEquals(ComplicationData.TYPE_LARGE_IMAGE, large.getType());
        Bitmap bitmap = bitmapOf(large.getLargeImage());
        assertEquals(6, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // (3, 2) lies inside the 6 by 4 image, so the whole image came through red.
        assertEquals(Color.RED, bitmap.getPixel(3, 2));

        ComplicationData small = served(PhotoProvider.class, 2);
        assertEquals(ComplicationData.TYPE_SMALL_IMAGE, small.getType());
        // The small image is sent in photo style.
        assertEquals(ComplicationData.IMAGE_STYLE_PHOTO, small.getImageStyle());
        assertEquals(6, bitmapOf(small.getSmallImage()).getWidth());

        // A provider started later still serves the kept image.
        requestUpdate(PhotoProvider.class, 3, ComplicationData.TYPE_LARGE_IMAGE);
        assertEquals(Color.RED, bitmapOf(served(PhotoProvider.class, 3).getLargeImage()).getPixel(0, 0));
    }

    @Test
    public void updateRequestRunsTheRefresherOncePerPeriod() {
        // A one-element array lets the anonymous refresher change the count.
        final int[] refreshes = {0};
        // 2 * 60 * 1000 ms is a two-minute period.
        ComplicationsData.addRefresher(application, "SLIDESHOW_COMPLICATION", 2 * 60 * 1000,
                new ComplicationsData.ComplicationRefresher() {
                    @Override
                    public void refreshComplication() {
                        refreshes[0]++;
                        // The first refresh sets green and later ones blue, so the served colour
                        // shows which refresh produced it.
                        int color = refreshes[0] == 1 ? Color.GREEN : Color.BLUE;
                        ComplicationsData.setImage(application, "SLIDESHOW_COMPLICATION", png(2, 2, color));
                    }
                });

        requestUpdate(SlideshowProvider.class, 7, ComplicationData.TYPE_LARGE_IMAGE);
        // The first request runs the refresher at once, yet that same request still serves no
        // data; the new image arrives through the update it queues.
        assertEquals(1, refreshes[0]);
        assertEquals(ComplicationData.TYPE_NO_DATA, served(SlideshowProvider.class, 7).getType());

        // The refresher's new image is served; that update request does not refresh again.
        assertEquals(1, deliverRequestedUpdates(SlideshowProvider.class));
        assertEquals(1, refreshes[0]);
        assertEquals(Color.GREEN, bitmapOf(served(SlideshowProvider.class, 7).getLargeImage()).getPixel(0, 0));

        // When the period is up the provider is asked again, which refreshes the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One minute in, half the period, nothing has been queued.
        assertEquals(0, deliverRequestedUpdates(SlideshowProvider.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // At two minutes the timed request runs the refresher a second time, and its new blue
        // image queues one more request, so two are delivered.
        assertEquals(2, deliverRequestedUpdates(SlideshowProvider.class));
        assertEquals(2, refreshes[0]);
        assertEquals(Color.BLUE, bitmapOf(served(SlideshowProvider.class, 7).getLargeImage()).getPixel(0, 0));
    }
}
