/*
 * Checks BitmapHelper's image operations on real pixels: centre-cropping to an aspect ratio,
 * blurring, building a round bitmap from encoded bytes, and rotating. It also checks the null
 * results for null or undecodable input. Every input is a solid-colour ARGB_8888 bitmap made by
 * filled.
 */
package com.jalnetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapHelperTest {

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aspectFitCropsTheCentreToTheRatio() {
        // A ratio of 2 means width over height, so a 100x100 square keeps its width and is cut to
        // 100/2 = 50 rows.
        Bitmap header = BitmapHelper.aspectFit(filled(100, 100, Color.RED), 2);
        assertEquals(100, header.getWidth());
        assertEquals(50, header.getHeight());

        // For a 200x100 image at ratio 1 the height is the limit, so the width is cut to 100.
        Bitmap square = BitmapHelper.aspectFit(filled(200, 100, Color.RED), 1);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());

        assertNull(BitmapHelper.aspectFit(null, 1));
        assertNull(BitmapHelper.blur(null, 2));
        // Three arbitrary bytes do not decode as an image, so no bitmap comes back.
        assertNull(BitmapHelper.createRoundBitmap(new byte[] {1, 2, 3}));
    }

    @Test
    public void blurSpreadsAPixelOverItsNeighbours() {
        Bitmap bitmap = filled(9, 9, Color.BLACK);
        bitmap.setPixel(4, 4, Color.WHITE);

        Bitmap blurred = BitmapHelper.blur(bitmap, 1);

        // The values fit a 3x3 average: one white pixel among nine gives 255/9, truncated to 28,
        // at every pixel whose 3x3 block holds it, diagonals included, while (2,4), two columns
        // away, stays black.
        assertEquals(Color.rgb(28, 28, 28), blurred.getPixel(4, 4));
        assertEquals(Color.rgb(28, 28, 28), blurred.getPixel(3, 5));
        assertEquals(Color.BLACK, blurred.getPixel(2, 4));
    }

    @Test
    public void roundBitmapIsASquareWithClearCornersAndRotationTurnsIt() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        filled(40, 20, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);

        Bitmap round = BitmapHelper.createRoundBitmap(png.toByteArray());

        // The side of the square is the shorter edge, 20; the corner pixel is fully transparent
        // while the centre is not.
        assertEquals(20, round.getWidth());
        assertEquals(20, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertNotEquals(0, Color.alpha(round.getPixel(10, 10)));

        Bitmap turned = BitmapHelper.rotateBitmap(filled(40, 20, Color.BLUE), 90);
        // A quarter turn swaps width and height.
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }
}
