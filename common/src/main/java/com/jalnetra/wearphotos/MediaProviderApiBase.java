/*
 * Defines the shared data model and base behaviour for media providers. A MediaProvider interface
 * covers listing folders and loading, rotating, deleting, showing or importing images.
 * Serializable value classes describe folders, images and videos, plus the selectors and actions
 * that name one item by id and provider byte. The base class keeps a Context, an optional listener
 * and a list of hidden folder ids, which is loaded at construction and saved back under the same
 * key. When the authorized account changes, folders are reloaded first and the listener is
 * notified afterwards.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.PersistantData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@UserClass
public class MediaProviderApiBase {
	
	/**
	 * Callback fired by onAuthorizedAccountChanged after reloadFolders has returned.
	 */
	public static interface OnAuthorizedAccountChangedListener {
		public void onAuthorizedAccountChanged();
	}
	
	@FieldMetadata(field = -1183206762185733396L)
	private Context context;
	
	@FieldMetadata(field = -1975499834346216624L)
	private OnAuthorizedAccountChangedListener onAuthorizedAccountChangedListener;
	
	/**
	 * Ids of hidden folders, filled from storage in the constructor; public and mutable, so
	 * callers can edit it and then hand it to saveHiddenFolderIds.
	 */
	public ArrayList<String> hiddenFolderIds;
	
	/**
	 * Operations a concrete media source implements; the long ids here are the same ids carried by
	 * the selector and action classes below.
	 */
	public static interface MediaProvider {
		
		ArrayList<MediaFolder> getAllFolders() throws IOException;

		Uri getImageFileUri(long imageId);

		Uri getShareFileUri(long imageId);
		
		ImageImportResult importFile(Uri uri) throws IOException;

		void rotateImage(long imageId, int angle) throws IOException;

		void deleteImage(long imageId) throws IOException;
		
		byte[] loadThumbnail(long imageId) throws IOException;
		
		byte[] loadImage(long imageId, int size) throws IOException;
		
		/**
		 * zoomLevel is a RectF, matching the left, top, right and bottom floats that
		 * ImageZoomSelector carries.
		 */
		byte[] loadImageZoom(long imageId, int screenWidth, int screenHeight, RectF zoomLevel) throws IOException;
		
		byte[] loadVideoThumbnail(long videoId);

		byte[] loadQualityVideoThumbnail(long videoId);

		void showImage(long imageId) throws IOException;

	}
	
	/**
	 * Empty here; protected and non-final so a subclass can override it, and
	 * onAuthorizedAccountChanged calls it on every account change.
	 */
	@MethodMetadata(method = 1586135852655268320L)
	protected void reloadFolders() {
	}

	/**
	 * Values for the provider byte on images, videos, selectors and actions, telling which source
	 * an id belongs to.
	 */
	public static final byte LOCAL_PROVIDER = 0;
	public static final byte GOOGLE_PROVIDER = 1;
	
	@UserClass public static class MediaFolder implements Serializable {
		public String id;
		public String name;

		public List<MediaImage> images;
		public List<MediaVideo> videos;
		
		public long avatarImageId;
		public long avatarVideoId;
		public int color;

		/**
		 * Starting both lists empty lets callers add items without null checks.
		 */
		public MediaFolder() {
			images = new ArrayList<MediaImage>();
			videos = new ArrayList<MediaVideo>();
		}
	}
	
	@UserClass public static class Media implements Serializable {
	}
	
	@UserClass public static class MediaImage extends Media implements Serializable {
		public long id;
		public byte provider;
		public int color;
		public long date;
	}

	@UserClass public static class MediaVideo extends Media implements Serializable {
		public long id;
		public byte provider;
		public int color;
		public long date;
		public long duration;
		public boolean isGif;
	}
	
	@UserClass public static class AccountsSelector implements Serializable {
		
	}
	
	@UserClass public static class FoldersSelector implements Serializable {
		
	}
	
	@UserClass public static class ThumbnailSelector implements Serializable {
		public long imageId;
		public byte provider;
	}
	
	@UserClass public static class VideoThumbnailSelector implements Serializable {
		public long videoId;
		public byte provider;
	}
	
	@UserClass public static class VideoQualityThumbnailSelector implements Serializable {
		public long videoId;
		public byte provider;
	}

	@UserClass public static class ImageSelector implements Serializable {
		public long imageId;
		public byte provider;
	}

	@UserClass public static class ImageUriSelector implements Serializable {
		public long imageId;
		public byte provider;
	}

	@UserClass public static class ShareUriSelector implements Serializable {
		public long imageId;
		public byte provider;
	}

	@UserClass public static class ImageImportSelector implements Serializable {
		public String phoneFileUri;
	}

	/**
	 * Pairs an imported image with its folder; the fields are package-private, so only code in
	 * this package reads them directly.
	 */
	@UserClass public static class ImageImportResult implements Serializable {
		@FieldMetadata(field = 457094214601956415L)
		MediaImage image;
		@FieldMetadata(field = -1819852416826485264L)
		MediaFolder folder;
	}

	@UserClass public static class ImageZoomSelector implements Serializable {
		public long imageId;
		public byte provider;
		public int width, height;
		public float left, top, right, bottom;
	}

	@UserClass public static class DeleteAction implements Serializable {
		public long imageId;
		public byte provider;
	}

	@UserClass public static class OpenOnPhoneAction implements Serializable {
		public long imageId;
		public byte provider;
	}

	@UserClass public static class RotateAction implements Serializable {
		public long imageId;
		public byte provider;
		public int angle;
	}

	@UserClass public static class HideFolderAction implements Serializable {
		public String id;
	}

	@UserClass public static class RestoreHiddenFoldersAction implements Serializable {
	}

	@UserClass public static class SignOutAction implements Serializable {
	}

	@UserClass public static class SignInAction implements Serializable {
	}
	
	public void saveHiddenFolderIds(ArrayList<String> hiddenFolderIds) {
		// Uses the same key the constructor loads from, so ids saved here come back on the next
		// construction.
		PersistantData.save(context, "HiddenFolderIds", hiddenFolderIds);
	}
	
	public void onAuthorizedAccountChanged() {
		// Runs before the listener so the reload has been triggered when it is notified; a null
		// listener is simply skipped.
		reloadFolders();
		if (onAuthorizedAccountChangedListener != null) {
			onAuthorizedAccountChangedListener.onAuthorizedAccountChanged();
		}
	}

	public void setOnAuthorizedAccountChangedListener(OnAuthorizedAccountChangedListener onAuthorizedAccountChangedListener) {
		this.onAuthorizedAccountChangedListener = onAuthorizedAccountChangedListener;
	}
	
	public static int getRandomColor() {
		Random rng = new Random();
		int base = 50;
		// nextInt(50) yields 0 to 49, so value spans 50 to 99; for example 20 gives rgb(70, 70,
		// 70), a dark grey, since all three channels match.
		int value = base + rng.nextInt(50);
		return Color.rgb(value, value, value);
	}
	
	@SuppressWarnings("unchecked")
	public MediaProviderApiBase(Context context) {
		this.context = context;
		// The new empty list is the fallback when nothing has been saved under this key, so the
		// field is never left null.
		hiddenFolderIds = PersistantData.load(context, "HiddenFolderIds", new ArrayList<String>());
	}
	
}
