/*
 * Shows the user's media folders on a watch as a scrolling list of cards, each with a blurred
 * avatar thumbnail, a name and an image/video count, loaded through the MediaProviderApi
 * singleton. onCreate wires up the list, drawer, swipe-to-refresh and the sign-in listener, then
 * calls refreshData, whose folder query callback feeds refreshList, which warms thumbnails and
 * hands FolderListItem wrappers to FolderListAdapter. Tapping a folder opens ImageStreamActivity,
 * long-pressing asks to hide it, and when launched through startPicker with ACTION_PICK, a photo
 * picked further down is passed back to the caller. imageViewContents is shared between getView
 * and the asynchronous thumbnail callbacks.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.InstallStatus;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.views.ActivityActionDrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearActivity extends WearActivityBase {
  private SwipeRefreshLayout refreshLayout;
  private FolderListAdapter adapter;
  private ActivityActionDrawerItem showSettingsAction;
  /**
   * Maps each folder image view to the avatar id it should currently show; getView overwrites the
   * entry when a row view is recycled, so a late thumbnail reply only paints views still mapped to
   * its id.
   */
  private Map<ImageView, Long> imageViewContents = new HashMap<ImageView, Long>();

  /**
   * Request codes that onActivityResult uses to tell the confirm, picker and settings results
   * apart.
   */
  private static final int REQUEST_HIDE_FOLDER = 5391;
  private static final int REQUEST_PICK_PHOTO = 1676;
  private static final int REQUEST_CODE_SETTINGS = 3452;

  /**
   * Launches this list in pick mode; the ACTION_PICK action makes item clicks start a photo
   * picker, and a picked photo's result intent is forwarded back to parentActivity under
   * requestCode.
   */
  public static void startPicker(final Activity parentActivity, int requestCode) {
    Intent intent = new Intent(parentActivity, WearActivity.class);
    intent.setAction(Intent.ACTION_PICK);
    parentActivity.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The listener lives on a singleton and can fire after this activity is gone, hence the
    // isDestroyed check before touching views or starting sign-in.
    MediaProviderApi.getInstance().setOnAuthorizedAccountChangedListener(new MediaProviderApiBase.OnAuthorizedAccountChangedListener() {
      @Override
      public void onAuthorizedAccountChanged() {
        if (!WearActivity.this.isDestroyed()) {
          if (MediaProviderApi.getInstance().isSignedIn()) {
            ((TextView)WearActivity.this.findViewById(R.id.mainStatusText)).setText(R.string.loading_photos);
          }
          else {
            MediaProviderApi.getInstance().signIn(WearActivity.this);
          }
        }
      }
    });

    View content = LayoutInflater.from(this).inflate(R.layout.activity_wear, null);
    setContentView(content);

    showSettingsAction = getDrawer().addAction();
    showSettingsAction.setAction(R.drawable.action_settings, R.string.settings, new ActivityActionDrawerItem.OnActionListener() {
      @Override
      public void onClick() {
        SettingsActivity.showSettings(WearActivity.this, REQUEST_CODE_SETTINGS);
      }

      @Override
      public boolean onInterceptDelay() {
        // Returning false lets the settings action run at once when tapped.
        return false;
      }
    });

    //adapter stuff
    adapter = new FolderListAdapter();
    ListView listView = (ListView)findViewById(R.id.mainListView);
    listView.setAdapter(adapter);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      // Holds the first visible position seen during the last non-idle scroll callback, so
      // scrolling down closes the drawer menu and scrolling back up peeks it; idle states leave it
      // unchanged.
      private int lastFirstVisibleItem = 0;
      @Override
      public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        int firstVisibleItem = absListView.getFirstVisiblePosition();
        if (scrollState != SCROLL_STATE_IDLE) {
          if (firstVisibleItem > lastFirstVisibleItem) {
            getDrawer().closeActionMenu();
          }
          else if (firstVisibleItem < lastFirstVisibleItem) {
            getDrawer().peekActionMenu();
          }
          lastFirstVisibleItem = firstVisibleItem;
        }
      }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      }
    });
    // when a user long-presses a folder, offer to hide that folder
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // header and footer views are not folders
        if (position - 1 < 0 || position - 1 >= adapter.getCount()) {
          return false;
        }
        FolderListItem item = (FolderListItem)adapter.getItem(position - 1);
        // Kept in a field because the confirm screen answers later in onActivityResult, which
        // hides whatever folder this holds.
        folderToHide = item.folder;
        ConfirmActivity.show(WearActivity.this, REQUEST_HIDE_FOLDER, getString(R.string.hide_folder_description), getString(R.string.hide_folder_question));
        return true;
      }
    });

    //add a 25% header view so that the items can be scrolled above it (since they are 50% in size)
    View v = new View(this);
    // A quarter of the screen width, e.g. 80 px on a 320 px wide display, letting the first
    // half-width card scroll to the middle.
    v.setMinimumHeight(getResources().getDisplayMetrics().widthPixels / 4);
    listView.addHeaderView(v);

    //add a 25% footer view so that the items can be scrolled above it (since they are 50% in size)
    v = new View(this);
    v.setMinimumHeight(getResources().getDisplayMetrics().widthPixels / 4);
    listView.addFooterView(v);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Undoes the header offset: tapping the first folder gives position 1, which becomes index
        // 0.
        position -= 1;
        if (position >= 0 && position < adapter.getCount()) {
          FolderListItem item = (FolderListItem)adapter.getItem(position);
          // Null folders are padding rows and ignore taps.
          if (item.folder != null) {
            if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
              ImageStreamActivity.pickPhoto(WearActivity.this, REQUEST_PICK_PHOTO, item.folder);
            }
            else {
              ImageStreamActivity.start(WearActivity.this, item.folder);
            }
          }
        }
      }
    });

    refreshLayout = (SwipeRefreshLayout)content.findViewById(R.id.mainListSwipeLayout);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Swipe-to-refresh spinner is stopped by refreshList once the folder query answers.
        refreshData();
      }
    });

    refreshData();

    InstallStatus.showToast(this);

    Analytics.logEvent(this, "Gallery", "View folders");
    Analytics.logPageView(this, "Gallery", "Show folders");

    // The runnable starts the Google API sign-in flow only when the watch runs without the phone
    // and no account is signed in yet.
    showInstallCompanionAppIfNotInstalled(R.string.install_companion_app_message, new Runnable() {
      @Override
      public void run() {
        if (WatchApp.runStandalone(WearActivity.this) && !MediaProviderApi.getInstance().isSignedIn()) {
          GoogleApiProviderBase.onActivityStart(WearActivity.this);
        }
      }
    });
  }

  /**
   * Asks the provider to reload folders and then queries them; the callback passes the list to
   * refreshList, which updates the adapter and stops the refresh spinner.
   */
  private void refreshData() {
    MediaProviderApi.getInstance().reloadFolders();
    MediaProviderApi.getInstance().queryFolders(new PhoneData.PhoneDataCallback<ArrayList<MediaProviderApiBase.MediaFolder>>() {
      @Override
      public Context getContext() {
        return WearActivity.this;
      }

      @Override
      public void onDataReceived(ArrayList<MediaProviderApiBase.MediaFolder> mediaFolders) {
        refreshList(mediaFolders);
      }
    });
  }

  /**
   * Queues thumbnail requests for the first max non-null folders in reverse order, so the first
   * folder's requests go out last; with 25 folders and max 20, folders 19 down to 0 are queried
   * and 20 to 24 are skipped.
   */
  public void preQueryThumbnails(List<MediaProviderApiBase.MediaFolder> values, int max) {
    List<MediaProviderApiBase.MediaFolder> folders = new ArrayList<MediaProviderApiBase.MediaFolder>();
    for (MediaProviderApiBase.MediaFolder f : values) {
      if (folders.size() >= max) {
        break;
      }
      if (f != null) {
        folders.add(f);
      }
    }
    Collections.reverse(folders);

    for (MediaProviderApiBase.MediaFolder folder : folders) {
      // An id of 0 means the folder has no image avatar; a folder with both ids set gets both
      // thumbnails queued here, while getView shows only the image one.
      if (folder.avatarImageId != 0) {
        MediaProviderApi.getInstance().queryThumbnail(getImage(folder, folder.avatarImageId));
      }
      if (folder.avatarVideoId != 0) {
        MediaProviderApi.getInstance().queryVideoThumbnail(getVideo(folder, folder.avatarVideoId));
      }
    }
  }

  /**
   * Linear search of the folder's videos by id; returns null when no video matches.
   */
  private MediaProviderApiBase.MediaVideo getVideo(MediaProviderApiBase.MediaFolder folder, long id) {
    for (MediaProviderApiBase.MediaVideo video : folder.videos) {
      if (video.id == id) {
        return video;
      }
    }
    return null;
  }

  /**
   * Linear search of the folder's images by id; returns null when no image matches.
   */
  private MediaProviderApiBase.MediaImage getImage(MediaProviderApiBase.MediaFolder folder, long id) {
    for (MediaProviderApiBase.MediaImage img : folder.images) {
      if (img.id == id) {
        return img;
      }
    }
    return null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_PICK_PHOTO) {
      // the child activity (photo picker) has returned a result
      if (resultCode == RESULT_OK) {
        // Passes the picker's data straight through to whoever started this activity with
        // startPicker, then closes the folder list.
        setResult(RESULT_OK, data);
        finish();
      }
    }
    else if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK) {
      // Only reloads folders in the provider; the shown list is not re-queried here.
      MediaProviderApi.getInstance().reloadFolders();
    }
    else if (requestCode == REQUEST_HIDE_FOLDER && resultCode == RESULT_OK) {
      // user has confirmed that they want to hide this folder
      MediaProviderApi.getInstance().hideFolder(folderToHide, new PhoneActions.PhoneActionCallback() {
        @Override
        public void onSuccess() {
          Toast.makeText(WearActivity.this, R.string.folder_hidden, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFail(String error) {

        }

        @Override
        public void onTimeout() {

        }
      });
    }
  }

  @Override
  protected void onApplyWatchLayout() {
    super.onApplyWatchLayout();
    // Rebinds all visible rows so getView can apply the round-watch text padding once the layout
    // shape is known.
    adapter.notifyDataSetChanged();
  }

  /**
   * A non-empty list shows the cards and hides progress; an empty one hides the list and shows
   * progress with a status text that depends on standalone mode and sign-in state.
   */
  private void refreshList(List<MediaProviderApiBase.MediaFolder> values) {
    if (values.size() > 0) {
      refreshLayout.setVisibility(View.VISIBLE);
      findViewById(R.id.mainProgress).setVisibility(View.GONE);
      findViewById(R.id.mainStatusText).setVisibility(View.GONE);
      // Warms up to 20 folder thumbnails before the adapter starts asking for them row by row.
      preQueryThumbnails(values, 20);
      List<FolderListItem> list = new ArrayList<>();
      for (MediaProviderApiBase.MediaFolder f : values) {
        FolderListItem item = new FolderListItem();
        list.add(item);
        item.folder = f;
      }
      // Replaces the adapter's list wholesale; setItems notifies the list view itself.
      adapter.setItems(list);
    }
    else {
      // hide the list of photos while the photos are loading
      refreshLayout.setVisibility(View.GONE);
      findViewById(R.id.mainProgress).setVisibility(View.VISIBLE);
      findViewById(R.id.mainStatusText).setVisibility(View.VISIBLE);

      // is the user actually signed-in?
      if (WatchApp.runStandalone(this)) {
        if (!MediaProviderApi.getInstance().isSignedIn()) {
          ((TextView)findViewById(R.id.mainStatusText)).setText(R.string.not_signed_in);
        }
        else {
          ((TextView)findViewById(R.id.mainStatusText)).setText(R.string.loading_photos);
        }
      }
      else {
        ((TextView)findViewById(R.id.mainStatusText)).setText(R.string.no_photos_found);
      }

      // peek the action menu
      getDrawer().peekActionMenu();
    }
    // Runs in both branches so the swipe spinner always stops once data arrives.
    refreshLayout.setRefreshing(false);
  }

  @Override
  protected boolean requiresFastInternet() {
    // Fast internet is required only when the watch fetches media itself, i.e. standalone and
    // signed in.
    return WatchApp.runStandalone(this) && MediaProviderApi.getInstance().isSignedIn();
  }

  @Override
  protected int getAppTheme() {
    return R.style.WearAppThemeDark;
  }

  /**
   * Wraps one folder for the adapter; a null folder is rendered as a quarter-height empty spacer.
   */
  private static class FolderListItem {
    public MediaProviderApiBase.MediaFolder folder;
  }

  private class FolderListAdapter extends BaseAdapter {
    private List<FolderListItem> items = new ArrayList<FolderListItem>();

    public void setItems(List<FolderListItem> values) {
      items = values;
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
      // Ids are just positions, so they change when setItems swaps the list.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Context thisContext = WearActivity.this;
      FolderListItem item = items.get(position);
      MediaProviderApiBase.MediaFolder folder = item.folder;
      // Recycled rows are reused as-is, which is why every visibility, padding, colour and image
      // below is reset for each bind.
      if (convertView == null) {
        convertView = LayoutInflater.from(thisContext).inflate(R.layout.folderlistentry, parent, false);
      }

      // folder entries are half the screen width high, empty entries a quarter
      ViewGroup.LayoutParams params = convertView.getLayoutParams();
      int displayWidth = thisContext.getResources().getDisplayMetrics().widthPixels;
      // With a 320 px wide screen a folder card is 160 px high and a null spacer 80 px.
      params.height = folder == null ? displayWidth / 4 : displayWidth / 2;
      params.width = displayWidth;
      convertView.setLayoutParams(params);

      if (folder == null) {
        // if the item is null then just show the empty padding space
        convertView.findViewById(R.id.folderListEntryTextLayout).setVisibility(View.GONE);
        convertView.findViewById(R.id.folderListEntryImageView).setVisibility(View.GONE);
      }
      else {
        convertView.findViewById(R.id.folderListEntryTextLayout).setVisibility(View.VISIBLE);

        if (isRoundWatchLayout()) {
          // Inset by 50 dp so the text clears the curved edge of a round screen.
          AndroidHelper.setPaddingLeftDp(convertView.findViewById(R.id.folderListEntryTextLayout), 50);
        }
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.folderListEntryImageView);
        imageView.setVisibility(View.VISIBLE);
        imageView.setBackgroundColor(folder.color);
        // Clears any bitmap left from the folder this recycled view showed before, leaving the
        // folder colour until the thumbnail arrives.
        imageView.setImageDrawable(null);

        // get the folder thumbnail (from its avatar)
        final long avatarImageId = folder.avatarImageId;
        final long avatarVideoId = folder.avatarVideoId;
        if (avatarImageId != 0) {
          // Replaces any earlier id for this view, so a thumbnail still in flight for a previous
          // folder no longer matches it.
          imageViewContents.put(imageView, avatarImageId);
          MediaProviderApi.getInstance().queryThumbnail(getImage(folder, avatarImageId), true, new PhoneData.PhoneDataCallback<byte[]>() {
            @Override
            public Context getContext() {
              return WearActivity.this;
            }

            @Override
            public void onDataReceived(byte[] bytes) {
              if (bytes != null) {
                for (Map.Entry<ImageView, Long> entry : imageViewContents.entrySet()) {
                  // The Long value is unboxed because avatarImageId is a primitive, so this
                  // compares numbers, and every view mapped to the same id gets the bitmap.
                  if (entry.getValue() == avatarImageId) {
                    Bitmap b = MediaProviderApi.makeBlurredHeaderImageThumbnail(bytes);
                    entry.getKey().setImageBitmap(b);
                  }
                }
              }
            }
          });
        }
        else if (avatarVideoId != 0) {
          // Video avatars are used only when the folder has no image avatar, and share the same id
          // map as image avatars.
          imageViewContents.put(imageView, avatarVideoId);
          MediaProviderApi.getInstance().queryVideoThumbnail(getVideo(folder, avatarVideoId), true, new PhoneData.PhoneDataCallback<byte[]>() {
            @Override
            public Context getContext() {
              return WearActivity.this;
            }

            @Override
            public void onDataReceived(byte[] bytes) {
              if (bytes != null) {
                for (Map.Entry<ImageView, Long> entry : imageViewContents.entrySet()) {
                  if (entry.getValue() == avatarVideoId) {
                    Bitmap b = MediaProviderApi.makeBlurredHeaderImageThumbnail(bytes);
                    entry.getKey().setImageBitmap(b);
                  }
                }
              }
            }
          });
        }

        // update the text
        ((TextView)convertView.findViewById(R.id.folderListEntryTitleTextView)).setText(folder.name);
        TextView subTitle = (TextView)convertView.findViewById(R.id.folderListEntrySubTitleTextView);
        // Combined "images & videos" text is used when both counts are non-zero or both are zero;
        // a folder with neither shows the two plural strings with 0, e.g. 0 images & 0 videos.
        if ((folder.images.size() > 0) && (folder.videos.size() > 0) || ((folder.images.size() == 0) && (folder.videos.size() == 0))) {
          if ((folder.images.size() == 1) && (folder.videos.size() == 1)) {
            // Counts are passed as strings, so the resources format them as text; here both are 1.
            subTitle.setText(getString(R.string.one_image, folder.images.size() + "") + " & " + getString(R.string.one_video, folder.videos.size() + ""));
          }
          else if ((folder.images.size() == 1) && (folder.videos.size() > 1)) {
            subTitle.setText(getString(R.string.one_image, folder.images.size() + "") + " & " + getString(R.string.many_videos, folder.videos.size() + ""));
          }
          else if ((folder.images.size() > 1) && (folder.videos.size() == 1)) {
            // E.g. 3 images and 1 video give the many-images string with 3 joined by & to the
            // one-video string with 1.
            subTitle.setText(getString(R.string.many_images, folder.images.size() + "") + " & " + getString(R.string.one_video, folder.videos.size() + ""));
          }
          else {
            subTitle.setText(getString(R.string.many_images, folder.images.size() + "") + " & " + getString(R.string.many_videos, folder.videos.size() + ""));
          }
        }
        else if (folder.images.size() == 0) {
          if (folder.videos.size() == 1) {
            subTitle.setText(getString(R.string.one_video, folder.videos.size() + ""));
          }
          else {
            subTitle.setText(getString(R.string.many_videos, folder.videos.size() + ""));
          }
        }
        else {
          // Reached only when there are images but no videos.
          if (folder.images.size() == 1) {
            subTitle.setText(getString(R.string.one_image, folder.images.size() + ""));
          }
          else {
            subTitle.setText(getString(R.string.many_images, folder.images.size() + ""));
          }
        }
      }

      return convertView;
    }
  }

  /**
   * Set by the long-press handler and read when the hide confirmation returns; stays null until a
   * folder is long-pressed.
   */
  private MediaProviderApiBase.MediaFolder folderToHide;
}
