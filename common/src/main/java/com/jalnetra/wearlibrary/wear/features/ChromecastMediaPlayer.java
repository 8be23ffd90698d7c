/*
 * Mirrors a cast session run on the other side of Connection. Commands such as start cast, play,
 * pause, seek and volume go out as messages on fixed channel paths, and incoming status messages
 * update the fields the getters read. Device lists, cast start and stop, and playback completion
 * are also handed to registered callbacks, posted through a Handler created in init so they run on
 * that thread's looper. init must run before any search or command, because handler and context
 * are set there. Device search re-sends its request every five seconds until stopSearchingDevices
 * clears the devices callback.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ChromecastMediaPlayer implements Connection.Protocol {
    private Context context;

    private static final String START_EVENTS = "/cast_start_events";
    private static final String STOP_EVENTS = "/cast_stop_events";
    private static final String START_SEARCHING_DEVICES = "/cast_start_devices";
    private static final String STOP_SEARCHING_DEVICES = "/cast_stop_devices";
    private static final String START_CAST = "/cast_start";
    private static final String STOP_CAST = "/cast_stop";
    private static final String CAST_DEVICES_CHANGED = "/cast_devices_changed";
    private static final String CAST_STARTED = "/cast_started";
    private static final String CAST_STOPPED = "/cast_stopped";
    private static final String PLAY_STATE_CHANGED = "/cast_play_state_changed";
    private static final String VOLUME_CHANGED = "/cast_volume_changed";
    private static final String PLAY_TIME_CHANGED = "/cast_play_time_changed";
    private static final String PLAY_VIDEO = "/cast_play_video";
    private static final String PAUSE_VIDEO = "/cast_pause_video";
    private static final String RESUME_VIDEO = "/cast_resume_video";
    private static final String SEEK_VIDEO = "/cast_seek_video";
    private static final String SET_VOLUME = "/cast_set_volume";

    /**
     * Replaced wholesale on each device-list message and never edited in place; CAST_STARTED looks
     * up the started device's id in it.
     */
    private List<Device> availableCastDevices = new ArrayList<>();
    /**
     * isCasting is true only while this is non-null; it is set from a CAST_STARTED lookup and
     * cleared by CAST_STOPPED.
     */
    private Device currentDevice;

    /**
     * Playback status as last reported by PLAY_STATE_CHANGED, PLAY_TIME_CHANGED and
     * VOLUME_CHANGED; playVideo and setVolume also set some of these ahead of any reply.
     */
    private boolean isPlaying;
    private boolean isFinished;
    private boolean isPaused;
    private String currentContent;
    private long duration;
    private long time;
    private int volume;
    private Handler handler;
    /**
     * Non-null while a device search is active; its value is also the stop signal for the delayed
     * re-search.
     */
    private DevicesCallback devicesCallback;
    private Callback callback;

    /**
     * A device is identified on the wire by id; name is only for display, and lookups compare ids
     * with equals.
     */
    public static class Device
    {
        public String id;
        public String name;

        public Device(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public interface DevicesCallback {
        void onAvailableCastDevicesChanged(List<Device> devices);
    }

    public interface Callback {
        void onCastStarted(Device device);
        void onCastStopped();
        void onPlayCompleted();
    }

    /**
     * Returns the field itself; since updates swap in a new list, a caller holding the old one
     * keeps seeing the old devices.
     */
    public List<Device> getAvailableCastDevices() {
        return availableCastDevices;
    }

    public void init(Context context, Connection conn) {
        this.context = context;
        // The no-argument Handler binds to the looper of the calling thread, so init must run on a
        // thread with a looper, and every posted callback later runs there.
        this.handler = new Handler();
    }

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(final String node, String channelName, ObjectInputStream ds) throws Exception {
        switch (channelName) {
            // Payload is an int count followed by id and name pairs, each read as a UTF string; a
            // count of 0 or less yields an empty list.
            case CAST_DEVICES_CHANGED:
                int length = ds.readInt();
                final List<Device> devices = new ArrayList<Device>();
                for (int i = 0; i < length; i++ ) {
                    devices.add(new Device(ds.readUTF(), ds.readUTF()));
                }

                // The new list is published before the callback is posted, so
                // getAvailableCastDevices already reflects it when the callback runs.
                availableCastDevices = devices;
                if (devicesCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            devicesCallback.onAvailableCastDevicesChanged(devices);
                        }
                    });
                }

                break;

            case CAST_STARTED:
                // Matches the reported id against the known devices. If the device was never
                // listed, currentDevice stays null and the callback is told the cast stopped
                // instead. With duplicate ids, the last match wins.
                String id = ds.readUTF();
                currentDevice = null;
                for (Device dev : availableCastDevices) {
                    if (id.equals(dev.id)) {
                        currentDevice = dev;
                    }
                }

                if (callback != null) {
                    // currentDevice is read when the runnable runs, not when it is posted, so if a
                    // CAST_STOPPED clears it in between, this reports a stop.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (currentDevice != null) {
                                callback.onCastStarted(currentDevice);
                            } else {
                                callback.onCastStopped();
                            }
                        }
                    });
                }

                break;

            case CAST_STOPPED:
                // Clearing currentContent here means getCurrentContent returns null after any
                // stop, whichever side ended it.
                currentDevice = null;
                currentContent = null;
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCastStopped();
                        }
                    });
                }

                break;

            case PLAY_STATE_CHANGED:
                // Reads, in order, the playing, paused and finished flags, then time and duration
                // as longs; the order must match the sender's.
                isPlaying = ds.readBoolean();
                isPaused = ds.readBoolean();
                final boolean isFinished = ds.readBoolean();
                time = ds.readLong();
                duration = ds.readLong();
                // Only a change of the finished flag posts anything, and only a change to true
                // reports completion. Two finished reports in a row give one onPlayCompleted, and
                // playVideo resets the flag to false so the next finish fires again.
                if (isFinished != this.isFinished) {
                    this.isFinished = isFinished;
                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinished) {
                                    callback.onPlayCompleted();
                                }
                            }
                        });
                    }
                }

                break;

            case PLAY_TIME_CHANGED:
                // Time-only update; the other play-state fields keep their last values.
                time = ds.readLong();
                break;

            case VOLUME_CHANGED:
                // Overwrites the value setVolume stored before sending.
                volume = ds.readInt();
                break;
        }
    }

    public void onChannelOpened(String node, String channelName, InputStream is, OutputStream os) {
    }

    public boolean isCasting() {
        return currentDevice != null;
    }

    public Device getCastingDevice() {
        return currentDevice;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentTime() {
        return time;
    }

    public int getVolume() {
        return volume;
    }

    public String getCurrentContent() {
        return currentContent;
    }

    /**
     * Each call sends a search request and schedules itself again after 5000 ms; the
     * devicesCallback check at that point is what ends the loop. Calling this twice starts two
     * loops, each re-sending every five seconds.
     */
    public void startSearchingDevices(DevicesCallback callback) {
        devicesCallback = callback;

        Connection.send(context, START_SEARCHING_DEVICES);

        // repeat the search request while a callback is still registered
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (devicesCallback != null) {
                    startSearchingDevices(devicesCallback);
                }
            }
        }, 5000);
    }

    public void stopSearchingDevices() {
        // Clearing the field first stops the pending re-search from re-arming; the stop message
        // tells the other side to end its search.
        devicesCallback = null;

        Connection.send(context, STOP_SEARCHING_DEVICES);
    }

    /**
     * Registers the session callback; stopEvents sends a stop message but leaves this callback
     * set, so messages that still arrive are delivered.
     */
    public void startEvents(Callback callback) {
        this.callback = callback;

        Connection.send(context, START_EVENTS);
    }

    public void stopEvents() {
        Connection.send(context, STOP_EVENTS);
    }

    public void startCasting(Device device) {
        // Content is cleared because a new cast has nothing playing yet; currentDevice is set only
        // when CAST_STARTED arrives.
        currentContent = null;

        Connection.send(context, START_CAST, device.id);
    }

    public void stopCasting() {
        Connection.send(context, STOP_CAST);
    }

    public void playVideo(String content, String contentType, String title) {
        // Records the content and clears all three flags before sending, so a finished flag left
        // from the previous video does not suppress the completion callback for this one.
        currentContent = content;
        isFinished = isPlaying = isPaused = false;

        Connection.send(context, PLAY_VIDEO, content, contentType, title);
    }

    public void pauseVideo() {
        Connection.send(context, PAUSE_VIDEO);
    }

    public void resumeVideo() {
        Connection.send(context, RESUME_VIDEO);
    }

    public void seekInVideo(final long time) {
        // The target time is written as one long, matching the long times read from
        // PLAY_STATE_CHANGED.
        Connection.send(context, SEEK_VIDEO, new Connection.DataProvider() {
            @Override
            public void fillData(ObjectOutputStream ds) throws IOException {
                ds.writeLong(time);
            }
        });
    }

    public void setVolume(final int volume) {
        // Stored locally at once, so getVolume reflects the request before VOLUME_CHANGED confirms
        // or overrides it.
        ChromecastMediaPlayer.this.volume = volume;

        Connection.send(context, SET_VOLUME, new Connection.DataProvider() {
            @Override
            public void fillData(ObjectOutputStream ds) throws IOException {
                ds.writeInt(volume);
            }
        });
    }
}
