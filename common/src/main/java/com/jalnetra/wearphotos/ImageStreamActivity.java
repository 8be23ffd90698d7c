/*
 * Shows one media folder as a grid of images and videos, two per row, under a header banner, and
 * can also act as a photo picker that returns the chosen image to its caller. onCreate reads the
 * folder from the intent, merges its images and videos into the shared medias list sorted newest
 * first, and groups that list into rows for the adapter. A later folder query replaces the folder
 * and runs the same pipeline again. Thumbnails arrive asynchronously, so two maps from ImageView
 * to media id record which recycled view currently shows which item, and callbacks paint only a
 * view still mapped to their id. Without the full version, only a capped number of rows is shown,
 * followed by a shop link.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ImageStreamActivity extends WearActivityBase {

    /**
     * Key under which the picked image is put in the result intent in pick mode.
     */
    public static final String EXTRA_PICKED_PHOTO = "EXTRA_PICKED_PHOTO";
    /**
     * Boolean extra set only by pickPhoto; when true, tapping an image returns it instead of
     * opening it.
     */
    private static final String EXTRA_PICK = "EXTRA_PICK";
    /**
     * Request code for ImageActivity, matched in onActivityResult to scroll back to the image last
     * shown there.
     */
    private static final int REQUEST_IMAGE = 5656;
    private static final String EXTRA_FOLDER = "EXTRA_FOLDER";
    private ListView listView;
    private ImageStreamListAdapter adapter;
    private MediaProviderApiBase.MediaFolder folder;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Maps each recycled image cell to the id of the image it currently shows; fillImageView
     * rewrites the entry on every bind, so a late thumbnail callback finds only the cell that
     * still shows that image.
     */
    private Map<ImageView, Long> imageViewContents = new HashMap<>();
    /**
     * Same mapping for video cells, read by queryVideoThumbnail.
     */
    private Map<ImageView, Long> videoViewContents = new HashMap<>();
    /**
     * Read once in onCreate; without the full version, refreshListItems allows freeImageCount / 2
     * media rows.
     */
    private int freeImageCount;
    /**
     * Images and videos of the folder merged and sorted newest first by generateMedias; the whole
     * list is also handed to ImageActivity.
     */
    ArrayList<MediaProviderApiBase.Media> medias = new ArrayList<>();

    /**
     * Opens the folder for browsing; the folder travels as an intent extra, and onCreate finishes
     * at once if it cannot read it back.
     */
    public static void start(Activity activity, MediaProviderApiBase.MediaFolder folder) {
        Intent intent = new Intent(activity, ImageStreamActivity.class);
        IntentHelper.putExtra(intent, EXTRA_FOLDER, folder);
        activity.startActivity(intent);
    }

    /**
     * Opens the folder in pick mode for a result; only image cells return a result, while video
     * cells still open the video.
     */
    public static void pickPhoto(Activity activity, int requestCode, MediaProviderApiBase.MediaFolder folder) {
        Intent intent = new Intent(activity, ImageStreamActivity.class);
        IntentHelper.putExtra(intent, EXTRA_FOLDER, folder);
        intent.putExtra(EXTRA_PICK, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean requiresFastInternet() {
        // True only when running standalone and signed in to the media provider.
        return (WatchApp.runStandalone(this) && MediaProviderApi.getInstance().isSignedIn());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagestream);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.folderRefreshLayout);
        // A swipe asks the provider to reload its folders; the spinner is only stopped by
        // generateMedias.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MediaProviderApi.getInstance().reloadFolders();
            }
        });
        folder = (MediaProviderApiBase.MediaFolder) IntentHelper.getObject(getIntent(), EXTRA_FOLDER);
        if (folder == null) {
            finish();
            return;
        }
        // Runs after refreshLayout is assigned, because generateMedias stops its spinner, and
        // before refreshListItems, which groups the sorted list.
        generateMedias();
        freeImageCount = FreeVersionRestriction.getFreeImageCount(this);
        adapter = new ImageStreamListAdapter();
        listView = (ListView) findViewById(R.id.imageStreamListView);
        listView.setAdapter(adapter);
        // The adapter must exist first, as refreshListItems hands its rows to adapter.setItems;
        // this first fill uses the folder from the intent.
        refreshListItems();
        // Asks for fresh folder data; the callback matches this folder by id, closes the screen if
        // it now has no images and no videos, and otherwise swaps it in and rebuilds the list and
        // rows. Only the first matching folder is used.
        MediaProviderApi.getInstance().queryFolders(new PhoneData.PhoneDataCallback<ArrayList<MediaProviderApiBase.MediaFolder>>() {

            @Override
            public Context getContext() {
                return ImageStreamActivity.this;
            }

            @Override
            public void onDataReceived(ArrayList<MediaProviderApiBase.MediaFolder> data) {
                for (MediaProviderApiBase.MediaFolder newfolder : data) {
                    if (newfolder != null && folder.id.equals(newfolder.id)) {
                        if (newfolder.images.size() == 0 && newfolder.videos.size() == 0) {
                            finish();
                        } else {
                            folder = newfolder;
                            generateMedias();
                            refreshListItems();
                        }
                        break;
                    }
                }
            }
        });
        // Sizes the header and fills its titles; refreshListItems calls it again after each
        // rebuild, so the counts follow the current folder.
        setupHeader();
        // Requests the folder's avatar image, if it is among the images; the thumbnail callback
        // puts a blurred copy into the header because its id matches avatarImageId.
        for (MediaProviderApiBase.MediaImage image : folder.images) {
            if (image.id == folder.avatarImageId) {
                queryThumbnail(image, true);
                break;
            }
        }
        // Same for an avatar video; if both ids match items, whichever result arrives last stays
        // in the header.
        for (MediaProviderApiBase.MediaVideo video : folder.videos) {
            if (video.id == folder.avatarVideoId) {
                queryVideoThumbnail(video, true);
                break;
            }
        }
        InstallStatus.showToast(this);
        Analytics.logEvent(this, "Gallery", "View folder");
        Analytics.logPageView(this, "Gallery", "Show folder");
    }

    /**
     * This rebuilds from folder, images and videos together, newest first.
     */
    private void generateMedias() {
        medias.clear();
        medias.addAll(folder.images);
        medias.addAll(folder.videos);
        // This sorts newest first by date. Any media that is not a MediaImage is cast to
        // MediaVideo, so only those two kinds may appear.
        Collections.sort(medias, new Comparator<MediaProviderApiBase.Media>() {
            // Returns 1 when lhs is older, so larger dates come first; e.g. dates 100 and 200
            // compare as 1, placing 200 ahead. Equal dates give 0, and Collections.sort is stable,
            // so such items keep their images-before-videos order.
            @Override
            public int compare(MediaProviderApiBase.Media lhs, MediaProviderApiBase.Media rhs) {
                long lhsTime = (lhs instanceof MediaProviderApiBase.MediaImage ? ((MediaProviderApiBase.MediaImage) lhs).date : ((MediaProviderApiBase.MediaVideo) lhs).date);
                long rhsTime = (rhs instanceof MediaProviderApiBase.MediaImage ? ((MediaProviderApiBase.MediaImage) rhs).date : ((MediaProviderApiBase.MediaVideo) rhs).date);
                if (lhsTime == rhsTime) {
                    return 0;
                }
                if (lhsTime < rhsTime) {
                    return 1;
                }
                return -1;
            }
        });
        // Ends any pull-to-refresh spinner started by the swipe listener.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds the visible rows, which resets their click handlers and requests their
        // thumbnails again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests an image thumbnail and, when it arrives, updates whichever cell imageViewContents
     * maps to this image; immediate is passed through to the provider unchanged.
     */
    private void queryThumbnail(final MediaProviderApiBase.MediaImage image, boolean immediate) {
        MediaProviderApi.getInstance().queryThumbnail(image, immediate, new PhoneData.PhoneDataCallback<byte[]>() {
            @Override
            public Context getContext() {
                return ImageStreamActivity.this;
            }

            @Override
            public void onDataReceived(byte[] data) {
                // With no data, the cell falls back to the image's color as its background; only
                // the first cell mapped to the id is touched.
                if (data == null) {
                    for (Map.Entry<ImageView, Long> entry : imageViewContents.entrySet()) {
                        if (entry.getValue() == image.id) {
                            entry.getKey().setBackgroundColor(image.color);
                            break;
                        }
                    }
                } else {
                    // The avatar image also feeds the header as a blurred bitmap, even if no grid
                    // cell currently shows it.
                    if (folder.avatarImageId == image.id) {
                        Bitmap bmp = MediaProviderApi.makeBlurredHeaderImageThumbnail(data);
                        ImageView view = (ImageView) findViewById(R.id.imageStreamImageView);
                        view.setImageBitmap(bmp);
                    }
                    // The grid cell gets a rectangular thumbnail; if the view has since been
                    // rebound to another item, the map no longer holds this id and nothing is
                    // drawn.
                    for (Map.Entry<ImageView, Long> entry : imageViewContents.entrySet()) {
                        if (entry.getValue() == image.id) {
                            Bitmap bmp = MediaProviderApi.makeRectImageThumbnail(data);
                            entry.getKey().setImageBitmap(bmp);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Video counterpart of queryThumbnail, using videoViewContents, avatarVideoId and the video's
     * color.
     */
    private void queryVideoThumbnail(final MediaProviderApiBase.MediaVideo video, boolean immediate) {
        MediaProviderApi.getInstance().queryVideoThumbnail(video, immediate, new PhoneData.PhoneDataCallback<byte[]>() {
            @Override
            public Context getContext() {
                return ImageStreamActivity.this;
            }

            @Override
            public void onDataReceived(byte[] data) {
                if (data == null) {
                    for (Map.Entry<ImageView, Long> entry : videoViewContents.entrySet()) {
                        if (entry.getValue() == video.id) {
                            entry.getKey().setBackgroundColor(video.color);
                            break;
                        }
                    }
                } else {
                    if (folder.avatarVideoId == video.id) {
                        Bitmap bmp = MediaProviderApi.makeBlurredHeaderImageThumbnail(data);
                        ImageView view = (ImageView) findViewById(R.id.imageStreamImageView);
                        view.setImageBitmap(bmp);
                    }
                    for (Map.Entry<ImageView, Long> entry : videoViewContents.entrySet()) {
                        if (entry.getValue() == video.id) {
                            Bitmap bmp = MediaProviderApi.makeRectImageThumbnail(data);
                            entry.getKey().setImageBitmap(bmp);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests thumbnails, without a callback, for the images that follow currentImageId in
     * folder.images. When the id is absent, the search ends at images.size() and nothing is
     * requested. Example: with the id at index 3 and numberOfThumbs 12, indices 15 down to 4 are
     * requested, skipping any past the end of the list.
     */
    public void preQueryThumbnails(long currentImageId, int numberOfThumbs) {
        List<MediaProviderApiBase.MediaImage> images = folder.images;

        int startIndex = 0;
        for (; startIndex < images.size(); startIndex++) {
            if (images.get(startIndex).id == currentImageId) {
                break;
            }
        }
        // Counts down, so the farthest image is requested first and the nearest one last.
        for (int i = numberOfThumbs; i > 0; i--) {
            if (startIndex + i < images.size()) {
                MediaProviderApi.getInstance().queryThumbnail(folder.images.get(startIndex + i));
            }
        }
    }

    /**
     * Makes the header full screen width and half that tall, sets the title to the folder name and
     * the subtitle to the counts, and installs the parallax scroll listener.
     */
    private void setupHeader() {
        View header = findViewById(R.id.imageStreamHeader);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int width = getResources().getDisplayMetrics().widthPixels;
        params.height = width / 2;
        params.width = width;
        header.setLayoutParams(params);
        TextView headerView = (TextView) header.findViewById(R.id.imageStreamTitleTextView);
        headerView.setText(folder.name);
        TextView subTitleView = (TextView) header.findViewById(R.id.imageStreamSubTitleTextView);
        // Both kinds present, or both absent, gives an "images & videos" text; otherwise only the
        // kind that is present is counted.
        if (folder.images.size() > 0 && folder.videos.size() > 0 || (folder.images.size() == 0 && folder.videos.size() == 0)) {
            // One image and one video use both singular strings, and one image with several videos
            // uses the singular only for the image; every other combination here, including zero
            // and zero, uses the plural strings for both.
            if (folder.images.size() == 1 && folder.videos.size() == 1) {
                subTitleView.setText(getString(R.string.one_image, "" + folder.images.size()) +
                        " & " + getString(R.string.one_video, "" + folder.videos.size()));
            } else if (folder.images.size() == 1 && folder.videos.size() > 1) {
                subTitleView.setText(getString(R.string.one_image, "" + folder.images.size()) +
                        " & " + getString(R.string.many_videos, "" + folder.videos.size()));
            } else {
                subTitleView.setText(getString(R.string.many_images, "" + folder.images.size()) +
                        " & " + getString(R.string.many_videos, "" + folder.videos.size()));
            }
        } else if (folder.images.size() == 0) {
            if (folder.videos.size() == 1) {
                subTitleView.setText(getString(R.string.one_video, "" + folder.videos.size()));
            } else {
                subTitleView.setText(getString(R.string.many_videos, "" + folder.videos.size()));
            }
        } else {
            if (folder.images.size() == 1) {
                subTitleView.setText(getString(R.string.one_image, "" + folder.images.size()));
            } else {
                subTitleView.setText(getString(R.string.many_images, "" + folder.images.size()));
            }
        }
        final View textLayout = header.findViewById(R.id.imageStreamTextLayout);
        final ListView streamListView = (ListView) findViewById(R.id.imageStreamListView);
        streamListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Acts only while the empty first row, which lies under the header, is at the top.
                // Its top goes from zero to negative as it scrolls up, and the title block moves
                // by half of that, so the text scrolls at half speed; e.g. a top of -120 shifts
                // the text by -60.
                if (firstVisibleItem == 0) {
                    View firstChild = streamListView.getChildAt(0);
                    int top = (firstChild == null) ? 0 : firstChild.getTop();
                    textLayout.setTranslationY(top / 2);
                }
            }
        });
    }

    /**
     * Rebuilds the adapter rows from medias: an empty first row under the header, then rows of two
     * media in sorted order, then a trailing row that becomes the shop link when the free limit
     * cut the list.
     */
    private void refreshListItems() {
        boolean fullVersion = LicenseState.isFullVersion(this);
        List<ImageStreamListItem> items = new ArrayList<>();

        // Add empty item on the top
        ImageStreamListItem header = new ImageStreamListItem();
        items.add(header);

        // Add image items
        ImageStreamListItem item = null;
        boolean exceedsFreeVersion = false;
        for (MediaProviderApiBase.Media image : medias) {
            // Add new item?
            if (item == null || item.medias.size() == 2) {
                // items.size() counts the header row, so with freeImageCount 10, new rows start at
                // sizes 1 through 5 and the sixth is refused, giving 5 rows or 10 media. The check
                // runs only when a new row is needed, so a folder with exactly 10 media shows no
                // link.
                if (!fullVersion && items.size() > freeImageCount / 2) {
                    exceedsFreeVersion = true;
                    break;
                }

                item = new ImageStreamListItem();
                items.add(item);
                item.medias = new ArrayList<>();
            }

            // Add image
            item.medias.add(image);
        }

        // Always added; with medias null it renders as an empty row unless it is marked as the
        // link.
        ImageStreamListItem line = new ImageStreamListItem();
        items.add(line);
        if (exceedsFreeVersion) {
            line.isFullVersionLink = true;
        }

        adapter.setItems(items);
        setupHeader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImageActivity returns the id of the image it showed last; a missing extra yields 0.
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            showImage(data.getLongExtra("EXTRA_SELECTED_IMAGE", 0));
        }
    }

    /**
     * Scrolls to the adapter row that holds the media with this id; positions count the header
     * row, so they match list positions. Rows with null medias are skipped, and only the first
     * match is used.
     */
    private void showImage(final long imageId) {
        // select item
        for (int i = 0; i < adapter.getCount(); ++i) {
            ImageStreamListItem part = (ImageStreamListItem) adapter.getItem(i);
            if (part.medias != null) {
                for (int j = 0; j < part.medias.size(); ++j) {
                    if ((part.medias.get(j) instanceof MediaProviderApiBase.MediaImage ?
                            ((MediaProviderApiBase.MediaImage) part.medias.get(j)).id : ((MediaProviderApiBase.MediaVideo) part.medias.get(j)).id) == imageId) {
                        listView.smoothScrollToPosition(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * In pick mode, shows a toast, waits for the image's URI from the provider, then returns it
     * and finishes; otherwise opens ImageActivity on the whole sorted list, starting at this
     * image.
     */
    private void onPhotoClicked(final MediaProviderApiBase.MediaImage image) {
        if (getIntent().getBooleanExtra(EXTRA_PICK, false)) {
            Toast.makeText(this, R.string.photo_picked, Toast.LENGTH_SHORT).show();

            MediaProviderApi.getInstance().queryImageUri(image, new PhoneData.PhoneDataCallback<String>() {
                @Override
                public Context getContext() {
                    return ImageStreamActivity.this;
                }

                @Override
                public void onDataReceived(String data) {
                    Intent resultIntent = new Intent();
                    IntentHelper.putExtra(resultIntent, EXTRA_PICKED_PHOTO, image);
                    // In standalone mode the URI goes in the intent data, otherwise in
                    // EXTRA_STREAM; callers must read the matching field.
                    if (WatchApp.runStandalone(ImageStreamActivity.this)) {
                        resultIntent.setData(Uri.parse(data));
                    } else {
                        resultIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(data));
                    }

                    // Attaches the thumbnail only if the provider returns one; the result is
                    // returned either way.
                    byte[] thumb = MediaProviderApi.getInstance().getThumbnail(image);
                    if (thumb != null) {
                        resultIntent.putExtra("EXTRA_FILE_THUMBNAIL", thumb);
                    }
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else {
            ImageActivity.start(this, medias, image, REQUEST_IMAGE);
        }
    }

    @Override
    protected int getAppTheme() {
        return R.style.WearAppThemeDark;
    }

    /**
     * Row model: medias holds one or two items for media rows and is null for the header and
     * trailing rows; isFullVersionLink is set only on the trailing row, when the free limit was
     * hit.
     */
    private static class ImageStreamListItem {
        public List<MediaProviderApiBase.Media> medias;
        public boolean isFullVersionLink;
    }

    private class ImageStreamListAdapter extends BaseAdapter {

        private List<ImageStreamListItem> items = new ArrayList<>();

        /**
         * Replaces the whole row list and redraws; the rows come from refreshListItems.
         */
        public void setItems(List<ImageStreamListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, since rows have no identity that survives a rebuild.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = ImageStreamActivity.this;
            final ImageStreamListItem item = items.get(position);

            final List<MediaProviderApiBase.Media> medias = item.medias;

            if (convertView == null) {
                LayoutInflater inflator = LayoutInflater.from(context);
                convertView = inflator.inflate(R.layout.imagestreamlistentry, parent, false);
            }

            // Layout
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Each row is full width and half as tall, the same box as the header.
            int width = context.getResources().getDisplayMetrics().widthPixels;
            params.height = width / 2;
            params.width = width;
            convertView.setLayoutParams(params);

            // The link row hides the image layout and opens the in-app shop when tapped.
            if (item.isFullVersionLink) {
                convertView.findViewById(R.id.imageStreamListEntryImageLayout).setVisibility(View.GONE);
                convertView.findViewById(R.id.imageStreamListEntryFullVersionView).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.imageStreamListEntryFullVersionView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InAppShop.getInstance().showShop(ImageStreamActivity.this, "unlockimages");
                    }
                });
            } else if (medias == null) {
                // Header spacer and plain trailing row: both content layouts are hidden, leaving
                // an empty row of fixed height.
                convertView.findViewById(R.id.imageStreamListEntryImageLayout).setVisibility(View.GONE);
                convertView.findViewById(R.id.imageStreamListEntryFullVersionView).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.imageStreamListEntryImageLayout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.imageStreamListEntryFullVersionView).setVisibility(View.GONE);

                // Image 1
                if (medias.get(0) instanceof MediaProviderApiBase.MediaImage) {
                    convertView.findViewById(R.id.imageStreamListEntryImageView1).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.videoStreamListEntryFrame1).setVisibility(View.GONE);
                    fillImageView((ImageView) convertView.findViewById(R.id.imageStreamListEntryImageView1), medias, 0);
                } else {
                    convertView.findViewById(R.id.imageStreamListEntryImageView1).setVisibility(View.GONE);
                    convertView.findViewById(R.id.videoStreamListEntryFrame1).setVisibility(View.VISIBLE);
                    fillVideoView((ImageView) convertView.findViewById(R.id.videoStreamListEntryImageView1), (ImageView) convertView.findViewById(R.id.videoStreamListEntryVideoIcon1), (TextView) convertView.findViewById(R.id.videoStreamListEntryDurationView1), medias, 0);
                }
                if (medias.size() > 1) {
                    // Image 2
                    if (medias.get(1) instanceof MediaProviderApiBase.MediaImage) {
                        convertView.findViewById(R.id.imageStreamListEntryImageView2).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.videoStreamListEntryFrame2).setVisibility(View.GONE);
                        fillImageView((ImageView) convertView.findViewById(R.id.imageStreamListEntryImageView2), medias, 1);
                    } else {
                        convertView.findViewById(R.id.imageStreamListEntryImageView2).setVisibility(View.GONE);
                        convertView.findViewById(R.id.videoStreamListEntryFrame2).setVisibility(View.VISIBLE);
                        fillVideoView((ImageView) convertView.findViewById(R.id.videoStreamListEntryImageView2), (ImageView) convertView.findViewById(R.id.videoStreamListEntryVideoIcon2), (TextView) convertView.findViewById(R.id.videoStreamListEntryDurationView2), medias, 1);
                    }
                } else {
                    // Not 2
                    convertView.findViewById(R.id.imageStreamListEntryImageView2).setVisibility(View.GONE);
                    // A row with a single media shows the second slot as a video frame bound past
                    // the end of the list, so fillVideoView paints it with the first media's color
                    // and hides the icon and duration.
                    convertView.findViewById(R.id.videoStreamListEntryFrame2).setVisibility(View.VISIBLE);
                    fillVideoView((ImageView) convertView.findViewById(R.id.videoStreamListEntryImageView2), (ImageView) convertView.findViewById(R.id.videoStreamListEntryVideoIcon2), (TextView) convertView.findViewById(R.id.videoStreamListEntryDurationView2), medias, 2);
                }
            }
            return convertView;
        }

        private void fillImageView(ImageView view, List<MediaProviderApiBase.Media> medias, int index) {
            // Clears the bitmap and click listener first, because the recycled view may still hold
            // another item's.
            view.setImageBitmap(null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // An index past the end fills the view with the first media's color and drops it from
            // imageViewContents, so no thumbnail callback draws into it.
            if (medias.size() <= index) {
                view.setBackgroundColor(((MediaProviderApiBase.MediaImage) medias.get(0)).color);
                imageViewContents.remove(view);
            } else {
                final MediaProviderApiBase.MediaImage image = (MediaProviderApiBase.MediaImage) medias.get(index);
                imageViewContents.put(view, image.id);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPhotoClicked(image);
                    }
                });
                // Requests this image's thumbnail, then the thumbnails of up to 12 following
                // images.
                queryThumbnail(image, true);
                preQueryThumbnails(image.id, 12);
            }
        }

        private void fillVideoView(ImageView view, ImageView videoIcon, TextView durationView, List<MediaProviderApiBase.Media> medias, int index) {
            view.setImageBitmap(null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // An empty slot takes its color from the first media in the row, whichever kind it is.
            if (medias.size() <= index) {
                if (medias.get(0) instanceof MediaProviderApiBase.MediaVideo) {
                    view.setBackgroundColor(((MediaProviderApiBase.MediaVideo) medias.get(0)).color);
                } else {
                    view.setBackgroundColor(((MediaProviderApiBase.MediaImage) medias.get(0)).color);
                }
                videoViewContents.remove(view);
                videoIcon.setVisibility(View.GONE);
                durationView.setVisibility(View.GONE);
            } else {
                final MediaProviderApiBase.MediaVideo video = (MediaProviderApiBase.MediaVideo) medias.get(index);
                videoViewContents.put(view, video.id);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Videos open through WearIntents even in pick mode.
                        WearIntents.openVideo(ImageStreamActivity.this, video.id);
                    }
                });
                queryVideoThumbnail(video, true);
                preQueryThumbnails(video.id, 12);
                videoIcon.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
                // GIFs are labeled as such instead of showing a duration.
                if (video.isGif) {
                    durationView.setText("GIF");
                } else {
                    durationView.setText(toTimeString(video.duration));
                }
            }
        }

        /**
         * Formats a length in milliseconds by treating it as a time since the epoch in UTC; e.g.
         * 95000 gives 01:35, and lengths of one hour or more get an hour field.
         */
        private CharSequence toTimeString(long duration) {
            SimpleDateFormat sdf;

            if (duration >= 60 * 60 * 1000) {
                sdf = new SimpleDateFormat("hh:mm:ss");
            } else {
                sdf = new SimpleDateFormat("mm:ss");
            }

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date(duration));
        }
    }
}
