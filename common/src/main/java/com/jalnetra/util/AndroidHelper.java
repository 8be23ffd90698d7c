package com.jalnetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.jalnetra.backbone.runtime.OnEnterToggle;
import com.jalnetra.backbone.runtime.OnThrowToggle;
import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;

import java.lang.reflect.Field;

/**
 * Helper class for general Android utility functions
 */
@UserClass
public class AndroidHelper
{
	/**
	 * Both flags default to false, so the hook calls in every method are skipped until something
	 * sets them.
	 */
	@OnEnterToggle
	static private boolean $ON_ENTER_TOGGLE;
	@OnThrowToggle
	static private boolean $ON_THROW_TOGGLE;

	public AndroidHelper() {
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(4685647258303055937L, null);}
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 4685647258303055937L, null);}
			throw $ae$;
		}
	}

	static {RT.onClassInit(AndroidHelper.class, 650183034345489825L, 650183034345489825L);}

	/**
	 * Utility function to obtain an application context from the supplied
	 * context.
	 *
	 * @param context context to obtain an application context from
	 * @return application context (or the supplied context)
	 */
	public static Context getApplicationContext ( Context context )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(1478004977026652200L, null, context);}
			// getApplicationContext may return null; in that case the supplied context itself is
			// returned. A null context throws NullPointerException here.
			Context applicationContext = context.getApplicationContext();
			return (applicationContext != null) ?
				applicationContext :
				context;
		} catch (Throwable $ae$) {
			// Any throwable is handed to the hook and then rethrown unchanged, so callers see the
			// original exception type.
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 1478004977026652200L, null, context);}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the padding of a view (in screen
	 * pixels) from pixel values.
	 *
	 * @param v view to set padding
	 * @param left pixel padding for left side
	 * @param top pixel padding for top side
	 * @param right pixel padding for right side
	 * @param bottom pixel padding for bottom side
	 */
	public static void setPadding ( View v, float left, float top, float right, float bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-2066179903564839568L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			// Fractions are truncated toward zero, not rounded: 3.9 becomes 3 and -0.5 becomes 0.
			v.setPadding(( int )left, ( int )top, ( int )right, ( int )bottom);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -2066179903564839568L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the padding of a view (in DP) based
	 * on screen density.
	 *
	 * @param v view to set padding
	 * @param left dp padding for left side
	 * @param top dp padding for top side
	 * @param right dp padding for right side
	 * @param bottom dp padding for bottom side
	 */
	public static void setPaddingDp ( View v, float left, float top, float right, float bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(2313177852673573632L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			// Density is the dp-to-pixel factor. The cast truncates, so 8.5 dp at density 1.5
			// gives 12.75 and then 12 px.
			float scale = v.getResources().getDisplayMetrics().density;
			v.setPadding(( int )(left * scale), ( int )(top * scale), ( int )(right * scale), ( int )(bottom * scale));
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 2313177852673573632L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the top padding of a view (in DP).
	 * If the requested padding is already set, no action is taken.
	 *
	 * @param v view to set padding
	 * @param top padding for top side
	 */
	public static void setPaddingTopDp ( View v, float top )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(3119617763512328768L, null, v, new Float(top));}
			float scale = v.getResources().getDisplayMetrics().density;
			int adjusted = ( int )(top * scale);
			// The comparison is made after conversion and truncation, so 8.4 dp at density 1.0
			// matches an existing 8 px and leaves the view untouched.
			if (v.getPaddingTop() != adjusted)
				v.setPadding(v.getPaddingLeft(), adjusted, v.getPaddingRight(), v.getPaddingBottom());
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 3119617763512328768L, null, v, new Float(top));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the bottom padding of a view (in DP).
	 * If the requested padding is already set, no action is taken.
	 *
	 * @param v view to set padding
	 * @param bottom padding for bottom side
	 */
	public static void setPaddingBottomDp ( View v, float bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(5982089570024818016L, null, v, new Float(bottom));}
			float scale = v.getResources().getDisplayMetrics().density;
			int adjusted = ( int )(bottom * scale);
			if (v.getPaddingBottom() != adjusted)
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), adjusted);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 5982089570024818016L, null, v, new Float(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the top padding of a view (in screen
	 * pixels). If the requested padding is already set, no action is taken.
	 *
	 * @param v view to set padding
	 * @param top padding for top side
	 */
	public static void setPaddingTop ( View v, int top )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(3979126252974459960L, null, v, new Integer(top));}
			// setPadding is skipped when the value is unchanged. The other three sides are always
			// carried over from the view.
			if (v.getPaddingTop() != top)
				v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 3979126252974459960L, null, v, new Integer(top));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the bottom padding of a view (in
	 * screen pixels). If the requested padding is already set, no action is
	 * taken.
	 *
	 * @param v view to set padding
	 * @param bottom padding for bottom side
	 */
	public static void setPaddingBottom ( View v, int bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-6447494718025939928L, null, v, new Integer(bottom));}
			if (v.getPaddingBottom() != bottom)
				v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -6447494718025939928L, null, v, new Integer(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the right padding of a view (in DP).
	 *
	 * @param v view to set padding
	 * @param right padding for right side
	 */
	public static void setPaddingRightDp ( View v, float right )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(5394072397671426635L, null, v, new Float(right));}
			float scale = v.getResources().getDisplayMetrics().density;
			// Unlike the top and bottom variants, this always calls setPadding, even when the
			// value is already in place.
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), ( int )(right * scale), v.getPaddingBottom());
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 5394072397671426635L, null, v, new Float(right));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to set the left padding of a view (in DP).
	 *
	 * @param v view to set padding
	 * @param left padding for left side
	 */
	public static void setPaddingLeftDp ( View v, float left )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-3854248834475205728L, null, v, new Float(left));}
			float scale = v.getResources().getDisplayMetrics().density;
			v.setPadding(( int )(left * scale), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -3854248834475205728L, null, v, new Float(left));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the view height (in DP).
	 *
	 * @param v view to set height
	 * @param height new view height
	 */
	public static void setLayoutHeightDp ( View v, int height )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-4161447840541952725L, null, v, new Integer(height));}
			float scale = v.getResources().getDisplayMetrics().density;
			// This is null until the view has layout params, and then the next line throws
			// NullPointerException.
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Any int is scaled, including the negative MATCH_PARENT and WRAP_CONTENT constants:
			// -1 at density 2.0 becomes -2. Those constants belong in setLayoutHeightPixels
			// instead.
			lp.height = ( int )(height * scale);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -4161447840541952725L, null, v, new Integer(height));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the view width (in DP).
	 *
	 * @param v view to set width
	 * @param width new view width
	 */
	public static void setLayoutWidthDp ( View v, int width )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(1059270842644481248L, null, v, new Integer(width));}
			float scale = v.getResources().getDisplayMetrics().density;
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// The scaling matches the height variant: 120 dp at density 1.5 gives 180 px. Negative
			// layout constants are scaled too.
			lp.width = ( int )(width * scale);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 1059270842644481248L, null, v, new Integer(width));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the view height (in pixels).
	 *
	 * @param v view to set height
	 * @param height new view height, in pixels
	 */
	public static void setLayoutHeightPixels ( View v, int height )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-29720200703848256L, null, v, new Integer(height));}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = height;
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -29720200703848256L, null, v, new Integer(height));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the view size (in DP).
	 *
	 * @param v view to set size
	 * @param width new view width
	 * @param height new view height
	 */
	public static void setLayoutSizeDp ( View v, float width, float height )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(545761675272471776L, null, v, new Float(width), new Float(height));}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			float scale = v.getResources().getDisplayMetrics().density;
			lp.width = ( int )(width * scale);
			lp.height = ( int )(height * scale);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 545761675272471776L, null, v, new Float(width), new Float(height));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the margins of a view (in DP).
	 *
	 * @param v view to set margins
	 * @param left left margin
	 * @param top top margin
	 * @param right right margin
	 * @param bottom bottom margin
	 */
	public static void setLayoutMarginsDp ( View v, float left, float top, float right, float bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(3691437997126085760L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			// The view's layout params must be MarginLayoutParams, otherwise this cast throws
			// ClassCastException. A view without layout params gives null here, and setMargins
			// then throws NullPointerException.
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			float scale = v.getResources().getDisplayMetrics().density;
			lp.setMargins(( int )(left * scale), ( int )(top * scale), ( int )(right * scale), ( int )(bottom * scale));
			// Changing lp alone does not schedule a new layout. Passing it back through
			// setLayoutParams does, and every size and margin method here relies on that.
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 3691437997126085760L, null, v, new Float(left), new Float(top), new Float(right), new Float(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the bottom margin of a view
	 * (in screen pixels)
	 *
	 * @param v view to set margin
	 * @param bottom new bottom margin
	 */
	public static void setLayoutMarginBottom ( View v, int bottom )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(4556269155419431L, null, v, new Integer(bottom));}
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			// The value is already in pixels, so negative values are stored as given. The other
			// three margins stay as they were.
			lp.bottomMargin = bottom;
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 4556269155419431L, null, v, new Integer(bottom));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the top margin of a view
	 * (in screen pixels)
	 *
	 * @param v view to set margin
	 * @param top new top margin
	 */
	public static void setLayoutMarginTop ( View v, int top )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-5904449047305905195L, null, v, new Integer(top));}
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			lp.topMargin = top;
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -5904449047305905195L, null, v, new Integer(top));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the top margin of a
	 * widget (in DP)
	 *
	 * @param v view to set margin
	 * @param top new top margin
	 */
	public static void setLayoutMarginTopDp ( View v, float top )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(1232982828266285077L, null, v, new Float(top));}
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			// Truncation works as in the padding methods: 10 dp at density 2.75 gives 27.5 and
			// then 27 px.
			lp.topMargin = ( int )(top * v.getResources().getDisplayMetrics().density);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 1232982828266285077L, null, v, new Float(top));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the right margin of a view
	 * (in DP)
	 *
	 * @param v view to set margin
	 * @param right new right margin
	 */
	public static void setLayoutMarginRightDp ( View v, float right )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(1221899029154966912L, null, v, new Float(right));}
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			lp.rightMargin = ( int )(right * v.getResources().getDisplayMetrics().density);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 1221899029154966912L, null, v, new Float(right));}
			throw $ae$;
		}
	}

	/**
	 * Convenience utility function to adjust the left margin of a view
	 * (in DP)
	 *
	 * @param v view to set margin
	 * @param left new left margin
	 */
	public static void setLayoutMarginLeftDp ( View v, float left )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(806908701970635265L, null, v, new Float(left));}
			ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams )v.getLayoutParams();
			lp.leftMargin = ( int )(left * v.getResources().getDisplayMetrics().density);
			v.setLayoutParams(lp);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 806908701970635265L, null, v, new Float(left));}
			throw $ae$;
		}
	}

	/**
	 * Used to check if the view is in the process of swipe dismissing
	 *
	 * @param v view to check for dismiss swiping
	 * @return true if view is undergoing a dismiss swipe operation
	 */
	public static boolean isDismissSwiping ( View v )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-4132285161208206440L, null, v);}
			// A finishing activity counts as swiping, so true is returned before the parent chain
			// is examined.
			if ((v.getContext() instanceof Activity)) {
				if (((Activity )v.getContext()).isFinishing())
					return true;}
			// This walks up the parent chain. The first ancestor whose class name matches exactly
			// decides the result, and higher ancestors are not examined.
			ViewParent p = v.getParent();
			while (p != null) {
				try {
					// The match is by name string. If the platform has no class of that name, no
					// ancestor matches and the result is false.
					if (p.getClass().getName().equals("com.android.internal.widget.SwipeDismissLayout")) {
						// The lookup can fail with NoSuchFieldException or IllegalAccessException,
						// and unboxing can fail with ClassCastException. All of these are caught
						// below, and the walk continues with the next parent.
						Field f = p.getClass().getDeclaredField("mSwiping");
						f.setAccessible(true);
						return (( boolean )f.get(p));}}
				catch (Exception e) {
					// field not accessible on this platform; keep searching upwards
				}
				p = p.getParent();
			}
			// This is reached when no ancestor matches or every matching lookup failed.
			return false;
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -4132285161208206440L, null, v);}
			throw $ae$;
		}
	}

	/**
	 * Retrieve a color from the currently applied theme
	 *
	 * @param c context to retrieve color from
	 * @param attr theme attribute representing the color
	 * @return color value
	 */
	public static int getThemeColor ( Context c, int attr )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(1552025852287959728L, null, c, new Integer(attr));}
			TypedValue v = new TypedValue();
			// The boolean result is ignored. For an attribute that does not resolve, v.data keeps
			// its initial value 0, and that is returned as the color. resolveRefs is true, so
			// references are followed to the final value.
			c.getTheme().resolveAttribute(attr, v, true);
			return (v.data);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, 1552025852287959728L, null, c, new Integer(attr));}
			throw $ae$;
		}
	}

	/**
	 * Retrieve a color from a specific theme
	 *
	 * @param c context to retrieve color from
	 * @param themeResourceId resource ID of theme to apply
	 * @param attr theme attribute representing the color
	 * @return color value
	 */
	public static int getThemeColor ( Context c, int themeResourceId, int attr )
	{
		try {
			if ($ON_ENTER_TOGGLE) {
				RT.onEnter(-8181117431952626513L, null, c, new Integer(themeResourceId), new Integer(attr));}
			TypedValue v = new TypedValue();
			// A fresh theme is built from the resources rather than the context's own theme.
			// Styles applied to the context do not affect the result, and the context's theme is
			// left unchanged.
			Resources.Theme theme = c.getResources().newTheme();
			// force set to true lets this style's values overwrite any already present in the
			// fresh theme.
			theme.applyStyle(themeResourceId, true);
			theme.resolveAttribute(attr, v, true);
			return (v.data);
		} catch (Throwable $ae$) {
			if ($ON_THROW_TOGGLE) {
				RT.onThrow($ae$, -8181117431952626513L, null, c, new Integer(themeResourceId), new Integer(attr));}
			throw $ae$;
		}
	}
}
