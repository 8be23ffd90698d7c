/*
 * A NestedScrollView that reports its vertical scroll offset to one optional listener on each
 * scroll change. It can also compute how far its single content child can scroll.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class ListenerNestedScrollView extends NestedScrollView {

    public interface OnScrollListener {
        void onScrollChanged(int yPos);
    }
    @FieldMetadata(field = 543943303904409048L)
    private OnScrollListener listener;

    public ListenerNestedScrollView(Context context) {
        super(context);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListenerNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    @Override
    @MethodMetadata(method = -44689377847145079L)
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Reports getScrollY() rather than the t argument, and calls the listener before the
        // superclass handles the change.
        if(listener != null) listener.onScrollChanged(getScrollY());
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * The range is the first child's height minus this view's height inside its padding, floored
     * at zero. For example, a 500-pixel child in a 320-pixel view with 10 pixels of top and bottom
     * padding gives 500 - 300 = 200. With no children the range is 0.
     */
    public int getScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            int childHeight = getChildAt(0).getHeight();
            int scrollViewHeight = getHeight() - getPaddingBottom() - getPaddingTop();
            scrollRange = Math.max(0, childHeight - scrollViewHeight);
        }
        return scrollRange;
    }
}
