package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewPager that pages up and down. ViewPager itself still lays its pages out side by side and
 * scrolls horizontally; this class hands it every touch event with x and y swapped, and a page
 * transformer moves each page from its horizontal slot to the matching vertical one.
 *
 * A page may keep a vertical drag for itself by answering true to canScrollVertically in the drag's
 * direction (a zoomed image that can still pan that way); the pager pages once it answers false.
 */
public class VerticalViewPager extends ViewPager {

	private final Matrix swapMatrix = new Matrix();
	private final VerticalPageTransformer pageTransformer = new VerticalPageTransformer();

	public VerticalViewPager(Context context) {
		super(context);
		init();
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setPageTransformer(false, pageTransformer);
		// ViewPager's edge glow would be drawn at the left and right edges.
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	/**
	 * Places a page that ViewPager has laid out at horizontal offset position (in pages) at the
	 * same vertical offset instead.
	 */
	private static class VerticalPageTransformer implements PageTransformer {
		@Override
		public void transformPage(View page, float position) {
			page.setTranslationX(-position * page.getWidth());
			page.setTranslationY(position * page.getHeight());
		}
	}

	/**
	 * ViewPager transforms its pages only while it scrolls; pages added or laid out afresh without a
	 * scroll (after setCurrentItem without animation or after notifyDataSetChanged) are placed here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		transformPages();
	}

	private void transformPages() {
		int clientWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		if (clientWidth <= 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!((LayoutParams) child.getLayoutParams()).isDecor) {
				pageTransformer.transformPage(child,
						(float) (child.getLeft() - getPaddingLeft() - getScrollX()) / clientWidth);
			}
		}
	}

	/**
	 * Returns a copy of the event with x and y swapped, each scaled to the other axis' length.
	 */
	private MotionEvent swapXY(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();
		MotionEvent swapped = MotionEvent.obtain(event);
		if (width > 0 && height > 0) {
			swapMatrix.setValues(new float[] {
					0, width / height, 0,
					height / width, 0, 0,
					0, 0, 1 });
			swapped.transform(swapMatrix);
		}
		return swapped;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		MotionEvent swapped = swapXY(event);
		try {
			return super.onInterceptTouchEvent(swapped);
		} finally {
			swapped.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MotionEvent swapped = swapXY(event);
		try {
			return super.onTouchEvent(swapped);
		} finally {
			swapped.recycle();
		}
	}

	/**
	 * ViewPager asks this with swapped values: dx is the vertical drag and (x, y) the swapped
	 * point. The pages are asked whether they can scroll vertically at the real point.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		float width = getWidth();
		float height = getHeight();
		if (width <= 0 || height <= 0) {
			return false;
		}
		int realX = (int) (y * width / height);
		int realY = (int) (x * height / width);
		int dy = (int) (dx * height / width);
		return pageCanScrollVertically(v, checkV, dy, realX, realY);
	}

	/**
	 * Like ViewPager.canScroll, but vertical, and it takes the children's translation into account
	 * (the pages of this pager are moved by translation).
	 */
	private static boolean pageCanScrollVertically(View v, boolean checkV, int dy, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) {
					continue;
				}
				float childX = x + v.getScrollX() - child.getLeft() - child.getTranslationX();
				float childY = y + v.getScrollY() - child.getTop() - child.getTranslationY();
				if (childX >= 0 && childX < child.getWidth() && childY >= 0 && childY < child.getHeight()
						&& pageCanScrollVertically(child, true, dy, (int) childX, (int) childY)) {
					return true;
				}
			}
		}
		return checkV && v.canScrollVertically(-dy);
	}

	/**
	 * The pager scrolls vertically only; answering horizontal questions with ViewPager's paging
	 * state would stop the watch's swipe-to-dismiss on every page but the first.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return super.canScrollHorizontally(direction);
	}
}
