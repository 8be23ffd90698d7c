/*
 * Stand-in for the Wear support library's WearableRecyclerView (not served by any registry): a
 * small working replacement with the members this project calls. A vertical RecyclerView that
 * hands every child to its OffsettingHelper after each layout and scroll, and can let its first
 * and last items scroll to the vertical centre.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class WearableRecyclerView extends RecyclerView {

    /** Adjusts a child (position, scale, alpha...) for where it is in the list. */
    public abstract static class OffsettingHelper {
        public abstract void updateChild(View child, WearableRecyclerView parent);
    }

    private final CenterEdgeItemDecoration centerEdgeDecoration = new CenterEdgeItemDecoration();
    private OffsettingHelper offsettingHelper;
    private boolean centerEdgeItems;

    public WearableRecyclerView(Context context) {
        this(context, null);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new OffsettingLayoutManager(context));
    }

    public void setOffsettingHelper(OffsettingHelper helper) {
        offsettingHelper = helper;
        requestLayout();
    }

    /** Whether the first and last items can be scrolled to the vertical centre. */
    public void setCenterEdgeItems(boolean center) {
        if (center == centerEdgeItems) {
            return;
        }
        centerEdgeItems = center;
        if (center) {
            addItemDecoration(centerEdgeDecoration);
        } else {
            removeItemDecoration(centerEdgeDecoration);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (centerEdgeItems) {
            invalidateItemDecorations();
        }
    }

    private void updateChildren() {
        if (offsettingHelper == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            offsettingHelper.updateChild(getChildAt(i), this);
        }
    }

    /** A vertical LinearLayoutManager that offsets the children once they are placed. */
    private final class OffsettingLayoutManager extends LinearLayoutManager {
        OffsettingLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);
            updateChildren();
        }

        @Override
        public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
                RecyclerView.State state) {
            int scrolled = super.scrollVerticallyBy(dy, recycler, state);
            updateChildren();
            return scrolled;
        }
    }
}
