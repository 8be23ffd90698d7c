/*
 * Builds a form header by inflating the form_titleview layout and filling its title, optional icon
 * and optional subtitle through two families of setTitle overloads. The colour overloads all end
 * in the four-argument colour form, which forces white text, adds 10dp bottom padding and records
 * the background colour through FormView. The action overloads end in the four-argument action
 * form, which can tint the icon but leaves text colour, padding and background alone. Neither
 * family hides anything shown by an earlier call.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

@UserClass
public class FormTitleView extends FormView implements AmbientView
{
	/**
	 * The inflated root is kept so setTitle can pad it; the findViewById lookups go through this
	 * view's own hierarchy instead.
	 */
	@FieldMetadata(field=1189962281707020243L) private View layout;
	
	public FormTitleView(Context context) {
		super(context);
		init();
	}
	
	public FormTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public FormTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@MethodMetadata(method=-2578407576456097392L)
	private void init()
	{
		// Reference the layout by inflating the xml file
		View layout = LayoutInflater.from(getContext()).inflate(R.layout.form_titleview, null);
		
		// Add it to our LinearLayout container
		addView(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		this.layout = layout;
	}
	
	public void setTitle(String aTitle, int aBgColor) 
	{
		// Example: setTitle("Done", c) becomes setTitle("Done", null, 0, c), which gives a white
		// title, no icon, no subtitle, 10dp bottom padding and a stored background colour c.
		setTitle(aTitle, null, 0, aBgColor);
	}
	public void setTitle(String aTitle, String aSubTitle, int aBgColor)
	{
		setTitle(aTitle, aSubTitle, 0, aBgColor);
	}
	public void setTitle(String aTitle, String aSubTitle, int aIconRefId, int aBgColor)
	{
		findViewById(R.id.wearTextViewTitleLayout).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.wearTextViewTitle);
		textView.setVisibility(View.VISIBLE);
		textView.setText(aTitle);
		textView.setTextColor(0xFFFFFFFF);
		
		// Zero means no icon; a non-zero resource is shown, but zero never hides an icon set by an
		// earlier call.
		if (aIconRefId != 0)
		{
			ImageView image = (ImageView) findViewById(R.id.wearTextViewTitleIcon);
			image.setImageResource(aIconRefId);
			image.setVisibility(View.VISIBLE);
		}
		
		if (aSubTitle != null)
		{
			textView = (TextView) findViewById(R.id.wearTextViewSubTitle);
			textView.setVisibility(View.VISIBLE);
			textView.setText(aSubTitle);
			textView.setTextColor(0xFFFFFFFF);			
		}
		
		AndroidHelper.setPaddingBottomDp(layout,10);
		
		setFormBackgroundColor(aBgColor);
	}

	/**
	 * Sets the title without an icon or subtitle.
	 */
	public void setTitle(String aTitle) 
	{
		setTitle(aTitle, 0, null);
	}
	
	public void setTitle(String aTitle, int aAction, String aSubTitle) 
	{
		setTitle(aTitle, aAction, 0, aSubTitle);
	}
	
	/**
	 * A null title skips both the title and the icon, so aAction and aActionColor then have no
	 * effect; the subtitle is still applied.
	 */
	public void setTitle(String aTitle, int aAction, int aActionColor, String aSubTitle) 
	{
		if (aTitle != null) 
		{
			findViewById(R.id.wearTextViewTitleLayout).setVisibility(View.VISIBLE);
			TextView textView = (TextView) findViewById(R.id.wearTextViewTitle);
			textView.setVisibility(View.VISIBLE);
			textView.setText(aTitle);
			
			if (aAction != 0) 
			{
				ImageView image = (ImageView) findViewById(R.id.wearTextViewTitleIcon);
				image.setImageResource(aAction);
				image.setVisibility(View.VISIBLE);
				// A zero colour skips the MULTIPLY tint, which leaves the drawable's own colours
				// or any filter set earlier.
				if (aActionColor != 0) {
					// this paints the title icon with the specified color
					image.setColorFilter(aActionColor, PorterDuff.Mode.MULTIPLY);
				}
			}
		}
		if (aSubTitle != null) 
		{
			TextView textView = (TextView) findViewById(R.id.wearTextViewSubTitle);
			textView.setVisibility(View.VISIBLE);
			textView.setText(aSubTitle);
		}
	}

	@Override
	public void onEnterAmbient(Bundle ambientDetails) 
	{
	}

	@Override
	public void onExitAmbient() 
	{
	}

	@Override
	public void onUpdateAmbient() 
	{	
	}
}
