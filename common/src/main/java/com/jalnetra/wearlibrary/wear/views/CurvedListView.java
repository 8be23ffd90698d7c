/*
 * Extends the wearable recycler view with one scroll callback, one item-click callback, and typed
 * dispatch to its two adapter kinds. init turns on edge-item centering, so the first and last
 * items can scroll to the middle of the screen. setAdapter gives a CurvedListViewAdapter or
 * CurvedGridViewAdapter a reference to this list, and setItems passes data to whichever of those
 * is installed. Any other adapter is left alone by both methods.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.wearable.view.WearableRecyclerView;
import android.util.AttributeSet;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.CurvedGridViewAdapter;
import com.jalnetra.wearlibrary.wear.util.CurvedListViewAdapter;

import java.util.List;

@UserClass
public class CurvedListView extends WearableRecyclerView {
    /**
     * There is one slot for each listener, and a later setter call replaces the earlier one. Null
     * is allowed because every use checks for it. The item listener field is a raw type, so items
     * of any type pass through unchecked.
     */
    @FieldMetadata(field = 211944667336732144L)
    private OnScrollChangeListener onScrollChangeListener;
    @FieldMetadata(field = 2108686163891185440L)
    private OnItemClickListener onItemClickListener;

    public CurvedListView(Context context) {
        super(context);
        init();
    }

    public CurvedListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvedListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @MethodMetadata(method = -1953011348015211755L)
    private void init() {
        setCenterEdgeItems(true);
    }

    /**
     * The base handling runs first, then the listener is told with no arguments. It must query the
     * offsets itself, as CurvedListLayout does.
     */
    @Override
    @MethodMetadata(method = -1268251215417551277L)
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (onScrollChangeListener != null)
            onScrollChangeListener.onScrollChange();
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Nothing happens when no adapter is set or the adapter is of neither type. The element type
     * of the list is not checked here.
     */
    public <T> void setItems(List<T> items) {
        Adapter adapter = getAdapter();

        if (adapter instanceof CurvedListViewAdapter) {
            ((CurvedListViewAdapter) adapter).setItems(items);
        }

        if (adapter instanceof CurvedGridViewAdapter) {
            ((CurvedGridViewAdapter) adapter).setItems(items);
        }
    }

    /**
     * The reference is set after the base call, so the adapter receives this view once it is
     * installed.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);

        if (adapter instanceof CurvedListViewAdapter) {
            ((CurvedListViewAdapter) adapter).setListView(this);
        }

        if (adapter instanceof CurvedGridViewAdapter) {
            ((CurvedGridViewAdapter) adapter).setListView(this);
        }
    }

    /**
     * Item clicks are forwarded to the listener. They are dropped when none is set.
     */
    public <T> void onItemClick(T itemClicked) {
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(itemClicked);
    }

    /**
     * Returns false when no listener is set, which reports the long click as not handled.
     */
    public <T> boolean onItemLongClick(T itemClicked) {
        if (onItemClickListener != null)
            return onItemClickListener.onItemLongClick(itemClicked);

        return false;
    }

    public interface OnScrollChangeListener {

        void onScrollChange();
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item);

        boolean onItemLongClick(T item);
    }
}
