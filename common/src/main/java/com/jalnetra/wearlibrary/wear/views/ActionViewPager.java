package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal pager of ActionView pages (actions and cards) over a background. The pager's own
 * background is a black veil over that background: as dark as MAX_DIM on action pages and on
 * cards scrolled down, clear on cards at their top, blended while swiping between pages.
 */
public class ActionViewPager extends ViewPager {

	private static final float MAX_DIM = 0.6f;

	public ActionViewPager(Context context) {
		super(context);
		init();
	}

	public ActionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				updateTransparency();
			}
		});
	}

	/**
	 * ActionView pages report their scrolling to this pager.
	 */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (child instanceof ActionView) {
			((ActionView) child).setActionViewPager(this);
		}
		updateTransparency();
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		updateTransparency();
	}

	/**
	 * The page that fills most of the pager now (the current one once a swipe has settled), or null
	 * without pages.
	 */
	public View getContentView() {
		View contentView = null;
		float largest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			float shown = shownFraction(child);
			if (shown > largest) {
				largest = shown;
				contentView = child;
			}
		}
		return contentView;
	}

	/**
	 * Sets the veil from the pages' alpha offsets, each weighted by how much of the pager it fills.
	 * Pages that are no ActionView count as clear.
	 */
	public void updateTransparency() {
		float dim = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ActionView) {
				dim += shownFraction(child) * ((ActionView) child).getAlphaOffset();
			}
		}
		dim = Math.max(0, Math.min(1, dim));
		setBackgroundColor(Color.argb(Math.round(dim * MAX_DIM * 255), 0, 0, 0));
	}

	/** The part (0..1) of the pager's width the page covers at the current scroll position. */
	private float shownFraction(View child) {
		int width = getWidth();
		if (width <= 0 || child.getVisibility() != View.VISIBLE
				|| ((LayoutParams) child.getLayoutParams()).isDecor) {
			return 0;
		}
		float left = child.getLeft() + child.getTranslationX() - getScrollX();
		float right = left + child.getWidth();
		float shown = Math.min(right, width) - Math.max(left, 0);
		return Math.max(0, shown) / width;
	}
}
