/*
 * Part of the stand-in for the Wear support library's list views (not served by any registry):
 * the item decoration WearableListView and WearableRecyclerView use so that their first and last
 * items can be scrolled to the vertical centre of the list.
 */
package android.support.wearable.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

final class CenterEdgeItemDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        outRect.set(0, 0, 0, 0);
        int position = parent.getChildAdapterPosition(view);
        int count = state.getItemCount();
        if (position == RecyclerView.NO_POSITION || (position != 0 && position != count - 1)) {
            return;
        }
        int space = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        int gap = Math.max(0, (space - childHeight(view, parent)) / 2);
        if (position == 0) {
            outRect.top = gap;
        }
        if (position == count - 1) {
            outRect.bottom = gap;
        }
    }

    /** The child's height; offsets are asked for before the child is measured, so measure it. */
    private static int childHeight(View child, RecyclerView parent) {
        if (child.getMeasuredHeight() > 0 && !child.isLayoutRequested()) {
            return child.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft()
                - parent.getPaddingRight());
        int widthSpec = ViewGroup.getChildMeasureSpec(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0,
                lp != null ? lp.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int heightSpec = lp != null && lp.height >= 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
        return child.getMeasuredHeight();
    }
}
