/*
 * Turns a typed list of items into rows of a wearable list. Each row is one shared item layout. It
 * is filled either by a custom view the subclass supplies or by text plus an icon. Subclasses
 * override the per-item hooks, and onBindViewHolder queries them in a fixed order of precedence.
 * setListView must run before views are created or bound, since it supplies the context, inflater
 * and ambient state those steps read. When the matching static toggle is set, every method reports
 * its entry to RT, and reports any throwable to RT before rethrowing it.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.wearable.view.WearableListView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.util.BitmapHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.WearListItemLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Collections;
import java.util.List;

@UserClass
public abstract class WearListViewAdpater<T> extends WearableListView.Adapter {
    /**
     * Backing data read by getItemCount, getItem and onBindViewHolder; setItems replaces the whole
     * reference, and nothing here copies or modifies the list.
     */
    @FieldMetadata(field = -628548171283697553L)
    private List<T> items;
    /**
     * Source of the ambient flag for each bind; stays null until setListView.
     */
    @FieldMetadata(field = -3146997155410595432L)
    private WearListView listView;

    /**
     * context and inflater are set together by setListView and are null before it; makeLabel needs
     * context and onCreateViewHolder needs inflater.
     */
    @FieldMetadata(field = -2683778695683377760L)
    protected Context context;
    @FieldMetadata(field = 927800153909709024L)
    protected LayoutInflater inflater;

    /**
     * Static, so one switch governs entry reporting for every instance; onThrowToggle does the
     * same for failures.
     */
    @OnEnterToggle
    private static boolean onEnterToggle;

    @OnThrowToggle
    private static boolean onThrowToggle;

    static {
        // Reports the class to RT once, when the class is first initialised.
        RT.onClassInit(WearListViewAdpater.class, -746174338908370232L, -746174338908370232L);
    }

    public WearListViewAdpater() {
        try {
            if (onEnterToggle) RT.onEnter(-4142444865262753161L, null);
            // A one-element list holding null, so before setItems the adapter reports one row.
            // Binding that row takes the null branch and shows a blank, transparent row.
            items = Collections.singletonList(null);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -4142444865262753161L, null);
            throw t;
        }
    }


    /**
     * The hooks below return neutral defaults for subclasses to override. Returning 0 here means
     * no resource icon, so binding falls through to the bullet.
     */
    public int getImageIcon(T item) {
        try {
            if (onEnterToggle) RT.onEnter(270493030209640267L, this, item);
            return 0;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 270493030209640267L, this, item);
            throw t;
        }
    }

    /**
     * Checked before getImageIcon, so a non-null bitmap wins over any resource icon.
     */
    public Bitmap getImageIconBitmap(T item) {
        try {
            if (onEnterToggle) RT.onEnter(-5889815226436613592L, this, item);
            return null;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -5889815226436613592L, this, item);
            throw t;
        }
    }

    /**
     * Read once per created holder, not per item, so it switches the whole list between the normal
     * and the large icon layout.
     */
    public boolean hasLargeImageIcons() {
        try {
            if (onEnterToggle) RT.onEnter(-2376199814102794524L, this);
            return false;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -2376199814102794524L, this);
            throw t;
        }
    }

    /**
     * Consulted only for bitmap icons; resource icons and bullets get no size flag.
     */
    public boolean isLargeImageIcon(T item) {
        try {
            if (onEnterToggle) RT.onEnter(3182345316534798560L, this, item);
            return false;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 3182345316534798560L, this, item);
            throw t;
        }
    }

    /**
     * The same tint is passed to every icon kind: bitmap, resource icon and bullet.
     */
    public int getIconTintColor(T item) {
        try {
            if (onEnterToggle) RT.onEnter(-5179592156580135324L, this, item);
            return 0;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -5179592156580135324L, this, item);
            throw t;
        }
    }

    /**
     * Together with getBulletColor and isBulletFilled, used only when there is neither a bitmap
     * nor a non-zero resource icon.
     */
    public int getBulletIcon(T item) {
        try {
            if (onEnterToggle) RT.onEnter(2890326514148624544L, this, item);
            return 0;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 2890326514148624544L, this, item);
            throw t;
        }
    }

    public int getBulletColor(T item) {
        try {
            if (onEnterToggle) RT.onEnter(2397556227736115152L, this, item);
            return 0;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 2397556227736115152L, this, item);
            throw t;
        }
    }

    public boolean isBulletFilled(T item) {
        try {
            if (onEnterToggle) RT.onEnter(3476934116769685923L, this, item);
            return true;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 3476934116769685923L, this, item);
            throw t;
        }
    }

    public CharSequence getText(T item) {
        try {
            if (onEnterToggle) RT.onEnter(-134117039783503152L, this, item);
            return "";
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -134117039783503152L, this, item);
            throw t;
        }
    }

    /**
     * A non-null class replaces the text and icon entirely; the row then gets only its background
     * colour and whatever fillCustomLayout puts into the view.
     */
    public Class<? extends View> getCustomLayout(T item) {
        try {
            if (onEnterToggle) RT.onEnter(3226442492951106144L, this, item);
            return null; // ignored if null
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 3226442492951106144L, this, item);
            throw t;
        }
    }

    /**
     * Receives the view the item layout created for the class from getCustomLayout, together with
     * the current ambient flag.
     */
    public void fillCustomLayout(T item, View view, boolean ambient) {
        try {
            if (onEnterToggle) RT.onEnter(-2530881511155996921L, this, item, view, ambient);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -2530881511155996921L, this, item, view, ambient);
            throw t;
        }
    }

    /**
     * The default 0 is fully transparent, the same colour null items get.
     */
    public int getBackgroundColor(T item, int pos) {
        try {
            if (onEnterToggle) RT.onEnter(-973184803598990949L, this, item, pos);
            return 0;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -973184803598990949L, this, item, pos);
            throw t;
        }
    }

    public void setListView(WearListView listView) {
        try {
            if (onEnterToggle) RT.onEnter(-738571050932474928L, this, listView);
            // Context is taken from the list view first, because LayoutInflater.from needs it.
            this.context = listView.getContext();
            this.listView = listView;
            this.inflater = LayoutInflater.from(context);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -738571050932474928L, this, listView);
            throw t;
        }
    }

    public void setItems(List<T> items) {
        try {
            if (onEnterToggle) RT.onEnter(-198077206899521420L, this, items);
            this.items = items;
            // Asks the list to rebind all rows. The list is kept by reference, so later changes to
            // the caller's list show only after another notify.
            notifyDataSetChanged();
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -198077206899521420L, this, items);
            throw t;
        }
    }

    /**
     * Bounds-checked lookup: a position below 0 or at or beyond the size gives null instead of
     * throwing. For example, with three items getItem(3) is null. A stored null item also comes
     * back as null.
     */
    public T getItem(int position) {
        try {
            if (onEnterToggle) RT.onEnter(-78733863840897520L, this, position);
            T item = null;
            if (position >= 0 && position < items.size())
                item = items.get(position);
            return item;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -78733863840897520L, this, position);
            throw t;
        }
    }

    @Override
    public void onViewDetachedFromWindow(WearableListView.ViewHolder holder) {
        try {
            if (onEnterToggle) RT.onEnter(83143542622358325L, this, holder);
            super.onViewDetachedFromWindow(holder);
            // Stops any animation still running on the row, so it does not carry on after the view
            // is reused.
            holder.itemView.clearAnimation();
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 83143542622358325L, this, holder);
            throw t;
        }
    }

    @Override
    public boolean onFailedToRecycleView(WearableListView.ViewHolder holder) {
        try {
            if (onEnterToggle) RT.onEnter(288738029606804148L, this, holder);
            // Asks the recycler to reuse the view even when it reports transient state, such as a
            // running animation, instead of discarding it.
            return true;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 288738029606804148L, this, holder);
            throw t;
        }
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            if (onEnterToggle) RT.onEnter(-380372596457231600L, this, parent, viewType);
            // Inflated without a parent, so no root layout params are attached here. The layout's
            // root must be a WearListItemLayout or the cast throws.
            WearListItemLayout layout = (WearListItemLayout) inflater.inflate(R.layout.wlist_item, null);
            if(hasLargeImageIcons()) {
                layout.applyLargeIconLayout();
            }
            return new WearableListView.ViewHolder(layout);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -380372596457231600L, this, parent, viewType);
            throw t;
        }
    }

    /**
     * Position goes straight to items.get, without the range check of getItem, so it must be below
     * getItemCount.
     */
    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        try {
            if (onEnterToggle) RT.onEnter(-439517128721710581L, this, holder, position);
            WearListItemLayout itemView = (WearListItemLayout) holder.itemView;
            // Set first, so every branch below, including the custom layout fill, sees the same
            // ambient state.
            itemView.setAmbient(listView.isAmbient());
            T item = items.get(position);
            // Null items clear the text, icon and background explicitly, since a recycled row may
            // still hold an earlier item's content.
            if(item == null) {
                itemView.setText("");
                itemView.setImageIcon(null, false, 0);
                itemView.setItemBackgroundColor(Color.TRANSPARENT);
            } else {
                itemView.setItemBackgroundColor(getBackgroundColor(item, position));
                // Order of precedence: a custom layout comes first. Otherwise the row gets text
                // with a bitmap, then a resource id, then a bullet. The background colour is
                // applied on both non-null paths.
                Class<? extends View> layout = getCustomLayout(item);
                if(layout != null) {
                    View view = itemView.setCustomLayout(layout);
                    fillCustomLayout(item, view, listView.isAmbient());
                } else {
                    itemView.setText(getText(item));
                    Bitmap bmp = getImageIconBitmap(item);
                    if(bmp != null) {
                        itemView.setImageIcon(bmp, isLargeImageIcon(item), getIconTintColor(item));
                    } else {
                        int icon = getImageIcon(item);
                        if(icon != 0) {
                            itemView.setImageIcon(icon, getIconTintColor(item));
                        } else {
                            itemView.setBulletIcon(getBulletIcon(item), getBulletColor(item), isBulletFilled(item), getIconTintColor(item));
                        }
                    }
                }
            }
            // Records the bound position on the row in every branch, so code reading the tag can
            // map the row back to getItem.
            holder.itemView.setTag(Integer.valueOf(position));
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, -439517128721710581L, this, holder, position);
            throw t;
        }
    }

    @Override
    public int getItemCount() {
        try {
            if (onEnterToggle) RT.onEnter(839787570163495680L, this);
            // Null entries count as rows; an empty list gives 0 rows.
            return items.size();
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 839787570163495680L, this);
            throw t;
        }
    }

    /**
     * Shorthand for the three-argument form without bold.
     */
    @MethodMetadata(method = -2818733629719022400L)
    protected CharSequence makeLabel(String primary,
                                  String secondary) {
        try {
            if (onEnterToggle) RT.onEnter(574920075699158060L, this, primary, secondary);
            return makeLabel(primary, secondary, false);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 574920075699158060L, this, primary, secondary);
            throw t;
        }
    }

    /**
     * Builds primary, a line break, then secondary, and colours only the secondary part. For
     * "Inbox" and "3 new" the text is "Inbox\n3 new", of length 11. The colour span then runs from
     * 11 - 5 = 6 to 11, and the optional bold span from 0 to 5.
     */
    @MethodMetadata(method = -3767738927472135917L)
    protected CharSequence makeLabel(String primary,
                                  String secondary,
                                  boolean composerStyle) {
        try {
            if (onEnterToggle) RT.onEnter(223704453151441639L, this, primary, secondary, composerStyle);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(primary).append("\n").append(secondary);
            // The span start counts back from the end by secondary's length, which is exact only
            // because secondary was appended last. secondary must be non-null, and the theme
            // lookup needs the context from setListView.
            ssb.setSpan(new ForegroundColorSpan(AndroidHelper.getThemeColor(context, R.attr.app_theme_text_light)),
                    ssb.length() - secondary.length(), ssb.length(), 0);
            if(composerStyle)
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, primary.length(), 0);
            return ssb;
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 223704453151441639L, this, primary, secondary, composerStyle);
            throw t;
        }
    }

    /**
     * Hands decoding and rounding to BitmapHelper; the result can be returned from
     * getImageIconBitmap.
     */
    @MethodMetadata(method = 3913206613229943904L)
    protected Bitmap makeRoundBitmap(byte[] bitmapData) {
        try {
            if (onEnterToggle) RT.onEnter(2167161905542764420L, this, bitmapData);
            return BitmapHelper.createRoundBitmap(bitmapData);
        } catch(Throwable t) {
            if (onThrowToggle) RT.onThrow(t, 2167161905542764420L, this, bitmapData);
            throw t;
        }
    }
}
