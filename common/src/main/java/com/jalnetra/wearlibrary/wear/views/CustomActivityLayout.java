/*
 * Holds the content view of a screen over the theme background color and turns the background
 * black in ambient mode. Each setContentView call replaces the current children, so the view last
 * set is the only child.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

@UserClass
public class CustomActivityLayout extends FrameLayout implements AmbientView {

    public CustomActivityLayout(Context context) {
        super(context);
        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CustomActivityLayout(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @MethodMetadata(method = 2424457979612270305L)
    private void init() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr
                .app_theme_background));
    }

    /**
     * The layout is inflated with no parent, so the layout attributes on its root are ignored. The
     * overload below then stretches it to fill this frame.
     */
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v = inflater.inflate(layoutResID, null);

        setContentView(v);
    }

    /**
     * All existing children are removed first, so each call replaces the previous content instead
     * of stacking on top of it.
     */
    public void setContentView(View view) {
        removeAllViews();
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * The background is black while ambient. Leaving ambient reads the theme color again, the same
     * way init sets it.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onExitAmbient() {
        setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr
                .app_theme_background));
    }

    @Override
    public void onUpdateAmbient() {

    }
}
