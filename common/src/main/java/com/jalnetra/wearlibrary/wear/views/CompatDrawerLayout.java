/*
 * Wearable drawer layout whose only change from its superclass is how it handles insets; the
 * constructors just delegate.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.wearable.view.drawer.WearableDrawerLayout;
import android.util.AttributeSet;
import android.view.WindowInsets;

import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class CompatDrawerLayout extends WearableDrawerLayout {

    public CompatDrawerLayout(Context context) {
        super(context);
    }

    public CompatDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompatDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CompatDrawerLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    // Insets are passed through without being applied to this layout
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The insets come back unconsumed, so the default dispatch still passes them on to this
        // layout's children, while the superclass's own inset handling is skipped.
        return insets;
    }
    
}
