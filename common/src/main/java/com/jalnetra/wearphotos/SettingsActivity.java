package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.activities.WearPreferencesActivityBase;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.ActionPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Settings of the app. This is the watch's screen (showSettings): the folder list's layout, sorting
 * and camera-first settings that Settings reads, the app theme, restoring hidden folders, and
 * signing in or out of Google Photos when the watch runs standalone. The result is RESULT_OK when
 * something changed. (The phone's settings screen is reached through this class name as well.)
 */
public class SettingsActivity extends WearPreferencesActivityBase {
	// Keys and values read by Settings, FolderMerger and AppTheme.
	private static final String KEY_LAYOUT = "account_photos_layout_preference";
	private static final String KEY_SORTING = "account_photos_sort_preference";
	private static final String KEY_CAMERA_ON_TOP = "show_camera_always_on_top";
	private static final String KEY_APP_THEME = "app_theme";
	private static final String EXTRA_PHONE = "EXTRA_PHONE";

	private boolean wasSignedIn;
	private String account;

	public static void showSettings(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
	}

	/**
	 * The phone's form: the same screen, whose changes also go to the watch.
	 */
	public static void show(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class).putExtra(EXTRA_PHONE, true));
	}

	@Override
	protected void onPreferenceChanged(String key, Object value) {
		super.onPreferenceChanged(key, value);
		// The other end's ApplicationSettings stores what it gets: the settings as they are now.
		HashMap<String, Object> settings = new HashMap<String, Object>(DefaultSharedPreferences.get(this).getAll());
		settings.keySet().retainAll(Arrays.asList(KEY_LAYOUT, KEY_SORTING, KEY_CAMERA_ON_TOP, KEY_APP_THEME));
		if (getIntent().getBooleanExtra(EXTRA_PHONE, false)) {
			com.jalnetra.wearlibrary.phone.connection.Connection.send(this, ApplicationSettings.UPDATE_SETTINGS, settings);
		} else {
			// The phone merges the folder list with its own copy of these settings.
			com.jalnetra.wearlibrary.wear.connection.Connection.send(this, ApplicationSettings.UPDATE_SETTINGS, settings);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which builds the list.
		wasSignedIn = isSignedIn();
		super.onCreate(savedInstanceState);
		queryAccount();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Signing in happens in the account chooser, so its outcome is seen when this screen
		// comes back.
		boolean signedIn = isSignedIn();
		if (signedIn != wasSignedIn) {
			onSignedInChanged(signedIn);
		}
	}

	@Override
	protected String getPreferencesTitle() {
		return getString(R.string.settings);
	}

	@Override
	protected List<Preference> getPreferences() {
		List<Preference> preferences = new ArrayList<Preference>();

		// Any other layout value than these puts the month folders first.
		preferences.add(createListPreference(KEY_LAYOUT, R.string.settings_layout, R.drawable.action_select_folder,
				new String[] {"foldersOnTop", "datesOnTop", "unshowFolders"},
				new int[] {R.string.settings_layout_folders_on_top, R.string.settings_layout_dates_on_top,
						R.string.settings_layout_dates_only},
				"foldersOnTop"));

		preferences.add(createListPreference(KEY_SORTING, R.string.settings_sorting, R.drawable.action_more_horizontal,
				new String[] {"byDate", "bySize", "byAlbum"},
				new int[] {R.string.settings_sorting_by_date, R.string.settings_sorting_by_size,
						R.string.settings_sorting_by_name},
				"byDate"));

		CheckBoxPreference cameraOnTop = new CheckBoxPreference(this);
		cameraOnTop.setKey(KEY_CAMERA_ON_TOP);
		cameraOnTop.setTitle(R.string.settings_camera_on_top);
		cameraOnTop.setIcon(R.drawable.action_image);
		cameraOnTop.setDefaultValue(true);
		preferences.add(cameraOnTop);

		preferences.add(createListPreference(KEY_APP_THEME, R.string.settings_theme, R.drawable.action_settings,
				new String[] {"default", "light", "dark"},
				new int[] {R.string.settings_theme_default, R.string.settings_theme_light,
						R.string.settings_theme_dark},
				"default"));

		ActionPreference restoreHiddenFolders = new ActionPreference(this);
		restoreHiddenFolders.setTitle(R.string.settings_restore_hidden_folders);
		restoreHiddenFolders.setIcon(R.drawable.action_check);
		restoreHiddenFolders.setAction(new Runnable() {
			@Override
			public void run() {
				restoreHiddenFolders();
			}
		});
		preferences.add(restoreHiddenFolders);

		// With the phone app, the account is the phone's and is managed there.
		if (WatchApp.runStandalone(this)) {
			ActionPreference signInOut = new ActionPreference(this);
			signInOut.setIcon(R.drawable.action_watch);
			if (isSignedIn()) {
				signInOut.setTitle(R.string.menu_sign_out);
				signInOut.setSummary(account);
				signInOut.setAction(new Runnable() {
					@Override
					public void run() {
						signOut();
					}
				});
			} else {
				signInOut.setTitle(R.string.menu_sign_in);
				signInOut.setAction(new Runnable() {
					@Override
					public void run() {
						MediaProviderApi.getInstance().signIn(SettingsActivity.this);
					}
				});
			}
			preferences.add(signInOut);
		}

		return preferences;
	}

	private ListPreference createListPreference(String key, int title, int icon, String[] values, int[] entries,
			String defaultValue) {
		String[] texts = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			texts[i] = getString(entries[i]);
		}
		ListPreference preference = new ListPreference(this);
		preference.setKey(key);
		preference.setTitle(title);
		preference.setIcon(icon);
		preference.setEntries(texts);
		preference.setEntryValues(values);
		preference.setDefaultValue(defaultValue);
		return preference;
	}

	private boolean isSignedIn() {
		return WatchApp.runStandalone(this) && MediaProviderApi.getInstance().isSignedIn();
	}

	private void onSignedInChanged(boolean signedIn) {
		wasSignedIn = signedIn;
		account = null;
		setResult(RESULT_OK);
		refreshList();
		queryAccount();
	}

	/**
	 * Fetches the account name shown under "Sign out".
	 */
	private void queryAccount() {
		if (!isSignedIn()) {
			return;
		}
		MediaProviderApi.getInstance().queryAccount(new PhoneData.PhoneDataCallback<String>() {
			@Override
			public Context getContext() {
				return SettingsActivity.this;
			}

			@Override
			public void onDataReceived(String data) {
				if (data != null && !data.equals(account) && isSignedIn()) {
					account = data;
					refreshList();
				}
			}
		});
	}

	private void restoreHiddenFolders() {
		MediaProviderApi.getInstance().restoreHiddenFolders(new ToastingCallback(R.string.settings_restore_hidden_folders) {
			@Override
			public void onSuccess() {
				if (!isDestroyed()) {
					setResult(RESULT_OK);
					Toast.makeText(SettingsActivity.this, R.string.settings_hidden_folders_restored, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void signOut() {
		MediaProviderApi.getInstance().signOut(new ToastingCallback(R.string.menu_sign_out) {
			@Override
			public void onSuccess() {
				if (!isDestroyed()) {
					onSignedInChanged(isSignedIn());
				}
			}
		});
	}

	/**
	 * Tells the user when an action failed or the phone did not answer.
	 */
	private abstract class ToastingCallback implements PhoneActions.PhoneActionCallback {
		private final int actionTitle;

		ToastingCallback(int actionTitle) {
			this.actionTitle = actionTitle;
		}

		@Override
		public void onFail(String error) {
			if (!isDestroyed()) {
				String message = error != null ? error : getString(R.string.failed, getString(actionTitle));
				Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onTimeout() {
			if (!isDestroyed()) {
				Toast.makeText(SettingsActivity.this, R.string.action_timeout, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
