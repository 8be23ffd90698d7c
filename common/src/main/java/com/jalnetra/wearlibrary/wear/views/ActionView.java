/*
 * Builds a wear page that acts either as an action screen (a labelled icon button, optionally with
 * a delayed-confirmation countdown) or as a scrollable card. Each setAction or setCard call
 * replaces all children. alphaOffset tells the owning ActionViewPager how far to fade its overlay.
 * It is fixed at 1 for actions, and for cards it follows the scroll position from 0 to 1, with
 * updateTransparency called on every scroll. Round-screen spacing is applied when the view is
 * attached or receives round insets. It is applied again after each rebuild, because the rebuild
 * inflates fresh child views.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.support.wearable.view.DelayedConfirmationView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.Model;

public class ActionView extends LinearLayout {
	private ActionViewPager actionViewPager;
	private float alphaOffset;
	private boolean isAction;
	private boolean isCard;
	private boolean isRoundLayout;
	/**
	 * True while the confirmation countdown is running. The click handler uses it to decide
	 * whether a tap starts the countdown or cancels it.
	 */
	private boolean isDelaying;

	public ActionView(Context context) {
		super(context);
		init();
	}

	public ActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setActionViewPager(ActionViewPager actionViewPager) {
		this.actionViewPager = actionViewPager;
	}

	public float getAlphaOffset() {
		return alphaOffset;
	}

	private void init() {
		// Clipping is turned off so that children and padding adjustments can draw beyond this
		// view's bounds.
		setClipChildren(false);
		setClipToPadding(false);
	}

	/**
	 * The tap runs ConfirmAnimation.showSuccess, which receives the caller's action. There is no
	 * countdown, because the delay text is -1.
	 */
	public void setConfirmAction(int text, int icon, final Runnable action) {
		setAction(text, icon, new Runnable() {
			@Override
			public void run() {
				ConfirmAnimation.showSuccess(getContext(), action);
			}
		});
	}

	public void setOpenOnPhoneAction(int text, final Runnable action) {
		setAction(text, R.drawable.open_on_phone, new Runnable() {
			@Override
			public void run() {
				ConfirmAnimation.showOpenOnPhone(getContext(), action);
			}
		});
	}

	/**
	 * With a null action, no click listener is installed and the button is disabled.
	 */
	public void setDisabledAction(int text, int icon) {
		setAction(text, icon, null);
	}

	public void setAction(int text, int icon, Runnable action) {
		// A delayText of -1 means there is no countdown, so a tap runs the action at once.
		setAction(text, -1, icon, action);
	}

	public void setAction(final int text, final int delayText,
			final int icon, final Runnable action) {
		// A delayed action counts down for 2000 ms and shows the cancel icon while it counts.
		setAction(text, delayText, 2000, icon, R.drawable.action_cancel, action);
	}

	private void setAction(final int text, final int delayText,
			final int delayMs, final int icon, final int delayIcon,
			final Runnable action) {
		// These flags decide which views applyRoundLayout adjusts after the content is rebuilt.
		isAction = true;
		isCard = false;
		alphaOffset = 1;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.action, null);
		// Previous content is removed first, so calling setAction or setCard again replaces the
		// page rather than stacking it.
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		final TextView textView = (TextView) view.findViewById(R.id.actionText);
		textView.setText(text);

		final ImageView buttonView = (ImageView) view
				.findViewById(R.id.actionButton);
		buttonView.setImageResource(icon);

		final DelayedConfirmationView confirmView = (DelayedConfirmationView) view
				.findViewById(R.id.actionConfirmView);
		confirmView.setTotalTimeMs(delayMs);

		final View confirmLayout = view
				.findViewById(R.id.actionConfirmLayout);

		final ImageView delayIconView = (ImageView) view
				.findViewById(R.id.actionConfirmIcon);
		delayIconView.setImageResource(delayIcon);

		if (action != null) {
			buttonView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// In delayed mode the first tap swaps the label to delayText, hides the button
					// and starts the countdown. Tapping the timer cancels and resets it. Only
					// onTimerFinished runs the action.
					if (delayText != -1) {
						if (isDelaying) {
							isDelaying = false;
							hideDelayedConfirmationView();
							confirmView.reset();
						} else {
							isDelaying = true;
							showDelayedConfirmationView();

							// The listener is attached again on every start. Both outcomes clear
							// isDelaying and restore the label and the button.
							confirmView
									.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
										@Override
										public void onTimerSelected(View view) {
											isDelaying = false;
											hideDelayedConfirmationView();
											confirmView.reset();
										}

										@Override
										public void onTimerFinished(View view) {
											isDelaying = false;
											hideDelayedConfirmationView();
											action.run();
										}
									});
							confirmView.start();
						}
					} else {
						action.run();
					}
				}

				private void showDelayedConfirmationView() {
					textView.setText(delayText);
					buttonView.setVisibility(View.GONE);
					confirmLayout.setVisibility(View.VISIBLE);
				}

				private void hideDelayedConfirmationView() {
					textView.setText(text);
					buttonView.setVisibility(View.VISIBLE);
					confirmLayout.setVisibility(View.GONE);
				}

			});
		} else {
			// No listener is set in this branch, so the button is only shown and never reacts.
			buttonView.setEnabled(false);
		}

		// If a round screen was already detected, the spacing must be reapplied to the views that
		// were just inflated.
		if (isRoundLayout) {
			applyRoundLayout();
		}
	}

	public void setCard() {
		isAction = false;
		isCard = true;
		alphaOffset = 0;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.card, null);
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		ListenerScrollView scrollView = (ListenerScrollView) this
				.findViewById(R.id.cardScrollView);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// The scroll position is in pixels, so the density converts the 70 dp fade distance into
		// pixels.
		final float density = getResources().getDisplayMetrics().density;
		scrollView.setOnScrollListener(new ListenerScrollView.OnScrollListener() {
			@Override
			public void onScrollChanged(int y) {
				// The value is clamped to the range 0 to 1. For example, at density 2 a scroll of
				// 70 px gives 70/140 = 0.5, and any scroll of 140 px or more gives 1.
				alphaOffset = Math.max(0, Math.min(1, y / (70 * density)));
				// setActionViewPager must have been called before the card can scroll.
				actionViewPager.updateTransparency();
			}
		});

		if (isRoundLayout) {
			applyRoundLayout();
		}
	}

	/**
	 * Adds a form to the card container, which exists only after setCard has inflated the card
	 * layout. The dp margins are multiplied by the density and truncated, so 8 dp at density 1.5
	 * becomes 12 px.
	 */
	public void appendCardView(FormView view, float borderMarginTopDp,
			float borderMarginBottomDp) {
		ViewGroup container = (ViewGroup) this.findViewById(R.id.cardContainer);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0,
				(int) (borderMarginTopDp * getResources().getDisplayMetrics().density),
				0,
				(int) (borderMarginBottomDp * getResources()
						.getDisplayMetrics().density));
		container.addView(view, params);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requesting insets leads to onApplyWindowInsets, which also detects round screens. The
		// Model check below covers the same case without waiting for insets.
		requestApplyInsets();

		if (Model.isRoundWatch()) {
			applyRoundLayout();
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		WindowInsets inner = super.onApplyWindowInsets(insets);

		if (inner.isRound()) {
			applyRoundLayout();
		}

		return inner;
	}

	/**
	 * Sets isRoundLayout so that later rebuilds reapply this spacing. The action views are looked
	 * up with null checks, because this can run before any action layout is inflated. The card
	 * branch runs only once setCard has inflated the card views. When neither mode is set, only
	 * the flag changes.
	 */
	private void applyRoundLayout() {
		isRoundLayout = true;
		if (isAction) {
			TextView textView = (TextView) findViewById(R.id.actionText);
			if (textView != null) {
				AndroidHelper.setLayoutMarginTopDp(textView, 0);
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.actionLayout);
			if (layout != null) {
				AndroidHelper.setPaddingTopDp(layout, 28);
			}
		} else if (isCard) {
			ViewGroup container = (ViewGroup) findViewById(R.id.cardContainer);
			ViewGroup border = (ViewGroup) findViewById(R.id.cardBorder);

			AndroidHelper.setPaddingDp(border, -8, 100, -8, -1);
			AndroidHelper.setPaddingDp(container, 40, 15, 40, 20);
		}
	}

}
