/*
 * Reads images from external MediaStore storage and groups them into browsable folders. It also
 * turns image ids into file paths, thumbnails, image bytes, deletions and a viewer launch.
 * getAllFolders builds two groupings in one cursor pass: by parent directory name and by month
 * taken. It shares each image object between its directory folder and its month folder. showImage
 * and loadImage look the id up through getImageFilePath and do nothing, or return null, when the
 * store has no such row.
 */
package com.jalnetra.wearphotos;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;

import com.jalnetra.util.BitmapHelper;
import com.jalnetra.util.ImageLoader;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaFolder;
import com.jalnetra.wearphotos.MediaProviderApiBase.MediaImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MediaProvider {

	public List<MediaFolder> getAllFolders(Context context) {
		Map<String, MediaFolder> nameFolderMap = new HashMap<String, MediaFolder>();
		List<MediaFolder> nameFolders = new ArrayList<MediaFolder>();
		Map<String, MediaFolder> dateFolderMap = new HashMap<String, MediaFolder>();
		List<MediaFolder> dateFolders = new ArrayList<MediaFolder>();
		MediaFolder cameraFolder = null;

		SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy");
		// Sorted by DATE_TAKEN ascending, so images reach each folder oldest first and folders are
		// created in order of their oldest image.
		Cursor cur = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
		        new String[] {Media._ID, Media.DATE_TAKEN, Media.DATA}, null, null, Media.DATE_TAKEN);
		while (cur.moveToNext()) {
			MediaImage mediaImage = new MediaProviderApi.MediaImage();
			mediaImage.id = cur.getLong(0);
			mediaImage.date = cur.getLong(1);
			mediaImage.color = getRandomColor();

			//File folder
			String filePath = cur.getString(2);
			// For "/sdcard/DCIM/Camera/a.jpg" the folderPath is "/sdcard/DCIM/Camera" and the
			// folderName is "Camera". Folders are keyed by the last segment only, so two
			// directories with the same last name merge, keeping the first path seen as the id.
			String folderPath = filePath.substring(0, filePath.lastIndexOf('/'));
			String folderName = folderPath.substring(folderPath.lastIndexOf('/') + 1, folderPath.length());
			if (!nameFolderMap.containsKey(folderName)) {
				MediaFolder mediaFolder = new MediaProviderApi.MediaFolder();
				mediaFolder.id = folderPath;
				nameFolderMap.put(folderName, mediaFolder);

				//Remember the camera folder so it can be listed first
				if ("Camera".equals(folderName)) {
					cameraFolder = mediaFolder;
				}

				nameFolders.add(mediaFolder);
				mediaFolder.color = getRandomColor();
				mediaFolder.name = folderName;
			}

			nameFolderMap.get(folderName).images.add(mediaImage);

			// A month label such as "March 2015", in the default locale, serves as key, id and
			// name.
			String mediaFolderKey = df.format(new Date(mediaImage.date));
			if (!dateFolderMap.containsKey(mediaFolderKey)) {
				MediaFolder mediaFolder = new MediaProviderApi.MediaFolder();
				mediaFolder.id = mediaFolderKey;
				dateFolderMap.put(mediaFolderKey, mediaFolder);
				dateFolders.add(mediaFolder);

				mediaFolder.color = getRandomColor();
				mediaFolder.name = mediaFolderKey;
			}
			dateFolderMap.get(mediaFolderKey).images.add(mediaImage);
		}
		cur.close();

		List<MediaFolder> folders = new ArrayList<MediaProviderApi.MediaFolder>();
		folders.addAll(dateFolders);
		// The null entry separates month folders from directory folders; callers of the list must
		// skip it.
		folders.add(null);
		folders.addAll(nameFolders);
		// Example: months [Jan, Feb] and names [A, B] give [Jan, Feb, null, A, B], reversed to [B,
		// A, null, Feb, Jan]. Directory folders come first, then months from newest to oldest.
		Collections.reverse(folders);

		if (cameraFolder != null) {
			// Removes the Camera folder from its place and puts it at index 0.
			folders.remove(cameraFolder);
			folders.add(0, cameraFolder);
		}

		for (MediaFolder folder : folders) {
			if (folder != null) {
				Collections.reverse(folder.images);
				// No folder is empty, because each is created as its first image is added. After
				// the reverse, index 0 is the newest image, which becomes the avatar.
				folder.avatarImageId = folder.images.get(0).id;
			}
		}
		return folders;
	}

	public void deleteImage(Context context, long imageId) {
		Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		context.getContentResolver().delete(contentUri, null, null);
	}

	public void showImage(Context context, long imageId) {
		String imageFilePath = getImageFilePath(context, imageId);
		if (imageFilePath != null) {
			Intent intent = new Intent();
			// Needed because startActivityWhenUserIsPresent starts the activity from the
			// application context, not from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// A file:// address in an intent throws FileUriExposedException from Android 7 on.
			intent.setDataAndType(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, imageId), "image/*");
			UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
		}
	}

	public String getImageFilePath(Context context, long imageId) {
		String path = null;
		// Returns null when no row matches the id, for example after deleteImage.
		Cursor cur = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {Media.DATA}, "_id = ?",
		        new String[] {"" + imageId}, null);
		if (cur.moveToFirst()) {
			path = cur.getString(0);
			cur.close();
		} else {
			cur.close();
			path = null;
		}
		return path;
	}

	private int getRandomColor() {
		Random r = new Random();
		// Gives equal channels from 50 to 99, a random mid-dark gray.
		int grayShade = r.nextInt(50) + 50;
		return Color.rgb(grayShade, grayShade, grayShade);
	}

	public Bitmap getFolderThumbnail(Context context, long imageId) {
		Bitmap thmb = BitmapHelper.aspectFit(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
		        imageId, Images.Thumbnails.MICRO_KIND, null), 2.0f);
		thmb = BitmapHelper.blur(thmb, 2);
		return thmb;
	}

	public Bitmap getImageThumbnail(Context context, long imageId) {
		return BitmapHelper.aspectFit(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
		        imageId, Images.Thumbnails.MICRO_KIND, null), 1.0f);
	}

	public byte[] loadImage(Context context, long imageId, int imageSize) {
		String imageFilePath = getImageFilePath(context, imageId);
		if (imageFilePath != null) {
			try {
				// Fits the image in a square box of imageSize on each side, with precise set to
				// false. Returns null if the id has no row or loading throws IOException.
				return ImageLoader.loadImage(context, imageFilePath, imageSize, imageSize, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
