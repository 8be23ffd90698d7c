/*
 * Lays out a flat item list as rows of three icon-and-label cells in a curved wearable list, and
 * shapes each row by its distance from the screen's vertical center. Subclasses supply each cell's
 * text and drawable, and row r shows items 3r, 3r+1 and 3r+2. setListView must be called before
 * any cell is tapped, because the click handlers forward the item to that list view; it also
 * installs the helper that scales and shifts cells as rows scroll.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.WearableRecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.CurvedListView;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class CurvedGridViewAdapter<T> extends RecyclerView.Adapter<CurvedGridViewAdapter.CurvedGridViewHolder> {

    /**
     * Starts empty, so there are 0 rows before setItems. setItems keeps the given list object
     * itself, so later changes to it appear only after another refresh.
     */
    @FieldMetadata(field = 228395983882168272L)
    private List<T> items = new ArrayList<>();
    @FieldMetadata(field = -3504859112804980827L)
    private CurvedListView listView;
    @FieldMetadata(field = 3123510768644298025L)
    private Context context;

    public CurvedGridViewAdapter(Context context) {
        this.context = context;
    }

    /**
     * Default used when a subclass does not override it: an empty label. getDrawable likewise
     * returns null, which leaves the icon blank.
     */
    @MethodMetadata(method = 1413306133129767843L)
    protected String getText(T t) {
        return "";
    }

    @MethodMetadata(method = -1110280088116024832L)
    protected Drawable getDrawable(T t) {
        return null;
    }

    public void setListView(CurvedListView listView) {
        this.listView = listView;
        listView.setOffsettingHelper(new CurvedGridOffsettingHelper());
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public CurvedGridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.curved_grid_row, parent, false);
        return new CurvedGridViewHolder(itemView);
    }

    // each row shows three consecutive items; missing ones are left empty
    @Override
    public void onBindViewHolder(CurvedGridViewHolder holder, int position) {
        // With 7 items there are 3 rows. For row 2 this binds index 6, and indexes 7 and 8 fail
        // their size checks, so those two cells are emptied.
        fill(holder.imageView0, holder.textView0, items.size() > 3 * position ? items.get(3 * position) : null);
        fill(holder.imageView1, holder.textView1, items.size() > 3 * position + 1 ? items.get(3 * position + 1) : null);
        fill(holder.imageView2, holder.textView2, items.size() > 3 * position + 2 ? items.get(3 * position + 2) : null);
    }

    @MethodMetadata(method = -1522807487628527989L)
    private void fill(ImageView imageView, TextView textView, final T item) {
        // A null item, whether past the end or a null element, shows the empty drawable and no
        // text, and a tap on it opens nothing (the holder may have shown an item of another row).
        if (item != null) {
            imageView.setImageDrawable(getDrawable(item));
            textView.setText(getText(item));
            // Listeners are replaced on every bind because holders are recycled across rows; each
            // listener captures this item, not a position.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                @MethodMetadata(method = 335788464112187247L)
                public void onClick(View view) {
                    listView.onItemClick(item);
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                @MethodMetadata(method = -1174651057208449979L)
                public boolean onLongClick(View view) {
                    // The list view's result becomes the long-click result, so false leaves the
                    // press unconsumed.
                    return listView.onItemLongClick(item);
                }
            });
        } else {
            imageView.setImageResource(R.drawable.empty);
            textView.setText("");
            imageView.setOnClickListener(null);
            imageView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Float division rounds a partial last row up: 0 items give 0 rows, 6 give 2 and 7 give 3.
        return (int) Math.ceil(items.size() / 3f);
    }

    @UserClass
    protected static class CurvedGridViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView0;
        public ImageView imageView1;
        public ImageView imageView2;
        public TextView textView0;
        public TextView textView1;
        public TextView textView2;

        public CurvedGridViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder, which relies on curved_grid_row declaring all
            // six ids.
            imageView0 = (ImageView) itemView.findViewById(R.id.curvedGridRowIcon0);
            imageView1 = (ImageView) itemView.findViewById(R.id.curvedGridRowIcon1);
            imageView2 = (ImageView) itemView.findViewById(R.id.curvedGridRowIcon2);
            textView0 = (TextView) itemView.findViewById(R.id.curvedGridRowText0);
            textView1 = (TextView) itemView.findViewById(R.id.curvedGridRowText1);
            textView2 = (TextView) itemView.findViewById(R.id.curvedGridRowText2);
        }
    }

    @UserClass
    private static class CurvedGridOffsettingHelper extends WearableRecyclerView.OffsettingHelper {

        /**
         * Both constants act as lower bounds: scale and text alpha never drop below 0.6.
         */
        @FieldMetadata(field = -374664429189925371L)
        private static final float MAX_ICON_SCALE = 0.6f;
        @FieldMetadata(field = -2105888534214468465L)
        private static final float MAX_TEXT_ALPHA = 0.6f;

        // scales and shifts the row's items by their distance from the vertical center
        @Override
        @MethodMetadata(method = -2235560069715964500L)
        public void updateChild(View child, WearableRecyclerView parent) {
            // Distance of the row's center from the parent's center as a fraction of parent
            // height, 0 in the middle and 0.5 at an edge. Example: a parent of 400 px and a row at
            // y 250 with height 100 give a center of 300 and 300/400 = 0.75, so the offset is
            // 0.25.
            float textOffset = Math.abs(0.5f - (child.getY() + child.getHeight() / 2) / parent.getHeight());
            // The last argument is the column: -1 for left, 0 for middle and 1 for right.
            transform(child.findViewById(R.id.curvedGridRowIcon0), child.findViewById(R.id.curvedGridRowText0), textOffset, -1);
            transform(child.findViewById(R.id.curvedGridRowIcon1), child.findViewById(R.id.curvedGridRowText1), textOffset, 0);
            transform(child.findViewById(R.id.curvedGridRowIcon2), child.findViewById(R.id.curvedGridRowText2), textOffset, 1);
        }

        @MethodMetadata(method = -463674144907954611L)
        private void transform(View imageView, View textView, float textOffset, int position) {
            // At offset 0.25 the scale is 0.75; from offset 0.4 outward it stays at 0.6.
            float newScale = Math.max(1f - textOffset, MAX_ICON_SCALE);
            imageView.setScaleX(newScale);
            imageView.setScaleY(newScale);
            // Outer columns slide toward the middle as the row leaves center. At offset 0.25 the
            // left column moves 12.5 px right and the right one 12.5 px left, while the middle
            // column never moves.
            float translation = - position * textOffset * 50f;
            imageView.setTranslationX(translation);
            textView.setScaleX(newScale);
            textView.setScaleY(newScale);
            textView.setTranslationX(translation);
            textView.setAlpha(Math.max(1 - textOffset, MAX_TEXT_ALPHA));
        }
    }

}
