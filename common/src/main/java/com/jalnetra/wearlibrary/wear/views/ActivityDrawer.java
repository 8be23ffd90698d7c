/*
 * Wraps an activity's content view in an inflated layout that holds a drawer layout with a bottom
 * action drawer. It forwards ambient-mode, activity-result and destroy callbacks to that content
 * view when the view is of a matching type. init inflates the layout and finds the drawer, action
 * drawer and container. setContentView swaps the container's child and records it for that
 * forwarding. Actions go into the action drawer's menu, which is shown on each add and hidden on
 * clear. The bottom drawer peeks one second after peekActionMenu, or when a registered scroll view
 * nears its end.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

@UserClass
public class ActivityDrawer extends WearLinearLayout implements AmbientView {
	@FieldMetadata(field = 305251293699101480L)
	private View contentView;
	@FieldMetadata(field = 2063204961432263039L)
	private ViewGroup container;
	@FieldMetadata(field = -2663276427092590725L)
	private CompatDrawerLayout drawerLayout;
	@FieldMetadata(field = -1944643076216724505L)
	private CompatActionDrawer actionDrawer;
	@FieldMetadata(field = -3409128701260471808L)
	private int drawerColor;
	@FieldMetadata(field = -2807240492400026288L)
	private Handler handler;
	@FieldMetadata(field = -5109420610009578501L)
	private Runnable peekDrawerRunnable;
	@FieldMetadata(field = -863360508061641675L)
	private boolean useOverflow;

	public ActivityDrawer(Context context) {
		super(context);
		init();
	}

	public ActivityDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActivityDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@MethodMetadata(method = -1900494863030128687L)
	private void init() {
		// The layout is inflated with no parent and then added at match-parent size in both
		// directions, so the findViewById lookups below can reach its views.
		addView(LayoutInflater
				.from(getContext())
				.inflate(
						R.layout.activity_drawer,
						null
				), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// A Handler built without a Looper is bound to the constructing thread, so delayed peeks
		// run on that thread.
		handler = new Handler();
		// The runnable reads drawerLayout only when it runs, so assigning the field after this
		// point is fine.
		peekDrawerRunnable = new Runnable() {
			@Override
			@MethodMetadata(method = 299480766194637972L)
			public void run() {
				drawerLayout.peekDrawer(Gravity.BOTTOM);
			}
		};
		drawerLayout = (CompatDrawerLayout) findViewById(R.id.activityDrawerLayout);
		actionDrawer = (CompatActionDrawer) findViewById(R.id.activityDrawerActionDrawer);
		container = (ViewGroup) findViewById(R.id.activityDrawerContainer);

		drawerColor = getResources().getColor(R.color.colorPrimaryDark);
		// The action drawer stays hidden until addAction puts the first item in its menu.
		actionDrawer.setVisibility(View.GONE);
		actionDrawer.setBackgroundColor(drawerColor);
	}

	public void registerScrollView(final ListenerNestedScrollView scrollView) {
		if (scrollView != null) {
			scrollView.setOnScrollListener(new ListenerNestedScrollView.OnScrollListener() {
				@Override
				@MethodMetadata(method = -3175856408519026456L)
				public void onScrollChanged(int scrollY) {
					// Peek the drawer once the view is scrolled to (near) its end.
					if (scrollView.getScrollRange() <= scrollY + 4) {
						// With a scroll range of 500, any scrollY from 496 up reaches this line.
						// Every such scroll event peeks again.
						drawerLayout.peekDrawer(Gravity.BOTTOM);
					}
				}
			});
		}
	}

	@Override
	@MethodMetadata(method = -1219549218844677809L)
	protected void onApplyWatchLayout() {
		// The outer margin lifts this view by the chin height, and the negative container margin
		// pulls the content back down by the same amount.
		AndroidHelper.setLayoutMarginBottom(this, WatchLayout.watchChinHeight);
		AndroidHelper.setLayoutMarginBottom(container, -WatchLayout.watchChinHeight);
	}

	public void setDrawerColor(int drawerColor) {
		this.drawerColor = drawerColor;
		actionDrawer.setBackgroundColor(this.drawerColor);
	}

	public ActivityActionDrawerItem addAction() {
		// Each call adds an untitled menu item, wrapped together with this drawer, and makes the
		// action drawer visible.
		ActivityActionDrawerItem newActionItem = new ActivityActionDrawerItem(getContext(), this,
				actionDrawer.getMenu().add(""));
		actionDrawer.setVisibility(VISIBLE);

		return newActionItem;
	}

	public void clearActions() {
		// Both steps run on every call, leaving a hidden, empty menu even when nothing was added.
		actionDrawer.setVisibility(GONE);
		actionDrawer.getMenu().clear();
	}

	public void setFavoriteIcon(ActivityActionDrawerItem actionItem,
			int favoriteIcon, boolean setFavorite) {
	}

	public void closeActionMenu() {
		// Cancelling the pending peek stops a delayed peek from reopening the drawer just after it
		// closes.
		handler.removeCallbacks(peekDrawerRunnable);
		drawerLayout.closeDrawer(Gravity.BOTTOM);
	}

	public void peekActionMenu() {
		// Cancelling first makes repeated calls restart the one-second delay rather than queue
		// several peeks.
		handler.removeCallbacks(peekDrawerRunnable);
		handler.postDelayed(peekDrawerRunnable, 1000);
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		// Ambient mode turns the drawer black; onExitAmbient restores the stored drawerColor,
		// which is why setDrawerColor keeps it in a field.
		actionDrawer.setBackgroundColor(Color.BLACK);
		if (contentView instanceof AmbientView) {
			((AmbientView) contentView).onEnterAmbient(ambientDetails);
		}
	}

	@Override
	public void onExitAmbient() {
		actionDrawer.setBackgroundColor(drawerColor);
		if (contentView instanceof AmbientView) {
			((AmbientView) contentView).onExitAmbient();
		}
	}

	@Override
	public void onUpdateAmbient() {
		if (contentView instanceof AmbientView) {
			((AmbientView) contentView).onUpdateAmbient();
		}
	}

	public int getDrawerColor() {
		return drawerColor;
	}

	/**
	 * Only the last view set here receives forwarded callbacks, and removeAllViews keeps at most
	 * one child in the container.
	 */
	public void setContentView(View view) {
		this.contentView = view;
		container.removeAllViews();
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The checks are independent, so a view matching both types gets both calls.
		if (contentView instanceof SearchableListActivityLayout) {
			((SearchableListActivityLayout) contentView).onActivityResult(requestCode, resultCode,
					data);
		}
		if (contentView instanceof PagerActivityLayout) {
			((PagerActivityLayout) contentView).onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onActivityDestroy() {
		if (contentView instanceof FormActivityLayout) {
			((FormActivityLayout) contentView).onActivityDestroy();
		}
		if (contentView instanceof SearchableListActivityLayout) {
			((SearchableListActivityLayout) contentView).onActivityDestroy();
		}
		if (contentView instanceof PagerActivityLayout) {
			((PagerActivityLayout) contentView).onActivityDestroy();
		}
	}

	public void setShowOverflow(boolean useOverflow) {
		// The flag is stored only; nothing shown here reads it.
		this.useOverflow = useOverflow;
	}

	public int getActionBarHeightDp() {
		return 42;
	}
}
