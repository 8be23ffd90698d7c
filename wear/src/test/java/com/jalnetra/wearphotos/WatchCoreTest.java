/*
 * Robolectric tests of the watch application as the manifest starts it, linked to a phone through
 * DataLayer's in-process link. A test Phone joins as node "phone" and records each message it
 * hears by path. The tests check the services WearApplication sets up, the protocol-version
 * exchange once a phone joins, and how PhoneActions either runs an action on the watch or sends it
 * to the phone and finishes on the phone's reply. tearDown removes the phone node after every
 * test, so each test starts unconnected.
 */
package com.jalnetra.wearphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.jalnetra.wearphotos.Waits.waitFor;

import android.app.NotificationManager;
import android.content.Context;

import com.jalnetra.datalayer.DataLayer;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.NotificationChannels;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.marketing.WearInAppShop;
import com.jalnetra.wearlibrary.wear.util.ApiFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch app as the manifest starts it: WearApplication and the link to the phone. */
@RunWith(RobolectricTestRunner.class)
public class WatchCoreTest {

    /**
     * Serializable and public because it travels inside the action message and is read back with
     * ObjectInputStream; here decides whether the watch's executor accepts it.
     */
    public static class Ring implements Serializable {
        boolean here;
    }

    /** A phone on the link that records what it hears and can answer. */
    private static class Phone implements DataLayer.Listener {
        /**
         * data is added before paths in onMessageReceived, so any path visible here already has
         * its bytes at the same index.
         */
        final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> data = Collections.synchronizedList(new ArrayList<byte[]>());

        @Override
        public void onPeerConnected(String nodeId) {
        }

        @Override
        public void onPeerDisconnected(String nodeId) {
        }

        @Override
        public void onMessageReceived(String sourceNodeId, String path, byte[] bytes) {
            data.add(bytes);
            paths.add(path);
        }

        @Override
        public void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out) {
        }

        /**
         * Returns the bytes of the first message on this path, or null if none came yet; locking
         * paths keeps the index lookup and the read together.
         */
        byte[] received(String path) {
            synchronized (paths) {
                int i = paths.indexOf(path);
                return i < 0 ? null : data.get(i);
            }
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        DataLayer.leave("phone");
    }

    private boolean connected(Context context) throws InterruptedException {
        // Slot 0 marks that the callback ran and slot 1 holds its answer; an array lets the lambda
        // write them.
        final boolean[] answer = new boolean[2];
        Connection.checkConnection(context, connected -> {
            answer[0] = true;
            answer[1] = connected;
        });
        waitFor(() -> answer[0]);
        return answer[1];
    }

    @Test
    public void theApplicationStartsEveryService() {
        assertTrue(context instanceof WearApplication);
        assertNotNull(Connection.get(context, PhoneData.class));
        assertNotNull(Connection.get(context, PhoneActions.class));
        assertNotNull(MediaProviderApi.getInstance());
        assertTrue(InAppShop.getInstance() instanceof WearInAppShop);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(NotificationChannels.OTHER_NOTIFICATION_CHANNEL_ID));
    }

    @Test
    public void aPhoneJoiningIsSeenAndAnotherProtocolVersionIsIncompatible() throws Exception {
        // With no phone joined, the watch reports itself not connected.
        assertFalse(connected(context));

        DataLayer.join("phone", phone);
        // A joining phone gets the watch's protocol versions, so their arrival shows that the link
        // is up.
        waitFor(() -> phone.received("/connection_protocol_versions") != null);
        assertTrue(connected(context));
        assertFalse(Connection.areIncompatibleVersions(context));

        // A versions map that gives ApiFactory the value 1.0, serialized with ObjectOutputStream,
        // is what the watch should treat as incompatible.
        HashMap<String, String> versions = new HashMap<String, String>();
        versions.put(ApiFactory.class.getSimpleName(), "1.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(versions);
        }
        DataLayer.sendMessage("phone", Connection.NODE_ID, "/connection_protocol_versions", bytes.toByteArray());
        waitFor(() -> Connection.areIncompatibleVersions(context));
    }

    @Test
    public void anActionRunsOnTheWatchWhenItsExecutorCanElseItGoesToThePhone() throws Exception {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        PhoneActions.PhoneActionCallback callback = new PhoneActions.PhoneActionCallback() {
            @Override
            public void onFail(String error) {
                done.add("fail " + error);
            }

            @Override
            public void onSuccess() {
                done.add("success");
            }

            @Override
            public void onTimeout() {
                done.add("timeout");
            }
        };
        // canExecute returns the ring's flag, so a Ring with here set runs on the watch and one
        // without it goes to the phone.
        PhoneActions.register(context, new ExecutionQueue("test"), Ring.class, new PhoneActions.PhoneActionExecutor<Ring>() {
            @Override
            public boolean canExecute(Ring ring) {
                return ring.here;
            }

            @Override
            public void execute(Ring ring) {
                done.add("rang");
            }
        });
        Ring here = new Ring();
        here.here = true;
        PhoneActions.execute(context, here, callback);
        // Running on the watch yields two entries, the executor's then the callback's success, in
        // that order.
        waitFor(() -> done.size() == 2);
        assertEquals(List.of("rang", "success"), done);

        done.clear();
        DataLayer.join("phone", phone);
        // A new Ring has here false, so the executor refuses it and the action is sent to the
        // joined phone.
        PhoneActions.execute(context, new Ring(), callback);
        waitFor(() -> phone.received("/phoneaction_execute") != null);
        long actionId;
        // The message body holds a long action id, a second long, then the serialized Ring.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(phone.received("/phoneaction_execute")))) {
            actionId = in.readLong();
            in.readLong();
            assertFalse(((Ring) in.readObject()).here);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The success reply carries only the action id read from the request.
            out.writeLong(actionId);
        }
        DataLayer.sendMessage("phone", Connection.NODE_ID, "/phoneaction_execute_success", bytes.toByteArray());
        waitFor(() -> done.size() == 1);
        assertEquals(List.of("success"), done);
        // After the success, the watch confirms back to the phone.
        waitFor(() -> phone.received("/phoneaction_execute_confirmed") != null);
    }
}
