/*
 * Hosts an inflated layout that holds a background view and an ActionViewPager, and passes
 * ambient-mode events on to the pager's content view. Every constructor calls init, which inflates
 * the layout and looks up both children. The background setters, getPager and the ambient
 * callbacks all rely on those fields being set by init. Each ambient call is forwarded only when
 * the pager's current content view implements AmbientView; otherwise it is dropped.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;

public class ActionPagerActivityLayout extends LinearLayout implements AmbientView {

	public ActionPagerActivityLayout(Context context) {
		super(context);
		init();
	}

	public ActionPagerActivityLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ActionPagerActivityLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private View background;
	private ActionViewPager pager;

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.actionpager_layout, null);

		// The view is inflated without a parent, so any root layout params from the resource are
		// dropped. Match-parent params are therefore supplied here.
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		background = findViewById(R.id.actionPagerBackground);
		pager = (ActionViewPager) findViewById(R.id.actionPagerLayoutViewPager);

	}

	public void setBackgroundImage(int img) {
		background.setBackgroundResource(img);
	}

	/**
	 * A null bitmap is ignored, so the current background stays in place.
	 */
	public void setBackgroundImage(Bitmap img) {
		if (img != null) {
			background.setBackgroundDrawable(new BitmapDrawable(img));
		}
	}

	public ActionViewPager getPager() {
		return pager;
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		// The content view is fetched again on each call, so the forwarding follows whichever view
		// the pager currently reports.
		if (pager.getContentView() instanceof AmbientView) {
			((AmbientView) pager.getContentView()).onEnterAmbient(ambientDetails);
		}
	}

	@Override
	public void onExitAmbient() {
		if (pager.getContentView() instanceof AmbientView) {
			((AmbientView) pager.getContentView()).onExitAmbient();
		}
	}

	@Override
	public void onUpdateAmbient() {
		if (pager.getContentView() instanceof AmbientView) {
			((AmbientView) pager.getContentView()).onUpdateAmbient();
		}
	}

}
