package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.wearable.intent.RemoteIntent;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Launches things on the phone from the watch: the companion app's store page, a phone activity
 * with string extras, and the phone's share chooser for a phone file or for a watch file.
 * Every message goes to the phone app, which starts the matching intent there. A null String is
 * written as "" (writeUTF takes no null).
 */
public class PhoneIntents implements Connection.Protocol {
    private static final String TAG = "PhoneIntents";

    /** writeUTF(className), writeObject(HashMap&lt;String, String&gt; extras): start that phone activity. */
    public static final String OPEN_ACTIVITY = "/phone_intents_open_activity";

    /**
     * writeUTF(packageName): open the store page of that package on the phone (openGooglePlay, and
     * installPhoneApp when its RemoteIntent fails, so an installed (e.g. outdated) phone app can do it).
     */
    public static final String OPEN_GOOGLE_PLAY = "/phone_intents_open_google_play";

    /** writeUTF(subject), writeUTF(text), writeUTF(phoneFileUri): share chooser for a phone file. */
    public static final String SHARE_CHOOSER = "/phone_intents_share_chooser";

    /**
     * writeUTF(subject), writeUTF(text), writeUTF(mimeType), writeUTF(fileName),
     * writeObject(byte[] file): share chooser for a watch file; the phone saves the bytes and
     * shares its own copy.
     */
    public static final String SHARE_CHOOSER_STANDALONE = "/phone_intents_share_chooser_standalone";

    private Context context;

    public PhoneIntents() {
        super();
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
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
        // Nothing: the phone answers none of these messages
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing
    }

    /**
     * Opens the store page of the phone app (it shares the watch app's package name) on the phone
     * with a RemoteIntent, which needs no phone app. When that fails, the phone app, if present,
     * is asked to open it; with no phone at all the failure animation shows.
     */
    public static void installPhoneApp(final Context context) {
        final String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        RemoteIntent.startRemoteActivity(context, intent, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == RemoteIntent.RESULT_OK) {
                    ConfirmAnimation.showOpenOnPhone(context);
                    return;
                }
                Connection.checkConnection(context, new Connection.ConnectionCallback() {
                    @Override
                    public void isConnected(boolean connected) {
                        if (connected) {
                            Connection.send(context, OPEN_GOOGLE_PLAY, packageName);
                            ConfirmAnimation.showOpenOnPhone(context);
                        } else {
                            ConfirmAnimation.showFailure(context);
                        }
                    }
                });
            }
        });
    }

    /** Opens the store page of packageName on the phone. */
    public static void openGooglePlay(Context context, String packageName) {
        Connection.send(context, OPEN_GOOGLE_PLAY, packageName);
    }

    /** Starts className on the phone with the extras as String extras. */
    public static void openActivity(Context context, final String className, Map<String, String> extras) {
        final HashMap<String, String> values = new HashMap<String, String>();
        if (extras != null) {
            values.putAll(extras);
        }
        Connection.send(context, OPEN_ACTIVITY, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(className);
                outputStream.writeObject(values);
            }
        });
    }

    /** Shows the phone's share chooser for a file that is on the phone (phoneFileUri may be null). */
    public static void showShareActivityChooser(Activity activity, final String subject, final String text, final Uri phoneFileUri) {
        Connection.send(activity, SHARE_CHOOSER, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeUTF(nonNull(subject));
                outputStream.writeUTF(nonNull(text));
                outputStream.writeUTF(phoneFileUri != null ? phoneFileUri.toString() : "");
            }
        });
    }

    /**
     * Shows the phone's share chooser for a file that is on the watch: the file is read off the
     * main thread and its bytes go to the phone in the message.
     */
    public static void showShareActivityChooserStandalone(Activity activity, final String subject, final String text, final Uri wearFileUri) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data;
                try {
                    data = readFile(context, wearFileUri);
                } catch (IOException e) {
                    Log.w(TAG, "cannot read " + wearFileUri, e);
                    return;
                }
                final String type = context.getContentResolver().getType(wearFileUri);
                final String name = wearFileUri.getLastPathSegment();
                Connection.send(context, SHARE_CHOOSER_STANDALONE, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                        outputStream.writeUTF(nonNull(subject));
                        outputStream.writeUTF(nonNull(text));
                        outputStream.writeUTF(nonNull(type));
                        outputStream.writeUTF(nonNull(name));
                        outputStream.writeObject(data);
                    }
                });
            }
        }, TAG).start();
    }

    private static byte[] readFile(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
