/*
 * Exposes a Google account's photo albums, fetched through the Picasa client, as folders and
 * images for the app's media layer, and loads thumbnails and full images for them. Album and image
 * data are cached in a GetPhotosResult that is loaded from persistent storage when the object is
 * built and refreshed by getAllFolders. That cached state supplies the image URLs used by the
 * loaders, by showImage and by the file and URI helpers. Zooming, deleting, rotating and importing
 * are not supported, and video thumbnails come back empty.
 */
package com.jalnetra.wearphotos;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.googleapis.apis.Picasa;
import com.jalnetra.util.ContextRunnable;
import com.jalnetra.util.PersistantData;
import com.jalnetra.util.ShareFileProvider;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The base class calls getScopes and createApi to authorize and build the client. Every network
 * method depends on picasa having been built by createApi before it runs.
 */
public class GoogleMediaProvider extends GoogleApiProviderBase implements MediaProviderApiBase.MediaProvider {

    private static final String KEY = "YOUR_API_KEY";

    private final MediaProviderApiBase mediaApi;

    private Picasa picasa;
    private GetPhotosResult getPhotosResult;

    @Override
    protected List<String> getScopes() {
        return Picasa.SCOPES;
    }

    @Override
    protected void createApi(HttpRequestInitializer googleAccountCredential) {
        // The Picasa client is created again each time a credential arrives, so it always uses the
        // current account.
        picasa = new Picasa.Builder(new NetHttpTransport(), new JacksonFactory(), googleAccountCredential)
                .setApplicationName("WearPhotos")
                .build();
    }

    @Override
    protected void onAuthorizedAccountChanged() {
        mediaApi.onAuthorizedAccountChanged();
    }

    /**
     * The cached result is loaded before init() runs, so the URL maps can be read straight away.
     * If nothing has been saved yet, an empty result is used.
     */
    public GoogleMediaProvider(Context context, MediaProviderApiBase mediaApi) {
        super(context);
        this.mediaApi = mediaApi;

        getPhotosResult = PersistantData.load(context, "GooglePhotos", new GetPhotosResult());
        init();
    }

    @Override
    public ArrayList<MediaProviderApiBase.MediaFolder> getAllFolders() throws IOException {
        // With no signed-in account, an empty list is returned without a network call, and the
        // cached folders are not exposed.
        if (getAccount() == null) return new ArrayList<>();
        updateGetPhotosResult();
        return getPhotosResult.folders;
    }

    private void updateGetPhotosResult() throws IOException {
        Log.d("Picasa", "Loading photos");
        long t = System.currentTimeMillis();
        // A failed listing throws IOException and ends the refresh before any folder is changed.
        List<Picasa.Album> albums = picasa.albums().list().setKey(KEY).execute().getAlbums();
        boolean changed = false;
        Set<Long> albumIds = new HashSet<>();
        for (Picasa.Album album : albums) {
            albumIds.add(album.getAlbumId());
        }
        // Stale ids are collected first and removed afterwards, because removing from folders
        // while iterating over it would throw ConcurrentModificationException. The inner loop
        // breaks right after its remove for the same reason.
        Set<Long> removeAlbumIds = new HashSet<>();
        for (MediaProviderApiBase.MediaFolder folder : getPhotosResult.folders) {
            Long id = Long.valueOf(folder.id);
            if (!albumIds.contains(id)) {
                removeAlbumIds.add(id);
            }
        }
        for (Long id : removeAlbumIds) {
            for (MediaProviderApiBase.MediaFolder folder : getPhotosResult.folders) {
                if (String.valueOf(id).equals(folder.id)) {
                    getPhotosResult.folders.remove(folder);
                    getPhotosResult.albumPhotoCount.remove(id);
                    changed = true;
                    break;
                }
            }
        }

        for (Picasa.Album album : albums) {
            // Auto-backup albums get no folder. Their ids are still in albumIds, so they are not
            // pruned either.
            if (album.isAutoBackup()) continue;
            long id = album.getAlbumId();
            String folderId = String.valueOf(id);
            MediaProviderApiBase.MediaFolder tempFolder = null;
            for (MediaProviderApiBase.MediaFolder folder : getPhotosResult.folders) {
                if (folder.id.equals(folderId)) {
                    tempFolder = folder;
                    break;
                }
            }
            if (tempFolder == null) {
                MediaProviderApiBase.MediaFolder mediaFolder = new MediaProviderApiBase.MediaFolder();
                mediaFolder.color = MediaProviderApiBase.getRandomColor();
                mediaFolder.id = folderId;
                // The photo-uploads album gets a fixed name instead of its own title.
                if (album.isPhotoUploads()) {
                    mediaFolder.name = "Google Photos";
                } else {
                    mediaFolder.name = album.getMediaGroup().getTitle();
                }
                getPhotosResult.folders.add(mediaFolder);
                tempFolder = mediaFolder;
            }
            int oldCount = 0;
            if (getPhotosResult.albumPhotoCount.containsKey(id)) {
                oldCount = getPhotosResult.albumPhotoCount.get(id);
            }
            final int newCount = album.getPhotoCount();
            // An unchanged photo count skips the album entirely, so edits that leave the count the
            // same are not picked up.
            if (oldCount == newCount) continue;
            Set<Long> oldImages = new HashSet<>();
            // Small growth is loaded incrementally until a known image is reached; otherwise reload the album
            boolean replaceAll = newCount < oldCount || newCount > oldCount + 100;
            if (replaceAll) {
                tempFolder.images.clear();
                changed = true;
            } else {
                for (MediaProviderApiBase.MediaImage image : tempFolder.images) {
                    oldImages.add(image.id);
                }
            }
            int countToLoad = 500;
            // Incremental pages are the size of the growth, capped at 500. For example, going from
            // 40 to 43 photos requests pages of 3 starting at positions 1, 4, 7 and so on. A full
            // reload, such as 40 to 200 (above 140), clears the folder and requests 500 from
            // position 1.
            if (!replaceAll) countToLoad = Math.min(countToLoad, Math.max(0, newCount - oldCount));
            loadAll: for (int i = 0; i < newCount; i += countToLoad) {
                // The start position is i + 1, so paging begins at 1 rather than 0.
                Picasa.PhotoListResponse result = picasa.photos().list(id, i + 1, countToLoad).execute();
                for (Picasa.Photo photo : result.getPhotos()) {
                    if (photo.isVideo()) continue;
                    long imageId = photo.getId();
                    // The first image already in the folder ends loading for this album entirely,
                    // not only the current page.
                    if (!replaceAll && oldImages.contains(imageId)) break loadAll;
                    MediaProviderApiBase.MediaImage image = new MediaProviderApiBase.MediaImage();
                    image.provider = MediaProviderApiBase.GOOGLE_PROVIDER;
                    image.color = MediaProviderApiBase.getRandomColor();
                    image.id = imageId;
                    image.date = photo.getTimestamp();
                    tempFolder.images.add(image);
                    getPhotosResult.thumbnailUrls.put(imageId, photo.getMicroThumbnail().getUrl());
                    getPhotosResult.imageUrls.put(imageId, photo.getImageContent().getUrl());
                    changed = true;
                }
            }
            // The new count is recorded once the pages have loaded, so an album whose load failed
            // is loaded again next time. It only reaches storage if the whole update finishes and
            // something changed.
            getPhotosResult.albumPhotoCount.put(id, newCount);
        }
        Log.d("Picasa", "Loading photos 1 " + (System.currentTimeMillis() - t));
        // Sorting and saving happen only when something changed. A refresh that finds nothing new
        // writes nothing.
        if (changed) {
            for (MediaProviderApiBase.MediaFolder folder : getPhotosResult.folders) {
                Collections.sort(folder.images, new Comparator<MediaProviderApiBase.MediaImage>() {
                    @Override
                    public int compare(MediaProviderApiBase.MediaImage lhs, MediaProviderApiBase.MediaImage rhs) {
                        // The sign is taken before the int cast because a long date difference
                        // such as 5,000,000,000 would wrap when cast directly. The order is newest
                        // first.
                        return (int) Math.signum(rhs.date - lhs.date);
                    }
                });
            }
            PersistantData.save(context, "GooglePhotos", getPhotosResult);
        }
        Log.d("Picasa", "Loading photos 2 " + (System.currentTimeMillis() - t));
    }

    @Override
    public byte[] loadThumbnail(long id) throws IOException {
        // A cached URL saves a request. An id not in the cache costs two calls, one for the photo
        // metadata and one for its micro thumbnail.
        String url = getPhotosResult == null ? null : getPhotosResult.thumbnailUrls.get(id);
        if (url != null) {
            return picasa.media().get(url).execute().getBytes();
        }
        Picasa.Photo photo = picasa.photos().get(id).execute().getPhoto();
        return picasa.media().get(photo.getMicroThumbnail().getUrl()).execute().getBytes();
    }

    @Override
    public byte[] loadImage(long id, int maxSize) throws IOException {
        // The result is the full image content URL. maxSize does not change which URL is fetched.
        String url = getPhotosResult == null ? null : getPhotosResult.imageUrls.get(id);
        if (url != null) {
            return picasa.media().get(url).execute().getBytes();
        }
        Picasa.Photo photo = picasa.photos().get(id).execute().getPhoto();
        return picasa.media().get(photo.getImageContent().getUrl()).execute().getBytes();
    }

    @Override
    public byte[] loadImageZoom(long id, int maxWidth, int maxHeight, RectF viewBox) throws IOException {
        throw new IOException();
    }

    @Override
    public byte[] loadVideoThumbnail(long id) {
        return new byte[0];
    }

    @Override
    public byte[] loadQualityVideoThumbnail(long id) {
        return new byte[0];
    }

    @Override
    public void deleteImage(long id) throws IOException {
        throw new IOException();
    }

    @Override
    public void showImage(long id) throws IOException {
        // A missing launch intent means the package is not installed, which is reported as
        // IOException. The intent is then aimed at a specific pager activity in that package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.photos");
        if (intent == null) throw new IOException();
        intent.setClassName("com.google.android.apps.photos", "com.google.android.apps.photos.pager.HostPhotoPagerActivity");
        // The data is the cached full image URL for the id, so showImage relies on an earlier
        // refresh having seen this image.
        intent.setDataAndType(Uri.parse(getPhotosResult.imageUrls.get(id)), "image/*");
        // The activity start is deferred until the user is present, and then it runs with the
        // context that is passed in.
        UserPresentBroadcastReceiver.runWhenUserIsPresent(context, new ContextRunnable() {
            @Override
            public void run(Context context) {
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void rotateImage(long id, int angle) throws IOException {
        throw new IOException();
    }

    /**
     * Images are cached under files/photos as <id>.jpg and downloaded only on the first request.
     * Later calls return the stored file without a network call.
     */
    public File getImageFile(long imageId) throws IOException {
        File picturesFolder = new File(context.getFilesDir(), "photos");
        File file = new File(picturesFolder, imageId + ".jpg");
        if (!file.exists()) {
            // The folder is created on demand. The result of mkdirs is not checked, so a failure
            // only shows up when the stream opens.
            file.getParentFile().mkdirs();
            byte[] imageBytes = loadImage(imageId, 200);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(imageBytes);
            } catch (IOException e) {
                // A part-written file would be taken for the image on every later call.
                file.delete();
                throw e;
            } finally {
                out.close();
            }
        }
        return file;
    }

    @Override
    public Uri getShareFileUri(long id) {
        try {
            // Any download or write failure is logged and turned into a null URI instead of an
            // exception.
            File file = getImageFile(id);
            return ShareFileProvider.getUriForFile(context, file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Uri getImageFileUri(long imageId) {
        // The result is the remote image URL from the cache, not a local file.
        return Uri.parse(getPhotosResult.imageUrls.get(imageId));
    }

    @Override
    public MediaProviderApiBase.ImageImportResult importFile(Uri uri) throws IOException {
        return null;
    }

    /**
     * Serializable so that PersistantData can store it under the key "GooglePhotos". thumbnailUrls
     * and imageUrls are keyed by photo id, and albumPhotoCount is keyed by album id.
     * albumPhotoCount holds the photo count seen at the last successful load of each album.
     */
    private static class GetPhotosResult implements Serializable {

        public ArrayList<MediaProviderApiBase.MediaFolder> folders = new ArrayList<>();
        public Map<Long, String> thumbnailUrls = new HashMap<>();
        public Map<Long, String> imageUrls = new HashMap<>();
        public Map<Long, Integer> albumPhotoCount = new HashMap<>();
    }
}
