/*
 * A LinearLayout that passes its context, window attachment and window insets to the shared
 * WatchLayout helper, then calls the onApplyWatchLayout hook so subclasses can adjust. Its screen
 * queries read static WatchLayout fields or the current display metrics.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

@UserClass
public class WearLinearLayout extends LinearLayout {

    public WearLinearLayout(Context context) {
        super(context);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WearLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor calls this, so WatchLayout gets the context whichever constructor inflation
     * uses.
     */
    private void init() {
        WatchLayout.init(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        // The hook runs after WatchLayout has processed this view, so subclasses see updated
        // values.
        onApplyWatchLayout();
    }


    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // WatchLayout receives the insets returned by super, but the caller gets back the original
        // insets.
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        return insets;
    }

    // Hook for subclasses, called after the watch layout has been updated
    protected void onApplyWatchLayout(){
    }



    public boolean isRoundWatch(){
        // Static value, shared by every instance.
        return WatchLayout.isRoundWatch;
    }

    public int getFullWatchScreenHeight(){
        return WatchLayout.fullWatchScreenHeight;
    }

    public int getFullWatchScreenWidth(){
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public int getVisibleWatchScreenHeight(){
        return getContext().getResources().getDisplayMetrics().heightPixels;
    }



}
