/*
 * Shows the Wear confirmation screen with a success, failure or open-on-phone animation and an
 * optional text, then plays feedback and runs an optional callback after a fixed delay. Each
 * public overload picks the animation type and fills in 0 for "no message" and null for "no
 * callback". It then delegates to the private routine, which builds and starts the intent and
 * schedules the follow-up on a Handler.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.wearable.activity.ConfirmationActivity;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class ConfirmAnimation {

    public ConfirmAnimation() {}

    public static void showSuccess(Context context) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, null);
    }

    public static void showSuccess(Context context, Runnable done) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, 0, done);
    }

    public static void showSuccess(Context context, int messageId) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, messageId, null);
    }

    public static void showSuccess(Context context, int messageId, Runnable done) {
        show(context, ConfirmationActivity.SUCCESS_ANIMATION, messageId, done);
    }

    public static void showFailure(Context context) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, null);
    }

    public static void showFailure(Context context, Runnable done) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, 0, done);
    }

    public static void showFailure(Context context, int messageId) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, messageId, null);
    }

    public static void showFailure(Context context, int messageId, Runnable done) {
        show(context, ConfirmationActivity.FAILURE_ANIMATION, messageId, done);
    }

    public static void showOpenOnPhone(Context context) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, null);
    }

    public static void showOpenOnPhone(Context context, Runnable done) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, 0, done);
    }

    public static void showOpenOnPhone(Context context, int messageId) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, messageId, null);
    }

    public static void showOpenOnPhone(Context context, int messageId, Runnable done) {
        show(context, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION, messageId, done);
    }

    /**
     * Must be called on a thread with a Looper, because the Handler is built without one and binds
     * to the calling thread's Looper; the feedback and callback later run on that same thread.
     */
    @MethodMetadata(method = 4112617884331064147L)
    private static void show(final Context context, int animationType, int messageId, final Runnable done) {
        Intent intent = new Intent(context, ConfirmationActivity.class);
        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, animationType);
        // A messageId of 0 adds no message extra. Any other value is resolved as a string resource
        // right away, so an unknown id throws before the activity starts.
        if (messageId != 0) intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, context.getString(messageId));
        // Needed because the context may be an application or service context rather than an
        // Activity, and starting an activity from those requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        RT.on_startActivity(context, intent);

        // call done method after animation ends and play confirmation feedback
        new Handler().postDelayed(new Runnable() {
            @Override
            @MethodMetadata(method = -736305970713789440L)
            public void run() {
                // The 1300 ms delay counts from startActivity, not from the screen actually
                // closing. Feedback plays first, and it still plays when done is null.
                VibrationAndSound.playConfirmFeedback(context);
                if (done != null) done.run();
            }
        }, 1300);
    }

}
