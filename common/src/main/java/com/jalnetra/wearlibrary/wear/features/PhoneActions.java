package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Class used to define actions that will be executed on the phone when called from the watch.
 */
@UserClass
public class PhoneActions implements Connection.Protocol {
    // Message types //
    @FieldMetadata(field = -676058026363538763L)
    private static final String EXECUTE = "/phoneaction_execute";
    @FieldMetadata(field = -213289855399747111L)
    private static final String EXECUTE_RESULT_CONFIRMED = "/phoneaction_execute_confirmed";

    // Received when the phone has started processing the action: the watch stops resending it
    // and only waits for the result until the execute timeout
    @FieldMetadata(field = 234096021129302493L)
    private static final String EXECUTE_STARTED = "/phoneaction_execute_started";
    @FieldMetadata(field = 2828958134542862097L)
    private static final String EXECUTE_SUCCESS = "/phoneaction_execute_success";
    @FieldMetadata(field = 5404543318264138601L)
    private static final String EXECUTE_FAILED = "/phoneaction_execute_failed";

    @FieldMetadata(field = 867646043581215825L)
    private Context context;
    @FieldMetadata(field = 1848108510775019612L)
    private Handler handler;

    @FieldMetadata(field = -1224754102211996664L)
    private Map<Long, PhoneActionCallback[]> actionCallbacks;
    @FieldMetadata(field = -5341994338194082603L)
    private Set<Long> actionStarted;

    @FieldMetadata(field = 3345639944667423360L)
    private Map<Class, ExecutionQueue> queues;
    @FieldMetadata(field = -2178076965827327256L)
    private Map<Class, PhoneActionExecutor> executors;

    /**
     * canExecute decides per call whether the action runs locally on its queue or is sent to the
     * phone. Returning false is not a failure.
     */
    public interface PhoneActionExecutor<T extends Serializable> {
        public boolean canExecute(T data);
        /**
         * Throwing a PhoneActionException reports its own message to onFail. Any other exception
         * is printed and reported with its getMessage().
         */
        public void execute(T data) throws Exception, PhoneActionException;
    }

    public interface PhoneActionCallback {
        public void onFail(String error);

        public void onSuccess();

        public void onTimeout();
    }

    @UserClass
    public static class PhoneActionException extends Exception {
        @FieldMetadata(field = 2049655317242672864L)
        private int msgRes;
        @FieldMetadata(field = 758474075248736020L)
        private String msg;

        public PhoneActionException(int msgRes) {
            super();
            this.msgRes = msgRes;
        }

        public PhoneActionException(String msg) {
            super();
            this.msg = msg;
        }

        /**
         * A resource id of 0 means no resource, so the plain text is returned. That text is null
         * if the exception was built from a resource id.
         */
        public String getMessage(Context context) {
            if (msgRes != 0) {
                return context.getString(msgRes);
            } else {
                return msg;
            }
        }
    }

    public PhoneActions() {
        super();

        // Results come on the link's thread, resends and timeouts on the handler's.
        this.actionCallbacks = Collections.synchronizedMap(new HashMap<Long, PhoneActionCallback[]>());
        this.actionStarted = Collections.synchronizedSet(new HashSet<Long>());
        this.queues = new HashMap<Class, ExecutionQueue>();
        this.executors = new HashMap<Class, PhoneActionExecutor>();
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
    public void onMessageReceived(String sourceNodeId, String type, Connection.MessageInputStream inputStream) throws Exception {
        switch (type) {
            case EXECUTE_STARTED: {
                long actionId = inputStream.readLong();
                // The flag is only read by the next keepSending tick, so the switch to waiting can
                // lag by up to one second.
                actionStarted.add(actionId);
                break;
            }
            case EXECUTE_FAILED: {
                long actionId = inputStream.readLong();
                String error = inputStream.readUTF();
                // An empty string on the wire means no message, and onFail then receives null.
                if (error.length() == 0) {
                    error = null;
                }
                final String finalMsg = error;

                // The entry is taken out before the callbacks are posted. This delivers a result at
                // most once and stops the keepSending and keepWaiting loops on their next tick.
                final PhoneActionCallback[] callbacks = actionCallbacks.remove(actionId);
                actionStarted.remove(actionId);

                if (callbacks != null) {
                    // Callbacks run on the thread of the Handler created in init, not on the
                    // thread that delivered the message.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0 ; i < callbacks.length ; i++) {
                                if (callbacks[i] != null) {
                                    callbacks[i].onFail(finalMsg);
                                }
                            }
                        }
                    });
                }

                // The confirmation goes out even when no callbacks were found, for example for a
                // result that arrives after a timeout or a repeated result.
                sendConfirmed(actionId);
                break;
            }
            case EXECUTE_SUCCESS: {
                long actionId = inputStream.readLong();

                final PhoneActionCallback[] callbacks = actionCallbacks.remove(actionId);
                actionStarted.remove(actionId);

                if (callbacks != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0 ; i < callbacks.length ; i++) {
                                if (callbacks[i] != null) {
                                    callbacks[i].onSuccess();
                                }
                            }
                        }
                    });
                }

                sendConfirmed(actionId);
                break;
            }
        }
    }


    @MethodMetadata(method = 1419019332499154625L)
    private void sendConfirmed(final long actionId) {
        Connection.send(context, EXECUTE_RESULT_CONFIRMED, new Connection.MessageDataProvider() {
            @Override
            public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                outputStream.writeLong(actionId);
            }
        });
    }

    @Override
    public void onChannelOpened(String sourceNodeId, String type, Connection.ChannelInputStream inputStream, Connection.ChannelOutputStream outputStream) throws Exception {
        // Nothing
    }


    /*
     *   Methods to execute an action on the phone
     */

    /** Executes an action on the phone, using default timeouts.
     *
     * @param context the context
     * @param action the action data
     * @param callbacks the callbacks to call after success/timeout/failure
     */
    public static void execute(Context context, Serializable action, PhoneActionCallback... callbacks) {
        // Default timeouts are 10 s to get the action started and a further 30 s for it to finish.
        execute(context, action, 10000, 30000, callbacks);
    }

    /** Executes an action on the phone, using the default send timeout and a custom execute timeout.
     *
     * @param context the context
     * @param action the action data
     * @param execTimeout the number of milliseconds, added to the send timeout, to wait for the
     * action to be completed once the phone has started it. If it expires first, the onTimeout
     * callback is called and the result is no longer reported
     * @param callbacks the callbacks to call after success/timeout/failure
     */
    public static void execute(Context context, Serializable action, int execTimeout, PhoneActionCallback... callbacks) {
        execute(context, action, 10000, execTimeout, callbacks);
    }

    /** Executes an action on the phone, using custom timeouts.
     *
     * @param context the context
     * @param action the action data
     * @param sendTimeout the number of milliseconds to keep resending the action until the phone
     * reports that it has started it. If it expires first, the onTimeout callback is called
     * @param execTimeout the number of milliseconds, added to the send timeout, to wait for the
     * action to be completed once the phone has started it. If it expires first, the onTimeout
     * callback is called and the result is no longer reported
     * @param callbacks the callbacks to call after success/timeout/failure
     */
    public static void execute(Context context, Serializable action, int sendTimeout, int execTimeout, PhoneActionCallback... callbacks) {
        PhoneActions actions = Connection.get(context, PhoneActions.class);
        actions.execute(action, sendTimeout, execTimeout, callbacks);
    }

    @MethodMetadata(method = 87094076119237440L)
    private void execute(final Serializable action, final int sendTimeout, final int execTimeout, final PhoneActionCallback... callbacks) {
        // If a standalone executor has been defined for this action, try to execute the action
        // using the standalone executor (with queue and everything), otherwise send the action
        // to the phone
        final PhoneActionExecutor executor = executors.get(action.getClass());
        // Executors are looked up by the exact runtime class of the action, not its supertypes. If
        // canExecute returns false, the action is sent to the phone instead.
        if (executor != null && executor.canExecute(action)) {
            // The queue was registered together with the executor for the same class, so it is
            // present whenever the executor is.
            queues.get(action.getClass()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        executor.execute(action);

                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0 ; i < callbacks.length ; i++) {
                                        if (callbacks[i] != null) {
                                            callbacks[i].onSuccess();
                                        }
                                    }
                                }
                            });
                        }
                    } catch (final PhoneActionException e) {
                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0 ; i < callbacks.length ; i++) {
                                        if (callbacks[i] != null) {
                                            // The message comes from the string resource when one
                                            // was given, otherwise from the text passed to the
                                            // exception.
                                            callbacks[i].onFail(e.getMessage(PhoneActions.this.context));
                                        }
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        if (callbacks != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0 ; i < callbacks.length ; i++) {
                                        if (callbacks[i] != null) {
                                            // This may be null for exceptions created without a
                                            // message.
                                            callbacks[i].onFail(e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // Send the message to the phone or update callbacks

            final long actionId = new Random().nextInt();
            final long sendTimeoutMillis = System.currentTimeMillis() + sendTimeout;
            // Both deadlines are absolute wall-clock times fixed here. With the defaults of 10000
            // and 30000, resending stops 10 s after this call and the result is awaited until 40 s
            // after it.
            final long execTimeoutMillis = System.currentTimeMillis() + sendTimeout + execTimeout;

            Connection.checkConnection(context, new Connection.ConnectionCallback() {
                @Override
                public void isConnected(boolean isConnected) {
                    // When disconnected, onFail is called right here on the checkConnection
                    // callback rather than through the handler, and nothing is stored for this
                    // action.
                    if (!isConnected) {
                        // Fail!!
                        for (int i = 0 ; i < callbacks.length ; i++) {
                            if (callbacks[i] != null) {
                                callbacks[i].onFail(PhoneActions.this.context.getString(R.string.watch_disconnected));
                            }
                        }
                    } else {
                        // The callbacks are stored before the first send so that a fast reply from
                        // the phone finds them.
                        actionCallbacks.put(actionId, callbacks);

                        keepSending(action, actionId, sendTimeoutMillis, execTimeoutMillis);
                    }
                }
            });
        }
    }

    @MethodMetadata(method = -948481718288622417L)
    private void keepSending(final Serializable action, final long actionId, final long sendTimeoutMillis, final long execTimeoutMillis) {
        PhoneActionCallback[] callbacks = actionCallbacks.get(actionId);
        if (callbacks != null) {
            // The started check comes before the send deadline check, so an action the phone
            // reported as started moves to waiting even if the send deadline has just passed.
            if (actionStarted.contains(actionId)) {
                // The action has been successfully started, go to "waiting" status
                actionStarted.remove(actionId);
                keepWaiting(actionId, execTimeoutMillis);
            } else if (sendTimeoutMillis < System.currentTimeMillis()) {
                // Timeout is expired! Unless a result has just taken the entry.
                if (actionCallbacks.remove(actionId) == null) return;
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] != null) {
                        callbacks[i].onTimeout();
                    }
                }
            } else {
                // Send it again and wait for another ack/onTimeout
                Connection.send(context, EXECUTE, new Connection.MessageDataProvider() {
                    @Override
                    public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
                        outputStream.writeLong(actionId);
                        // The phone receives the absolute execute deadline as computed from this
                        // device's clock, not the remaining duration.
                        outputStream.writeLong(execTimeoutMillis);
                        outputStream.writeObject(action);
                    }
                });
                // The action is resent every 1000 ms until the phone reports it started, so with
                // the default 10 s send timeout it goes out about ten times, all with the same id.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepSending(action, actionId, sendTimeoutMillis, execTimeoutMillis);
                    }
                }, 1000);
            }
        }
    }

    @MethodMetadata(method = 67114429968530877L)
    private void keepWaiting(final long actionId, final long execTimeoutMillis) {
        PhoneActionCallback[] callbacks = actionCallbacks.get(actionId);
        if (callbacks != null) {
            // This loop ends either here or on the next tick after a result handler removes the
            // callbacks entry.
            if (execTimeoutMillis < System.currentTimeMillis()) {
                // Timeout! Unless a result has just taken the entry.
                if (actionCallbacks.remove(actionId) == null) return;
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] != null) {
                        callbacks[i].onTimeout();
                    }
                }
            } else {
                // Check again later for the result or the timeout
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keepWaiting(actionId, execTimeoutMillis);
                    }
                }, 1000);
            }
        }
    }


    /*
     *   Methods to add an action executor on the watch
     */

    public static <T extends Serializable> void register(Context context, ExecutionQueue queue, Class<T> type, PhoneActionExecutor<T> executor) {
        PhoneActions actions = Connection.get(context, PhoneActions.class);
        actions.register(queue, type, executor);
    }

    @MethodMetadata(method = 715069544012231275L)
    private <T extends Serializable> void register(ExecutionQueue queue, Class<T> type, PhoneActionExecutor<T> executor) {
        // Each action class has one queue and one executor. Registering the same class again
        // replaces both.
        queues.put(type, queue);
        executors.put(type, executor);
    }
}
