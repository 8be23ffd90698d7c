package com.jalnetra.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@UserClass
public class ImageLoader {

	public interface InputStreamOpener {
		InputStream openInputStream() throws IOException;
	}

	/**
	 * Loads the file at the requested path. If either or both of the
	 * width/height are exceeded, the image is resampled down until it can fit.
	 * The aspect ratio is also maintained in this resampling process.
	 * 
	 * @param scale
	 *            if true, then the image will be scaled to the exact width and
	 *            height
	 */
	public static byte[] loadImage(Context context, String filePath,
			int width, int height, boolean scale) throws IOException {
		Bitmap bitmap = loadImageBitmap(context, filePath, width, height, scale);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		return out.toByteArray();
	}

	/**
	 * Loads the file at the requested path. If either or both of the
	 * width/height are exceeded, the image is resampled down until it can fit.
	 * The aspect ratio is also maintained in this resampling process.
	 * 
	 * @param scale
	 *            if true, then the image will be scaled to the exact width and
	 *            height
	 */
	public static Bitmap loadImageBitmap(final Context context,
			final String filePath, int width, int height, boolean scale)
			throws IOException {

		int transposeRotation = ExifInterface.ORIENTATION_NORMAL;

		try {
			transposeRotation = Integer.parseInt(new ExifInterface(filePath)
					.getAttribute(ExifInterface.TAG_ORIENTATION));

		} catch (Exception ex) {
		}

		if (transposeRotation == ExifInterface.ORIENTATION_ROTATE_90
				|| transposeRotation == ExifInterface.ORIENTATION_ROTATE_270) {

			int temp = width;
			width = height;
			height = temp;
		}

		Bitmap pic = loadImageBitmap(new InputStreamOpener() {
			@Override
			@MethodMetadata(method = -374149800294316905L)
			public InputStream openInputStream() throws IOException {
				return new FileInputStream(filePath);
			}
		}, width, height, scale);

		switch (transposeRotation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			pic = BitmapHelper.rotateBitmap(pic, 90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			pic = BitmapHelper.rotateBitmap(pic, 180);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			pic = BitmapHelper.rotateBitmap(pic, 270);
			break;
		}

		return pic;
	}

	/**
	 * Loads the image from the given opener. If either or both of the
	 * width/height are exceeded, the image is resampled down until it can fit.
	 * The aspect ratio is also maintained in this resampling process.
	 * 
	 * @param scale
	 *            if true, then the image will be scaled to the exact width and
	 *            height
	 */
	public static byte[] loadImage(InputStreamOpener inputOpener, int width,
			int height, boolean scale) throws IOException {
		Bitmap bitmap = loadImageBitmap(inputOpener, width, height, scale);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		return out.toByteArray();
	}

	/**
	 * Loads the image from the given opener. If either or both of the
	 * width/height are exceeded, the image is resampled down until it can fit.
	 * The aspect ratio is also maintained in this resampling process.
	 * 
	 * @param scale
	 *            if true, then the image will be scaled to the exact width and
	 *            height
	 */
	public static Bitmap loadImageBitmap(InputStreamOpener inputOpener,
			int width, int height, boolean scale) throws IOException {

		// Decode image size only
		InputStream inputStream = inputOpener.openInputStream();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, o);
		inputStream.close();

		int widthTmp = o.outWidth;
		int heightTmp = o.outHeight;
		float ratio = ((float) widthTmp) / heightTmp;
		int scaleAmount = 1;

		while (true) {
			if (widthTmp / 2 < width && heightTmp / 2 < height) {
				break;
			}
			widthTmp /= 2;
			heightTmp /= 2;

			scaleAmount *= 2;
		}

		if (heightTmp > height) {
			widthTmp = (int) (height * ratio);
			heightTmp = height;
		}

		if (widthTmp > width) {
			widthTmp = width;
			heightTmp = (int) (width / ratio);
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scaleAmount;

		inputStream = inputOpener.openInputStream();
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, o2);
		inputStream.close();

		if (bitmap == null) {
			throw new IOException("No image loaded");
		} else {
			if (scale
					&& (bitmap.getHeight() != heightTmp || bitmap.getWidth() != widthTmp)) {
				Bitmap oldBitmap = bitmap;
				bitmap = Bitmap.createScaledBitmap(bitmap, widthTmp,
						heightTmp, true);
				oldBitmap.recycle();
			}

			return bitmap;
		}

	}
}
