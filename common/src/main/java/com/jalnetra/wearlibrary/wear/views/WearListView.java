/*
 * Turns raw touches on a WearableListView into click and long-click callbacks for the centered row
 * or the empty area above it, and reports changes of the centered item. onTouchEvent records the
 * down point and posts the longPressed runnable after the system long-press timeout. It cancels
 * that runnable when the finger moves too far, lifts or is cancelled, and after a long press it
 * swallows the up event. Short taps arrive through the framework ClickListener registered in init.
 * setListItems feeds a WearListViewAdpater and passes the centered item to onCenterItemChange,
 * which drops repeats of the same object. Ambient changes flip a flag and rebind rows.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.List;

/**
 * Custom WearableListView that reports click and long click events on the centered list item
 * as well as on the empty region above the list.
 */
@UserClass
public class WearListView extends WearableListView implements AmbientView {
    public interface OnItemClickListener<T> {
        void onTopEmptyRegionClick();
        void onItemClick(T item);

        void onTopEmptyRegionLongClick();
        void onItemLongClick(T item);
    }
    public interface OnCenterItemChangeListener<T> {
        void onCenterItemSelected(T item);
        void onCenterItemNotAvailable();
    }
    /**
     * Set to "" in every constructor, so the first center report differs from it and reaches the
     * listener, even when that report is null and maps to onCenterItemNotAvailable.
     */
    private Object lastCenterItem;
    private OnItemClickListener clickListener;
    private OnCenterItemChangeListener centerItemListener;
    private boolean isAmbient;
    private Runnable longPressed;
    private boolean wasLongPressed;
    private boolean centerViewClicked;
    private boolean topRegionClicked;
    private boolean isDown;
    /**
     * Squared movement limit in pixels, compared against squared distances in onTouchEvent so no
     * square root is needed.
     */
    private float distance2;
    private float downX;
    private float downY;

    public WearListView(Context context) {
        super(context);
        this.lastCenterItem = "";
        init();
    }

    public WearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.lastCenterItem = "";
        init();
    }

    public WearListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.lastCenterItem = "";
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // 100 * density² is (10dp)²; with density 2 this is 400, so a finger may drift up to 20 px
        // before the pending long press is cancelled.
        distance2 = 100 * density * density;
        longPressed = new Runnable() {
            @Override
            @MethodMetadata(method = -1822839420917215367L)
            public void run() {
                // Set before any dispatch so the following ACTION_UP is consumed even when no
                // listener is set or a dismiss swipe suppresses the callback.
                wasLongPressed = true;
                if (clickListener != null && !AndroidHelper.isDismissSwiping(WearListView.this)) {
                    // These flags come from the last ACTION_DOWN, which decided whether the press
                    // started on the center row or above it.
                    if (centerViewClicked) {
                        int centerViewIndex = findCenterViewIndex();
                        // The center is looked up again because the list may have scrolled during
                        // the timeout; with no child left, the long press is reported as a
                        // top-region long press.
                        if (centerViewIndex >= 0) {
                            View centerView = getChildAt(centerViewIndex);
                            WearableListView.ViewHolder viewHolder = getChildViewHolder(centerView);
                            Object item = getListAdapter().getItem(viewHolder.getPosition());
                            if (item != null) {
                                clickListener.onItemLongClick(item);
                            }
                        } else {
                            clickListener.onTopEmptyRegionLongClick();
                        }
                    } else if (topRegionClicked) {
                        clickListener.onTopEmptyRegionLongClick();
                    }
                }
            }
        };

        // Short taps use the framework's own detection; a long press stops these calls by
        // consuming the up event in onTouchEvent.
        setClickListener(new ClickListener() {
            @Override
            @MethodMetadata(method = -3551498391747412553L)
            public void onTopEmptyRegionClick() {
                if (clickListener != null) {
                    clickListener.onTopEmptyRegionClick();
                }
            }

            @Override
            @MethodMetadata(method = 271337930639447724L)
            public void onClick(ViewHolder viewHolder) {
                if (clickListener != null) {
                    WearListViewAdpater adapter = (WearListViewAdpater) getAdapter();
                    Object item = adapter.getItem(viewHolder.getPosition());
                    if (item != null) {
                        clickListener.onItemClick(item);
                    }
                }
            }
        });

        addOnScrollListener(new OnScrollListener() {
            @Override
            @MethodMetadata(method = 1165868916392757256L)
            public void onScroll(int i) {
            }

            @Override
            @MethodMetadata(method = 694289444571518805L)
            public void onAbsoluteScrollChange(int i) {
            }

            @Override
            @MethodMetadata(method = 705843942099821303L)
            public void onScrollStateChanged(int i) {
            }

            @Override
            @MethodMetadata(method = -477987188496442621L)
            public void onCentralPositionChanged(int i) {
                if (centerItemListener != null) {
                    // The framework gives the new central adapter position; the item there may be
                    // the null placeholder, which becomes onCenterItemNotAvailable.
                    onCenterItemChange(getListAdapter().getItem(i));
                }
            }
        });
    }

    @MethodMetadata(method = -4967156020540578513L)
    private void onCenterItemChange(Object item) {
        if (centerItemListener != null) {
            // Identity comparison: the same object reported again fires nothing, while an equal
            // but distinct object fires again.
            if (lastCenterItem != item) {
                lastCenterItem = item;
                if (item != null) {
                    centerItemListener.onCenterItemSelected(item);
                } else {
                    centerItemListener.onCenterItemNotAvailable();
                }
            }
        }
    }

    public <T> void setListItems(List<T> items) {
        if (!isNoChange(items)) {
            if (items.size() == 0) {
                // An empty list becomes a fixed-size list holding one null, so the adapter always
                // has one row and isNoChange can spot repeated empty updates.
                items = (List<T>) (List) Arrays.asList(new Object[]{null});
            }

            WearListViewAdpater<T> adapter = getListAdapter();
            adapter.setItems(items);
            int centerViewIndex = findCenterViewIndex();
            Object centerItem = getCenterItem();
            onCenterItemChange(centerItem); // Here we make sure to invoke the listener

            // When the list is getting smaller position might need to be readjusted: the centre
            // row still has its position in the old list.
            if (centerViewIndex >= 0 && getChildViewHolder(getChildAt(centerViewIndex)).getPosition() >= items.size()) {
                // items holds at least one element here, so the target index is never negative.
                scrollToPosition(items.size() - 1);
            }
        }
    }

    @MethodMetadata(method = 1079469420478294384L)
    private <T> boolean isNoChange(List<T> newItems) {
        WearListViewAdpater<T> adapter = getListAdapter();
        // Only the state "adapter holds just the null placeholder" combined with an empty or
        // single-null new list counts as unchanged; any other input, even an identical non-empty
        // list, is applied again.
        if (adapter.getItemCount() == 1 && adapter.getItem(0) == null) {
            if (newItems.size() == 0) {
                return true;
            }
            if (newItems.size() == 1 && newItems.get(0) == null) {
                return true;
            }
        }
        return false;
    }

    public <T> WearListViewAdpater<T> getListAdapter() {
        return (WearListViewAdpater<T>) getAdapter();
    }

    public <T> void setListAdapter(WearListViewAdpater<T> adapter) {
        // The adapter receives its view reference before it is attached.
        adapter.setListView(this);
        setAdapter(adapter);
    }

    /**
     * Returns null both when there are no child views and when the centered row holds the null
     * placeholder.
     */
    public <T> T getCenterItem() {
        int centerViewIndex = findCenterViewIndex();
        if (centerViewIndex >= 0) {
            View centerView = getChildAt(centerViewIndex);
            ViewHolder viewHolder = getChildViewHolder(centerView);
            return (T) getListAdapter().getItem(viewHolder.getPosition());
        }
        return null;
    }

    public View getCenterItemView() {
        int centerViewIndex = findCenterViewIndex();
        if (centerViewIndex >= 0) {
            return getChildAt(centerViewIndex);
        }
        return null;
    }

    /**
     * Invokes click event listener with passed item.
     *
     * @param item list item to be passed to clickListener. Passing null does nothing.
     */
    public <T> void clickItem(T item) {
        if (clickListener != null) {
            if (item != null) {
                clickListener.onItemClick(item);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener<?> listener) {
        this.clickListener = listener;
    }

    public void setOnCenterItemChangeListener(OnCenterItemChangeListener<?> listener) {
        this.centerItemListener = listener;
        // Reports the current center at once so a new listener starts with the present state,
        // unless it is the same object already in lastCenterItem.
        onCenterItemChange(getCenterItem());
    }

    @Override
    @MethodMetadata(method = -3881401975390821245L)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WatchLayout.onAttachedToWindow(this);
        onApplyWatchLayout();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
        onApplyWatchLayout();
        return insets;
    }

    @MethodMetadata(method = -634068568971173655L)
    private void onApplyWatchLayout() {

    }

    public boolean isRoundWatchLayout() {
        // Reads a static field of WatchLayout, so the value is shared by every view rather than
        // stored per list.
        return WatchLayout.isRoundWatch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int centerViewIndex = findCenterViewIndex();
            if (centerViewIndex >= 0) {
                View centerView = getChildAt(centerViewIndex);

                Rect hitRect = new Rect();
                centerView.getHitRect(hitRect);

                // getHitRect gives the child's bounds in this list's coordinates, the same space
                // as the event's x and y.
                centerViewClicked = hitRect.contains((int) ev.getX(), (int) ev.getY());
                // The top region counts only when the centered row is the first child and the
                // touch lies above that row.
                topRegionClicked = centerViewIndex == 0 && ev.getY() < hitRect.top;
                if (centerViewClicked || topRegionClicked) {
                    isDown = true;
                    wasLongPressed = false;
                    downX = ev.getX();
                    downY = ev.getY();
                    postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
                }
            } else {
                // With no child views, any down counts as a top-region press and arms the
                // long-press timer.
                topRegionClicked = true;
                isDown = true;
                wasLongPressed = false;
                downX = ev.getX();
                downY = ev.getY();
                postDelayed(longPressed, ViewConfiguration.getLongPressTimeout());
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Example at density 2: a move of (15, 15) px gives 225 + 225 = 450 > 400, so the
            // pending long press is cancelled.
            if (isDown && ((ev.getX() - downX) * (ev.getX() - downX) + (ev.getY() - downY) * (ev.getY() - downY) > distance2)) {
                isDown = false;
                removeCallbacks(longPressed);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isDown) {
                isDown = false;
                removeCallbacks(longPressed);
                if (wasLongPressed) { // Long press already invoked so must not invoke superclass implementation
                    return true;
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (isDown) {
                isDown = false;
                removeCallbacks(longPressed);
            }
        }

        // Every path except a consumed long press reaches the superclass, so scrolling and
        // short-tap detection keep working.
        return super.onTouchEvent(ev);
    }

    @MethodMetadata(method = -752709223426446280L)
    private int findCenterViewIndex() {
        // Picks the child whose vertical center is closest to the list's center, or -1 when there
        // are no children; on a tie the strict comparison keeps the earlier child.
        int index = -1;
        int count = getChildCount();
        int minCenter = Integer.MAX_VALUE;
        int center = getCenterYPos(WearListView.this);
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            // Adding the list's own top puts the child center in the same parent coordinates as
            // center, which getCenterYPos computes from the list's getTop().
            int childCenter = getTop() + getCenterYPos(child);
            int childDist = Math.abs(center - childCenter);
            if (childDist < minCenter) {
                minCenter = childDist;
                index = i;
            }
        }
        return index;
    }

    @MethodMetadata(method = 1034687003310433440L)
    private static int getCenterYPos(View v) {
        // Center of the content area. Example: top 40, paddingTop 10, height 100, paddingBottom 10
        // gives content height 80 and 40 + 10 + 40 = 90.
        return v.getTop() + v.getPaddingTop() + getAdjustedHeight(v) / 2;
    }

    @MethodMetadata(method = -717118936142707471L)
    private static int getAdjustedHeight(View v) {
        return v.getHeight() - v.getPaddingBottom() - v.getPaddingTop();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        isAmbient = true;

        // Rebinding every row lets the adapter redraw items for the new isAmbient value.
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onExitAmbient() {
        isAmbient = false;

        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onUpdateAmbient() {
    }

    public boolean isAmbient() {
        return isAmbient;
    }
}
