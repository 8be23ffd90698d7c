package com.jalnetra.wearphotos;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jalnetra.util.BitmapHelper;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.ImageLoader;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The phone's answers to the photo selectors and actions of a watch that runs as the companion:
 * the phone's own photos (MediaProvider, provider LOCAL_PROVIDER) and those of the Google account
 * signed in on the phone (GoogleMediaProvider, GOOGLE_PROVIDER), told apart by the provider of
 * each selector and action. The folder list merges both, less the hidden folders.
 */
public class PhoneMediaProviderApi {

	private static final String TAG = "PhoneMediaProviderApi";

	/** The size the watch's own image loader asks for. */
	private static final int IMAGE_SIZE = 200;

	private final Context context;
	private final MediaProviderApiBase api;
	private final GoogleMediaProvider googleProvider;
	private final MediaProvider mediaProvider = new MediaProvider();

	/**
	 * Registers the answers with the phone's PhoneData and PhoneActions. api holds the hidden
	 * folder ids; googleProvider is the phone's Google account.
	 */
	public static void start(Context context, MediaProviderApiBase api, GoogleMediaProvider googleProvider) {
		new PhoneMediaProviderApi(context, api, googleProvider);
	}

	private PhoneMediaProviderApi(Context context, MediaProviderApiBase api, GoogleMediaProvider googleProvider) {
		this.context = context;
		this.api = api;
		this.googleProvider = googleProvider;

		// As on the watch: the account, URIs and actions share one queue, folders and full images
		// another, and thumbnails get a queue of their own.
		ExecutionQueue authQueue = new ExecutionQueue();
		ExecutionQueue thumbnailQueue = new ExecutionQueue();
		ExecutionQueue imageQueue = new ExecutionQueue();

		PhoneData.register(context, MediaProviderApiBase.AccountsSelector.class, authQueue,
				(selector, force) -> googleProvider.getAccount());
		PhoneData.register(context, MediaProviderApiBase.FoldersSelector.class, imageQueue,
				(selector, force) -> loadFolders());
		PhoneData.register(context, MediaProviderApiBase.ThumbnailSelector.class, thumbnailQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.loadThumbnail(selector.imageId)
						: compress(mediaProvider.getImageThumbnail(context, selector.imageId)));
		PhoneData.register(context, MediaProviderApiBase.VideoThumbnailSelector.class, thumbnailQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.loadVideoThumbnail(selector.videoId)
						: loadVideoThumbnail(selector.videoId, MediaStore.Video.Thumbnails.MICRO_KIND));
		PhoneData.register(context, MediaProviderApiBase.VideoQualityThumbnailSelector.class, imageQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.loadQualityVideoThumbnail(selector.videoId)
						: loadVideoThumbnail(selector.videoId, MediaStore.Video.Thumbnails.MINI_KIND));
		PhoneData.register(context, MediaProviderApiBase.ImageSelector.class, imageQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.loadImage(selector.imageId, IMAGE_SIZE)
						: mediaProvider.loadImage(context, selector.imageId, IMAGE_SIZE));
		PhoneData.register(context, MediaProviderApiBase.ImageZoomSelector.class, imageQueue,
				(selector, force) -> isGoogle(selector.provider)
						? googleProvider.loadImageZoom(selector.imageId, selector.width, selector.height,
								new RectF(selector.left, selector.top, selector.right, selector.bottom))
						: loadImageZoom(selector));
		PhoneData.register(context, MediaProviderApiBase.ImageUriSelector.class, authQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.getImageFileUri(selector.imageId).toString()
						: getImageUri(selector.imageId));
		PhoneData.register(context, MediaProviderApiBase.ShareUriSelector.class, authQueue,
				(selector, force) -> isGoogle(selector.provider) ? googleProvider.getShareFileUri(selector.imageId).toString()
						: getImageUri(selector.imageId));
		PhoneData.register(context, MediaProviderApiBase.ImageImportSelector.class, imageQueue,
				(selector, force) -> importFile(selector.phoneFileUri));

		PhoneActions.register(context, authQueue, MediaProviderApiBase.DeleteAction.class, action -> {
			if (isGoogle(action.provider)) {
				googleProvider.deleteImage(action.imageId);
			} else {
				mediaProvider.deleteImage(context, action.imageId);
			}
		});
		PhoneActions.register(context, authQueue, MediaProviderApiBase.RotateAction.class, action -> {
			if (isGoogle(action.provider)) {
				googleProvider.rotateImage(action.imageId, action.angle);
			} else {
				rotateImage(action.imageId, action.angle);
			}
		});
		PhoneActions.register(context, authQueue, MediaProviderApiBase.OpenOnPhoneAction.class, action -> {
			if (isGoogle(action.provider)) {
				googleProvider.showImage(action.imageId);
			} else {
				mediaProvider.showImage(context, action.imageId);
			}
		});
		// The folder list is merged anew for every query, so the next one leaves the folder out.
		PhoneActions.register(context, authQueue, MediaProviderApiBase.HideFolderAction.class, action -> {
			api.hiddenFolderIds.add(action.id);
			api.saveHiddenFolderIds(api.hiddenFolderIds);
		});
		PhoneActions.register(context, authQueue, MediaProviderApiBase.RestoreHiddenFoldersAction.class, action -> {
			api.hiddenFolderIds.clear();
			api.saveHiddenFolderIds(api.hiddenFolderIds);
		});
		// The phone screen asks for the account.
		PhoneActions.register(context, authQueue, MediaProviderApiBase.SignInAction.class,
				action -> PhoneActivity.showSignInDialog(context));
		PhoneActions.register(context, authQueue, MediaProviderApiBase.SignOutAction.class,
				action -> googleProvider.shutdown(true));
	}

	private static boolean isGoogle(byte provider) {
		return provider == MediaProviderApiBase.GOOGLE_PROVIDER;
	}

	/**
	 * The Google folders and the phone's directory folders, merged with the month folders the
	 * merger makes of both. Without the Google folders (no network), the phone's still come.
	 */
	private ArrayList<MediaProviderApiBase.MediaFolder> loadFolders() {
		ArrayList<MediaProviderApiBase.MediaFolder> googleFolders;
		try {
			googleFolders = googleProvider.getAllFolders();
		} catch (IOException e) {
			Log.w(TAG, "no Google folders", e);
			googleFolders = new ArrayList<>();
		}
		// MediaProvider lists the directory folders, then a null, then month folders of its own.
		ArrayList<MediaProviderApiBase.MediaFolder> phoneFolders = new ArrayList<>();
		for (MediaProviderApiBase.MediaFolder folder : mediaProvider.getAllFolders(context)) {
			if (folder == null) break;
			phoneFolders.add(folder);
		}
		return FolderMerger.mergeMediaFolders(context, googleFolders, phoneFolders, api.hiddenFolderIds);
	}

	/** The MediaStore address, which the phone's other apps can read (a file path they may not). */
	private static String getImageUri(long imageId) {
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId).toString();
	}

	/** The image of a MediaStore address and its directory folder; both null for another file. */
	private MediaProviderApiBase.ImageImportResult importFile(String phoneFileUri) {
		MediaProviderApiBase.ImageImportResult result = new MediaProviderApiBase.ImageImportResult();
		long imageId;
		try {
			imageId = ContentUris.parseId(Uri.parse(phoneFileUri));
		} catch (RuntimeException e) {
			return result;
		}
		for (MediaProviderApiBase.MediaFolder folder : mediaProvider.getAllFolders(context)) {
			if (folder == null) break;
			for (MediaProviderApiBase.MediaImage image : folder.images) {
				if (image.id == imageId) {
					result.image = image;
					result.folder = folder;
					return result;
				}
			}
		}
		return result;
	}

	private byte[] loadVideoThumbnail(long videoId, int kind) {
		return compress(MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId, kind, null));
	}

	/**
	 * Turns the photo upright (its EXIF orientation applied) and by angle, and saves it over the
	 * file (PNG for a .png, else JPEG), without an orientation of its own.
	 */
	private void rotateImage(long imageId, int angle) throws IOException {
		String path = mediaProvider.getImageFilePath(context, imageId);
		if (path == null) throw new IOException("No image " + imageId);
		Bitmap bitmap = BitmapHelper.rotateBitmap(
				ImageLoader.loadImageBitmap(context, path, Integer.MAX_VALUE, Integer.MAX_VALUE, false), angle);
		boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		}
		// MediaStore reads the file again (size, thumbnail).
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}

	/**
	 * The part of the photo the watch shows zoomed: the rect is in fractions of the photo as
	 * shown (upright), width x height the size of the whole photo at that zoom. The answer is that
	 * part at (at most) its share of that size.
	 */
	private byte[] loadImageZoom(MediaProviderApiBase.ImageZoomSelector selector) throws IOException {
		String path = mediaProvider.getImageFilePath(context, selector.imageId);
		if (path == null) return null;
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		// From the upright photo back to the stored pixels
		RectF stored = new RectF(selector.left, selector.top, selector.right, selector.bottom);
		Matrix matrix = new Matrix();
		matrix.setRotate(-angle, 0.5f, 0.5f);
		matrix.mapRect(stored);

		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
		try {
			int width = decoder.getWidth();
			int height = decoder.getHeight();
			Rect region = new Rect(Math.round(stored.left * width), Math.round(stored.top * height),
					Math.round(stored.right * width), Math.round(stored.bottom * height));
			if (!region.intersect(0, 0, width, height)) return null;
			int targetWidth = Math.max(1, Math.round((selector.right - selector.left) * selector.width));
			int targetHeight = Math.max(1, Math.round((selector.bottom - selector.top) * selector.height));
			int shownWidth = angle % 180 == 0 ? region.width() : region.height();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (shownWidth / (options.inSampleSize * 2) >= targetWidth) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapHelper.rotateBitmap(decoder.decodeRegion(region, options), angle);
			if (bitmap != null && bitmap.getWidth() > targetWidth) {
				bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
			}
			return compress(bitmap);
		} finally {
			decoder.recycle();
		}
	}

	private static byte[] compress(Bitmap bitmap) {
		if (bitmap == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
