/*
 * Starts the service from a short-lived activity, then polls every 500 ms with
 * isRunningInForeground and finishes once the service reports it is in the foreground.
 * GenericForegroundService.start launches it through the static start method after its one-second
 * delay.
 */
package com.jalnetra.wearlibrary.wear.foregroundservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class GenericForegroundServiceStarterActivity extends Activity {
    public static void start(Context context) {
        Intent intent = new Intent(context, GenericForegroundServiceStarterActivity.class);
        // The context may not be an activity, and starting an activity from such a context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @MethodMetadata(method = -336959026438724441L)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startService(new Intent(GenericForegroundServiceStarterActivity.this, GenericForegroundService.class));

        waitForRunning();
    }

    // Polls until the service runs in the foreground, then closes this activity
    private void waitForRunning() {
        new Handler().postDelayed(new Runnable() {
            @MethodMetadata(method = 1538396686834956537L)
            @Override
            public void run() {
                if (GenericForegroundService.isRunningInForeground(GenericForegroundServiceStarterActivity.this)) {
                    finish();
                }
                else {
                    // The activity checks again in another 500 ms and stops polling only after the
                    // foreground state is reported.
                    waitForRunning();
                }
            }
        }, 500);
    }
}
