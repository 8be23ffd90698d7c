/*
 * Stand-in for the Wear support library's DelayedConfirmationView (not served by any registry): a
 * small working replacement with the members this project calls. A CircledImageView that, once
 * started, counts down its total time while drawing a progress ring, then reports
 * onTimerFinished; a click reports onTimerSelected. reset() stops the countdown.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends CircledImageView {

    /** Outcome of the countdown. */
    public interface DelayedConfirmationListener {
        /** The total time ran out. */
        void onTimerFinished(View view);

        /** The view was clicked. */
        void onTimerSelected(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            running = false;
            invalidate();
            if (listener != null) {
                listener.onTimerFinished(DelayedConfirmationView.this);
            }
        }
    };
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTime;
    private boolean running;

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        setClickable(true);
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    /** Starts (or restarts) the countdown. */
    public void start() {
        handler.removeCallbacks(finisher);
        startTime = SystemClock.uptimeMillis();
        running = true;
        handler.postDelayed(finisher, Math.max(0, totalTimeMs));
        invalidate();
    }

    /** Stops the countdown without reporting anything. */
    public void reset() {
        handler.removeCallbacks(finisher);
        running = false;
        invalidate();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onTimerSelected(this);
            return true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running || totalTimeMs <= 0) {
            return;
        }
        float progress = Math.min(1f,
                (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
        float inset = ringPaint.getStrokeWidth() / 2;
        float radius = getCurrentRadius() - inset;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, -90,
                360 * progress, false, ringPaint);
        postInvalidateOnAnimation();
    }
}
