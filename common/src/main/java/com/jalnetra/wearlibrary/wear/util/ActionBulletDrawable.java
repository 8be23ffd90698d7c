/*
 * Builds round, state-dependent fills for action buttons. Each factory creates an empty
 * ActionBulletDrawable and adds a disabled, a pressed and a fallback CircleDrawable in that order,
 * with colors taken from theme attributes or from a given color. StateListDrawable shows the first
 * entry whose states match, so this order decides which color is drawn. getMaterialAction darkens
 * its given color through getPressedColor for the pressed state.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

@UserClass public class ActionBulletDrawable extends StateListDrawable
{
	public ActionBulletDrawable()
	{
	}
	
	/**
	 * All three entries read the same attribute, so the bullet looks the same whether it is
	 * enabled, pressed or disabled.
	 */
	public static ActionBulletDrawable getPrefAction(final Context activity)
	{
		final ActionBulletDrawable result = new ActionBulletDrawable();
		// The disabled state is added first, so a disabled view keeps this color even while
		// pressed. The empty state set added last matches any state and acts as the fallback.
		result.addState(new int[]{-android.R.attr.state_enabled},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_prefs_bullet_fill)));
		result.addState(new int[]{android.R.attr.state_pressed},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_prefs_bullet_fill)));
		result.addState(new int[]{},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_prefs_bullet_fill)));
		return result;
	}

	public static ActionBulletDrawable getAction(final Context activity)
	{
		final ActionBulletDrawable result = new ActionBulletDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_action_disabled)));
		result.addState(new int[]{android.R.attr.state_pressed},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_action_pressed)));
		result.addState(new int[]{},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_action)));
		return result;
	}

	public static Drawable getMaterialAction(final Context activity)
	{
		return getMaterialAction(activity,
				activity.getResources().getColor(R.color.colorPrimaryDark));
	}

	public static Drawable getMaterialAction(final Context activity, final int colorPrimary)
	{
		final ActionBulletDrawable result = new ActionBulletDrawable();
		result.addState(new int[]{-android.R.attr.state_enabled},
				new CircleDrawable(AndroidHelper.getThemeColor(
						activity, R.attr.app_theme_action_disabled)));
		result.addState(new int[]{android.R.attr.state_pressed},
				new CircleDrawable(getPressedColor(colorPrimary)));
		result.addState(new int[]{},
				new CircleDrawable(colorPrimary));
		return result;
	}

	@MethodMetadata(method = 3107044731718077696L)
	private static int getPressedColor(final int color)
	{
		final float[] hsvArray = new float[3];
		Color.colorToHSV(color, hsvArray);
		// Only the value (brightness) is scaled and hue and saturation are kept. For example, a
		// value of 1.0 becomes 0.8, which gives a darker shade of the same color.
		hsvArray[2] *= 0.8f;
		return Color.HSVToColor(hsvArray);
	}

	@UserClass private static class CircleDrawable extends ShapeDrawable
	{
		public CircleDrawable(final int color)
		{
			// OvalShape fills the drawable's bounds, so the result is a circle only when the
			// bounds are square.
			super(new OvalShape());
			getPaint().setColor(color);
		}
	}
}
