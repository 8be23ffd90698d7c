/*
 * Base for form pages. It holds the FormActivityLayout that hosts the page, an initial-page flag
 * and a background colour, and offers show(), click() and getActionText() as hooks for subclasses.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

@UserClass
public class FormView extends WearLinearLayout
{
	@FieldMetadata(field=966614301417484260L) private FormActivityLayout layout;
	@FieldMetadata(field=5163649068928359459L) private boolean isInitialView;
	@FieldMetadata(field=-2604213010978513677L) private int backgroundColor;

	public FormView(Context context) {
		super(context);
		init();
	}
	
	public FormView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	
	public FormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@MethodMetadata(method=-2054108839609930355L)
	private void init() {
	}
	
	@MethodMetadata(method=-1292458235752247901L)
	protected void setLayout(FormActivityLayout aLayout) 
	{
		layout = aLayout;
	}
	
	@MethodMetadata(method=6177675522735787232L)
	protected void setIsInitialView()
	{
		// One-way flag: nothing here sets it back to false.
		this.isInitialView = true;
	}
	
	public boolean isInitialView()
	{
		return isInitialView; 
	}	
	
	public void show() 
	{
		// show() does nothing until setLayout gives the view a host; the host's showView decides
		// how the view is displayed.
		if (layout != null) 
		{
			layout.showView(this);
		}
	}
	
	@Override
	@MethodMetadata(method=7062769762163694843L)
	protected void onApplyWatchLayout()
	{
		super.onApplyWatchLayout();
	}	
	
	public void click() {
	}
	
	public String getActionText() {
		// no action text by default
		return null;
	}
	
	public int getFormBackgroundColor() {
		return backgroundColor;
	}
	
	public void setFormBackgroundColor(int backgroundColor) {
		// The colour is only stored: this class draws nothing with it, so it takes effect wherever
		// getFormBackgroundColor is read.
		this.backgroundColor = backgroundColor;
	}
}
