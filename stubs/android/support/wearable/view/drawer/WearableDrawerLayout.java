/*
 * Stand-in for the Wear support library's WearableDrawerLayout (not served by any registry): a
 * small working replacement with the members this project calls. A FrameLayout whose children
 * with layout_gravity top or bottom are drawers: they start closed (slid out of view) and can be
 * peeked (a strip shows at the edge), opened or closed again.
 */
package android.support.wearable.view.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class WearableDrawerLayout extends android.widget.FrameLayout {
    static final int STATE_CLOSED = 0;
    static final int STATE_PEEKING = 1;
    static final int STATE_OPEN = 2;

    private static final long ANIMATION_MS = 200;
    private static final int DEFAULT_PEEK_DP = 48;

    /** State of one drawer, and the height its position was last computed for. */
    private static final class Drawer {
        int state = STATE_CLOSED;
        int height = -1;
    }

    private final Map<View, Drawer> drawers = new HashMap<>();

    public WearableDrawerLayout(Context context) {
        this(context, null);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WearableDrawerLayout(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /** Shows a strip of the drawer at the given edge (Gravity.TOP or Gravity.BOTTOM). */
    public void peekDrawer(int gravity) {
        setState(findDrawer(gravity), STATE_PEEKING);
    }

    /** Slides the drawer at the given edge out of view. */
    public void closeDrawer(int gravity) {
        setState(findDrawer(gravity), STATE_CLOSED);
    }

    void openDrawer(View drawer) {
        setState(drawer, STATE_OPEN);
    }

    void closeDrawer(View drawer) {
        setState(drawer, STATE_CLOSED);
    }

    int getDrawerState(View drawer) {
        Drawer d = drawers.get(drawer);
        return d != null ? d.state : STATE_CLOSED;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (edgeOf(child) == 0) {
                continue;
            }
            Drawer d = drawerFor(child);
            if (d.height != child.getHeight()) {
                d.height = child.getHeight();
                child.animate().cancel();
                child.setTranslationY(translationFor(child, d.state));
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        drawers.remove(child);
    }

    private void setState(View drawer, int state) {
        if (drawer == null) {
            return;
        }
        drawerFor(drawer).state = state;
        drawer.animate().translationY(translationFor(drawer, state)).setDuration(ANIMATION_MS);
    }

    private Drawer drawerFor(View child) {
        Drawer d = drawers.get(child);
        if (d == null) {
            d = new Drawer();
            drawers.put(child, d);
        }
        return d;
    }

    private View findDrawer(int gravity) {
        int edge = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (edgeOf(child) == edge) {
                return child;
            }
        }
        return null;
    }

    /** Gravity.TOP or Gravity.BOTTOM for a drawer, 0 for any other child. */
    private static int edgeOf(View child) {
        if (!(child.getLayoutParams() instanceof LayoutParams)) {
            return 0;
        }
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int edge = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return edge == Gravity.TOP || edge == Gravity.BOTTOM ? edge : 0;
    }

    private float translationFor(View drawer, int state) {
        int height = drawer.getHeight();
        int hidden;
        if (state == STATE_OPEN) {
            hidden = 0;
        } else if (state == STATE_PEEKING) {
            hidden = Math.max(0, height - peekHeight(drawer));
        } else {
            hidden = height;
        }
        return edgeOf(drawer) == Gravity.TOP ? -hidden : hidden;
    }

    private int peekHeight(View drawer) {
        if (drawer instanceof WearableActionDrawer) {
            int peek = ((WearableActionDrawer) drawer).getPeekHeight();
            if (peek > 0) {
                return peek;
            }
        }
        return Math.round(DEFAULT_PEEK_DP * getResources().getDisplayMetrics().density);
    }
}
