/*
 * Carries out the watch's requests to open things on the phone: each message path reads its fields
 * in order and builds an Intent, which goes through start so it opens in a new task once the user
 * is present. Share requests converge on share, which attaches either a phone content URI or a
 * file the watch sent. That file is first written under the app's files directory and handed out
 * through ShareFileProvider. init must run before any message, since every path uses the stored
 * context.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalnetra.util.ShareFileProvider;
import com.jalnetra.util.UserPresentBroadcastReceiver;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Starts on the phone what the watch's PhoneIntents asks for: a phone activity, the store page of
 * a package, the share chooser for a phone file or for a file the watch sends. Each starts once
 * the user is at the phone.
 */
public class PhoneIntents implements Connection.Protocol
{
    /** writeUTF(className), writeObject(HashMap of String extras). */
    private static final String OPEN_ACTIVITY            = "/phone_intents_open_activity";
    /** writeUTF(packageName). */
    private static final String OPEN_GOOGLE_PLAY         = "/phone_intents_open_google_play";
    /** writeUTF(subject), writeUTF(text), writeUTF(phoneFileUri, "" for none). */
    private static final String SHARE_CHOOSER            = "/phone_intents_share_chooser";
    /** writeUTF(subject), writeUTF(text), writeUTF(mimeType), writeUTF(fileName), writeObject(byte[] file). */
    private static final String SHARE_CHOOSER_STANDALONE = "/phone_intents_share_chooser_standalone";

    private Context context;

    @Override public void init(Context context, Connection conn)
    {
        this.context = context;
    }

    @Override public void onConnected()
    {
    }

    @Override public void onDisconnected()
    {
    }

    @Override public void onMessageReceived(String node, String path, ObjectInputStream ds) throws Exception
    {
        switch (path)
        {
            case OPEN_ACTIVITY:
            {
                // The class is looked up in this app's own package, so only this app's activities
                // can be named.
                Intent intent = new Intent().setClassName(context, ds.readUTF());
                for (Map.Entry<?, ?> extra : ((Map<?, ?>) ds.readObject()).entrySet())
                {
                    // Keys and values are cast to String; any other type throws ClassCastException
                    // out of this method and nothing starts.
                    intent.putExtra((String) extra.getKey(), (String) extra.getValue());
                }
                start(context, intent);
                break;
            }
            case OPEN_GOOGLE_PLAY:
            {
                start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ds.readUTF())));
                break;
            }
            case SHARE_CHOOSER:
            {
                String subject = ds.readUTF();
                String text = ds.readUTF();
                String uri = ds.readUTF();
                Uri fileUri = uri.length() > 0 ? Uri.parse(uri) : null;
                share(subject, text, fileUri, fileUri != null ? context.getContentResolver().getType(fileUri) : null);
                break;
            }
            case SHARE_CHOOSER_STANDALONE:
            {
                String subject = ds.readUTF();
                String text = ds.readUTF();
                String type = ds.readUTF();
                // getName keeps only the last path part, so "a/b.jpg" is stored as b.jpg directly
                // in photos/shared; an empty name becomes "shared".
                String name = new File(ds.readUTF()).getName();
                byte[] data = (byte[]) ds.readObject();
                // Under photos/, which ShareFileProvider hands out.
                File file = new File(new File(context.getFilesDir(), "photos/shared"), name.length() > 0 ? name : "shared");
                // Creates the folder on first use; a file of the same name from an earlier share
                // is overwritten.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file))
                {
                    out.write(data);
                }
                share(subject, text, ShareFileProvider.getUriForFile(context, file), type.length() > 0 ? type : null);
                break;
            }
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }

    private void share(String subject, String text, Uri fileUri, String type)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (fileUri != null)
        {
            send.setType(type != null ? type : "*/*");
            send.putExtra(Intent.EXTRA_STREAM, fileUri);
            // The grant lets the chosen app read the content URI without holding a permission of
            // its own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            send.setType("text/plain");
        }
        // A null title leaves the chooser with its default heading.
        start(context, Intent.createChooser(send, null));
    }

    /** Started from no activity, the intent starts a task of its own. */
    static void start(Context context, Intent intent)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UserPresentBroadcastReceiver.startActivityWhenUserIsPresent(context, intent);
    }
}
