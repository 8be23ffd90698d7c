package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

/**
 * Layout that stacks form views in a scrollable container.
 */
@UserClass
public class FormActivityLayout extends WearLinearLayout implements AmbientView { 
	private LinearLayout container;
	private ListenerNestedScrollView scrollView;
	
	//View which will be auto-scrolled to when activity is laid out
	private FormView scrollToView;
	
	//Are we in ambient mode?
	private boolean isAmbient;
	
    public FormActivityLayout(final Context context) {
        super(context);
        init();
    }

    public FormActivityLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormActivityLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    @MethodMetadata(method = -1638021377326630536L)
    private void init(){
    	//Set background & inflate layout
    	setBackgroundColor(AndroidHelper.getThemeColor(
    			getContext(), R.attr.app_theme_background));
        // Inflated with no parent, so the XML root's layout params are dropped; addView below
        // supplies MATCH_PARENT in both directions instead.
        View layout = LayoutInflater.from(getContext()).inflate(
        		R.layout.form_activity_layout, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
    	scrollView = (ListenerNestedScrollView) findViewById(R.id.formActivityScrollView);

    	//Create the container holding the form views
    	container = new WearLinearLayout(getContext()){
			@Override
			@MethodMetadata(method = 731411131369694475L)
			protected void onDraw(Canvas canvas){
    			//Draw background for views that have custom background color
				//NOTE: we do not do this when in ambient mode
    			if(!FormActivityLayout.this.isAmbient){
	    			for(int i=0; i<getChildCount(); i++){
	    				View view = getChildAt(i);
	    				if(view instanceof FormView){
	    					int bgColor = ((FormView)view).getFormBackgroundColor();
	    					// A colour of 0 means the view has no custom background, so nothing is
	    					// painted for it.
	    					if(bgColor != 0){
	    						Paint paint = new Paint();
	    						paint.setStyle(Paint.Style.FILL);
	    						paint.setColor(bgColor);
	    						// The first band starts at 0 and the last band runs to
	    						// getHeight(), so the container's own top and bottom padding take
	    						// the colour of the edge views. Without this, the chin and
	    						// action-bar gap would show the plain background.
	    						canvas.drawRect(0, i == 0 ? 0 : view.getTop(), getWidth(), 
	    								i == getChildCount()-1 ? getHeight() : view.getBottom(), 
	    										paint);
	    					}
	    				}
	    			}
    			}
    			
	    		// The bands are painted before super.onDraw, so anything the container draws
	    		// itself, and all of its children, appear on top of them.
	    		super.onDraw(canvas);
			}
    	};
    	container.setOrientation(LinearLayout.VERTICAL);
    	// LinearLayout without a background skips onDraw; without this line the background bands
    	// are never painted.
    	container.setWillNotDraw(false);//Ensure onDraw is called
    	scrollView.addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	
    	//Disable auto-collapse of the keyboard on typing in this layout
    	getKeyboard().setAutoCollapseOnType(false);
    	
    	//Register the content view (scrollView) for keyboard-related controls
    	getKeyboard().registerContentView(scrollView);
    	
    	//Register our scroll view with the drawer
    	getDrawer().registerScrollView(scrollView);
    }
    
    public Keyboard getKeyboard(){
    	// The context must be a WearActivityBase or this cast throws. init() calls this, so that
    	// applies from construction on.
    	return ((WearActivityBase)getContext()).getKeyboard();
    }
    
    public ActivityDrawer getDrawer(){
    	return ((WearActivityBase)getContext()).getDrawer();
    }
    
    public void onActivityDestroy(){
    	getKeyboard().onActivityDestroy();
    }

    public void clearViews(){
    	// After clearing, the next appended view counts as the initial view because the child
    	// count is 0 again.
    	container.removeAllViews();
    	
    	//Hide the keyboard
    	getKeyboard().setVisible(false, null);
    }
    
    public void appendView(FormView view){
    	appendView(view, false);
    }
    
    /*
     * Appends another view, updating the padding on the existing/new views as
     * necessary for form styling. Also, if this is the first view, its initial
     * view flag will be set.
     */
    public void appendView(FormView view, boolean setAsInitialView){
    	view.setLayout(this);
    	
    	//Set view as initial view if necessary (so we can provide different padding)
    	if(container.getChildCount() == 0 || setAsInitialView){
    		view.setIsInitialView();
    	}

    	//Add view
    	container.addView(view, LayoutParams.MATCH_PARENT, 
    			LayoutParams.WRAP_CONTENT);
    	
    	//Update padding for this & surrounding elements
    	int childIndex = container.getChildCount()-1;
    	// The previous view is re-padded because its next neighbour has changed; the view two back
    	// becomes its previous neighbour.
    	FormView prevprevView = (childIndex <= 1 ? null : (FormView) container.getChildAt(childIndex-2));
    	FormView prevView = (childIndex == 0 ? null : (FormView) container.getChildAt(childIndex-1));
    	updateViewPadding(view, prevView, null);
    	if(prevView != null){
    		updateViewPadding(prevView, prevprevView, view);
    	}
    }
    
    /*
     * Updates padding for the specified view
     */
    @MethodMetadata(method = 1772105532054475392L)
	private void updateViewPadding(FormView view, FormView prevView, FormView nextView){
    	//Calculate padding, based on the type of views
    	float paddingLeft;
    	float paddingRight;
    	float paddingTop;
    	float paddingBottom;
    	
    	if(view instanceof FormFullScreenView){
    		paddingLeft = 0;
    	}else{
    		paddingLeft = 
    				(isRoundWatch() ? 32 : 10);//if round, more padding
    	}
    	paddingRight = paddingLeft;
    	if(view instanceof FormFullScreenView){
    		//Fullscreen views never have padding
    		paddingTop = 0;
    		paddingBottom = 0;
    	}else
    	if(view instanceof FormButton){
    		// In a run of buttons, adjacent buttons give 5 + 5 = 10 dp between them, and the ends
    		// keep 10 dp. Two buttons in a row get top 10/bottom 5 and top 5/bottom 10.
    		if(prevView instanceof FormButton && nextView instanceof FormButton){
    			//Button among others
    			paddingTop = 5;
    			paddingBottom = 5;
    		}else if(nextView instanceof FormButton){
    			//Button with button beneath
    			paddingTop = 10;
    			paddingBottom = 5;
    		}else if(prevView instanceof FormButton){
    			//Button with button above
    			paddingTop = 5;
    			paddingBottom = 10;
    		}else{
    			//Disconnected button
    			paddingTop = 10;
    			paddingBottom = 10;
    		}
    	}else if(view instanceof FormTitleView){
    		// Only an initial title on a round watch gets the larger 35 dp top padding, keeping it
    		// clear of the curved edge.
    		paddingTop = (!view.isInitialView() ? 5 : (isRoundWatch() ? 35 : 5));
    		paddingBottom = 0;
    	}else if(view instanceof FormEditText || view instanceof FormTextView){
    		paddingTop = (view.isInitialView() ? (isRoundWatch() ? 25 : 5) 
    				: (prevView instanceof FormTitleView ? 10 : 0));
    		
    		paddingBottom = (nextView instanceof FormSeparator ? 0 : 10);
    	}else{
    		//Other views: top padding only when initial view
    		paddingTop = (!view.isInitialView() ? 0 : 
    			(!isRoundWatch() ? 5 : 35));
    		paddingBottom = 0;
    	}

        //Apply padding
        AndroidHelper.setPaddingTopDp(view, paddingTop);
        AndroidHelper.setPaddingBottomDp(view, paddingBottom);
        AndroidHelper.setPaddingLeftDp(view, paddingLeft);
        AndroidHelper.setPaddingRightDp(view, paddingRight);
    }
    
    @Override
    @MethodMetadata(method = 59352876701020064L)
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
    	super.onLayout(changed, left, top, right, bottom);
    	
    	//Perform any pending scrolling
    	if(scrollToView != null){
    		// The target's top is relative to the container, which is the scroll view's only
    		// child, so it is used as the scroll offset. It is cleared after use so later layouts
    		// don't scroll again.
    		scrollView.smoothScrollTo(0, scrollToView.getTop());
    		scrollToView = null;
    	}
    }
    
    /*
     * Scrolls to a particular view, or defers the scroll until the next layout
     * if this layout is not yet laid out.
     */
    @MethodMetadata(method = -333089514383734383L)
	protected void showView(FormView view){
    	//Is this layout laid out yet? If so scroll immediately,
    	//otherwise scroll during layout
    	if(isLaidOut()){
    		scrollView.smoothScrollTo(0, view.getTop());
    	}else{
    		// Only the latest pending view is kept; an earlier deferred target is overwritten.
    		scrollToView = view;
    	}
    }
    
    /*
     * Scrolls to the specified view, and 'clicks' on it
     */
    @MethodMetadata(method = 986309726474983500L)
	private void clickView(FormView view){
    	showView(view);
    	view.click();
    }
    
    @Override
    @MethodMetadata(method = -1927354955142130860L)
    protected void onApplyWatchLayout(){
    	super.onApplyWatchLayout();
    	
    	//Bottom padding for the action bar and the watch 'chin'
    	AndroidHelper.setPaddingBottomDp(container, getDrawer().getActionBarHeightDp() 
    			+ WatchLayout.watchChinHeight);
    	
    	//Update all view padding to take into account size, shape, etc.
    	updateViewPaddings();
    }
    
    /*
     * Updates padding for all views, based on current state.
     */
    @MethodMetadata(method = -7072285710660391672L)
	private void updateViewPaddings(){
    	for(int i=0; i<container.getChildCount(); i++){
			FormView prevView = (i == 0 ? null : (FormView) container.getChildAt(i-1));
			FormView nextView = (i == container.getChildCount()-1 ? null : (FormView) container.getChildAt(i+1));
			updateViewPadding((FormView)container.getChildAt(i), prevView, nextView);
    	}
    }

    @Override
	public void onEnterAmbient(Bundle ambientDetails){
    	//Set background to black
    	setBackgroundColor(Color.BLACK);
    	
    	//Inform child views
    	ViewGroup layout = container;
    	for(int i=0; i<layout.getChildCount(); i++){
    		View view = layout.getChildAt(i);
    		if(view instanceof AmbientView){
    			((AmbientView) view).onEnterAmbient(ambientDetails);
    		}
    	}
    	// The flag is set before invalidate so the next onDraw skips the background bands.
    	isAmbient = true;
    	
    	//Redraw the container (backgrounds depend on ambient state)
    	layout.invalidate();
    }

    @Override
	public void onExitAmbient(){
    	//Reset background
    	setBackgroundColor(AndroidHelper.getThemeColor(
    			getContext(), R.attr.app_theme_background));
    	
    	//Inform child views
    	ViewGroup layout = container;
    	for(int i=0; i<layout.getChildCount(); i++){
    		View view = layout.getChildAt(i);
    		if(view instanceof AmbientView){
    			((AmbientView) view).onExitAmbient();
    		}
    	}
    	// The flag is cleared before invalidate so the background bands are painted again.
    	isAmbient = false;
    	
    	//Redraw the container (backgrounds depend on ambient state)
    	layout.invalidate();
    }

    @Override
	public void onUpdateAmbient(){
    	//Inform child views
    	ViewGroup layout = container;
    	for(int i=0; i<layout.getChildCount(); i++){
    		View view = layout.getChildAt(i);
    		if(view instanceof AmbientView){
    			((AmbientView) view).onUpdateAmbient();
    		}
    	}
    }  
}
