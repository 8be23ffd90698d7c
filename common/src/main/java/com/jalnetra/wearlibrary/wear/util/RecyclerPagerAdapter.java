package com.jalnetra.wearlibrary.wear.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter in the style of RecyclerView.Adapter: pages are ViewHolders created by
 * onCreateViewHolder and filled by onBindViewHolder. A page that the pager drops is kept and
 * bound again for the next page it asks for, so only about as many page views exist as the pager
 * keeps attached (the current page plus the offscreen limit on each side).
 *
 * Every notifyDataSetChanged rebinds all attached pages (getItemPosition answers POSITION_NONE),
 * so removing or changing items in the subclass's data is always shown.
 */
public abstract class RecyclerPagerAdapter<VH extends RecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    /**
     * One page: its root view and the position it is bound to while the pager holds it.
     */
    public static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /** Holders the pager holds now, in the order it asked for them. */
    private final List<VH> attachedViewHolders = new ArrayList<>();

    /** Holders the pager has dropped, ready to be bound again. */
    private final List<VH> recycledViewHolders = new ArrayList<>();

    /** The number of items, which is also the number of pages. */
    public abstract int getItemCount();

    /**
     * Creates a holder with a new page view. The view is added to the pager by this adapter, so
     * it should be inflated without attaching it to parent. viewType is always 0.
     */
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Shows the item at position in holder. The holder may have shown another item before, so
     * every view state that depends on the item has to be set again.
     */
    public abstract void onBindViewHolder(VH holder, int position);

    /**
     * The holders of the pages now attached to the pager. The list is a copy, so the adapter may
     * change while the caller walks through it.
     */
    public List<VH> getAttachedViewHolders() {
        return new ArrayList<>(attachedViewHolders);
    }

    /**
     * The holder attached for position, or null while the pager holds no page there (for example
     * before its first layout, or for a position outside the offscreen limit).
     */
    public VH getViewHolderAt(int position) {
        for (VH holder : attachedViewHolders) {
            if (holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VH holder;
        if (recycledViewHolders.isEmpty()) {
            holder = onCreateViewHolder(container, 0);
        } else {
            holder = recycledViewHolders.remove(recycledViewHolders.size() - 1);
        }
        holder.position = position;
        attachedViewHolders.add(holder);
        onBindViewHolder(holder, position);

        ViewParent parent = holder.itemView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(holder.itemView);
        }
        container.addView(holder.itemView);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void destroyItem(ViewGroup container, int position, Object object) {
        VH holder = (VH) object;
        container.removeView(holder.itemView);
        holder.position = -1;
        if (attachedViewHolders.remove(holder)) {
            recycledViewHolders.add(holder);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object instanceof ViewHolder && ((ViewHolder) object).itemView == view;
    }

    /**
     * Positions are not tracked across data changes, so every page is dropped and bound again.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
