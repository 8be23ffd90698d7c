package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.wearable.view.WearableListView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.util.BitmapHelper;

import java.util.Collections;
import java.util.List;

/**
 * Configures the bindings from a list to a WearableListView.
 *
 * The T type argument gives the type of the list items.
 */
public abstract class WearListViewAdpater<T> extends WearableListView.Adapter {

    /** Context from the list view, set in {@link #setListView} */
    protected Context context;
    protected LayoutInflater inflater;
    /** List view this adapter is attached to, set in {@link #setListView} */
    private WearListView listView;

    /** Items set through {@link #setItems} */
    private List<T> items = Collections.singletonList(null);

    /**
     * Define one of getImageIcon() or getImageIconBitmap() to return an icon to
     * the left of the textual label, or override getCustomLayout to use a
     * custom view instead of that icon + label.
     */
    public int getImageIcon(T item) {
        return 0;
    }

    /**
     * Define one of getImageIcon() or getImageIconBitmap() to return an icon to
     * the left of the textual label, or override getCustomLayout to use a
     * custom view instead of that icon + label.
     */
    public Bitmap getImageIconBitmap(T item) {
        return null;
    }

    /**
     * Define if there are icons bigger/wider than the default icon height/width
     * used in the layout.
     */
    public boolean hasLargeImageIcons() {
        return false;
    }

    /** Define if the given item has a large icon to be shown, or not. */
    public boolean isLargeImageIcon(T item) {
        return false;
    }

    /**
     * If no icon has been returned from getImageIconBitmap() or getImageIcon(),
     * this returns a bullet icon resource to be shown next to the label.
     */
    public int getBulletIcon(T item) {
        return 0;
    }

    /**
     * If no icon has been returned from getImageIconBitmap() or getImageIcon(),
     * this returns a bullet color to be shown next to the label.
     */
    public int getBulletColor(T item) {
        return 0;
    }

    /** Creates a summary for the given item, for showing in a list */
    public CharSequence getText(T item) {
        return "";
    }

    /**
     * Returns a view class to be shown instead of the standard icon + label,
     * or null to use the standard layout.
     */
    public Class<? extends View> getCustomLayout(T item) {
        return null;
    }

    /** Fill in the data in the custom layout created from getCustomLayout() */
    public void fillCustomLayout(T item, View customLayout, boolean isAmbient) {
    }

    /**
     * Sets the list this adapter provides the data for.
     *
     * @param listView list from the parent view
     */
    protected void setListView(WearListView listView) {
        // Must run before the first onCreateViewHolder/onBindViewHolder or makeLabel call: those
        // read listView, inflater and context, which are null until now.
        this.context = listView.getContext();
        this.listView = listView;
        inflater = LayoutInflater.from(this.context);
    }

    /** Sets or changes the items in this list */
    public void setItems(List<T> items) {
        // The list is kept by reference, not copied. Changes made to it later are only shown after
        // another notify. A null list makes getItemCount throw.
        this.items = items;
        notifyDataSetChanged();
    }

    /** Returns the item for the given position, or null if out of bounds */
    public T getItem(int position) {
        // Unlike onBindViewHolder, this checks bounds, so any int is accepted.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Round and large-icon layout are applied only when a holder is created. Recycled holders
        // keep them, so hasLargeImageIcons() and isRoundLayout() should not change while the
        // adapter is attached.
        WearListItemLayout itemView = (WearListItemLayout) inflater.inflate(R.layout.wlist_item, null);

        if (listView.isRoundLayout()) {
            itemView.applyRoundLayout();
        }

        if (hasLargeImageIcons()) {
            itemView.applyLargeIconLayout();
        }

        return new WearableListView.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        WearListItemLayout itemLayout = (WearListItemLayout) holder.itemView;
        itemLayout.setAmbient(listView.isAmbient());
        // No bounds check here; position is expected to be below getItemCount().
        T item = items.get(position);

        if (item == null) {
            itemLayout.setText("");
            itemLayout.setImageIcon(null, false);

        } else {
            // Display priority: custom layout, then bitmap, then drawable id, then bullet. Only
            // the first non-empty one is used.
            Class<? extends View> customLayoutClass = getCustomLayout(item);
            if (customLayoutClass != null) {
                fillCustomLayout(item,
                        itemLayout.setCustomLayout(customLayoutClass),
                        listView.isAmbient());

            } else {
                itemLayout.setText(getText(item));

                Bitmap bitmap = getImageIconBitmap(item);
                if (bitmap != null) {
                    itemLayout.setImageIcon(bitmap, isLargeImageIcon(item));
                } else {
                    int imageId = getImageIcon(item);
                    // 0 means "no resource", which is the default of getImageIcon().
                    if (imageId != 0) {
                        itemLayout.setImageIcon(imageId);
                    } else {
                        itemLayout.setBulletIcon(getBulletIcon(item), getBulletColor(item));
                    }
                }
            }
        }

        // Rebinding overwrites the tag, so it always holds the holder's current position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Utility for creating a 2 line text layout for use by getText() */
    protected CharSequence makeLabel(String line1, String line2) {
        return makeLabel(line1, line2, false /* highlightLine1 */);
    }

    /** Utility for creating a 2 line text layout for use by getText() */
    protected CharSequence makeLabel(String line1, String line2, boolean highlightLine1) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(line1);
        builder.append("\n");
        builder.append(line2);

        // create a different color for line 2
        builder.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(R.color.text_light)),
                builder.length() - line2.length(),
                builder.length(),
                0 /* flags */);
        if (highlightLine1) {
            // highlight the first line
            builder.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0,
                    line1.length(),
                    0 /* flags */);
        }
        return builder;
    }

    /**
     * Utility for creating a circular image from a byte array for use as
     * returned by getImageIconBitmap().
     */
    protected Bitmap makeRoundBitmap(byte[] data) {
        return BitmapHelper.createRoundBitmap(data);
    }

}
