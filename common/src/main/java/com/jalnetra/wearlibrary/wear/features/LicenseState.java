/*
 * Keeps a sticky licensed / flat-bundle status in the "Licenses" shared preferences and syncs it
 * with other nodes over Connection. A query message makes this node reply with its two stored
 * flags; an update message carrying either flag set is merged into local storage on the handler's
 * thread. Both stored flags can only turn on, never off, because every write ORs the new value
 * with the stored one. After each store, registered listeners are told, and a local change from
 * unlicensed to licensed is also sent out so other nodes can pick it up.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives license status information sent from mobile apps
 *
 */
@UserClass
public class LicenseState implements Connection.Protocol {

    /**
     * Path of a message whose payload is two booleans, licensed then flat bundle, in the order
     * sendLicenseInfo writes them.
     */
    private static final String UPDATE_LICENSE = "/license_update";
    /**
     * Path of a payload-free request that makes the receiving node answer with an UPDATE_LICENSE
     * message.
     */
    private static final String QUERY_LICENSE = "/license_query";

    /**
     * Listeners are held in a plain list, so adding the same listener twice notifies it twice.
     */
    @FieldMetadata(field = -2159964535185686560L)
    private List<OnUpdateLicensedListener> listeners;
    @FieldMetadata(field = 1728187110593068400L)
    private Context context;
    /**
     * Created in init with the no-argument constructor, so it posts to the looper of the thread
     * that calls init.
     */
    @FieldMetadata(field = 2664944544879818589L)
    private Handler handler;

    static {
        RT.onClassInit(LicenseState.class, 96491759660376040L, 96491759660376040L);
    }

    public LicenseState() {
        listeners = new ArrayList<OnUpdateLicensedListener>();
    }

    /**
     * Removes by equality; removing a listener that was never added leaves the list unchanged.
     */
    public static void removeOnUpdateLicensedListenerListener(Context context,
                                                              OnUpdateLicensedListener listener) {
        LicenseState state = Connection.get(context, LicenseState.class);
        state.listeners.remove(listener);
    }

    public static void addOnUpdateLicensedListenerListener(Context context,
                                                           OnUpdateLicensedListener listener) {
        LicenseState state = Connection.get(context, LicenseState.class);
        state.listeners.add(listener);
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
        this.handler = new Handler();
    }

    @Override
    public void onConnected() {
        // no op
    }

    @Override
    public void onDisconnected() {
        // no op
    }

    @Override
    public void onMessageReceived(final String nodeId, String path, Connection.MessageInputStream stream)
            throws Exception {
        switch (path) {
            case QUERY_LICENSE:
                // Replies only to the node that asked, using this node's current stored flags.
                sendLicenseInfo(this.context, nodeId);
                break;

            case UPDATE_LICENSE:
                final boolean isLicensed = stream.readBoolean();
                final boolean hasFlatBundle = stream.readBoolean();
                // If both flags are false the message is dropped, so a remote unlicensed report
                // never clears local flags.
                if (isLicensed || hasFlatBundle) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Licensed is passed as true even when only the flat bundle flag was
                            // set; skipBroadcast stops a received status from being echoed back
                            // out.
                            updateLicenseState(context, true, hasFlatBundle, true);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onChannelOpened(String nodeId, String path, Connection.ChannelInputStream stream,
                                Connection.ChannelOutputStream outputStream) throws Exception {
        // no op
    }


    /**
     * True only for a full license without the flat bundle, e.g. Licensed=true and
     * FlatBundle=false.
     */
    public static boolean isSingleFullVersion(Context context) {
        return isFullVersion(context) && !isFlatBundle(context);
    }

    /**
     * @return true if app has been licensed, or received a license
     * update message from an app on the phone.
     */
    public static boolean isFullVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Licenses", Context.MODE_PRIVATE);
        return prefs.getBoolean("Licensed", false);
    }

    /**
     * @return true if user has the full flat bundle version.
     */
    public static boolean isFlatBundle(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Licenses", Context.MODE_PRIVATE);
        return prefs.getBoolean("FlatBundle", false);
    }

    /**
     * Stores the license state. If the app has just been updated to full version,
     * a message is sent to connected nodes to notify the update.
     *
     * @param licensed the updated status
     * @param hasFlatBundle whether the user has bought the flat bundle or not.
     */
    public static void updateLicenseState(Context context, boolean licensed,
                                          boolean hasFlatBundle) {
        // Local updates do not skip the broadcast, unlike updates that arrive from another node.
        updateLicenseState(context, licensed, hasFlatBundle, false);
    }

    /**
     * Request a license status update from connected nodes.
     */
    public static void queryLicenseState(Context context) {
        Connection.send(context, QUERY_LICENSE);
    }

    private static void sendLicenseInfo(Context context, String nodeId) {
        final Context cc = context;
        Connection.sendTo(context, nodeId, UPDATE_LICENSE, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream stream) throws IOException {
                // The flags are read when the message data is filled in, so the reply reflects
                // storage at send time.
                stream.writeBoolean(isFullVersion(cc));
                stream.writeBoolean(isFlatBundle(cc));
            }
        });
    }

    private static void updateLicenseState(Context context, boolean licensed,
                                           boolean hasFlatBundle, boolean skipBroadcast) {
        SharedPreferences prefs = context.getSharedPreferences("Licenses", Context.MODE_PRIVATE);
        // Captured before writing so the code can tell whether this call turns the license on.
        boolean licensedState = prefs.getBoolean("Licensed", false);

        SharedPreferences.Editor editor = prefs.edit();
        // ORing keeps a stored true: stored true with licensed=false still writes true.
        editor.putBoolean("Licensed", licensed | licensedState);
        editor.putBoolean("FlatBundle", hasFlatBundle | prefs.getBoolean("FlatBundle", false));
        // commit writes synchronously, so listeners called below already see the new values
        // through isFullVersion.
        editor.commit();

        // notify app
        LicenseState state = Connection.get(context, LicenseState.class);
        if (state != null) {
            // Listeners run on the calling thread; for received updates that is the handler's
            // thread.
            for (OnUpdateLicensedListener listener : state.listeners) {
                listener.onUpdateLicensed();
            }

            // Sends only on a false-to-true change: stored false with licensed=true sends, stored
            // true or licensed=false does not; the null node id is passed straight to sendTo.
            if (!skipBroadcast && licensed && !licensedState) {
                sendLicenseInfo(context, null);
            }
        }
    }

    public interface OnUpdateLicensedListener {
        public void onUpdateLicensed();
    }
}
