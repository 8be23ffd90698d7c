/*
 * Builds the keyboard settings screen on top of WearPreferencesActivityBase, which takes its title
 * and preference list from the two overrides. The screen holds a language list built from
 * Keyboard.KEYBOARDS and three on/off switches. Either show() overload opens it from any Context.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.Keyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@UserClass
public class KeyboardSettingsActivity extends WearPreferencesActivityBase {

	public static void show(Context context) {
		show(context, 0);
	}

	/**
	 * Only an Activity can receive a result, so any other context starts the screen plainly and
	 * requestCode is ignored; show(Context) passes 0.
	 */
	public static void show(Context context, int requestCode) {
		Intent intent = new Intent(context, KeyboardSettingsActivity.class);
		if (context instanceof Activity) 
			((Activity) context).startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent);
	}

	@Override
	@MethodMetadata(method = 1856255108766952255L)
	protected String getPreferencesTitle() {
		return getResources().getString(R.string.keyboard_prefs);
	}
	
	@Override
	@MethodMetadata(method = 2278834870176966101L)
	protected List<Preference> getPreferences() {
		ListPreference language = new ListPreference(this);
		language.setKey("keyboard_language");
		language.setTitle(R.string.keyboard_pref_language);
		List<CharSequence> keyboardNames = new ArrayList<CharSequence>();
		for (String keyboard : Keyboard.KEYBOARDS)
			keyboardNames.add(Keyboard.getKeyboardName(this, keyboard));
		// Entries and entry values are parallel arrays: the name at index i labels
		// Keyboard.KEYBOARDS[i]. The saved value is that KEYBOARDS element, and it defaults to the
		// system keyboard.
		language.setEntries(keyboardNames.toArray(new String[keyboardNames.size()]));
		language.setEntryValues(Keyboard.KEYBOARDS);
		language.setDefaultValue(Keyboard.getSystemKeyboard());
		language.setIcon(R.drawable.action_keyboard);
		
		CheckBoxPreference smallKeys = new CheckBoxPreference(this);
		// Each key names the stored setting; changing a key separates the switch from values
		// already saved under the old one.
		smallKeys.setKey("keyboard_small_keys");
		smallKeys.setTitle(R.string.keyboard_pref_small_keys);
		smallKeys.setDefaultValue(false);
		smallKeys.setIcon(R.drawable.action_format_size);

		CheckBoxPreference predictions = new CheckBoxPreference(this);
		predictions.setKey("keyboard_predictions");
		predictions.setTitle(R.string.keyboard_pref_predictions);
		predictions.setDefaultValue(true);
		predictions.setIcon(R.drawable.action_abc);

		CheckBoxPreference vibrate = new CheckBoxPreference(this);
		vibrate.setKey("keyboard_touch_feedback");
		vibrate.setTitle(R.string.keyboard_pref_vibrate);
		vibrate.setDefaultValue(true);
		vibrate.setIcon(R.drawable.action_vibrate2);

		// List order sets display order, so predictions appears above small keys even though it is
		// built after it.
		return Arrays.asList(language, predictions, smallKeys, vibrate);
	}
}
