/*
 * Shows a full-screen, half-dark overlay activity on a watch in one of two modes: a delayed
 * confirmation the user can cancel by tapping, which runs a callback when its countdown ends, or a
 * processing screen with a spinner and icon. The static show methods hide any earlier overlay, set
 * a shared flag and start the activity with icon, text and mode extras. The callback travels
 * through a static field instead of the Intent, and onCreate hands it to the nested view. A static
 * reference to the overlay on screen lets hide(Context) finish it, and the view clears that
 * reference when it closes itself.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;

@UserClass
public class OverlayActionAnimation extends Activity {

    /**
     * Set by the show methods and cleared by hide(Context); onCreate reads it so a launch that
     * hide(Context) overtook closes itself before showing anything.
     */
    private static boolean shown;
    /**
     * Callback kept here between showDelayedAction and onCreate, since the Intent carries only the
     * icon, text and mode extras.
     */
    private static Runnable done;
    /**
     * The overlay activity on screen, or null; set in onCreate, finished by hide(Context) and
     * cleared by the view's hide().
     */
    private static Activity current;
    private static final String EXTRA_ICON = "EXTRA_ICON";
    private static final String EXTRA_TEXT = "EXTRA_TEXT";
    private static final String EXTRA_DELAY = "EXTRA_DELAY";
    private static final String EXTRA_TIME_FOR_CANCEL = "EXTRA_TIME_FOR_CANCEL";

    /**
     * The timeForCancel value is the countdown length in milliseconds, passed on to
     * setTotalTimeMs. Calling hide first leaves the newest request as the only overlay.
     */
    public static void showDelayedAction(final Context context,
                                         int icon,
                                         int text,
                                         int timeForCancel,
                                         final Runnable done) {
        hide(context);
        shown = true;
        // Stored before startActivity so onCreate finds it when the activity comes up.
        OverlayActionAnimation.done = done;
        Intent intent = new Intent(context, OverlayActionAnimation.class);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_DELAY, true);
        intent.putExtra(EXTRA_TIME_FOR_CANCEL, timeForCancel);
        // Needed for the Android rule that a Context other than an Activity, such as a service,
        // can start an activity only in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts no timer and takes no callback, so the overlay stays until hide(Context) is called.
     */
    public static void showProcessing(Context context, int icon, int text) {
        hide(context);
        shown = true;
        Intent intent = new Intent(context, OverlayActionAnimation.class);
        intent.putExtra(EXTRA_ICON, icon);
        intent.putExtra(EXTRA_TEXT, text);
        intent.putExtra(EXTRA_DELAY, false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * With no overlay on screen this only clears the flag, which still stops a launch already in
     * flight, because its onCreate sees shown as false and finishes.
     */
    public static void hide(Context context) {
        shown = false;
        if (current != null && !current.isDestroyed()) {
            current.finish();
        }
        current = null;
    }

    @MethodMetadata(method = -937427503966131339L)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The overlay was hidden before this activity came up
        if (!shown) {
            finish();
            return;
        }

        // Set only after the shown check, so hide(Context) reaches an instance that is really
        // displaying.
        OverlayActionAnimation.current = this;

        ActionMenuButtonOverlay overlay = new ActionMenuButtonOverlay(this);
        setContentView(overlay);

        int icon = getIntent().getIntExtra(EXTRA_ICON, 0);
        int text = getIntent().getIntExtra(EXTRA_TEXT, 0);

        // A missing mode extra means the processing screen.
        if (getIntent().getBooleanExtra(EXTRA_DELAY, false)) {
            // The caller's cancel window; 2000 ms when the extra is missing.
            overlay.showDelayAnimation(icon, text, getIntent().getIntExtra(EXTRA_TIME_FOR_CANCEL, 2000), done);
            // Cleared so a later launch cannot run the same callback again. An instance the system
            // creates again gets none; the first instance's timer still runs it.
            done = null;
        } else {
            overlay.showProcessingAnimation(icon, text);
        }
    }

    @UserClass
    private static class ActionMenuButtonOverlay extends WearLinearLayout {

        @FieldMetadata(field = 535487838039522395L)
        private boolean canceled;

        public ActionMenuButtonOverlay(Context context) {
            super(context);
            init();
        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ActionMenuButtonOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        @MethodMetadata(method = 1294700950851147895L)
        private void init() {
            // Inflated without a parent, then added with MATCH_PARENT parameters so the layout
            // fills the whole overlay.
            addView(LayoutInflater.from(getContext()).inflate(R.layout.action_overlay, null),
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Kept hidden until one of the show methods makes it visible.
            setVisibility(GONE);
            // ARGB value: black with alpha 0x88, about 53% opaque, dimming the screen behind the
            // overlay.
            setBackgroundColor(0x88000000);
        }

        /**
         * Hides the spinner and the plain icon and shows the confirmation layout. If the countdown
         * ends with no tap, the activity finishes and the callback runs. A tap finishes it after
         * 100 ms and the callback never runs.
         */
        @MethodMetadata(method = -7615969102822133459L)
        public void showDelayAnimation(int icon, int text, int timeForCancel, Runnable done) {
            setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.actionOverlayText)).setText(text);
            ((ProgressBar)findViewById(R.id.actionOverlayProgress)).setVisibility(GONE);
            ((ImageView)findViewById(R.id.actionOverlayButton)).setVisibility(GONE);

            findViewById(R.id.actionOverlayConfirmLayout).setVisibility(VISIBLE);
            ((ImageView)findViewById(R.id.actionOverlayConfirmIcon)).setImageResource(icon);
            DelayedConfirmationView confirmationView = (DelayedConfirmationView)findViewById(R.id.actionOverlayConfirmView);
            confirmationView.setTotalTimeMs(timeForCancel);
            // Reset on each call so an earlier tap does not suppress this countdown's callback.
            canceled = false;
            confirmationView.setListener(
                    new DelayedConfirmationView.DelayedConfirmationListener() {
                        @MethodMetadata(method = 1874334314359271253L)
                        @Override
                        public void onTimerFinished(View view) {
                            // The canceled check stops the callback if the timer reports it
                            // finished after the user tapped.
                            if(!canceled) {
                                hide();
                                if (done != null) {
                                    done.run();
                                }
                            }
                        }

                        @MethodMetadata(method = -2490237301609617280L)
                        @Override
                        public void onTimerSelected(View view) {
                            // Tapping the timer cancels the pending action
                            canceled = true;
                            // The Handler posts to the looper of the thread that handled the tap,
                            // and the 100 ms delay keeps the overlay up briefly before it
                            // finishes.
                            new Handler().postDelayed(
                                new Runnable() {
                                    @MethodMetadata(method = -628527217933892027L)
                                    @Override
                                    public void run() {
                                        hide();
                                    }
                                },
                                100
                            );
                        }
                    }
            );
            // Started only after the listener is attached, so the finish and tap events reach it.
            confirmationView.start();
        }

        /**
         * Shows the spinner and icon and hides the confirmation layout. With no timer here, only
         * hide(Context) closes this screen.
         */
        @MethodMetadata(method = -4174800202196252713L)
        public void showProcessingAnimation(int icon, int text) {
            setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.actionOverlayText)).setText(text);
            ((ProgressBar)findViewById(R.id.actionOverlayProgress)).setVisibility(VISIBLE);
            ImageView iconView = (ImageView)findViewById(R.id.actionOverlayButton);
            iconView.setImageResource(icon);
            iconView.setVisibility(VISIBLE);

            findViewById(R.id.actionOverlayConfirmLayout).setVisibility(GONE);
        }

        /**
         * The context is the host activity, because onCreate builds this view with the activity
         * itself. The reference is cleared only when it still points at this activity, so a newer
         * overlay stays reachable by hide(Context).
         */
        @MethodMetadata(method = 1290445787072408883L)
        public void hide() {
            // A finished overlay is no longer the one the static hide() finishes.
            if (current == getContext()) {
                current = null;
            }
            ((Activity)getContext()).finish();
        }

        /**
         * On round screens this moves the text up 10 dp and adds 28 dp of top padding to the
         * layout.
         */
        @MethodMetadata(method = 907349856293031773L)
        @Override
        protected void onApplyWatchLayout() {
            super.onApplyWatchLayout();

            if (isRoundWatch()) {
                AndroidHelper.setLayoutMarginTopDp((TextView)findViewById(R.id.actionOverlayText), -10);
                AndroidHelper.setPaddingTopDp((LinearLayout)findViewById(R.id.actionOverlayLayout), 28);
            }
        }
    }
}
