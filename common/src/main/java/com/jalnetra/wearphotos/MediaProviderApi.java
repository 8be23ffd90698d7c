/*
 * Gives the watch app a single entry point for photo data, photo actions and the photo
 * complications. The constructor registers a PhoneData loader or PhoneActions executor for each
 * selector and action class. Each loader and executor with code here reports it can run only when
 * WatchApp.runStandalone(context) is true, and it then fetches from or changes the
 * GoogleMediaProvider. The public query, get and action methods copy ids from a MediaImage,
 * MediaVideo or MediaFolder into a selector or action and pass it to PhoneData or PhoneActions.
 * Two complication refreshers pick a random photo and push its full image bytes to
 * ComplicationsData.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.BitmapHelper;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.PersistantData;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData.ComplicationRefresher;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionCallback;
import com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionException;
import com.jalnetra.wearlibrary.wear.features.PhoneActions.PhoneActionExecutor;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataCallback;
import com.jalnetra.wearlibrary.wear.features.PhoneData.PhoneDataLoader;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

import java.util.ArrayList;
import java.util.Random;

@UserClass
public class MediaProviderApi extends MediaProviderApiBase {

	/**
	 * The first two keys name the complications that the refreshers below are registered under and
	 * that ComplicationsData.setImage addresses.
	 */
	public static final String SLIDESHOW_COMPLICATION = "SLIDESHOW_COMPLICATION";
	public static final String SLIDESHOW_FOLDER_COMPLICATION = "SLIDESHOW_FOLDER_COMPLICATION";
	public static final String WALLPAPER_COMPLICATION = "WALLPAPER_COMPLICATION";

	/**
	 * Set by the constructor, not by init itself, so getInstance returns null until an object has
	 * been constructed, and each later construction replaces it.
	 */
	private static MediaProviderApi instance = null;

	/**
	 * The new object is not returned; it stores itself in instance while it is being built, so
	 * callers reach it through getInstance afterwards.
	 */
	public static void init(Context context) {
		new MediaProviderApi(context);
	}

	public static MediaProviderApi getInstance() {
		return instance;
	}
	
	private Context context;
    private GoogleMediaProvider googleProvider;

	public MediaProviderApi(Context context)
	{
		super(context);

		// Assigned before anything else is set up, so getInstance already returns this object
		// while the loaders and refreshers below are being registered.
		this.instance = this;
		this.context = context;
		googleProvider = new GoogleMediaProvider(context, this);

		// Loaders and executors given the same queue object share it. authQueue serves accounts,
		// image URIs, share URIs and the three actions; imageQueue serves folders and full images;
		// thumbnailQueue serves thumbnails only.
		ExecutionQueue authQueue = new ExecutionQueue();
		ExecutionQueue thumbnailQueue = new ExecutionQueue();
		ExecutionQueue imageQueue = new ExecutionQueue();
		
		// Every loader and executor below answers canLoad or canExecute with
		// WatchApp.runStandalone(context), so its Google call runs only when the watch runs
		// standalone.
		PhoneData.register(context, AccountsSelector.class, false, 0, 0, 0, authQueue, new PhoneDataLoader<AccountsSelector, String>() {
			@Override
			public boolean canLoad(AccountsSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public String loadData(AccountsSelector selector, boolean force) throws Exception {
				return googleProvider.getAccount();
			}
		});

		PhoneData.register(context, FoldersSelector.class, true, 1, 1, Long.MAX_VALUE, imageQueue, new PhoneDataLoader<FoldersSelector, ArrayList<MediaFolder>>() {
			@Override
			public boolean canLoad(FoldersSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public ArrayList<MediaFolder> loadData(FoldersSelector selector, boolean force) throws Exception {
				ArrayList<MediaFolder> googleFolders = googleProvider.getAllFolders();
				// The Google folder list is merged with an empty second list and the current
				// hiddenFolderIds, so the ids added by HideFolderAction are passed in on every
				// load.
				return FolderMerger.mergeMediaFolders(context, googleFolders, new ArrayList<MediaFolder>(), hiddenFolderIds);
			}
		});

		PhoneData.register(context, ThumbnailSelector.class, false, 50, 1000, Long.MAX_VALUE, thumbnailQueue, new PhoneDataLoader<ThumbnailSelector, byte[]>() {
			@Override
			public boolean canLoad(ThumbnailSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public byte[] loadData(ThumbnailSelector selector, boolean force) throws Exception {
				return googleProvider.loadThumbnail(selector.imageId);
			}
		});

		// These two selectors, like ImageImportSelector and ImageZoomSelector below, are
		// registered with no queue and no loader here.
		PhoneData.register(context, VideoThumbnailSelector.class, false, 50, 1000, Long.MAX_VALUE);
		PhoneData.register(context, VideoQualityThumbnailSelector.class, false, 0, 100, Long.MAX_VALUE);

		PhoneData.register(context, ImageSelector.class, false, 0, 100, Long.MAX_VALUE, imageQueue, new PhoneDataLoader<ImageSelector, byte[]>() {
			@Override
			public boolean canLoad(ImageSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public byte[] loadData(ImageSelector selector, boolean force) throws Exception {
				return googleProvider.loadImage(selector.imageId, 200);
			}
		});

		PhoneData.register(context, ImageUriSelector.class, false, 0, 0, 0, authQueue, new PhoneDataLoader<ImageUriSelector, String>() {
			@Override
			public boolean canLoad(ImageUriSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public String loadData(ImageUriSelector selector, boolean force) throws Exception {
				Uri uri = googleProvider.getImageFileUri(selector.imageId);
				return uri.toString();
			}
		});
		
		PhoneData.register(context, ImageImportSelector.class, false, 0, 0, 0);
		PhoneData.register(context, ImageZoomSelector.class, false, 0, 0, 0);

		PhoneData.register(context, ShareUriSelector.class, false, 0, 0, 0, authQueue, new PhoneDataLoader<ShareUriSelector, String>() {
			@Override
			public boolean canLoad(ShareUriSelector selector) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public String loadData(ShareUriSelector selector, boolean force) throws Exception {
				Uri uri = googleProvider.getShareFileUri(selector.imageId);
				return uri.toString();
			}
		});
		
		// Sign-out calls shutdown(true), while the re-sign-in check at the end of the constructor
		// calls shutdown(false).
		PhoneActions.register(context, authQueue, SignOutAction.class, new PhoneActionExecutor<SignOutAction>() {
			@Override
			public boolean canExecute(SignOutAction action) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public void execute(SignOutAction action) throws Exception, PhoneActionException {
				googleProvider.shutdown(true);
			}
		});

		PhoneActions.register(context, authQueue, HideFolderAction.class, new PhoneActions.PhoneActionExecutor<HideFolderAction>() {
			@Override
			public boolean canExecute(HideFolderAction action) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public void execute(HideFolderAction action) throws Exception, PhoneActionException {
				// The order is add the id, save the whole set, then reload, so the next folder
				// query is merged with the new set. RestoreHiddenFoldersAction follows the same
				// order after clearing the set.
				hiddenFolderIds.add(action.id);
				saveHiddenFolderIds(hiddenFolderIds);
				reloadFolders();
			}
		});

		PhoneActions.register(context, authQueue, RestoreHiddenFoldersAction.class, new PhoneActions.PhoneActionExecutor<RestoreHiddenFoldersAction>() {
			@Override
			public boolean canExecute(RestoreHiddenFoldersAction action) {
				return WatchApp.runStandalone(context);
			}
			@Override
			public void execute(RestoreHiddenFoldersAction action) throws Exception, PhoneActionException {
				hiddenFolderIds.clear();
				saveHiddenFolderIds(hiddenFolderIds);
				reloadFolders();
			}
		});

		// The interval is 2 * 60 * 1000 = 120000, the same value the folder slideshow refresher
		// uses.
		ComplicationsData.addRefresher(context, SLIDESHOW_COMPLICATION, 2 * 60 * 1000, new ComplicationRefresher() {
			@Override
			public void refreshComplication() {
				refreshSlideshow();
			}
		});

		// Adds the folder slideshow refresher only if addSlideshowFolderComplication saved a
		// folder earlier.
		initSlideshowFolderComplication();

		// The phone app, which started the phone's end of the link, also answers the watch.
		if (com.jalnetra.wearlibrary.phone.connection.Connection.isStarted(context)) {
			PhoneMediaProviderApi.start(context, this, googleProvider);
		}
		
		// This runs after every loader and action has been registered.
		if (googleProvider.checkReSignInRequired()) {
			googleProvider.shutdown(false);
		}
	}
	
	/**
	 * Makes two chained asynchronous queries: first the folder list, then the full image of one
	 * photo picked from it. The image bytes become the SLIDESHOW_COMPLICATION image. If no folder
	 * has images, no image is queried and the complication is left as it was.
	 */
	private void refreshSlideshow() {

		queryFolders(new PhoneDataCallback<ArrayList<MediaFolder>>() {
			@Override
			public Context getContext() {
				return context;
			}
			@Override
			public void onDataReceived(ArrayList<MediaFolder> folders) {
				MediaImage image = pickRandomPhoto(folders);

				if (image != null) {
					queryImage(image, new PhoneDataCallback<byte[]>() {
						@Override
						public Context getContext() {
							return context;
						}
						@Override
						public void onDataReceived(byte[] imageData) {
							ComplicationsData.setImage(context, SLIDESHOW_COMPLICATION, imageData);
						}
					});
				}
			}

			// Picks one of the first 50 images from a random non-empty "Camera" folder or the first folder with images
			private MediaImage pickRandomPhoto(ArrayList<MediaFolder> folders) {
				ArrayList<MediaFolder> selectedFolders = new ArrayList<>();
				for (MediaFolder folder : folders) {
					if (folder != null && "Camera".equals(folder.name) && !folder.images.isEmpty()) {
						selectedFolders.add(folder);
					}
				}

				// The first folder with images is the fallback, added only when no non-empty "Camera"
				// folder was found.
				for (int i = 0; selectedFolders.size() == 0 && i < folders.size(); i++) {
					if (folders.get(i) != null && !folders.get(i).images.isEmpty()) {
						selectedFolders.add(folders.get(i));
					}
				}

				if (selectedFolders.size() > 0) {
					// Picks a random selected folder, then an index below min(50, size). A folder
					// of 120 images gives 0..49 and a folder of 7 gives 0..6. Every selected
					// folder is non-empty, so the bound is at least 1 with or without Math.max.
					MediaFolder randomSet = selectedFolders.get(new Random().nextInt(selectedFolders.size()));
					return randomSet.images.get(new Random().nextInt(Math.max(1, Math.min(50, randomSet.images.size()))));
				}

				return null;
			}
		});
	}

	/**
	 * Reads the folder stored under "ComplicationFolder". The refresher keeps that MediaFolder
	 * object, so it picks only from the images the folder held when it was saved.
	 */
	private void initSlideshowFolderComplication() {
		final MediaFolder folder = PersistantData.load(context, "ComplicationFolder", (MediaFolder) null);
		if (folder != null) {
			ComplicationsData.addRefresher(context, SLIDESHOW_FOLDER_COMPLICATION, 2 * 60 * 1000, new ComplicationRefresher() {
				@Override
				public void refreshComplication() {
					refreshSlideshowFolderComplication(folder);
				}
			});
		}
	}

	/**
	 * Uses only the image list captured in folder and never queries the folder list again.
	 */
	private void refreshSlideshowFolderComplication(MediaFolder folder) {
		// Index is 0..min(50, size)-1. For example, 30 images give 0..29. A folder with no images
		// gives no photo.
		final MediaImage randomPhoto = folder.images.isEmpty() ? null : folder.images.get(new Random().nextInt(Math.min(50, folder.images.size())));
		if (randomPhoto != null) {
			queryImage(randomPhoto, new PhoneDataCallback<byte[]>() {
				@Override
				public Context getContext() {
					return context;
				}
				@Override
				public void onDataReceived(byte[] imageData) {
					ComplicationsData.setImage(context, SLIDESHOW_FOLDER_COMPLICATION, imageData);
				}
			});
		}
	}

	/**
	 * Saves first so that initSlideshowFolderComplication finds the folder, shows a photo right
	 * away, then adds the timed refresher.
	 */
	public void addSlideshowFolderComplication(MediaFolder folder) {
		PersistantData.save(context, "ComplicationFolder", folder);
		refreshSlideshowFolderComplication(folder);
		initSlideshowFolderComplication();
	}

	@Override
	public void reloadFolders() {
		PhoneData.reload(context, new FoldersSelector());
		PhoneData.reload(context, new AccountsSelector());
	}

	public void queryAccount(PhoneDataCallback<String> callback)
	{
		PhoneData.query(context, new AccountsSelector(), callback);
	}

	public void queryFolders(PhoneDataCallback<ArrayList<MediaFolder>> callback)
	{
		FoldersSelector selector = new FoldersSelector();
		PhoneData.query(context, selector, callback);
	}

	/**
	 * Builds the same provider and id selector as the other thumbnail methods; this version hands
	 * PhoneData.query a null third argument and the callback.
	 */
	public void queryThumbnail(MediaImage image, boolean priority, PhoneDataCallback<byte[]> callback)
	{
		ThumbnailSelector selector = new ThumbnailSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		PhoneData.query(context, selector, null, callback);
	}

	/**
	 * Issues the same thumbnail query with no callback.
	 */
	public void queryThumbnail(MediaImage image)
	{
		ThumbnailSelector selector = new ThumbnailSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		PhoneData.query(context, selector);
	}

	public void queryVideoThumbnail(MediaVideo video, boolean priority, PhoneDataCallback<byte[]> callback)
	{
		VideoThumbnailSelector selector = new VideoThumbnailSelector();
		selector.provider = video.provider;
		selector.videoId = video.id;
		PhoneData.query(context, selector, null, callback);
	}

	public void queryVideoQualityThumbnail(MediaVideo video, PhoneDataCallback<byte[]> callback) {
		VideoQualityThumbnailSelector selector = new VideoQualityThumbnailSelector();
		selector.provider = video.provider;
		selector.videoId = video.id;
		PhoneData.query(context, selector, callback);
	}

	public void queryVideoThumbnail(MediaVideo video)
	{
		VideoThumbnailSelector selector = new VideoThumbnailSelector();
		selector.provider = video.provider;
		selector.videoId = video.id;
		PhoneData.query(context, selector);
	}

	/**
	 * Returns the value from PhoneData.get directly instead of through a callback. The selector
	 * matches the one queryVideoThumbnail builds for the same video.
	 */
	public byte[] getVideoThumbnail(MediaVideo video)
	{
		VideoThumbnailSelector selector = new VideoThumbnailSelector();
		selector.provider = video.provider;
		selector.videoId = video.id;
		return PhoneData.get(context, selector, null);
	}

	public byte[] getThumbnail(MediaImage image)
	{
		ThumbnailSelector selector = new ThumbnailSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		return PhoneData.get(context, selector, null);
	}

	public void queryImage(MediaImage image, PhoneDataCallback<byte[]> callback)
	{
		ImageSelector selector = new ImageSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		PhoneData.query(context, selector, callback);
	}

	/**
	 * Copies the RectF's four edges and the target width and height into the selector, so the
	 * request carries plain numbers rather than the RectF.
	 */
	public void queryImageZoom(MediaImage image, RectF bounds, int width, int height, PhoneDataCallback<byte[]> callback)
	{
		ImageZoomSelector selector = new ImageZoomSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		selector.left = bounds.left;
		selector.top = bounds.top;
		selector.right = bounds.right;
		selector.bottom = bounds.bottom;
		selector.width = width;
		selector.height = height;
		PhoneData.query(context, selector, callback);
	}

	public void queryImageUri(MediaImage image, PhoneDataCallback<String> callback)
	{
		ImageUriSelector selector = new ImageUriSelector();
		selector.provider = image.provider;
		selector.imageId = image.id;
		PhoneData.query(context, selector, callback);
	}

	/**
	 * The phone-side URI is sent as its string form; uri must not be null, because toString is
	 * called on it.
	 */
	public void importFile(Uri uri, PhoneDataCallback<ImageImportResult> callback)
	{
		ImageImportSelector selector = new ImageImportSelector();
		selector.phoneFileUri = uri.toString();
		PhoneData.query(context, selector, callback);
	}

	public void queryShareFileUri(MediaImage image, PhoneDataCallback<String> callback)
	{
		ShareUriSelector selector = new ShareUriSelector();
		selector.imageId = image.id;
		selector.provider = image.provider;
		PhoneData.query(context, selector, callback);
	}
	
	public void deleteImage(MediaImage image, PhoneActionCallback callback)
	{
		DeleteAction action = new DeleteAction();
		action.provider = image.provider;
		action.imageId = image.id;
		PhoneActions.execute(context, action, callback);
	}

	public void openOnPhone(MediaImage image)
	{
		OpenOnPhoneAction action = new OpenOnPhoneAction();
		action.provider = image.provider;
		action.imageId = image.id;
		PhoneActions.execute(context, action);
	}
	
	/**
	 * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and a null array
	 * throws at .length. The header version passes 2 to both aspectFit and blur, the background
	 * version passes 1 and 4, and makeRectImageThumbnail passes 1 to aspectFit with no blur.
	 */
	public static Bitmap makeBlurredHeaderImageThumbnail(byte[] thumbnailBytes)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
		bitmap = BitmapHelper.aspectFit(bitmap, 2);
		bitmap = BitmapHelper.blur(bitmap, 2);
		return bitmap;
	}

	public static Bitmap makeBlurredBackgroundImageThumbnail(byte[] thumbnailBytes)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
		bitmap = BitmapHelper.aspectFit(bitmap, 1);
		bitmap = BitmapHelper.blur(bitmap, 4);
		return bitmap;
	}

	public static Bitmap makeRectImageThumbnail(byte[] thumbnailBytes)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
		bitmap = BitmapHelper.aspectFit(bitmap, 1);
		return bitmap;
	}

	/**
	 * The thumbnail and full-image selectors carry the same provider and id as the action, so the
	 * reloads after success target this image's entries.
	 */
	public void rotate(MediaImage image, int angle, PhoneActionCallback callback)
	{
		RotateAction action = new RotateAction();
		action.provider = image.provider;
		action.imageId = image.id;
		action.angle = angle;
		final ThumbnailSelector thumbnail = new ThumbnailSelector();
		thumbnail.imageId = image.id;
		thumbnail.provider = image.provider;
		final ImageSelector full = new ImageSelector();
		full.imageId = image.id;
		full.provider = image.provider;
		// Called before the caller's callback: the images the watch holds are the unrotated ones,
		// so they are loaded again for the caller's reload.
		PhoneActions.execute(context, action, new PhoneActionCallback() {
			@Override
			public void onSuccess() {
				PhoneData.reload(context, thumbnail);
				PhoneData.reload(context, full);
			}

			@Override
			public void onFail(String error) {
			}

			@Override
			public void onTimeout() {
			}
		}, callback);
	}

	/**
	 * Only the folder id is sent. The HideFolderAction executor registered above adds it to
	 * hiddenFolderIds and saves the set.
	 */
	public void hideFolder(MediaFolder folder, PhoneActionCallback callback)
	{
		HideFolderAction action = new HideFolderAction();
		action.id = folder.id;
		// Called before the caller's callback: the folder list the watch holds still has the folder.
		PhoneActions.execute(context, action, new PhoneActionCallback() {
			@Override
			public void onSuccess() {
				reloadFolders();
			}

			@Override
			public void onFail(String error) {
			}

			@Override
			public void onTimeout() {
			}
		}, callback);
	}

	/**
	 * The RestoreHiddenFoldersAction executor above clears and saves hiddenFolderIds and reloads
	 * the folders.
	 */
	public void restoreHiddenFolders(PhoneActionCallback callback)
	{
		RestoreHiddenFoldersAction action = new RestoreHiddenFoldersAction();
		PhoneActions.execute(context, action, callback);
	}

	/**
	 * Only images whose provider is LOCAL_PROVIDER count as deletable, so images from any other
	 * provider never do.
	 */
	public boolean canDelete(MediaImage image)
	{
		return image.provider == LOCAL_PROVIDER;
	}

	/**
	 * Returns false whenever the watch is not standalone, whatever account the phone holds;
	 * otherwise returns whether googleProvider has an account.
	 */
	public boolean isSignedIn() {
		return WatchApp.runStandalone(context) && googleProvider.getAccount() != null;
	}

	/** The phone app's sign-out, which nobody waits for. */
	public void signOut()
	{
		signOut(null);
	}

	/**
	 * callback may be null, as the no-argument signOut passes.
	 */
	public void signOut(PhoneActionCallback callback)
	{
		SignOutAction action = new SignOutAction();
		PhoneActions.execute(context, action, callback);
	}

	/**
	 * A standalone watch opens the account chooser on the given activity. Otherwise the user is
	 * shown a message to sign in on the phone, and SignInAction is sent with no callback.
	 */
	public void signIn(Activity activity)
	{
		if (WatchApp.runStandalone(activity))
		{
			googleProvider.startAccountChooser(activity, false);
		}
		else
		{
			ConfirmAnimation.showOpenOnPhone(activity, R.string.account_sign_in_on_phone);
			SignInAction action = new SignInAction();
			PhoneActions.execute(context, action);
		}
	}

}
