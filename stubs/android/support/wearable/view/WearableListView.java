/*
 * Stand-in for the Wear support library's WearableListView (not served by any registry): a small
 * working replacement with the members this project calls. A vertical RecyclerView whose first and
 * last items can reach the centre, which settles the nearest item on the centre after a scroll,
 * tells item views implementing OnCenterProximityListener whether they are the centre item,
 * reports taps on the centre item (and above the first item) to a ClickListener, and reports
 * scrolling to its own OnScrollListeners.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WearableListView extends RecyclerView {

    /** A list item's view holder. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Base class of the adapters of this list. */
    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    /** Taps on the list. */
    public interface ClickListener {
        /** The centre item was tapped. */
        void onClick(ViewHolder viewHolder);

        /** The empty region above the first item was tapped. */
        void onTopEmptyRegionClick();
    }

    /** Implemented by item views that want to know whether they are the centre item. */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    /** Scrolling of the list. */
    public interface OnScrollListener {
        /** The list scrolled by the given number of pixels. */
        void onScroll(int scroll);

        /** The list's scroll offset from its top is now the given number of pixels. */
        void onAbsoluteScrollChange(int scroll);

        /** One of RecyclerView's SCROLL_STATE_* values. */
        void onScrollStateChanged(int scrollState);

        /** The adapter position of the centre item changed. */
        void onCentralPositionChanged(int centralPosition);
    }

    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final Map<View, Boolean> centerStates = new HashMap<>();
    private ClickListener clickListener;
    private int centralPosition = NO_POSITION;
    private boolean snapping;
    private boolean tapping;
    private float downX;
    private float downY;
    private int touchSlop;

    public WearableListView(Context context) {
        this(context, null);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setLayoutManager(new LinearLayoutManager(context));
        addItemDecoration(new CenterEdgeItemDecoration());
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int offset = computeVerticalScrollOffset();
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScroll(dy);
                    listener.onAbsoluteScrollChange(offset);
                }
                updateCenter(true);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                    listener.onScrollStateChanged(newState);
                }
                if (newState == SCROLL_STATE_IDLE) {
                    settleOnCenter();
                } else if (newState == SCROLL_STATE_DRAGGING) {
                    snapping = false;
                }
            }
        });
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Reported afresh when it comes back.
                centerStates.remove(view);
            }
        });
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    public ViewHolder getChildViewHolder(View child) {
        return (ViewHolder) super.getChildViewHolder(child);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        centralPosition = NO_POSITION;
        super.setAdapter(adapter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateItemDecorations();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCenter(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean tap = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that stops a running scroll is not a tap.
                tapping = getScrollState() == SCROLL_STATE_IDLE;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop
                        || Math.abs(ev.getY() - downY) > touchSlop) {
                    tapping = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                tap = tapping;
                tapping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
            default:
                break;
        }
        boolean handled = super.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        if (tap) {
            // After RecyclerView's own ACTION_UP, which stops any scroll (the tap's scroll to the centre too).
            onTap(ev.getX(), ev.getY());
        }
        return handled;
    }

    private void onTap(float x, float y) {
        View center = findCenterChild();
        View child = findChildViewUnder(x, y);
        if (child != null) {
            if (child == center) {
                if (clickListener != null) {
                    clickListener.onClick(getChildViewHolder(child));
                }
            } else {
                // Another item: bring it to the centre.
                smoothScrollBy(0, centerOffset(child));
            }
            return;
        }
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAdapterPosition(getChildAt(i)) == 0) {
                first = getChildAt(i);
            }
        }
        if (getChildCount() == 0 || (first != null && y < first.getTop())) {
            if (clickListener != null) {
                clickListener.onTopEmptyRegionClick();
            }
        }
    }

    /** After a scroll ends, scrolls the nearest item onto the centre (once per scroll). */
    private void settleOnCenter() {
        if (snapping) {
            snapping = false;
            return;
        }
        View center = findCenterChild();
        if (center != null && centerOffset(center) != 0) {
            snapping = true;
            smoothScrollBy(0, centerOffset(center));
        }
    }

    private int centerOffset(View child) {
        int listCenter = getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        return (child.getTop() + child.getBottom()) / 2 - listCenter;
    }

    private View findCenterChild() {
        View center = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(centerOffset(child));
            if (distance < best) {
                best = distance;
                center = child;
            }
        }
        return center;
    }

    /** Tells item views whether they are the centre item, and listeners the centre position. */
    private void updateCenter(boolean animate) {
        View center = findCenterChild();
        if (center == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean isCenter = child == center;
            Boolean was = centerStates.get(child);
            if (was == null || was != isCenter) {
                centerStates.put(child, isCenter);
                if (child instanceof OnCenterProximityListener) {
                    OnCenterProximityListener listener = (OnCenterProximityListener) child;
                    boolean animateChange = animate && was != null;
                    if (isCenter) {
                        listener.onCenterPosition(animateChange);
                    } else {
                        listener.onNonCenterPosition(animateChange);
                    }
                }
            }
        }
        int position = getChildAdapterPosition(center);
        if (position != NO_POSITION && position != centralPosition) {
            centralPosition = position;
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onCentralPositionChanged(position);
            }
        }
    }
}
