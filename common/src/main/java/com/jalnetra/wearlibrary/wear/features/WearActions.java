/*
 * Runs serializable action objects sent from other nodes, using an executor and an ExecutionQueue
 * registered for each action class. Registration stores both against the class in two maps on the
 * WearActions instance returned by Connection.get. When an execute message arrives, the object is
 * deserialized and its exact runtime class is looked up. The action is then posted to that class's
 * queue, where the executor receives it with the sender's node id. Unregistered classes are
 * ignored.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@UserClass
public class WearActions implements Connection.Protocol {

    private static final String EXECUTE = "/wearaction_execute";

    /**
     * Keyed by the exact action class; both maps always receive the same keys together in
     * register.
     */
    @FieldMetadata(field = 3674068250610738395L)
    private Map<Class, WearActionExecutor> executors;
    @FieldMetadata(field = -1250151848597594229L)
    private Map<Class, ExecutionQueue> queues;
    @FieldMetadata(field = 1449957895936182528L)
    private Context context;

    static {
        RT.onClassInit(WearActions.class, 4655433445246676048L, 4655433445246676048L);
    }

    public WearActions() {
        this.queues = new HashMap<Class, ExecutionQueue>();
        this.executors = new HashMap<Class, WearActionExecutor>();
    }

    /**
     * Registering a class must happen before its actions arrive; earlier messages of that class
     * are dropped.
     */
    public static <T extends Serializable> void register(final Context context,
                                                         final Class<T> actionClass,
                                                         ExecutionQueue queue,
                                                         final WearActionExecutor<T> executor) {
        final WearActions wearActions = Connection.get(context, WearActions.class);
        wearActions.register(queue, actionClass, executor);
    }

    private <T extends Serializable> void register(ExecutionQueue queue,
                                                   Class<T> actionClass,
                                                   WearActionExecutor<T> executor) {
        // Registering a class again replaces both its queue and its executor.
        queues.put(actionClass, queue);
        executors.put(actionClass, executor);
    }

    @Override
    public void init(Context context, Connection connection) {
        this.context = context;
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
    public void onMessageReceived(final String node, String path, Connection.MessageInputStream stream)
            throws Exception {
        switch (path) {
            case EXECUTE:
                // Read errors propagate out of this method because it declares throws Exception.
                final Serializable action = (Serializable) stream.readObject();
                final Class actionClass = action.getClass();
                // Exact class match: a subclass of a registered action class finds no executor.
                if (executors.containsKey(actionClass)) {
                    final WearActionExecutor executor = executors.get(actionClass);
                    // Execution is deferred to the registered queue instead of running on the
                    // thread that delivers the message.
                    queues.get(actionClass).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The node id is the sender of the execute message, so executors
                                // can reply to it.
                                executor.execute(node, action);
                            } catch (Exception e) {
                                // failures of a single action are ignored
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onChannelOpened(String node, String path, Connection.ChannelInputStream inputStream,
                                Connection.ChannelOutputStream outputStream)
            throws Exception {
        // no op
    }

    public interface WearActionExecutor<T extends Serializable> {
        void execute(String node, T action) throws Exception;
    }
}
