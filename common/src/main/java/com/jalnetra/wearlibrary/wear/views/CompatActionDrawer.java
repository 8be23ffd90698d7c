/*
 * Action drawer that, on round watches running below API 23, widens its superclass's left padding
 * and first-item top padding. This happens after the view is attached and again whenever window
 * insets arrive. Each path first passes the view or its insets to WatchLayout, then reapplies the
 * paddings, which depend on the static WatchLayout.isRoundWatch flag.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Build;
import android.support.wearable.view.drawer.WearableActionDrawer;
import android.util.AttributeSet;
import android.view.WindowInsets;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;

import java.lang.reflect.Field;

@UserClass
public class CompatActionDrawer extends WearableActionDrawer {

	public CompatActionDrawer(Context context) {
		super(context);
		init();
	}

	public CompatActionDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CompatActionDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@MethodMetadata(method = 788360106663451224L)
	private void init() {

	}
	
	@Override
	@MethodMetadata(method = -372723494044817544L)
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		WatchLayout.onAttachedToWindow(this);
		onApplyWatchLayout();
	}
	
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// WatchLayout receives the insets after the superclass has processed them, and the method
		// then returns the superclass's result for the original insets.
		WatchLayout.onApplyWindowInsets(this, super.onApplyWindowInsets(insets));
		onApplyWatchLayout();
		return super.onApplyWindowInsets(insets);
	}
	
	@MethodMetadata(method = 3058252252222308992L)
	private void onApplyWatchLayout() {
		// Padding is scaled by screen density: at density 2.0, 50 becomes 100 px and 20 becomes 40
		// px.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && WatchLayout.isRoundWatch) {
			// A missing or unwritable field is silently skipped and keeps its default. If the
			// second field fails, the first has already been changed.
			try {
				// On round watches before API 23, enlarge the drawer's paddings via reflection
				Field mLeftPadding = getClass().getSuperclass().getDeclaredField("mLeftPadding");
				mLeftPadding.setAccessible(true);
				mLeftPadding.setInt(this, (int) (50 * getResources().getDisplayMetrics().density));
				
				Field mFirstItemTopPadding = getClass().getSuperclass().getDeclaredField("mFirstItemTopPadding");
				mFirstItemTopPadding.setAccessible(true);
				mFirstItemTopPadding.setInt(this, (int) (20 * getResources().getDisplayMetrics().density));
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
		}
	}

}
