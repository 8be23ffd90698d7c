/*
 * Lets a caller show the possible values of one preference as a list and get back the one the user
 * picks. show() puts the title, preference name, current value, icon bitmap and the parallel
 * values and texts arrays into the intent. getPreferences() turns them into one Preference per
 * text, keyed by the matching value. onPreferenceClick() returns the name together with that key
 * and closes the screen.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of choices and returns the selected value as result.
 */
@UserClass
@SuppressWarnings("deprecation")
public class ListPreferenceActivity extends WearPreferencesActivityBase {
	public static final String EXTRA_PREF_VALUE = "EXTRA_PREF_VALUE";
	public static final String EXTRA_PREF_TITLE = "EXTRA_PREF_TITLE";
	public static final String EXTRA_PREF_NAME = "EXTRA_PREF_NAME";
	@FieldMetadata(field = 1473768596801991181L)
	private static final String EXTRA_ICON = "EXTRA_ICON";
	@FieldMetadata(field = -827604119985316868L)
	private static final String EXTRA_VALUES = "EXTRA_VALUES";
	@FieldMetadata(field = -3831624260680694712L)
	private static final String EXTRA_TEXTS = "EXTRA_TEXTS";

	@FieldMetadata(field = 2089891650579676445L)
	private String prefValue;
	@FieldMetadata(field = 1692881228346769741L)
	private String prefName;

	public static void show(Activity activity, int requestCode, String prefTitle, String prefName, String prefValue, String[] values,
			String[] texts, int iconId) {
		// Resolves the icon resource to a Drawable and defers to the Drawable overload.
		show(activity, requestCode, prefTitle, prefName, prefValue, values, texts, activity.getResources().getDrawable(iconId));
	}

	public static void show(Activity activity, int requestCode, String prefTitle, String prefName, String prefValue, String[] values,
			String[] texts, Drawable icon) {
		Intent intent = new Intent(activity, ListPreferenceActivity.class);
		intent.putExtra(EXTRA_PREF_VALUE, prefValue);
		intent.putExtra(EXTRA_PREF_TITLE, prefTitle);
		intent.putExtra(EXTRA_PREF_NAME, prefName);
		// Only a BitmapDrawable can travel in the intent, as its Bitmap; any other kind of
		// drawable is sent as null.
		intent.putExtra(EXTRA_ICON, icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null);
		intent.putExtra(EXTRA_TEXTS, texts);
		intent.putExtra(EXTRA_VALUES, values);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	@MethodMetadata(method = 5126930044734908272L)
	protected void onPreferenceClick(Preference preference) {
		super.onPreferenceClick(preference);
		Intent result = new Intent();
		result.putExtra(EXTRA_PREF_NAME, prefName);
		// The key is the value at the clicked text's index. With values ["s", "l"] and texts
		// ["Small", "Large"], tapping Large returns "l" under EXTRA_PREF_VALUE. The preference
		// name comes back with it, so one caller can tell several lists apart.
		result.putExtra(EXTRA_PREF_VALUE, preference.getKey());
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	@MethodMetadata(method = 1049900691379704960L)
	protected List<Preference> getPreferences() {
		Intent intent = getIntent();
		prefValue = intent.getStringExtra(EXTRA_PREF_VALUE);
		prefName = intent.getStringExtra(EXTRA_PREF_NAME);
		Bitmap icon = intent.getParcelableExtra(EXTRA_ICON);
		String[] values = intent.getStringArrayExtra(EXTRA_VALUES);
		String[] texts = intent.getStringArrayExtra(EXTRA_TEXTS);

		List<Preference> result = new ArrayList<Preference>();
		// The length of texts drives the loop, so values must have at least as many entries; every
		// row shares the same icon.
		for (int i = 0; i < texts.length; i++) {
			Preference item = new Preference(this);
			item.setTitle(texts[i]);
			item.setIcon(new BitmapDrawable(icon));
			item.setKey(values[i]);
			result.add(item);
		}
		return result;
	}

	@Override
	@MethodMetadata(method = -5238739517905142760L)
	protected String getPreferencesTitle() {
		// The title is read straight from the launching intent on each call rather than kept in a
		// field.
		return getIntent().getStringExtra(EXTRA_PREF_TITLE);
	}
}
