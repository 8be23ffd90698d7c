/*
 * Starts the phone side by hand on a plain Application: the link first, then MediaProviderApi. A
 * fake watch node then asks for data over DataLayer. The query is an ObjectOutputStream holding a
 * long, a boolean and an AccountsSelector, sent on "/phonedata_query". The answer on
 * "/phonedata_result" must echo the long 42 and carry null, because the phone has no Google
 * account.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone app's start as PhoneApplication makes it: the link, then MediaProviderApi. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneServingStartTest {

    @After
    public void tearDown() {
        // Removes the phone node that Connection.addApi joined, as well as the fake watch.
        DataLayer.leave(Connection.NODE_ID);
        DataLayer.leave("watch");
    }

    @Test
    public void mediaProviderApiInitStartsTheAnswersToTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // addApi comes before MediaProviderApi.init, the same order PhoneApplication uses.
        Connection.addApi(app);
        MediaProviderApi.init(app);
        // Not linked as a watch: MediaProviderApi's own loaders run on the phone.
        assertTrue(WatchApp.runStandalone(app));
        assertFalse(MediaProviderApi.getInstance().isSignedIn());
        MediaProviderApi.getInstance().signOut();

        // Capacity one: if a second result came before the poll, add would throw
        // IllegalStateException on the listener's thread.
        final BlockingQueue<byte[]> results = new ArrayBlockingQueue<>(1);
        DataLayer.join("watch", new DataLayer.Listener() {
            @Override
            public void onPeerConnected(String nodeId) {
            }

            @Override
            public void onPeerDisconnected(String nodeId) {
            }

            @Override
            public void onMessageReceived(String sourceNodeId, String path, byte[] data) {
                // Only result messages are queued; anything else the phone sends to the watch is
                // ignored.
                if ("/phonedata_result".equals(path)) results.add(data);
            }

            @Override
            public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
            }
        });
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(query)) {
            out.writeLong(42);
            out.writeBoolean(false);
            out.writeObject(new MediaProviderApiBase.AccountsSelector());
        }
        // Sent from "watch" to the phone's own node id, as a watch would send it.
        DataLayer.sendMessage("watch", Connection.NODE_ID, "/phonedata_query", query.toByteArray());

        // Returns null if no answer comes within five seconds, and the test then fails while
        // reading it.
        byte[] result = results.poll(5, TimeUnit.SECONDS);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(result))) {
            // The query's long comes back first, before the answer object.
            assertEquals(42, in.readLong());
            // No Google account on this phone
            assertNull(in.readObject());
        }
    }
}
