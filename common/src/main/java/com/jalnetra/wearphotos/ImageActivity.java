/*
 * Shows a vertically paged watch viewer for a list of images and videos handed over by the
 * launching activity, loading full images, zoomed regions, video thumbnails and blurred
 * backgrounds asynchronously through MediaProviderApi. onCreate reads the list and the starting
 * image from the intent, places a VerticalViewPager fed by ImageStreamAdapter inside a
 * BackgroundImageLayout, and jumps to the starting item. Each time a new page becomes primary,
 * setPrimaryItem rebuilds the action drawer through refreshActions, requests a phone file URI and
 * a background, and stores the page's media id as the activity result. Without the full version
 * the pager ends one page past the free image count, and that extra page opens the in-app shop.
 * Asynchronous replies find their target by matching media ids against attached view holders,
 * because a holder may be rebound before its data arrives.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.RateNotification;
import com.jalnetra.wearlibrary.wear.util.RecyclerPagerAdapter;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;
import com.jalnetra.wearlibrary.wear.views.BackgroundImageLayout;
import com.jalnetra.wearlibrary.wear.views.VerticalViewPager;
import com.jalnetra.wearlibrary.wear.views.ZoomableDocumentView;
import com.google.android.wearable.intent.RemoteIntent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ImageActivity extends WearActivityBase {
    private static final String EXTRA_IMAGE = "EXTRA_IMAGE";
    private static final String EXTRA_MEDIAS = "EXTRA_MEDIAS";
    /**
     * Key of the long media id that the result intent carries; it is rewritten on every page
     * change, so the caller receives the id of the last page that became primary.
     */
    public static final String EXTRA_SELECTED_IMAGE = "EXTRA_SELECTED_IMAGE";

    private VerticalViewPager imagePager;
    private ImageStreamAdapter adapter;
    private BackgroundImageLayout layout;
    /**
     * The activity and the adapter hold the same list instance (the adapter receives this
     * reference in its constructor and in setFolder), so removals made after a delete are seen by
     * both.
     */
    private ArrayList<MediaProviderApiBase.Media> medias;

    /**
     * All five drawer items are replaced on every refreshActions call; delete and the two rotate
     * items are only reassigned when the current image can be modified.
     */
    private ActivityActionDrawerItem shareAction;
    private ActivityActionDrawerItem deleteAction;
    private ActivityActionDrawerItem openOnPhoneAction;
    private ActivityActionDrawerItem rotateRightAction;
    private ActivityActionDrawerItem rotateLeftAction;
    /**
     * Number of pages shown before the unlock page when the full version is absent; both this and
     * isFullVersion are read once in onCreate and are not refreshed afterwards.
     */
    private int freeImageCount;
    private boolean isFullVersion;

    /**
     * Packs the list and the starting image into the intent through IntentHelper and starts for a
     * result, so the caller's request code comes back with EXTRA_SELECTED_IMAGE.
     */
    public static void start(Activity activity,
                             ArrayList<MediaProviderApiBase.Media> medias,
                             MediaProviderApiBase.MediaImage image, int request) {
        Intent intent = new Intent(activity, ImageActivity.class);
        IntentHelper.putExtra(intent, EXTRA_IMAGE, image);
        IntentHelper.putExtra(intent, EXTRA_MEDIAS, medias);
        activity.startActivityForResult(intent, request);
    }

    @Override
    protected boolean requiresFastInternet() {
        // True only when the watch app runs standalone and the media provider is signed in.
        return WatchApp.runStandalone(this) && MediaProviderApi.getInstance().isSignedIn();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Analytics.logPageView(this, "Gallery", "Show image");

        // Both extras are read back through IntentHelper; if either one is null the activity
        // finishes without building any views.
        medias = (ArrayList<MediaProviderApiBase.Media>)
                IntentHelper.getObject(getIntent(), EXTRA_MEDIAS);
        MediaProviderApiBase.MediaImage mediaImage = (MediaProviderApiBase.MediaImage)
                IntentHelper.getObject(getIntent(), EXTRA_IMAGE);
        if (mediaImage == null || medias == null) {
            finish();
        } else {
            for (MediaProviderApiBase.Media media : medias) {
                if (media instanceof MediaProviderApiBase.MediaImage) {
                    MediaProviderApiBase.MediaImage image = (MediaProviderApiBase.MediaImage) media;
                }
            }

            freeImageCount = FreeVersionRestriction.getFreeImageCount(this);
            isFullVersion = LicenseState.isFullVersion(this);

            // The pager is placed inside the background layout, so blurred backgrounds set on the
            // layout appear behind every page.
            layout = new BackgroundImageLayout(this);
            setContentView(layout);
            imagePager = new VerticalViewPager(this);
            layout.setContentView(imagePager);

            adapter = new ImageStreamAdapter(medias);
            imagePager.setAdapter(adapter);
            imagePager.setOffscreenPageLimit(4);
            // Builds a first drawer before any page has become primary; setPrimaryItem rebuilds it
            // as soon as the pager settles.
            refreshActions();
            // Passes the same list again, which also calls notifyDataSetChanged so the pager
            // counts its pages before showImage moves to one.
            adapter.setFolder(medias);
            // Jumps without animation to the position whose id matches the starting image.
            showImage(mediaImage.id);

            InstallStatus.showToast(this);
            Analytics.logEvent(this, "Gallery", "View image");
        }
    }

    /**
     * Linear search over the list comparing image and video ids alike; the first match wins, and
     * if nothing matches the pager stays where it is.
     */
    private void showImage(long imageId) {
        for (int i = 0; i < medias.size(); i++) {
            if (getMediaId(medias.get(i)) == imageId) {
                imagePager.setCurrentItem(i, false);
                break;
            }
        }
    }

    /**
     * Any media that is not a MediaImage is cast to MediaVideo. The reply is only applied while
     * the same media is still on the current page; otherwise it is dropped, so a late reply never
     * replaces the background of the page now shown.
     */
    private void queryBackgroundThumbnail(MediaProviderApiBase.Media media) {
        if (media instanceof MediaProviderApiBase.MediaImage) {
            final MediaProviderApiBase.MediaImage image = (MediaProviderApiBase.MediaImage) media;

            MediaProviderApi.getInstance()
                    .queryThumbnail(image, true, new PhoneData.PhoneDataCallback<byte[]>() {
                        @Override
                        public Context getContext() {
                            return ImageActivity.this;
                        }

                        @Override
                        public void onDataReceived(byte[] data) {
                            // getCurrentImageId returns 0 for video and unlock pages, so image
                            // replies are ignored there.
                            if (image.id == getCurrentImageId()) {
                                Bitmap bitmap;
                                if (data == null) {
                                    // With no thumbnail data a 10 by 10 bitmap filled with the
                                    // media's color serves as the background instead of a blurred
                                    // image.
                                    bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                                    bitmap.eraseColor(image.color);
                                } else {
                                    bitmap = MediaProviderApi.makeBlurredBackgroundImageThumbnail(data);
                                }
                                layout.setBackgroundImageSmooth(bitmap);
                            }
                        }
                    });
        } else {
            final MediaProviderApiBase.MediaVideo video = (MediaProviderApiBase.MediaVideo) media;

            MediaProviderApi.getInstance()
                    .queryVideoThumbnail(video, true, new PhoneData.PhoneDataCallback<byte[]>() {
                        @Override
                        public Context getContext() {
                            return ImageActivity.this;
                        }

                        @Override
                        public void onDataReceived(byte[] data) {
                            // Videos are matched through the current holder's video field, because
                            // getCurrentImageId only covers images.
                            ImageViewHolder current = getCurrentViewHolder();
                            if (current != null && current.video != null && current.video.id == video.id) {
                                Bitmap bitmap;
                                if (data == null) {
                                    bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                                    bitmap.eraseColor(video.color);
                                } else {
                                    bitmap = MediaProviderApi.makeBlurredBackgroundImageThumbnail(data);
                                }
                                layout.setBackgroundImageSmooth(bitmap);
                            }
                        }
                    });
        }
    }

    /**
     * Returns 0 when there is no holder at the current position or the holder shows a video or the
     * unlock page.
     */
    private long getCurrentImageId() {
        ImageViewHolder holder = getCurrentViewHolder();
        return (holder == null || holder.image == null) ? 0 : holder.image.id;
    }

    /**
     * Null for video and unlock pages; refreshActions then disables share and leaves every other
     * action unset.
     */
    private MediaProviderApiBase.MediaImage getCurrentImage() {
        ImageViewHolder holder = getCurrentViewHolder();
        return (holder == null) ? null : holder.image;
    }

    /**
     * Maps the pager's current index to its attached holder, which may be null when that page has
     * no view yet.
     */
    private ImageViewHolder getCurrentViewHolder() {
        return adapter.getViewHolderAt(imagePager.getCurrentItem());
    }

    /**
     * Pages through the shared media list, recycling ImageViewHolder instances. Bound pages start
     * loading at once, while the work tied to the visible page runs in setPrimaryItem.
     */
    private class ImageStreamAdapter extends RecyclerPagerAdapter<ImageViewHolder> {
        /**
         * Starts at -1 so the first setPrimaryItem call always runs its body; delete resets it to
         * -1 so the position that took the removed page's place runs it again.
         */
        private int lastPrimaryPosition = -1;
        private ArrayList<MediaProviderApiBase.Media> medias;

        public ImageStreamAdapter(ArrayList<MediaProviderApiBase.Media> medias) {
            this.medias = medias;
        }

        public void setFolder(ArrayList<MediaProviderApiBase.Media> medias) {
            this.medias = medias;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Without the full version, with freeImageCount 5 and 20 media this gives min(6, 20) =
            // 6 pages, five free pages plus the unlock page; with 3 media it gives 3 pages and no
            // unlock page.
            return isFullVersion ? medias.size() : Math.min(freeImageCount + 1, medias.size());
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int i, Object o) {
            super.setPrimaryItem(viewGroup, i, o);
            if (lastPrimaryPosition != i) {
                lastPrimaryPosition = i;
                MediaProviderApiBase.Media media = medias.get(i);
                long mediaId = getMediaId(media);

                // Other image pages go back to their unzoomed view, so paging back to one starts
                // from the full picture.
                for (ImageViewHolder holder : adapter.getAttachedViewHolders()) {
                    if (holder.image != null && holder.image.id != mediaId) {
                        holder.documentView.resetCamera();
                    }
                }

                // The drawer is rebuilt at once for the new page and again when the phone file URI
                // reply arrives, since share picks its path based on that URI.
                refreshActions();

                for (final ImageViewHolder holder : adapter.getAttachedViewHolders()) {
                    // The URI is requested only while the holder has none; binding clears it, so a
                    // rebound holder asks again, and a null reply leaves it null.
                    if (holder.image != null && holder.image.id == mediaId &&
                            holder.phoneFileUri == null) {
                        MediaProviderApi.getInstance()
                                .queryImageUri(holder.image, new PhoneData.PhoneDataCallback<String>() {
                                    @Override
                                    public Context getContext() {
                                        return ImageActivity.this;
                                    }

                                    @Override
                                    public void onDataReceived(String uri) {
                                        if (uri != null) {
                                            holder.phoneFileUri = Uri.parse(uri);
                                        }
                                        refreshActions();
                                    }
                                });

                    }
                }

                // Blurred background for the new page; the reply is applied only if this page is
                // still current.
                queryBackgroundThumbnail(media);

                Intent data = new Intent();
                data.putExtra(EXTRA_SELECTED_IMAGE, mediaId);
                // Each page change overwrites the result, so the selection is up to date whenever
                // the activity finishes.
                setResult(RESULT_OK, data);
            }
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int pos) {
            // Page after the free images offers unlocking the rest
            if (!isFullVersion && pos == freeImageCount && medias.size() > freeImageCount) {
                // With freeImageCount 5 and 8 media, position 5 becomes the unlock page. Clearing
                // image and video makes every id-matching reply skip this holder and makes
                // getCurrentImage return null here.
                holder.image = null;
                holder.video = null;
                holder.moreImagesText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.documentView.setVisibility(View.GONE);
                holder.videoFrameLayout.setVisibility(View.GONE);
                holder.moreImagesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InAppShop.getInstance().showShop(ImageActivity.this, "unlockimage");
                    }
                });
            } else {
                MediaProviderApiBase.Media media = medias.get(pos);

                // Binding also asks for a background, but the callback applies it only if this
                // media is the current page.
                queryBackgroundThumbnail(media);

                if (media instanceof MediaProviderApiBase.MediaImage) {
                    final MediaProviderApiBase.MediaImage image = (MediaProviderApiBase.MediaImage) media;
                    holder.image = image;
                    holder.video = null;
                    // Holders are recycled, so the URI of a previous image must not carry over to
                    // this one.
                    holder.phoneFileUri = null;
                    holder.moreImagesText.setVisibility(View.GONE);
                    // The progress bar stays up and the document view hidden until the full image
                    // arrives.
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.documentView.setVisibility(View.GONE);
                    holder.videoFrameLayout.setVisibility(View.GONE);
                    holder.documentView.setOnZoomListener(new ZoomableDocumentView.OnZoomListener() {
                        @Override
                        public void onZoomChange(float zoom) {
                            // Zooming past 1.0 closes the action drawer so it does not cover the
                            // enlarged image.
                            if (zoom > 1.0f) {
                                getDrawer().closeActionMenu();
                            }
                        }
                    });
                    holder.documentView.setDocumentCallback(new ZoomableDocumentView.DocumentContentCallback() {
                        @Override
                        public void loadFullDocumentImage(int maxWidth, int maxHeight) {
                            // The id is captured so the reply reaches whichever attached holder
                            // shows this image at that time, not necessarily the holder that
                            // asked.
                            final long imageId = image.id;
                            MediaProviderApi.getInstance()
                                    .queryImage(image, new PhoneData.PhoneDataCallback<byte[]>() {
                                        @Override
                                        public Context getContext() {
                                            return ImageActivity.this;
                                        }

                                        @Override
                                        public void onDataReceived(byte[] data) {
                                            for (ImageViewHolder holder : adapter.getAttachedViewHolders()) {
                                                if (holder.image != null && holder.image.id == imageId) {
                                                    // No data (the phone has no such photo) shows
                                                    // no picture, as data that does not decode.
                                                    Bitmap bitmap = data == null ? null : BitmapFactory
                                                            .decodeByteArray(data, 0, data.length);
                                                    holder.documentView.setFullDocumentImage(bitmap);
                                                    // The document view becomes visible only now, after
                                                    // the full image has been set.
                                                    holder.documentView.setVisibility(View.VISIBLE);
                                                    holder.progressBar.setVisibility(View.GONE);
                                                    // Runs after every full image that arrives for an
                                                    // attached holder, not only the first.
                                                    RateNotification.mayShowRateNotification(ImageActivity.this, "imageview");
                                                }
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void loadZoomedDocumentImage(final RectF documentRect,
                                                            int documentMaxWidth,
                                                            int documentMaxHeight,
                                                            int screenWidth, int screenHeight) {
                            // The zoomed region is requested for documentRect, and the same rect
                            // is handed back with the bitmap so the view knows where to draw it.
                            final long imageId = image.id;
                            MediaProviderApi.getInstance()
                                    .queryImageZoom(image, documentRect,
                                            documentMaxWidth, documentMaxHeight,
                                            new PhoneData.PhoneDataCallback<byte[]>() {
                                                @Override
                                                public Context getContext() {
                                                    return ImageActivity.this;
                                                }

                                                @Override
                                                public void onDataReceived(byte[] data) {
                                                    for (ImageViewHolder holder : adapter.getAttachedViewHolders()) {
                                                        if (holder.image != null && holder.image.id == imageId) {
                                                            Bitmap bitmap = data == null ? null : BitmapFactory
                                                                    .decodeByteArray(data, 0, data.length);
                                                            holder.documentView.setZoomedDocumentImage(bitmap, documentRect);
                                                        }
                                                    }
                                                }
                                            });
                        }
                    });
                } else {
                    // Any media that is not an image is handled as a video with a still frame and
                    // a duration label.
                    final MediaProviderApiBase.MediaVideo video = (MediaProviderApiBase.MediaVideo) media;
                    holder.image = null;
                    holder.video = video;
                    holder.videoFrameLayout.setVisibility(View.VISIBLE);
                    holder.moreImagesText.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.documentView.setVisibility(View.GONE);
                    TextView text = (TextView) holder.videoFrameLayout
                            .findViewById(R.id.videoContentViewDurationView);
                    // The duration comes from toTimeString, which switches to an hours format from
                    // one hour upward.
                    text.setText(toTimeString(video.duration));
                    final long videoId = video.id;
                    // The high quality still is matched by video id on reply, just as images are,
                    // since the holder may already show another page.
                    MediaProviderApi.getInstance()
                            .queryVideoQualityThumbnail(video, new PhoneData.PhoneDataCallback<byte[]>() {
                                @Override
                                public Context getContext() {
                                    return ImageActivity.this;
                                }

                                @Override
                                public void onDataReceived(byte[] data) {
                                    for (ImageViewHolder holder : adapter.getAttachedViewHolders()) {
                                        if (holder.video != null && holder.video.id == videoId) {
                                            // The progress bar is hidden even when no data came
                                            // back, leaving the image view blank.
                                            holder.progressBar.setVisibility(View.GONE);
                                            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                                            ImageView imageView = (ImageView) holder.videoFrameLayout
                                                    .findViewById(R.id.videoContentViewImageView);
                                            imageView.setImageBitmap(bitmap);
                                            // Tapping the still opens the video by id through
                                            // WearIntents.
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    WearIntents.openVideo(ImageActivity.this, video.id);
                                                }
                                            });
                                        }
                                    }
                                }
                            });

                }
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with a null parent, so the pager adapter attaches the view itself.
            return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.content_imageview, null));
        }
    }

    /**
     * Media that is not a MediaImage is cast to MediaVideo; any other subtype would throw
     * ClassCastException.
     */
    private long getMediaId(MediaProviderApiBase.Media media) {
        return (media instanceof MediaProviderApiBase.MediaImage) ?
                ((MediaProviderApiBase.MediaImage) media).id : ((MediaProviderApiBase.MediaVideo) media).id;
    }

    /**
     * UTC is set so that no local offset shifts the result. 3 725 000 ms reaches the 3 600 000
     * threshold and prints "01:02:05"; 125 000 ms prints "02:05". Above 24 hours the hour field
     * wraps around.
     */
    private CharSequence toTimeString(long timeMs) {
        SimpleDateFormat sdf = (timeMs >= 1000 * 60 * 60)
                ? new SimpleDateFormat("HH:mm:ss")
                : new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMs));
    }

    /**
     * On media pages exactly one of image and video is set; on the unlock page both are null.
     * phoneFileUri is filled lazily by setPrimaryItem.
     */
    private class ImageViewHolder extends RecyclerPagerAdapter.ViewHolder {
        public MediaProviderApiBase.MediaImage image;
        public ZoomableDocumentView documentView;
        public ProgressBar progressBar;
        public TextView moreImagesText;
        public FrameLayout videoFrameLayout;
        public MediaProviderApiBase.MediaVideo video;
        public Uri phoneFileUri;

        public ImageViewHolder(View view) {
            super(view);

            documentView = (ZoomableDocumentView) view.findViewById(R.id.imageContentView);
            progressBar = (ProgressBar) view.findViewById(R.id.imageContentProgress);
            moreImagesText = (TextView) view.findViewById(R.id.imageContentMoreText);
            videoFrameLayout = (FrameLayout) view.findViewById(R.id.videoContentViewFrame);
        }
    }

    /**
     * Clears and rebuilds the whole drawer for the current page in a fixed order: share, then
     * delete, rotate right and rotate left when the image can be modified, then open on phone.
     * When there is no current image the drawer still gets all five items, but only share is
     * configured, as disabled.
     */
    private void refreshActions() {
        MediaProviderApiBase.MediaImage image = getCurrentImage();
        getDrawer().clearActions();
        getDrawer().closeActionMenu();

        // False when there is no image, so the modify items are still added in that case but stay
        // unconfigured.
        boolean canNotModify = image != null && !MediaProviderApi.getInstance().canDelete(image);

        shareAction = getDrawer().addAction();
        if (!canNotModify) {
            deleteAction = getDrawer().addAction();
            rotateRightAction = getDrawer().addAction();
            rotateLeftAction = getDrawer().addAction();
        }
        openOnPhoneAction = getDrawer().addAction();
        // Each rebuild posts its own peek after 2500 ms, so rapid page changes queue several
        // peeks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getDrawer().peekActionMenu();
            }
        }, 2500);

        if (image == null) {
            shareAction.setDisabledAction(R.drawable.action_share, R.string.share);
        } else {
            final MediaProviderApiBase.MediaImage currentImage = image;
            // For images that cannot be deleted, share always asks the phone for a share file URI
            // instead of using phoneFileUri.
            final boolean isGooglePhoto = canNotModify;
            shareAction.setAction(R.drawable.action_share, R.string.share,
                    new ActivityActionDrawerItem.OnActionListener() {
                        @Override
                        public void onClick() {
                            // The holder is looked up when share is tapped, not when the drawer
                            // was built, so a URI that arrived later is used.
                            Uri uri = getCurrentViewHolder() != null ? getCurrentViewHolder().phoneFileUri : null;
                            // The reply runs the wear file chooser only for a non-null URI; a null
                            // reply does nothing.
                            if (uri == null || isGooglePhoto) {
                                MediaProviderApi.getInstance()
                                        .queryShareFileUri(currentImage, new PhoneData.PhoneDataCallback<String>() {
                                            @Override
                                            public Context getContext() {
                                                return ImageActivity.this;
                                            }

                                            @Override
                                            public void onDataReceived(String uri) {
                                                if (uri != null) {
                                                    Analytics.logEvent(ImageActivity.this, "Gallery", "Action Share image");
                                                    WearIntents.showShareActivityChooserForWearFile(ImageActivity.this,
                                                            "Image", "", Uri.parse(uri), "image/*",
                                                            MediaProviderApi.getInstance().getThumbnail(currentImage));
                                                }
                                            }
                                        });
                            } else {
                                Analytics.logEvent(ImageActivity.this, "Gallery", "Action Share image");
                                // Shares the phone file URI directly, with the cached thumbnail of
                                // the image captured at build time.
                                WearIntents.showShareActivityChooser(ImageActivity.this,
                                        "Image", "", uri, "image/*", MediaProviderApi.getInstance().getThumbnail(currentImage));
                            }
                        }

                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }
                    });
        }

        if (image != null && !canNotModify) {
            final MediaProviderApiBase.MediaImage currentImage = image;
            // Delete runs as a delayed phone action. Its success handler removes the deleted item,
            // wherever the user has paged since.
            deleteAction.setDelayedPhoneAction(R.drawable.action_delete, R.string.delete, R.string.deleting,
                    new ActivityActionDrawerItem.OnPhoneActionListener() {
                        @Override
                        public void onExecute(PhoneActions.PhoneActionCallback callback) {
                            Analytics.logEvent(ImageActivity.this, "Gallery", "Action Delete image");
                            // MediaProviderApi reports the outcome through the callback, which
                            // leads to onSuccess, onFail or onTimeout.
                            MediaProviderApi.getInstance().deleteImage(currentImage, callback);
                        }

                        @Override
                        public void onTimeout() {
                        }

                        @Override
                        public void onFail(String reason) {
                        }

                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }

                        @Override
                        public void onSuccess() {
                            // Removes only the first media with the deleted id and breaks straight
                            // away, so the for-each loop never continues over the list it has just
                            // changed.
                            for (MediaProviderApiBase.Media media : medias) {
                                if (getMediaId(media) == currentImage.id) {
                                    medias.remove(media);
                                    // An empty list ends the activity; otherwise the adapter is
                                    // refreshed to drop the removed page. The page then current
                                    // gets its actions, background and result again, also when it
                                    // takes the removed page's position.
                                    if (medias.size() == 0) {
                                        finish();
                                    } else {
                                        adapter.lastPrimaryPosition = -1;
                                        adapter.setFolder(medias);
                                    }
                                    break;
                                }
                            }
                        }
                    });

        }
        if (image != null && !canNotModify) {
            final MediaProviderApiBase.MediaImage currentImage = image;
            // The holder is captured when the drawer is built; a successful rotation reloads that
            // holder and its background even if the user has paged on.
            final ImageViewHolder holder = getCurrentViewHolder();
            rotateRightAction.setPhoneAction(R.drawable.action_rotate_right,
                    R.string.rotate_right, R.string.rotating,
                    new ActivityActionDrawerItem.OnPhoneActionListener() {
                        @Override
                        public void onExecute(PhoneActions.PhoneActionCallback callback) {
                            // The phone rotates the image 90 degrees clockwise, -90 for the left
                            // action below; the view reloads only after success.
                            MediaProviderApi.getInstance().rotate(currentImage, 90, callback);
                        }

                        @Override
                        public void onSuccess() {
                            // The background is fetched again so it matches the rotated image, and
                            // it is applied only if this image is still current.
                            queryBackgroundThumbnail(holder.image);
                            holder.documentView.reload();
                        }

                        @Override
                        public void onFail(String reason) {
                        }

                        @Override
                        public void onTimeout() {
                        }

                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }
                    });

        }
        if (image != null && !canNotModify) {
            final MediaProviderApiBase.MediaImage currentImage = image;
            final ImageViewHolder holder = getCurrentViewHolder();
            rotateLeftAction.setPhoneAction(R.drawable.action_rotate_left,
                    R.string.rotate_left, R.string.rotating,
                    new ActivityActionDrawerItem.OnPhoneActionListener() {
                        @Override
                        public void onExecute(PhoneActions.PhoneActionCallback callback) {
                            MediaProviderApi.getInstance().rotate(currentImage, -90, callback);
                        }

                        @Override
                        public void onSuccess() {
                            queryBackgroundThumbnail(holder.image);
                            holder.documentView.reload();
                        }

                        @Override
                        public void onFail(String reason) {
                        }

                        @Override
                        public void onTimeout() {
                        }

                        @Override
                        public boolean onInterceptDelay() {
                            return false;
                        }
                    });
        }
        if (image != null) {
            // Standalone mode fetches a URI for the image and opens it as a browsable view on the
            // phone through RemoteIntent. Otherwise the phone is asked to open the image directly,
            // after a confirmation animation.
            if (WatchApp.runStandalone(this)) {
                final MediaProviderApiBase.MediaImage currentImage = image;
                openOnPhoneAction.setAction(R.drawable.open_on_phone, R.string.open_on_phone,
                        new ActivityActionDrawerItem.OnActionListener() {
                            @Override
                            public void onClick() {
                                MediaProviderApi.getInstance()
                                        .queryImageUri(currentImage, new PhoneData.PhoneDataCallback<String>() {
                                            @Override
                                            public Context getContext() {
                                                return ImageActivity.this;
                                            }

                                            @Override
                                            public void onDataReceived(String webUri) {
                                                // A null URI does nothing; the ResultReceiver
                                                // ignores the remote start result.
                                                if (webUri != null) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
                                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                                    RemoteIntent.startRemoteActivity(ImageActivity.this, intent,
                                                            new ResultReceiver(new Handler()) {
                                                                @Override
                                                                protected void onReceiveResult(int i, Bundle bundle) {
                                                                }
                                                            });
                                                }
                                            }
                                        });
                            }

                            @Override
                            public boolean onInterceptDelay() {
                                return false;
                            }
                        });
            } else {

                final MediaProviderApiBase.MediaImage currentImage = image;
                openOnPhoneAction.setAction(R.drawable.open_on_phone, R.string.open_on_phone,
                        new ActivityActionDrawerItem.OnActionListener() {
                            @Override
                            public void onClick() {
                                ConfirmAnimation.showOpenOnPhone(ImageActivity.this);
                                Analytics.logEvent(ImageActivity.this, "Gallery", "Action Open image on phone");
                                MediaProviderApi.getInstance().openOnPhone(currentImage);
                            }

                            @Override
                            public boolean onInterceptDelay() {
                                return false;
                            }
                        });
            }
        }
    }

    @Override
    protected int getAppTheme() {
        // Supplies the dark theme to WearActivityBase.
        return R.style.WearAppThemeDark;
    }
}
