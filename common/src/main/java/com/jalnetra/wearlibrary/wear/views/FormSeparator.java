package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

/**
 * A thin horizontal line between two parts of a form. FormActivityLayout gives the view above a
 * separator no bottom padding, so the line sits right under it.
 */
public class FormSeparator extends FormView
{
	public FormSeparator(Context context) {
		super(context);
		init();
	}

	public FormSeparator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FormSeparator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		View line = new View(getContext());
		line.setBackgroundColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_text_light));
		// One pixel high whatever the density, across the full width inside the form padding.
		addView(line, LayoutParams.MATCH_PARENT, 1);
	}
}
