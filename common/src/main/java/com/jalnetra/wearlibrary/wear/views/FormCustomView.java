package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

/**
 * View which displays custom content.
 */
@UserClass
public class FormCustomView extends FormView implements AmbientView { 
	/**
	 * Layout which is inflated to display views within this component
	 */
	private View layout;
	
	public FormCustomView(Context context) {
       super(context);
       init();
    }

    public FormCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @MethodMetadata(method = 2420397693158708584L)
	private void init(){
    	// Inflated with no parent; addView below supplies the width and height instead of the XML
    	// root.
    	layout = LayoutInflater.from(getContext()).inflate(R.layout.form_customview, null);
    	addView(layout, FormActivityLayout.LayoutParams.MATCH_PARENT, 
    			FormActivityLayout.LayoutParams.WRAP_CONTENT);
    }
    
    public void setContentView(View view){
        // Each call replaces any earlier content, so this view holds at most one content view. The
        // container is also made visible.
        LinearLayout container = (LinearLayout) findViewById(R.id.wearTextViewCustomContainer);
        container.setVisibility(View.VISIBLE);
        container.removeAllViews();
        container.addView(view, FormActivityLayout.LayoutParams.MATCH_PARENT, 
        		FormActivityLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
	public void onEnterAmbient(Bundle ambientDetails){
    	//Subclasses may use this to update their layouts, etc.
    }
    
    @Override
	public void onExitAmbient(){
    	//Subclasses may use this to update their layouts, etc.
    }

    @Override
	public void onUpdateAmbient(){
    	//Subclasses may use this to update their layouts, etc.
    }
}
