/*
 * Layers a content view over a background image that can be swapped at once or cross-faded, and
 * passes ambient-mode callbacks on to that content. Construction inflates a fixed layout and
 * caches its container and two stacked image views. background holds the current image, while
 * background2 is shown only during a fade and is hidden again once its image has been copied into
 * background. Every background setter cancels any running fade first, so at most one fade is in
 * flight.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

/**
 * Basically a background image layout that you can set any content view over it.
 * 
 * It supports changing the background image, and it forwards ambient mode events to the content view.
 * 
 */
@UserClass
public class BackgroundImageLayout extends FrameLayout implements AmbientView {

	@FieldMetadata(field = -2085941354677811061L)
	private ImageView background;

	@FieldMetadata(field = 404994681284781487L)
	private ImageView background2;

	@FieldMetadata(field = -1278964147822599552L)
	private ViewGroup container;

	@FieldMetadata(field = 3116031301607215069L)
	private View contentView;

	public BackgroundImageLayout(Context context) {
		super(context);
		init();
	}

	public BackgroundImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BackgroundImageLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	@MethodMetadata(method = 1893280495010873128L)
	private void init() {
		// Inflating with no parent drops the layout root's own layout params, so the size is given
		// explicitly when the view is added.
		View newContainer = LayoutInflater.from(getContext()).inflate(R.layout.background_image_layout, null);
		addView(newContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// These lookups search the tree added just above, so the layout resource must define all
		// three ids or the matching field stays null.
		container = (ViewGroup) findViewById(R.id.backgroundImageLayoutContainer);
		background = (ImageView) findViewById(R.id.backgroundImageLayoutBackground);
		background2 = (ImageView) findViewById(R.id.backgroundImageLayoutBackground2);
	}

	public void setContentView(int resId) {
		setContentView(LayoutInflater.from(getContext()).inflate(resId, null));
	}

	public void setContentView(View newContentView) {
		// The reference is kept so ambient callbacks reach the newest content, and removeAllViews
		// drops any earlier content view from the container.
		this.contentView = newContentView;
		container.removeAllViews();
		container.addView(newContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setBackgroundImage(int drawable) {
		// A fade still running would commit its older image over this one when it ends.
		background2.animate().cancel();
		background2.setVisibility(GONE);

		background.setVisibility(VISIBLE);
		background.setBackgroundResource(drawable);
	}

	public void setBackgroundImage(Bitmap img) {
		// A null bitmap is ignored and the current background stays as it was.
		if (img != null) {
			background2.animate().cancel();
			background2.setVisibility(GONE);

			background.setVisibility(VISIBLE);
			background.setBackgroundDrawable(new BitmapDrawable(img));
		}
	}

	public void setBackgroundImageSmooth(final Bitmap img) {
		if (img != null) {
			background2.animate()
			.cancel();

			// background2 starts fully transparent on top of background, so the old image shows
			// through while the new one fades in over 500 ms.
			background2.setVisibility(VISIBLE);
			background2.setAlpha(0f);
			background2.setImageBitmap(img);
			background2.animate()
			.alpha(1f)
			.setDuration(500)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				@MethodMetadata(method = -809021678753609728L)
				public void onAnimationEnd(Animator animation) {
					background2.setVisibility(GONE);
					background.setVisibility(VISIBLE);
					background.setBackgroundDrawable(new BitmapDrawable(img));
				}
				@Override
				@MethodMetadata(method = -6586205547243322555L)
				public void onAnimationCancel(Animator animation) {
					background2.setVisibility(GONE);
					background.setVisibility(VISIBLE);
					background.setBackgroundDrawable(new BitmapDrawable(img));
				}
			});
		}
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		if (contentView instanceof AmbientView) {
			((AmbientView)contentView).onEnterAmbient(ambientDetails);
		}
	}

	@Override
	public void onExitAmbient() {
		if (contentView instanceof AmbientView) {
			((AmbientView)contentView).onExitAmbient();
		}
	}

	@Override
	public void onUpdateAmbient() {
		if (contentView instanceof AmbientView) {
			((AmbientView)contentView).onUpdateAmbient();
		}
	}

}
