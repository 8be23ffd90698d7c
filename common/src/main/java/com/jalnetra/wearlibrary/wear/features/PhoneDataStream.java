package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ObjectInputStream;

/**
 * Class used to receive PhoneData answers too large for a message (full images, say) over a
 * channel. Added right after PhoneData, which it hands the answers to.
 */
public class PhoneDataStream implements Connection.Protocol {
    /**
     * A channel the phone opens to the watch with this path carries one PhoneData answer, written
     * with an ObjectOutputStream: long request id (writeLong), then the answer (writeObject), the
     * same as a PhoneData.RESULT message. The phone then closes its end.
     */
    public static final String STREAM = "/phonedata_stream";

    private Context context;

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
    public void onMessageReceived(String sourceNodeId, String type, Connection.MessageInputStream inputStream) throws Exception {
        // Nothing
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String type, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        if (!STREAM.equals(type)) {
            return;
        }
        try (ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
            long id = objectInputStream.readLong();
            Object data = objectInputStream.readObject();
            PhoneData phoneData = Connection.get(context, PhoneData.class);
            if (phoneData != null) {
                phoneData.onResult(id, data);
            }
        }
    }
}
