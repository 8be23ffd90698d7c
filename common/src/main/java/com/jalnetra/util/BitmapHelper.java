package com.jalnetra.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap operations for thumbnails and list icons. Each one returns null for a null bitmap, as
 * BitmapFactory gives for bytes it cannot decode.
 */
public class BitmapHelper {

	/**
	 * Returns a new bitmap and recycles the one passed in, so the caller must not use the argument
	 * afterwards.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngleDegree);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotatedBitmap != bitmap) {
			bitmap.recycle();
		}
		return rotatedBitmap;
	}

	/**
	 * Decodes the image and cuts the largest centred circle out of it; outside the circle is
	 * transparent.
	 */
	public static Bitmap createRoundBitmap(byte[] data) {
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			return null;
		}
		Bitmap square = aspectFit(bitmap, 1);
		int size = square.getWidth();
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(round).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return round;
	}

	/**
	 * Crops the centre of the bitmap to the given width:height ratio (2 gives a wide header, 1 a
	 * square).
	 */
	public static Bitmap aspectFit(Bitmap bitmap, float aspectRatio) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = Math.min(width, Math.max(1, Math.round(height * aspectRatio)));
		int cropHeight = Math.min(height, Math.max(1, Math.round(cropWidth / aspectRatio)));
		if (cropWidth == width && cropHeight == height) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
	}

	/**
	 * A box blur: each pixel becomes the mean of the pixels within radius of it, first along the
	 * rows, then along the columns.
	 */
	public static Bitmap blur(Bitmap bitmap, int radius) {
		if (bitmap == null || radius < 1) {
			return bitmap;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		pixels = boxBlur(pixels, width, height, radius, 1, width);
		pixels = boxBlur(pixels, height, width, radius, width, 1);
		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * Averages each line of length pixels (step apart) over a window of 2 * radius + 1; lines
	 * start lineStep apart.
	 */
	private static int[] boxBlur(int[] in, int length, int lines, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int from = Math.max(0, i - radius);
				int to = Math.min(length - 1, i + radius);
				int a = 0, r = 0, g = 0, b = 0;
				for (int j = from; j <= to; j++) {
					int c = in[start + j * step];
					a += c >>> 24;
					r += (c >> 16) & 0xff;
					g += (c >> 8) & 0xff;
					b += c & 0xff;
				}
				int n = to - from + 1;
				out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
		return out;
	}
}
