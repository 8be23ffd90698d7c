package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * HTTP GET requests of the watch made by the phone, for a watch that reaches the internet only
 * through the phone. The answer comes back to the caller's callback on the main thread.
 */
public class HttpBridge implements Connection.Protocol {

    /** writeLong(requestId), writeUTF(url): the phone GETs the URL. */
    public static final String REQUEST = "/http_bridge_request";

    /**
     * From the phone: writeLong(requestId), writeInt(HTTP status, or -1 when the request
     * failed), writeObject(byte[] body, or null).
     */
    public static final String RESPONSE = "/http_bridge_response";

    /** Without an answer by then, the callback gets -1 and null. */
    private static final int TIMEOUT = 30000;

    public interface HttpCallback {
        void onResponse(int status, byte[] body);
    }

    private Context context;
    private Handler handler;
    private final Map<Long, HttpCallback> callbacks = new HashMap<Long, HttpCallback>();

    public HttpBridge() {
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
            case RESPONSE: {
                long requestId = inputStream.readLong();
                int status = inputStream.readInt();
                byte[] body = (byte[]) inputStream.readObject();
                answer(requestId, status, body);
                break;
            }
        }
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing
    }

    /** Asks the phone to GET url; the callback runs once, on the main thread. */
    public static void request(Context context, final String url, HttpCallback callback) {
        final HttpBridge bridge = Connection.get(context, HttpBridge.class);
        final long requestId = new Random().nextLong();
        synchronized (bridge.callbacks) {
            bridge.callbacks.put(requestId, callback);
        }
        Connection.send(context, REQUEST, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeLong(requestId);
                outputStream.writeUTF(url);
            }
        });
        bridge.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bridge.answer(requestId, -1, null);
            }
        }, TIMEOUT);
    }

    private void answer(long requestId, final int status, final byte[] body) {
        final HttpCallback callback;
        synchronized (callbacks) {
            callback = callbacks.remove(requestId);
        }
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(status, body);
                }
            });
        }
    }
}
