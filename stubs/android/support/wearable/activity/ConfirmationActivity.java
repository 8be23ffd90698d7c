/*
 * Stand-in for the Wear support library's ConfirmationActivity (not served by any registry): a
 * small working replacement with the members this project calls. It shows a symbol for the
 * animation type and the optional message from its extras for a moment, then finishes.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "android.support.wearable.activity.extra.MESSAGE";
    public static final String EXTRA_ANIMATION_TYPE =
            "android.support.wearable.activity.extra.ANIMATION_TYPE";

    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    /** How long the confirmation stays on screen. */
    static final long DISPLAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        String message = getIntent().getStringExtra(EXTRA_MESSAGE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);

        TextView symbol = new TextView(this);
        symbol.setGravity(Gravity.CENTER);
        symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        // In this stub the animation type only picks a text symbol and its colour (a cross in red
        // for failure, an arrow or a tick in green otherwise), where the library's
        // ConfirmationActivity plays an animated graphic.
        symbol.setText(symbolFor(type));
        symbol.setTextColor(type == FAILURE_ANIMATION ? Color.RED : Color.GREEN);
        layout.addView(symbol);

        if (message != null) {
            TextView text = new TextView(this);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.WHITE);
            text.setText(message);
            layout.addView(text);
        }
        setContentView(layout);
        handler.postDelayed(finisher, DISPLAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(finisher);
        super.onDestroy();
    }

    private static String symbolFor(int type) {
        switch (type) {
            case FAILURE_ANIMATION:
                return "\u2717";
            case OPEN_ON_PHONE_ANIMATION:
                return "\u2192";
            default:
                return "\u2713";
        }
    }
}
