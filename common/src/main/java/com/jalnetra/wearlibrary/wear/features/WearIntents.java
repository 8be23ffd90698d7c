package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.wearable.intent.RemoteIntent;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.CrossPromoHelper;

/**
 * Intents on the watch: the library's share menu, sharing to the sibling watch apps (Messages,
 * Mail), the photo picker, and opening a URL or a video on the phone. It also opens, on the
 * watch, a phone file the phone sends to be viewed.
 */
public class WearIntents implements Connection.Protocol {
    private static final String TAG = "WearIntents";

    /** writeUTF(url): the phone opens the URL in its browser. */
    public static final String OPEN_URL = "/wear_intents_open_url";

    /** writeLong(videoId): the phone plays its video with that id. */
    public static final String OPEN_VIDEO = "/wear_intents_open_video";

    /**
     * From the phone: writeUTF(phoneFileUri), writeUTF(mimeType). The watch views the phone file
     * with ACTION_VIEW of that type in this app and the extra EXTRA_PHONE_FILE_URI.
     */
    public static final String VIEW_PHONE_FILE = "/wear_intents_view_phone_file";

    /** Extras of the share menu and of the sibling apps' share intents. */
    public static final String EXTRA_PHONE_FILE_URI = "EXTRA_PHONE_FILE_URI";
    public static final String EXTRA_PHONE_FILE_TYPE = "EXTRA_PHONE_FILE_TYPE";
    public static final String EXTRA_FILE_THUMBNAIL = "EXTRA_FILE_THUMBNAIL";

    private static final String SHARE_ACTIVITY = "com.jalnetra.wearlibrary.wear.activities.ShareActivity";
    private static final String MESSAGES_PACKAGE = "com.jalnetra.wearmessages";
    private static final String MAIL_PACKAGE = "com.jalnetra.wearmail";
    private static final String PHOTOS_PACKAGE = "com.jalnetra.wearphotos";
    private static final String PHOTOS_PICKER = PHOTOS_PACKAGE + ".WearActivity";

    private Context context;
    private Handler handler;

    public WearIntents() {
        super();
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        handler = new Handler();
    }

    @Override
    public void onConnected() {
        // Nothing
    }

    @Override
    public void onDisconnected() {
        // Nothing
    }

    @Override
    public void onMessageReceived(String sourceNodeId, String path, Connection.MessageInputStream inputStream) throws Exception {
        switch (path) {
            case VIEW_PHONE_FILE: {
                final String uri = inputStream.readUTF();
                final String type = inputStream.readUTF();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType(type.length() > 0 ? type : "image/*");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra(EXTRA_PHONE_FILE_URI, Uri.parse(uri));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "no viewer for " + type, e);
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing
    }

    /**
     * A watch has no browser: the URL opens on the phone. Standalone, the phone app may be
     * missing, so a RemoteIntent opens it; otherwise the phone app is asked to.
     */
    public static void openURL(final Context context, final String url) {
        if (WatchApp.runStandalone(context)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            RemoteIntent.startRemoteActivity(context, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == RemoteIntent.RESULT_OK) {
                        ConfirmAnimation.showOpenOnPhone(context);
                    } else {
                        ConfirmAnimation.showFailure(context);
                    }
                }
            });
        } else {
            sendToPhone(context, OPEN_URL, url);
        }
    }

    /** Videos are played on the phone, which holds them. */
    public static void openVideo(Context context, long videoId) {
        sendToPhone(context, OPEN_VIDEO, videoId);
    }

    /** Sends the request when a phone is there and shows the open-on-phone animation, else a failure. */
    private static void sendToPhone(final Context context, final String path, final Object value) {
        Connection.checkConnection(context, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean connected) {
                if (connected) {
                    Connection.send(context, path, value);
                    ConfirmAnimation.showOpenOnPhone(context);
                } else {
                    ConfirmAnimation.showFailure(context, R.string.watch_disconnected);
                }
            }
        });
    }

    /*
     *   Sharing
     */

    public static void shareMessage(Activity activity, String subject, String text, Uri phoneFileUri, byte[] thumbnail) {
        share(activity, MESSAGES_PACKAGE, R.string.install_wearmessages, subject, text, phoneFileUri, null, thumbnail);
    }

    public static void shareMessageStandalone(Activity activity, String subject, String text, Uri wearFileUri, byte[] thumbnail) {
        share(activity, MESSAGES_PACKAGE, R.string.install_wearmessages, subject, text, null, wearFileUri, thumbnail);
    }

    public static void shareMail(Activity activity, String subject, String text, Uri phoneFileUri, byte[] thumbnail) {
        share(activity, MAIL_PACKAGE, R.string.install_wearmail, subject, text, phoneFileUri, null, thumbnail);
    }

    public static void shareMailStandalone(Activity activity, String subject, String text, Uri wearFileUri, byte[] thumbnail) {
        share(activity, MAIL_PACKAGE, R.string.install_wearmail, subject, text, null, wearFileUri, thumbnail);
    }

    /**
     * ACTION_SEND to one sibling app: a phone file as EXTRA_PHONE_FILE_URI, a watch file as
     * EXTRA_STREAM (readable by that app). Without the app, its store page opens on the phone.
     */
    private static void share(Activity activity, String packageName, int installMsgId, String subject, String text,
                              Uri phoneFileUri, Uri wearFileUri, byte[] thumbnail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (phoneFileUri != null) {
            intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
        }
        if (wearFileUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, wearFileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (thumbnail != null) {
            intent.putExtra(EXTRA_FILE_THUMBNAIL, thumbnail);
        }

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrossPromoHelper.install(activity, packageName, installMsgId);
        }
    }

    /** The library's share menu for a file on the phone. */
    public static void showShareActivityChooser(Activity activity, String subject, String text, Uri phoneFileUri,
                                                String mimeType, byte[] thumbnail) {
        Intent intent = newShareActivityIntent(activity, subject, text, mimeType, thumbnail);
        intent.putExtra(EXTRA_PHONE_FILE_URI, phoneFileUri);
        activity.startActivity(intent);
    }

    /** The library's share menu for a file on the watch. */
    public static void showShareActivityChooserForWearFile(Activity activity, String subject, String text, Uri wearFileUri,
                                                           String mimeType, byte[] thumbnail) {
        Intent intent = newShareActivityIntent(activity, subject, text, mimeType, thumbnail);
        intent.putExtra(Intent.EXTRA_STREAM, wearFileUri);
        activity.startActivity(intent);
    }

    private static Intent newShareActivityIntent(Activity activity, String subject, String text, String mimeType, byte[] thumbnail) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // By name: the share menu is a screen of the library that calls back into this class.
        intent.setClassName(activity, SHARE_ACTIVITY);
        intent.putExtra(EXTRA_PHONE_FILE_TYPE, mimeType);
        if (thumbnail != null) {
            intent.putExtra(EXTRA_FILE_THUMBNAIL, thumbnail);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /*
     *   Picking
     */

    /**
     * Starts the Photos app's picker (its folder list in ACTION_PICK mode), which returns the
     * picked photo to requestCode: the URI as data (standalone) or EXTRA_STREAM, and
     * EXTRA_FILE_THUMBNAIL. An implicit PICK would come back to the library's own PickActivity.
     */
    public static void pickPhoto(Activity activity, int requestCode, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setClassName(PHOTOS_PACKAGE, PHOTOS_PICKER);
        if (mimeType != null) {
            intent.setType(mimeType);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            CrossPromoHelper.install(activity, PHOTOS_PACKAGE, 0);
        }
    }
}
