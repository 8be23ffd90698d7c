/*
 * Builds a round, theme-coloured image button and pins it to the bottom end of the activity's
 * content frame with a margin. The constructor styles the button, while create sizes and places
 * it, using dp to turn density-independent units into pixels.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.jalnetra.wearlibrary.R;

/**
 * A round button floating at the bottom right corner of an activity, over its content. create adds
 * it hidden; the caller shows it.
 */
public class FloatingActionButton extends ImageButton
{
    private static final int SIZE_DP   = 56;
    private static final int MARGIN_DP = 16;

    public static FloatingActionButton create(Activity activity, int icon, View.OnClickListener clickListener)
    {
        FloatingActionButton button = new FloatingActionButton(activity);
        button.setImageResource(icon);
        button.setOnClickListener(clickListener);
        button.setVisibility(View.GONE);

        // At density 2, 56 dp gives a 112 px square.
        int size = button.dp(SIZE_DP);
        // END puts the button on the right in left-to-right layouts and on the left in
        // right-to-left ones.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        int margin = button.dp(MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
        return button;
    }

    public FloatingActionButton(Context context)
    {
        super(context);
        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        TypedArray attributes = context.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        // The given colour is used when the theme has no colorAccent.
        background.getPaint().setColor(attributes.getColor(0, 0xFF448AFF));
        // Recycling hands the array back to the pool, so it must not be read after this.
        attributes.recycle();
        setBackground(background);
        setElevation(dp(6));
        setScaleType(ScaleType.CENTER);
    }

    private int dp(int dp)
    {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
