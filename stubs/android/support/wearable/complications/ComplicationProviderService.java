/*
 * Stand-in for the Wear support library's ComplicationProviderService (not served by any registry):
 * a small working replacement with the members this project calls. The system's update request for
 * a complication arrives as an Intent with ACTION_COMPLICATION_UPDATE_REQUEST and the extras
 * EXTRA_COMPLICATION_ID and EXTRA_COMPLICATION_TYPE (sent with startService, e.g. by
 * ComplicationProviderUpdateRequester); the service records the complication as active and calls
 * onComplicationUpdate with a ComplicationManager that takes the answer.
 */
package android.support.wearable.complications;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    public static final String ACTION_COMPLICATION_UPDATE_REQUEST =
            "android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST";
    /** int: the id of the complication to update. */
    public static final String EXTRA_COMPLICATION_ID = "android.support.wearable.complications.EXTRA_COMPLICATION_ID";
    /** int: the ComplicationData type the complication wants. */
    public static final String EXTRA_COMPLICATION_TYPE =
            "android.support.wearable.complications.EXTRA_COMPLICATION_TYPE";

    private final IBinder binder = new Binder();

    /**
     * Called for each update request: answer with manager.updateComplicationData or
     * manager.noUpdateRequired.
     */
    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_COMPLICATION_UPDATE_REQUEST.equals(intent.getAction())
                && intent.hasExtra(EXTRA_COMPLICATION_ID)) {
            int complicationId = intent.getIntExtra(EXTRA_COMPLICATION_ID, 0);
            int type = intent.getIntExtra(EXTRA_COMPLICATION_TYPE, ComplicationData.TYPE_LARGE_IMAGE);
            ComponentName provider = new ComponentName(this, getClass());
            ComplicationManager.recordActive(provider, complicationId, type);
            onComplicationUpdate(complicationId, type, new ComplicationManager(provider));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
