/*
 * Stand-in for the Wearable data layer of Google Play services, the link between a watch and its
 * paired phone (a device link that can't be had here). It carries messages and channels between
 * the nodes that joined it in this process: the watch-side and the phone-side Connection. A node
 * with no peer is "not connected" and what it sends goes nowhere.
 */
package com.jalnetra.datalayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DataLayer {

    /** What a node hears from the link; each call comes on that node's own delivery thread. */
    public interface Listener {
        void onPeerConnected(String nodeId);

        void onPeerDisconnected(String nodeId);

        void onMessageReceived(String sourceNodeId, String path, byte[] data);

        void onChannelOpened(String sourceNodeId, String path, InputStream in, OutputStream out);
    }

    /** The opener's ends of a channel. */
    public static final class Channel {
        public final InputStream in;
        public final OutputStream out;

        Channel(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }

    private static final class Node {
        final Listener listener;
        final ExecutorService delivery;

        Node(String id, Listener listener) {
            this.listener = listener;
            this.delivery = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DataLayer-" + id);
                t.setDaemon(true);
                return t;
            });
        }
    }

    private static final Map<String, Node> nodes = new LinkedHashMap<>();

    private DataLayer() {
    }

    /** Joins the link as nodeId; it and the nodes already there learn of each other. */
    public static synchronized void join(String nodeId, Listener listener) {
        leave(nodeId);
        Node node = new Node(nodeId, listener);
        for (Map.Entry<String, Node> peer : nodes.entrySet()) {
            Node other = peer.getValue();
            String otherId = peer.getKey();
            other.delivery.execute(() -> other.listener.onPeerConnected(nodeId));
            node.delivery.execute(() -> listener.onPeerConnected(otherId));
        }
        nodes.put(nodeId, node);
    }

    /** Leaves the link; the other nodes learn that this peer is gone. */
    public static synchronized void leave(String nodeId) {
        Node node = nodes.remove(nodeId);
        if (node == null) {
            return;
        }
        node.delivery.shutdown();
        for (Node other : nodes.values()) {
            other.delivery.execute(() -> other.listener.onPeerDisconnected(nodeId));
        }
    }

    /** The nodes other than self that are on the link now. */
    public static synchronized List<String> getConnectedNodes(String self) {
        List<String> peers = new ArrayList<>(nodes.keySet());
        peers.remove(self);
        return peers;
    }

    /**
     * Delivers a message to target, or to every peer when target is null, in the order sent.
     * Returns false when it reaches no node.
     */
    public static synchronized boolean sendMessage(String source, String target, String path, byte[] data) {
        boolean sent = false;
        for (Map.Entry<String, Node> entry : nodes.entrySet()) {
            if (entry.getKey().equals(source) || (target != null && !entry.getKey().equals(target))) {
                continue;
            }
            Node node = entry.getValue();
            node.delivery.execute(() -> node.listener.onMessageReceived(source, path, data));
            sent = true;
        }
        return sent;
    }

    /**
     * Opens a two-way stream to target; target hears of it through onChannelOpened. Returns the
     * opener's ends, or null when target is not on the link.
     */
    public static synchronized Channel openChannel(String source, String target, String path) throws IOException {
        Node node = nodes.get(target);
        if (node == null || target.equals(source)) {
            return null;
        }
        PipedInputStream toTarget = new PipedInputStream(64 * 1024);
        PipedInputStream toSource = new PipedInputStream(64 * 1024);
        PipedOutputStream targetOut = new PipedOutputStream(toSource);
        PipedOutputStream sourceOut = new PipedOutputStream(toTarget);
        // The target reads and writes on a thread of its own, so a long stream holds up no message.
        new Thread(() -> node.listener.onChannelOpened(source, path, toTarget, targetOut), "DataLayer-channel").start();
        return new Channel(toSource, sourceOut);
    }
}
