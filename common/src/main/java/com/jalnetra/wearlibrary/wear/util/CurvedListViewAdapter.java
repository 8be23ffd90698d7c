/*
 * Adapts a list of items to a curved Wear list. Subclasses override getText and getDrawable to
 * supply each row's label and icon, onCreateViewHolder inflates a row whose holder caches its text
 * and icon views, and onBindViewHolder fills those views and sends taps and long presses to the
 * attached CurvedListView. setListView must be called before any row is clicked, since the click
 * listeners read that field; it also installs an offsetting helper that shrinks and fades rows as
 * they move away from the vertical centre.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.DefaultOffsettingHelper;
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
public abstract class CurvedListViewAdapter<T> extends RecyclerView.Adapter<CurvedListViewAdapter.CurvedListViewHolder>
{
    public CurvedListViewAdapter(Context context) {
        // Starts empty, so getItemCount returns 0 until setItems supplies data.
        this.items = new ArrayList<>();
        this.context = context;
    }

    /**
     * The default null leaves each row without an icon; override it to show one per item.
     */
    @MethodMetadata(method = -1821948499878461325L)
    protected Drawable getDrawable(T item) {
        return null;
    }

    /**
     * The default empty string leaves each row unlabelled; override it to show text per item.
     */
    @MethodMetadata(method = 1375363474541159184L)
    protected String getText(T item) {
        return "";
    }


    @FieldMetadata(field = 2046941561658927312L)
    private CurvedListView listView;

    public void setListView(CurvedListView listView) {
        this.listView = listView;
        // A new helper is installed on each call, replacing the list's previous one.
        listView.setOffsettingHelper(new CurvedListOffsettingHelper());
    }


    @FieldMetadata(field = 410331932533692389L)
    private List<T> items;


    public void setItems(List<T> items) {
        // The given list is stored as is, so later changes to it show only after another
        // notifyDataSetChanged.
        this.items = items;
        this.notifyDataSetChanged();
    }


    @FieldMetadata(field = 1074848338416082552L)
    private Context context;


    @Override
    public CurvedListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; passing parent lets
        // the row's layout params resolve against it.
        View v = LayoutInflater.from(context).inflate(R.layout.curved_list_item, parent, false);
        return new CurvedListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CurvedListViewHolder holder, final int position) {
        holder.textView.setText(getText(items.get(position)));
        holder.imageView.setImageDrawable(getDrawable(items.get(position)));
        holder.layout.setOnClickListener(
            new View.OnClickListener() {
                @Override
                @MethodMetadata(method = -75827399952847529L)
                public void onClick(View v) {
                    // The item is looked up from the list at click time, using the position
                    // captured when the row was bound.
                    listView.onItemClick(items.get(position));
                }
            }
        );
        holder.layout.setOnLongClickListener(
            new View.OnLongClickListener() {
                @Override
                @MethodMetadata(method = 1496182155503053335L)
                public boolean onLongClick(View v) {
                    return listView.onItemLongClick(items.get(position));
                }
            }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @UserClass
    private static class CurvedListOffsettingHelper extends DefaultOffsettingHelper {
        @FieldMetadata(field = -5151493457679415273L)
        private static final float MAX_ICON_SCALE = 0.6f;
        @FieldMetadata(field = 4107278805569763725L)
        private static final float MAX_TEXT_ALPHA = 0.6f;

        private CurvedListOffsettingHelper() {
        }

        @Override
        @MethodMetadata(method = -398166904631525380L)
        public void updateChild(View child, WearableRecyclerView parent) {
            // The default offsetting runs first; scale and alpha are then applied on top of it.
            super.updateChild(child, parent);

            // This is the child's centre as a fraction of the parent's height. For example, y=100,
            // height 40 and parent height 300 give (100+20)/300 = 0.4, so yRelativeToCenterOffset
            // is 0.1. The half-height uses integer division.
            float centerOffset = ((child.getY() + (child.getHeight() / 2)) / parent.getHeight());
            float yRelativeToCenterOffset = Math.abs(0.5f - centerOffset);

            // Properties on the child view that can be adjusted

            View icon = child.findViewById(R.id.curvedListItemIcon);
            // Scale falls linearly with distance from centre, but never below 0.6. The 0.1 example
            // above gives 0.9. A row near the top edge (centre 20/300 ≈ 0.067, offset ≈ 0.433)
            // would give 0.567, which is raised to 0.6.
            float iconScale = Math.max(1.0f - yRelativeToCenterOffset, MAX_ICON_SCALE);
            icon.setScaleX(iconScale);
            icon.setScaleY(iconScale);

            View text = child.findViewById(R.id.curvedListItemText);
            // Alpha uses the same rule and 0.6 floor as the icon scale, so the text dims as it
            // leaves the centre.
            float textAlpha = Math.max(1.0f - yRelativeToCenterOffset, MAX_TEXT_ALPHA);
            text.setAlpha(textAlpha);
        }
    }

    @UserClass
    protected static class CurvedListViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView textView;
        public ImageView imageView;

        public CurvedListViewHolder(View itemView) {
            super(itemView);
            // The whole row view is kept as the click target, so taps anywhere on the row reach
            // the list.
            layout = itemView;
            textView = (TextView) itemView.findViewById(R.id.curvedListItemText);
            imageView = (ImageView) itemView.findViewById(R.id.curvedListItemIcon);
        }
    }
}
