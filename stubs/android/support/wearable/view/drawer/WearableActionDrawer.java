/*
 * Stand-in for the Wear support library's WearableActionDrawer (not served by any registry): a
 * small working replacement with the members this project calls. A drawer that lists the items of
 * its Menu (icon and title) one under the other; clicking a row runs the item's action and closes
 * the drawer, and a tap on the drawer while it only peeks opens it.
 */
package android.support.wearable.view.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WearableActionDrawer extends FrameLayout {
    private static final int ROW_HEIGHT_DP = 48;
    private static final int ICON_DP = 32;

    private final LinearLayout rows;
    private final ActionMenu menu;

    public WearableActionDrawer(Context context) {
        this(context, null);
    }

    public WearableActionDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableActionDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menu = new ActionMenu(context);
    }

    /** The drawer's actions; adding, changing or removing items updates the drawer. */
    public Menu getMenu() {
        return menu;
    }

    /** Height of the strip shown while peeking: the first row. */
    int getPeekHeight() {
        return rows.getChildCount() > 0 ? rows.getChildAt(0).getHeight() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPeeking() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isPeeking()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                ((WearableDrawerLayout) getParent()).openDrawer(this);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isPeeking() {
        ViewParent parent = getParent();
        return parent instanceof WearableDrawerLayout
                && ((WearableDrawerLayout) parent).getDrawerState(this)
                        == WearableDrawerLayout.STATE_PEEKING;
    }

    private void rebuildRows() {
        rows.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Math.round(ROW_HEIGHT_DP * density));
            int padding = Math.round(8 * density);
            row.setPadding(padding, 0, padding, 0);

            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            // On a light circle, as the library draws it: callers tint icons in the drawer's colour.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(Color.WHITE);
            icon.setBackground(circle);
            int iconPadding = Math.round(4 * density);
            icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            int iconSize = Math.round(ICON_DP * density);
            row.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setTextColor(Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setPadding(padding, 0, 0, 0);
            row.addView(title, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            row.setEnabled(item.isEnabled());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performItemAction(item, 0);
                    if (getParent() instanceof WearableDrawerLayout) {
                        ((WearableDrawerLayout) getParent()).closeDrawer(WearableActionDrawer.this);
                    }
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /** A menu (the support library's public MenuBuilder) that refreshes the rows on change. */
    private final class ActionMenu extends MenuBuilder {
        ActionMenu(Context context) {
            super(context);
        }

        @Override
        public void onItemsChanged(boolean structureChanged) {
            super.onItemsChanged(structureChanged);
            if (menu != null) {
                rebuildRows();
            }
        }
    }
}
