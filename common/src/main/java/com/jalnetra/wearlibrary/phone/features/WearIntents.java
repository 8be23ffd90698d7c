/*
 * Takes two kinds of message from the watch and turns each into an ACTION_VIEW intent on the
 * phone. Each payload is read from the ObjectInputStream and the intent goes to PhoneIntents.start
 * with the Context saved by init. The connection and channel callbacks do nothing.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;

/**
 * Opens on the phone what the watch's WearIntents sends there: a URL in the browser, a phone
 * video in its player.
 */
public class WearIntents implements Connection.Protocol
{
    /** writeUTF(url). */
    private static final String OPEN_URL   = "/wear_intents_open_url";
    /** writeLong(videoId), the phone's MediaStore id. */
    private static final String OPEN_VIDEO = "/wear_intents_open_video";

    /**
     * Set by init and used by every message, so init must run before any message arrives.
     */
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
        // A path other than the two constants does nothing and leaves ds unread.
        switch (path)
        {
            case OPEN_URL:
                // readUTF reads what the watch wrote with writeUTF; a truncated stream throws out
                // of this method.
                PhoneIntents.start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(ds.readUTF())));
                break;

            case OPEN_VIDEO:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ds.readLong()), "video/*");
                PhoneIntents.start(context, intent);
                break;
        }
    }

    @Override public void onChannelOpened(String node, String path, InputStream in, OutputStream out)
    {
    }
}
