/*
 * Renders a form row as a label over a circular icon bullet, whose tap runs an action either at
 * once or after a cancellable countdown shown in a DelayedConfirmationView. Every public setter
 * funnels into setAction0, which replaces the listener, delay text, label and background, so the
 * last setter called decides how the next tap behaves. The click handler in init reads the shared
 * fields listener, delayText and isDelaying, while showDelayedConfirmationView and
 * hideDelayedConfirmationView swap between delayText and text and between transparent and
 * buttonBackground. Phone actions wrap an OnPhoneActionListener so that a tap switches to a
 * progress state and calls onExecute. The callback passed to onExecute re-installs the same phone
 * action before forwarding the result.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;

@UserClass
public class FormButton extends FormView {

    /**
     * Label shown while no countdown runs; hideDelayedConfirmationView restores it and
     * getActionText returns it.
     */
    private String text;

    /**
     * onClick runs when the action fires, at once or after the countdown. onInterceptDelay is only
     * consulted when delay text is set, and returning true swallows the tap without starting the
     * countdown or calling onClick.
     */
    public interface OnActionListener {
        void onClick();
        boolean onInterceptDelay();
    }

    /**
     * onExecute receives a callback that rebuilds the button. The inherited onSuccess, onTimeout
     * and onFail are called only after that rebuild.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
        void onExecute(PhoneActions.PhoneActionCallback callback);
        boolean onInterceptDelay();
    }

    /**
     * Null makes every tap a no-op, which is how the disabled and progress setters disable the
     * button.
     */
    private OnActionListener listener;
    private TextView buttonView;
    private ProgressBar progressBar;
    private DelayedConfirmationView delayedConfirmationView;
    private ImageView delayedConfirmationImageView;
    private View delayedConfirmationLayout;
    /**
     * Non-null switches taps into countdown mode; null makes them fire immediately.
     */
    private String delayText;
    /**
     * True only between the countdown start and its finish, cancel or the next setter call.
     */
    private boolean isDelaying;
    /**
     * Kept so hideDelayedConfirmationView can put it back after showDelayedConfirmationView
     * replaced it with a transparent color.
     */
    private StateListDrawable buttonBackground;

    public FormButton(Context context) {
        super(context);
        init();
    }

    public FormButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is inflated without a parent, so its layout params are given explicitly in
        // addView: full width, wrapped height.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.form_button, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonView = (TextView) findViewById(R.id.wearButtonButton);
        progressBar = (ProgressBar) findViewById(R.id.wearButtonProgress);
        delayedConfirmationView = (DelayedConfirmationView) findViewById(R.id.wearButtonConfirmView);
        delayedConfirmationImageView = (ImageView) findViewById(R.id.wearButtonConfirmIcon);
        delayedConfirmationLayout = findViewById(R.id.wearButtonConfirmLayout);

        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener == null)
                    return;
                if(delayText == null) {
                    listener.onClick();
                    return;
                }
                // a click while the delay is running cancels it
                if(isDelaying) {
                    isDelaying = false;
                    hideDelayedConfirmationView();
                    delayedConfirmationView.reset();
                    return;
                }
                // A veto from the listener ends the tap here, so isDelaying stays false and
                // nothing is shown.
                if(listener.onInterceptDelay())
                    return;
                isDelaying = true;
                showDelayedConfirmationView();
                // A fresh listener is installed on each countdown start. Finishing runs the
                // action, while tapping the confirmation view cancels it, just like a second tap
                // on the button.
                delayedConfirmationView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                    @Override
                    public void onTimerFinished(View view) {
                        isDelaying = false;
                        hideDelayedConfirmationView();
                        // Reads the field at finish time, so it calls whatever listener is
                        // installed then, not necessarily the one present at the tap.
                        listener.onClick();
                    }
                    @Override
                    public void onTimerSelected(View view) {
                        isDelaying = false;
                        hideDelayedConfirmationView();
                        delayedConfirmationView.reset();
                    }
                });
                delayedConfirmationView.start();
            }
        });
    }

    @Override
    public String getActionText() {
        return text;
    }

    @Override
    public void click() {
        // Programmatic clicks go through the same handler, so the null-listener, countdown and
        // intercept rules all apply.
        buttonView.performClick();
    }

    /**
     * The confirm variants pass true, so success plays ConfirmAnimation and calls
     * listener.onSuccess only from its completion runnable.
     */
    public void setConfirmPhoneAction(final int icon, final int messageId, final int processingMessageId,
                                      final OnPhoneActionListener listener) {
        setPhoneAction0(icon, getContext().getString(messageId), null, getContext().getString(processingMessageId), true, listener);
    }

    /**
     * The delayed variants use the processing message twice: as the countdown text and as the
     * progress label.
     */
    public void setDelayedConfirmPhoneAction(final int icon, final int messageId, final int processingMessageId,
                                             final OnPhoneActionListener listener) {
        setPhoneAction0(icon, getContext().getString(messageId), getContext().getString(processingMessageId), getContext().getString(processingMessageId),
                true, listener);
    }

    public void setDelayedConfirmPhoneAction(final int icon, final String message, final String processingMessage,
                                             final OnPhoneActionListener listener) {
        setPhoneAction0(icon, message, processingMessage, processingMessage, true, listener);
    }

    public void setPhoneAction(final int icon, final int messageId, final int processingMessageId,
                               final OnPhoneActionListener listener) {
        setPhoneAction0(icon, getContext().getString(messageId), null, getContext().getString(processingMessageId), false, listener);
    }

    public void setDelayedPhoneAction(final int icon, final int messageId, final int processingMessageId,
                                      final OnPhoneActionListener listener) {
        setPhoneAction0(icon, getContext().getString(messageId), getContext().getString(processingMessageId), getContext().getString(processingMessageId),
                false, listener);
    }

    public void setDelayedPhoneAction(final int icon, final String message, final String processingMessage,
                                      final OnPhoneActionListener listener) {
        setPhoneAction0(icon, message, processingMessage, processingMessage, false, listener);
    }

    /**
     * Builds the wrapper that all phone setters share. The arguments are captured as finals, so
     * the callback can rebuild exactly the same button later.
     */
    private void setPhoneAction0(final int icon, final String message, final String delayMessage, final String processingMessage, final boolean confirm,
                                 final OnPhoneActionListener listener) {
        setAction(icon, message, delayMessage, new OnActionListener() {

            @Override
            public boolean onInterceptDelay() {
                return listener.onInterceptDelay();
            }

            @Override
            public void onClick() {
                // setProgressAction installs a null listener, so taps are ignored while the phone
                // request is pending, until a callback restores the action.
                setProgressAction(icon, processingMessage);
                listener.onExecute(new PhoneActions.PhoneActionCallback() {

                    // restores the button to its action state after the phone has answered
                    private void setEnabled() {
                        // Re-entering setPhoneAction0 replaces the progress state with a new
                        // wrapper, so the button can be used again.
                        setPhoneAction0(icon, message, delayMessage, processingMessage, confirm, listener);
                    }

                    @Override
                    public void onSuccess() {
                        // If the hosting Activity is destroyed, the button is neither restored nor
                        // is the listener told of the result; the same guard repeats in onTimeout
                        // and onFail.
                        if(getContext() instanceof Activity && ((Activity)getContext()).isDestroyed())
                            return;
                        setEnabled();
                        if(confirm)
                            ConfirmAnimation.showSuccess(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess();
                                }
                            });
                        else
                            listener.onSuccess();
                    }

                    @Override
                    public void onTimeout() {
                        if(getContext() instanceof Activity && ((Activity)getContext()).isDestroyed())
                            return;
                        setEnabled();
                        Toast.makeText(getContext(), R.string.action_timeout, Toast.LENGTH_SHORT).show();
                        listener.onTimeout();
                    }

                    @Override
                    public void onFail(String error) {
                        if(getContext() instanceof Activity && ((Activity)getContext()).isDestroyed())
                            return;
                        setEnabled();
                        // A null error falls back to the R.string.failed text formatted with the
                        // action's message.
                        Toast.makeText(getContext(), error == null ? getResources().getString(R.string.failed, message) : error, Toast.LENGTH_SHORT).show();
                        listener.onFail(error);
                    }
                });
            }
        });
    }

    /**
     * Shows the spinner with no listener and no delay, giving a disabled, busy button.
     */
    public void setProgressAction(final int icon, final String text) {
        setAction0(icon, text, 0, null, 0, false, true, null);
    }

    /**
     * Value style: the form background is set to 0 and a stroked, tinted bullet is used instead of
     * a filled one.
     */
    public void setValueAction(final int icon, final String message, final OnActionListener listener) {
        setAction0(icon, message, 0, null, 0, true, false, listener);
    }

    public void setDisabledValueAction(final int icon, final String message) {
        setAction0(icon, message, 0, null, 0, true, false, null);
    }

    /**
     * Null listener and null delay text give a grey, untappable button.
     */
    public void setDisabledAction(int icon, int messageId) {
        setAction(icon, getResources().getString(messageId), null, null);
    }

    public void setDisabledAction(int icon, String message) {
        setAction(icon, message, null, null);
    }

    public void setOkAction(int messageId, OnActionListener listener) {
        setOkAction(getResources().getString(messageId), null, listener);
    }

    public void setOkAction(String message, OnActionListener listener) {
        setOkAction(message, null, listener);
    }

    public void setOkAction(String message, String delayMessage, OnActionListener listener) {
        setAction(R.drawable.action_check, message, delayMessage, listener);
    }

    public void setOkAction(int messageId, int delayMessageId, OnActionListener listener) {
        setAction(R.drawable.action_check, messageId, delayMessageId, listener);
    }

    public void setAction(int icon, int messageId, OnActionListener listener) {
        setAction(icon, getResources().getString(messageId), null, listener);
    }

    public void setAction(int iconId, int messageId, int delayMessageId, OnActionListener listener) {
        setAction(iconId, getResources().getString(messageId), getResources().getString(delayMessageId), listener);
    }

    public void setAction(int icon, String message, OnActionListener listener) {
        setAction(icon, message, null, listener);
    }

    /**
     * Default countdown: cancel icon and 2000 ms. It only takes effect when delayMessage is
     * non-null.
     */
    public void setAction(int icon, String message, String delayMessage, OnActionListener listener) {
        setAction(icon, message, R.drawable.action_cancel, delayMessage, 2000L, listener);
    }

    // darkens the color by scaling its HSV value
    private static int getPressedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(hsv);
    }

    public void setAction(int icon, String message, int delayIconId, String delayMessage, long delayTotalMs, OnActionListener listener) {
        setAction0(icon, message, delayIconId, delayMessage, delayTotalMs, false, false, listener);
    }

    /**
     * Every setter ends here and replaces all state: listener, delay text, background, progress
     * visibility and delay icon and duration. The confirmation layout is always hidden afterwards,
     * and a running countdown stops.
     */
    private void setAction0(int icon, String message, int delayIconId, String delayMessage, long delayTotalMs,
                            boolean value, boolean progress, OnActionListener listener) {
        this.listener = listener;
        this.delayText = delayMessage;
        text = message;
        buttonView.setText(message);
        // Four background cases follow: value or plain style, each disabled (null listener) or
        // tappable.
        if(value) {
            setFormBackgroundColor(0);

            if (listener == null) {

                // The disabled value bullet gets border color 0, so its stroke is invisible and
                // only the tinted icon shows.
                buttonBackground = new StateListDrawable();
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(), 0,
                                AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value), icon, false));
            } else {
                buttonBackground = new StateListDrawable();
                // The pressed state is added first because StateListDrawable uses the first
                // matching entry, and the empty state set added next matches every state.
                buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                        new BulletWithIconDrawable(getContext(), AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value_border),
                                AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value),
                                icon, true));
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(),AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value_border),
                                AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_value), icon, false));
            }
        } else {
            setFormBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_panel));
            if (listener == null) {

                buttonBackground = new StateListDrawable();
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(), AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled), icon));
            } else {
                buttonBackground = new StateListDrawable();
                // The pressed color is the theme's pressed color darkened by a further 20% through
                // getPressedColor.
                buttonBackground.addState(new int[]{android.R.attr.state_pressed},
                        new BulletWithIconDrawable(getContext(), getPressedColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_pressed)), icon));
                buttonBackground.addState(new int[]{},
                        new BulletWithIconDrawable(getContext(), AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action), icon));
            }
        }
        buttonView.setBackground(buttonBackground);
        progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        // The progress and value setters pass 0 here, which leaves no image; their delay text is
        // null, so the layout never shows anyway.
        delayedConfirmationImageView.setImageResource(delayIconId);
        // Those same setters pass 0 ms, which is harmless because a countdown needs delayText.
        delayedConfirmationView.setTotalTimeMs(delayTotalMs);
        delayedConfirmationLayout.setVisibility(View.GONE);
        // A countdown of the earlier action stops with its layout.
        isDelaying = false;
        delayedConfirmationView.reset();
    }

    /**
     * The button's background is dropped so the confirmation layout is visible behind the delay
     * text.
     */
    private void showDelayedConfirmationView() {
        buttonView.setText(delayText);
        buttonView.setBackgroundColor(Color.TRANSPARENT);
        delayedConfirmationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the label and background saved by setAction0; it is called from every exit of a
     * countdown.
     */
    private void hideDelayedConfirmationView() {
        buttonView.setText(text);
        buttonView.setBackground(buttonBackground);
        delayedConfirmationLayout.setVisibility(View.GONE);
    }

    @UserClass
    private static class BulletWithIconDrawable extends Drawable {
        private Paint bulletPaint;
        private Drawable iconDrawable;
        private Context context;

        public BulletWithIconDrawable(Context context, int color, int iconId) {
            // Three-argument form: a filled circle and no tint, because tint 0 skips the filter.
            this(context, color, 0, iconId, true);
        }

        public BulletWithIconDrawable(Context context, int color, int tintColor, int iconId, boolean fill) {
            this.context = context;
            bulletPaint = new Paint();
            bulletPaint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
            if(!fill) {
                // A stroke width equal to density gives a 1 dp outline in pixels.
                bulletPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
            }
            bulletPaint.setColor(color);
            bulletPaint.setAntiAlias(true);
            iconDrawable = context.getResources().getDrawable(iconId);
            if (tintColor != 0) {
                // SRC_IN keeps only the icon's shape and paints it entirely in the tint color.
                iconDrawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            float dp = context.getResources().getDisplayMetrics().density;
            float size = 46 * dp;
            float iconSize = 20 * dp;
            float heightFactor = getBounds().height() / 2.0f;
            canvas.drawCircle(heightFactor, heightFactor, size / 2, bulletPaint);
            iconDrawable.setBounds((int) (heightFactor - iconSize / 2 ), (int) (heightFactor - iconSize / 2),
                    (int) (heightFactor + iconSize / 2), (int) (heightFactor + iconSize / 2));
            iconDrawable.draw(canvas);
        }

        /**
         * The empty body means alpha passed to this drawable has no effect on what draw paints;
         * the same is true of setColorFilter below.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Translucent because the circle leaves the rest of the bounds uncovered.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
