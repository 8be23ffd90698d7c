/*
 * Row of input buttons that switches between a single search button and a speech and keyboard
 * pair. init inflates the panel and styles all three buttons. showSearchIcon swaps the sets and
 * records which one is active, and the ambient callbacks use that record to blank and restore only
 * the active set. Tapping search switches to the speech and keyboard pair, whose clicks go to
 * listeners supplied by the owner.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.ActionBulletDrawable;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

@UserClass
public class InputOptionsPanel extends LinearLayout implements AmbientView  {
	@FieldMetadata(field=6216643270718076572L) private ImageView keyboardButton;
	@FieldMetadata(field=-6113839086888198829L) private ImageView searchButton;
	@FieldMetadata(field=2200134252369426131L) private ImageView speechButton;
	/**
	 * Defaults to false, so until showSearchIcon is called the ambient callbacks treat speech and
	 * keyboard as the active set.
	 */
	@FieldMetadata(field=-4270863762751790124L) private boolean showSearchIcon;


	public InputOptionsPanel(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public InputOptionsPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InputOptionsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InputOptionsPanel(Context context) {

		super(context);
		init();
	}

	@MethodMetadata(method=-2355628685620258125L)
	private void init() {
		// Reference the layout by inflating the xml file
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.input_options_panel, null);
		addView(layout);
		// The lookups come after addView because the buttons are only in this view's hierarchy
		// once the inflated layout is attached.
		searchButton = (ImageView) findViewById(R.id.inputOptionsSearchIcon);
		speechButton = (ImageView) findViewById(R.id.inputOptionsSpeechIcon);
		keyboardButton = (ImageView) findViewById(R.id.inputOptionsKeyboardIcon);

		if (VersionHelper.isAndroidWear2(getContext()))
		{
			speechButton.setImageResource(R.drawable.action_microphone_more);
		}

		// These are default-coloured backgrounds; setButtonColor later replaces all three with
		// tinted ones.
		speechButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
		keyboardButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));
		searchButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext()));

		searchButton.setOnClickListener(new OnClickListener() {

			@Override
			@MethodMetadata(method=204997691314531120L)
			public void onClick(View v) {
				// This is the search button's only action: it swaps itself for the speech and
				// keyboard buttons.
				showSearchIcon(false);
			}
		});
	}

	public void showSearchIcon(boolean aShowIcon) {
		showSearchIcon = aShowIcon;
		if (aShowIcon) {
			searchButton.setVisibility(View.VISIBLE);
			speechButton.setVisibility(View.GONE);
			keyboardButton.setVisibility(View.GONE);
		} else {
			searchButton.setVisibility(View.GONE);
			speechButton.setVisibility(View.VISIBLE);
			keyboardButton.setVisibility(View.VISIBLE);
		}
	}

	public void setOnKeyboardClickListener(OnClickListener aListener) {
		keyboardButton.setOnClickListener(aListener);
	}

	public void setOnVoiceClickListener(OnClickListener aListener) {
		speechButton.setOnClickListener(aListener);
	}



	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		// INVISIBLE rather than GONE keeps the buttons' space, so the panel's layout does not
		// shrink while ambient.
		if(showSearchIcon) {
			searchButton.setVisibility(View.INVISIBLE);
		} else {
			keyboardButton.setVisibility(View.INVISIBLE);
			speechButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onExitAmbient() {
		// Only the set recorded by showSearchIcon is restored; the other set keeps whatever
		// visibility it had.
		if(showSearchIcon) {
			searchButton.setVisibility(View.VISIBLE);
		} else {
			keyboardButton.setVisibility(View.VISIBLE);
			speechButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUpdateAmbient() {

	}

	public void setButtonColor(int color) {
		speechButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext(),color));
		keyboardButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext(),color));
		searchButton.setBackground(ActionBulletDrawable.getMaterialAction(getContext(),color));
	}
}
