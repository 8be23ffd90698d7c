package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files the phone sends to the watch: each arrives over a channel and is saved under the app's
 * files folder.
 */
public class AssetLoader implements Connection.Protocol {

    /**
     * Channel from the phone. The phone writes a DataOutputStream writeUTF(relative file name),
     * then the file's bytes, and closes its output; the watch saves the file (replacing an older
     * one) under getFilesDir() and answers one byte, 1 when saved and 0 when not, then closes.
     */
    public static final String SEND_FILE = "/asset_loader_file";

    private Context context;

    public AssetLoader() {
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
        // Nothing
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String path, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        if (!SEND_FILE.equals(path)) {
            return;
        }
        // The channel has a thread of its own, so the file is read right here.
        boolean saved = false;
        try {
            String name = new DataInputStream(inputStream).readUTF();
            File folder = context.getFilesDir();
            File file = new File(folder, name);
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IOException("outside the files folder: " + name);
            }
            file.getParentFile().mkdirs();
            File temporary = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            saved = temporary.renameTo(file);
            if (!saved) {
                temporary.delete();
            }
        } finally {
            outputStream.write(saved ? 1 : 0);
            outputStream.close();
        }
    }
}
