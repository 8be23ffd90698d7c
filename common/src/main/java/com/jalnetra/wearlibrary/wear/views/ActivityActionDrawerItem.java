/*
 * Binds one action-drawer menu item to an action. The setters choose an icon, a title and a
 * listener, tint the icon with the drawer colour or a disabled theme colour, and register the item
 * with the drawer as its favorite icon. A menu click goes through click() and startClick(), which
 * run the listener either at once or after a delay overlay, closing the action menu first. Phone
 * actions wrap an OnPhoneActionListener in an OnActionListener. It shows a processing overlay,
 * calls onExecute, turns the callback result into hiding the overlay, a toast or a confirmation
 * animation, and then forwards the result to the same listener.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.OverlayActionAnimation;

/**
 * The context, drawer and menu item are fixed at construction. Each setter call replaces both
 * listener and delayText, so the item keeps only the last action configured.
 */
@UserClass
public class ActivityActionDrawerItem {
    @FieldMetadata(field = 512866376593478848L)
    private final ActivityDrawer activityDrawer;
    @FieldMetadata(field = -3140764069213761164L)
    private final MenuItem menuItem;
    @FieldMetadata(field = -500690428208653291L)
    private final Context context;
    @FieldMetadata(field = -2556373462240812960L)
    private OnActionListener listener;
    // String resource shown while the action is delayed; 0 runs the action immediately
    @FieldMetadata(field = 2722911656333334444L)
    private int delayText;

    public ActivityActionDrawerItem(Context context, ActivityDrawer activityDrawer, MenuItem menuItem) {
        this.activityDrawer = activityDrawer;
        this.menuItem = menuItem;
        this.context = context;
    }

    /**
     * Passes a null listener, so click() ignores the item. The icon is tinted with the theme's
     * app_theme_action_disabled colour instead of the drawer colour.
     */
    public void setDisabledAction(int iconId, int actionNameId) {
        setAction0(iconId, context.getResources().getString(actionNameId), 0, true, null);
    }

    /**
     * The four phone setters differ only in two arguments to setPhoneAction0: the Delayed ones
     * also pass messageId as the delay text, and the Confirm ones ask for a success animation. For
     * example, setDelayedConfirmPhoneAction(icon, name, msg, l) passes delayMessageId = msg and
     * needConfirm = true.
     */
    public void setPhoneAction(int iconId, int actionNameId, int messageId, OnPhoneActionListener phoneExecuteListener) {
        setPhoneAction0(iconId, actionNameId, 0, messageId, false, phoneExecuteListener);
    }

    public void setConfirmPhoneAction(int iconId, int actionNameId, int messageId, OnPhoneActionListener phoneExecuteListener) {
        setPhoneAction0(iconId, actionNameId, 0, messageId, true, phoneExecuteListener);
    }

    public void setDelayedConfirmPhoneAction(int iconId, int actionNameId, int messageId, OnPhoneActionListener phoneExecuteListener) {
        setPhoneAction0(iconId, actionNameId, messageId, messageId, true, phoneExecuteListener);
    }

    public void setDelayedPhoneAction(int iconId, int actionNameId, int messageId, OnPhoneActionListener phoneExecuteListener) {
        setPhoneAction0(iconId, actionNameId, messageId, messageId, false, phoneExecuteListener);
    }

    /**
     * delayMessageId becomes delayText, where 0 means no delay, while messageId is the text of the
     * processing overlay shown during execution. The action name is resolved once for the title
     * and again by id in onFail.
     */
    @MethodMetadata(method = -2882818916428669507L)
    private void setPhoneAction0(int iconId, final int actionNameId, int delayMessageId, final int messageId, boolean needConfirm, final OnPhoneActionListener phoneExecuteListener) {
        setAction0(iconId, context.getResources().getString(actionNameId), delayMessageId, false, new OnActionListener() {
            @Override
            @MethodMetadata(method = 6131524550573723861L)
            public boolean onInterceptDelay() {
                // Interception is delegated unchanged, so the phone listener can veto both delayed
                // and immediate runs.
                return phoneExecuteListener.onInterceptDelay();
            }

            @Override
            @MethodMetadata(method = 839096823447555472L)
            public void onClick() {
                // The processing overlay is shown before onExecute, so it is already up even if
                // the callback answers at once. Each callback hides it again unless the activity
                // has been destroyed.
                OverlayActionAnimation.showProcessing(context, iconId, messageId);
                phoneExecuteListener.onExecute(new PhoneActions.PhoneActionCallback() {
                    @Override
                    @MethodMetadata(method = -1911832937735607747L)
                    public void onSuccess() {
                        // A result arriving after the hosting Activity is destroyed is dropped:
                        // the overlay is not hidden, no toast is shown, and the phone listener is
                        // not notified. A non-Activity context never takes this early return.
                        if (context instanceof Activity && ((Activity) context).isDestroyed())
                            return;

                        hideOverlay();

                        // With needConfirm, the listener's onSuccess is handed to
                        // ConfirmAnimation.showSuccess as a Runnable rather than called here.
                        if (needConfirm)
                            ConfirmAnimation.showSuccess(context, new Runnable() {
                                @Override
                                @MethodMetadata(method = 1354905139795823880L)
                                public void run() {
                                    phoneExecuteListener.onSuccess();
                                }
                            });
                        else
                            phoneExecuteListener.onSuccess();
                    }

                    @Override
                    @MethodMetadata(method = -1967375980964360559L)
                    public void onTimeout() {
                        if (context instanceof Activity && ((Activity) context).isDestroyed())
                            return;

                        hideOverlay();
                        // The timeout toast uses a fixed string resource, then the listener's own
                        // onTimeout runs.
                        Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
                        phoneExecuteListener.onTimeout();
                    }

                    @Override
                    @MethodMetadata(method = -375847464608546712L)
                    public void onFail(String errorMessage) {
                        if (context instanceof Activity && ((Activity) context).isDestroyed())
                            return;

                        hideOverlay();
                        // A null errorMessage falls back to the failed format string filled with
                        // the name resolved from actionNameId. The null is still forwarded to the
                        // listener's onFail.
                        Toast.makeText(context, errorMessage != null ? errorMessage : context.getResources().getString(R.string.failed, context.getResources().getString(actionNameId)), Toast.LENGTH_SHORT).show();
                        phoneExecuteListener.onFail(errorMessage);
                    }

                    @MethodMetadata(method = 1734702425395518688L)
                    private void hideOverlay() {
                        OverlayActionAnimation.hide(context);
                    }
                });
            }
        });
    }

    public void setAction(int iconId, String actionName, OnActionListener actionListener) {
        setAction0(iconId, actionName, 0, false, actionListener);
    }

    public void setAction(int iconId, int actionNameId, OnActionListener actionListener) {
        setAction0(iconId, context.getResources().getString(actionNameId), 0, false, actionListener);
    }

    public void setDelayedAction(int iconId, int actionNameId, int messageId, OnActionListener actionListener) {
        setAction0(iconId, context.getResources().getString(actionNameId), messageId, false, actionListener);
    }

    /**
     * Fields are written before the menu item is touched, so a later click reads the new listener
     * and delay text. The drawer receives this item itself together with the icon id and the
     * disabled flag.
     */
    @MethodMetadata(method = -1579555529411392113L)
    private void setAction0(int iconId, String actionName, int messageId, boolean disabled, OnActionListener actionListener) {
        listener = actionListener;
        delayText = messageId;

        activityDrawer.setFavoriteIcon(this, iconId, disabled);

        // The tint colour is the disabled theme attribute when disabled, otherwise whatever colour
        // the drawer reports.
        Drawable drawable = getTintedDrawable(context, iconId,
                disabled ? AndroidHelper.getThemeColor(context, R.attr.app_theme_action_disabled) : activityDrawer.getDrawerColor());
        menuItem.setTitle(actionName)
                .setIcon(drawable)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    @MethodMetadata(method = 5218754021247671784L)
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returning true tells the menu the click was handled.
                        click();
                        return true;
                    }
                });
    }

    /**
     * Returns a drawable tinted with SRC_IN, which keeps the icon's alpha shape and fills it with
     * iconColor. Bitmap drawables are rewrapped in a new BitmapDrawable around the same bitmap
     * before filtering. Any drawable type other than bitmap or vector comes back untinted.
     */
    @MethodMetadata(method = -5473353215122197360L)
    private static Drawable getTintedDrawable(Context context, int drawableRes, int iconColor) {
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(drawableRes);

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable coloredDrawable = new BitmapDrawable(((BitmapDrawable) drawable).getBitmap());
            coloredDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

            return coloredDrawable;
        }

        // Vector drawables are rendered into a bitmap before the tint is applied
        if (drawable instanceof VectorDrawable) {
            VectorDrawable vectorDrawable = (VectorDrawable) drawable;

            // The ARGB_8888 bitmap takes the vector's intrinsic size. setBounds must cover it,
            // because a drawable draws only within its bounds.
            Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);

            drawable = new BitmapDrawable(bitmap);
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        return drawable;
    }

    /**
     * onInterceptDelay returning true cancels the click entirely in both paths of startClick.
     * onClick runs after the menu has been closed.
     */
    public interface OnActionListener {
        boolean onInterceptDelay();
        void onClick();
    }

    /**
     * Extending PhoneActionCallback lets the same listener receive onSuccess, onTimeout and onFail
     * after this class has handled the overlay and toasts.
     */
    public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback{
        boolean onInterceptDelay();
        void onExecute(PhoneActions.PhoneActionCallback callback);
    }

    /**
     * A click with no listener, as after setDisabledAction or before any setter, does nothing.
     * startClick relies on this check, since it dereferences listener directly.
     */
    public void click() {
        if (listener != null)
            startClick();
    }

    @MethodMetadata(method = 338150950438491141L)
    private void startClick() {
        // Example: after setDelayedAction(icon, name, msg, l), delayText is msg, so a click shows
        // msg for 2000 ms and then closes the menu and calls l.onClick(). After setAction,
        // delayText is 0 and both happen at once.
        if (delayText != 0) {
            if (!listener.onInterceptDelay()) {
                // The delayed action runs only after a 2000 ms overlay with a cancel icon. The
                // listener field is read when the runnable fires, so a listener set during the
                // delay is the one that runs, and none runs once the item has been disabled.
                OverlayActionAnimation.showDelayedAction(context, R.drawable.action_cancel, delayText, 2000, new Runnable() {
                    @Override
                    @MethodMetadata(method = 2255117288389143672L)
                    public void run() {
                        // The menu is closed inside the runnable rather than when the overlay is
                        // shown.
                        activityDrawer.closeActionMenu();
                        if (listener != null) {
                            listener.onClick();
                        }
                    }
                });
            }
        }
        else {
            if (!listener.onInterceptDelay()) {
                // Closing the menu before onClick keeps the same order as the delayed path.
                activityDrawer.closeActionMenu();
                listener.onClick();
            }
        }
    }
}
