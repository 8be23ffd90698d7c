package com.jalnetra.wearlibrary.phone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {

	/**
	 * Loads an image from file path with given max dimensions
	 * @param maxWidth max width of loaded image
	 * @param maxHeight max height of loaded image
	 * @param precise if true, resizes to exact sizes specified, while keeping the proportions
	 * @return png byte array
	 * @throws IOException
	 */
	public static byte[] loadImage(Context context, String filePath, int maxWidth, int maxHeight, boolean precise) throws IOException {
		// EXIF value 1 means no rotation. It stays when the file has no EXIF data or the tag is
		// missing or not a number.
		int orientation = ExifInterface.ORIENTATION_NORMAL;

		//Detect orientation
		try {
			ExifInterface exif = new ExifInterface(filePath);
			orientation = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION));
		} catch (Exception e) {
		}

		try {
			switch (orientation) {
			// The stored pixels lie sideways for these orientations, so the box is swapped to fit
			// the decoded bitmap before it is rotated.
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_270:
				//Orientation is portrait - swap dimensions
				int tmp = maxWidth;
				maxWidth = maxHeight;
				maxHeight = tmp;
				break;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			InputStream is = new FileInputStream(filePath);
			BitmapFactory.decodeStream(is, null, options);
			is.close();

			int width = options.outWidth;
			int height = options.outHeight;

			/*
			 * Inside size is multiplier of width and height for inSampleSize for in-memory scaling
			 */
			float aspectRatio = ((float)width)/(float) height;
			int insideSize = 1;
			int loadedWidth = width, loadedHeight = height;

			// While we won't divide by 2 fit in the maxWidth,maxHeight scale box work with rounding down
			while(loadedWidth / 2 >= maxWidth || loadedHeight / 2 >= maxHeight){
				loadedWidth /= 2;
				loadedHeight /= 2;
				insideSize *= 2;
			}

			// Get correct dimensions to keep aspect ratio in memory loaded file
			if(loadedHeight > maxHeight)
			{
				loadedHeight = maxHeight;
				loadedWidth = (int)(loadedHeight * aspectRatio);
			}

			if(loadedWidth > maxWidth)
			{
				loadedWidth = maxWidth;
				loadedHeight = (int)(loadedWidth / aspectRatio);
			}

			options = new BitmapFactory.Options();
			// A power of two from the loop, so the decoder subsamples while reading. The decoded
			// size can differ from loadedWidth/loadedHeight by rounding.
			options.inSampleSize = insideSize;

			is = new FileInputStream(filePath);
			Bitmap originalImage = BitmapFactory.decodeStream(is, null, options);
			is.close();

			if (originalImage == null) {
				throw new IOException("No image loaded for " + filePath);
			}

			Bitmap scaledBitmap;
			// Without precise, the subsampled bitmap is kept as is and can be up to nearly twice
			// the box on each side.
			if (precise && (originalImage.getHeight() != loadedHeight || originalImage.getWidth() != loadedWidth)) {
				scaledBitmap = Bitmap.createScaledBitmap(originalImage, loadedWidth, loadedHeight, true);
				originalImage.recycle();
			} else {
				scaledBitmap = originalImage;
			}

			//rotate image accordingly
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				scaledBitmap = rotateBitmap(scaledBitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				scaledBitmap = rotateBitmap(scaledBitmap, 270);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				scaledBitmap = rotateBitmap(scaledBitmap, 180);
				break;
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 90 is ignored.
			scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, bao);
			bao.close();
			return bao.toByteArray();

		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			// Other exceptions are wrapped so that callers only handle IOException.
			throw new IOException(ex);
		}
	}

	/**
	 * Returns a new bitmap and recycles the one passed in, so the caller must not use the argument
	 * afterwards.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree){
		Matrix matrix = new Matrix();
		matrix.postRotate(rotationAngleDegree);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		bitmap.recycle();
		return rotatedBitmap;
	}
}
