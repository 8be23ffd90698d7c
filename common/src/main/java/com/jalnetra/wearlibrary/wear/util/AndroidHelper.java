/*
 * Static helpers for view layout and gesture state. Most methods convert dp to pixels by
 * multiplying by the display density and truncating to int. Each single-side setter rewrites only
 * one side and keeps the other three values. The margin helpers cast the layout params to
 * MarginLayoutParams, so they fail with ClassCastException unless the view's params are of that
 * type. isDismissSwiping reports whether a swipe-to-dismiss gesture is under way.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;

public class AndroidHelper {

    public static void setPaddingDp(View view, float left, float top, float right, float bottom) {
        // At density 2.0, 4.5 dp gives 9 px; at density 1.5, 5 dp gives 7.5, truncated to 7.
        float d = view.getResources().getDisplayMetrics().density;
        view.setPadding((int) (left * d), (int) (top * d), (int) (right * d), (int) (bottom * d));
    }

    public static void setPaddingTopDp(View view, float dp) {
        float d = view.getResources().getDisplayMetrics().density;
        // The other three sides are read back from the view, so only the top padding changes.
        view.setPadding(view.getPaddingLeft(), (int) (dp * d), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottomDp(View view, float dp) {
        float d = view.getResources().getDisplayMetrics().density;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), (int) (dp * d));
    }

    public static void setPaddingRightDp(View view, float dp) {
        float d = view.getResources().getDisplayMetrics().density;
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), (int) (dp * d), view.getPaddingBottom());
    }

    public static void setPaddingLeftDp(View view, float dp) {
        float d = view.getResources().getDisplayMetrics().density;
        view.setPadding((int) (dp * d), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    /**
     * Takes raw pixels, with no density scaling, unlike the Dp helpers.
     */
    public static void setLayoutHeightPixels(View view, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        // Setting the params again makes the view re-lay itself out; changing the field alone
        // would not.
        view.setLayoutParams(layoutParams);
    }

    public static void setLayoutSizeDp(View view, float width, float height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        float d = view.getResources().getDisplayMetrics().density;
        layoutParams.width = (int) (width * d);
        layoutParams.height = (int) (height * d);
        view.setLayoutParams(layoutParams);
    }

    public static void setLayoutMarginsDp(View view, float left, float top, float right, float bottom) {
        // The cast requires the view's layout params to come from a parent that supports margins.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float d = view.getResources().getDisplayMetrics().density;
        layoutParams.setMargins((int) (left * d), (int) (top * d), (int) (right * d), (int) (bottom * d));
        view.setLayoutParams(layoutParams);
    }

    public static void setLayoutMarginTopDp(View view, float dp) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float d = view.getResources().getDisplayMetrics().density;
        layoutParams.topMargin = (int) (dp * d);
        view.setLayoutParams(layoutParams);
    }

    public static void setLayoutMarginRightDp(View view, float dp) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float d = view.getResources().getDisplayMetrics().density;
        layoutParams.rightMargin = (int) (dp * d);
        view.setLayoutParams(layoutParams);
    }

    public static void setLayoutMarginLeftDp(View view, float dp) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float d = view.getResources().getDisplayMetrics().density;
        layoutParams.leftMargin = (int) (dp * d);
        view.setLayoutParams(layoutParams);
    }


    public static boolean isDismissSwiping(View view) {
        // A finishing activity counts as dismissing, so callers behave as if a swipe were in
        // progress.
        if(view.getContext() instanceof Activity && ((Activity)view.getContext()).isFinishing())
            return true;

        // Walk up to the framework's swipe-to-dismiss layout and read its private swiping flag
        ViewParent parent = view.getParent();
        while (parent != null) {
            try {
                // The layout is matched by its class name string because the class is internal and
                // cannot be referenced directly.
                if (parent.getClass().getName().equals("com.android.internal.widget.SwipeDismissLayout")) {
                    Field field = parent.getClass().getDeclaredField("mSwiping");
                    field.setAccessible(true);
                    return (boolean) field.get(parent);
                }
            } catch (Exception e) {}

            // If a parent's reflective lookup throws, the exception is swallowed and the walk
            // continues with that parent's parent.
            parent = parent.getParent();
        }

        // Reaching the root without finding the layout means no swipe is under way.
        return false;
    }
}
