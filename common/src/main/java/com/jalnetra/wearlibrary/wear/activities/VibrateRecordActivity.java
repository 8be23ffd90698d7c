package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

/**
 * Records a vibration pattern: the watch vibrates while the screen is held. Two seconds after the
 * last release the pattern is returned under EXTRA_PATTERN with RESULT_OK, as the comma-separated
 * off/on durations in ms (starting with a 0 ms pause) that VibrationAndSound.playPattern plays.
 */
public class VibrateRecordActivity extends WearActivityBase {

    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";

    /** Time without a touch after a release that ends the recording. */
    private static final long END_DELAY = 2000;
    /** Longest single vibration while held. */
    private static final long MAX_PRESS = 10000;

    public static void show(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, VibrateRecordActivity.class), requestCode);
    }

    private final StringBuilder pattern = new StringBuilder();
    private final Handler handler = new Handler();
    private final Runnable finishRecording = new Runnable() {
        @Override
        public void run() {
            Intent result = new Intent();
            result.putExtra(EXTRA_PATTERN, pattern.toString());
            setResult(RESULT_OK, result);
            finish();
        }
    };
    private long downTime;
    private long upTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hidePurchaseButton();

        TextView textView = new TextView(this);
        textView.setTextColor(AndroidHelper.getThemeColor(this, R.attr.app_theme_text_dark));
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.vibrate_record);
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.removeCallbacks(finishRecording);
                        downTime = event.getEventTime();
                        // The pause before this press; the first press starts at once.
                        append(upTime < 0 ? 0 : downTime - upTime);
                        vibrator.vibrate(MAX_PRESS);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        vibrator.cancel();
                        upTime = event.getEventTime();
                        append(Math.min(MAX_PRESS, upTime - downTime));
                        handler.postDelayed(finishRecording, END_DELAY);
                        return true;
                }
                return true;
            }
        });
        setContentView(textView);
    }

    private void append(long duration) {
        if (pattern.length() > 0) {
            pattern.append(',');
        }
        pattern.append(duration);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finishRecording);
        super.onDestroy();
    }
}
