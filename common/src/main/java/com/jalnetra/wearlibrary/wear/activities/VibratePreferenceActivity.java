/*
 * Shows a list of vibration patterns to pick from and returns the chosen one to the activity that
 * opened this screen. The list comes from two parallel string arrays. The launching intent carries
 * the setting key and the current pattern, and the key is echoed back unchanged in every result so
 * the caller can tell which setting it belongs to. A "record" entry hands off to
 * VibrateRecordActivity and forwards its pattern as this screen's result. Any other entry is
 * returned only in the full version; otherwise the shop opens.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class VibratePreferenceActivity  extends WearPreferencesActivityBase {

    public static final String EXTRA_PATTERN = "EXTRA_PATTERN";
    public static final String EXTRA_KEY = "EXTRA_KEY";
    private static final int REQUEST_RECORDING = 6576;

    /**
     * The caller receives EXTRA_KEY and EXTRA_PATTERN in its own onActivityResult under the
     * requestCode it passed here.
     */
    public static void show(Activity activity, int requestCode, String key, String selectedPattern) {
        Intent intent = new Intent(activity, VibratePreferenceActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATTERN, selectedPattern);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String pattern = getIntent().getStringExtra(EXTRA_PATTERN);
        // A pattern of "default" is not previewed. Any other value is played about one second
        // after the screen opens.
        if (!"default".equals(pattern)) {
            // Play the currently selected pattern shortly after opening
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    VibrationAndSound.playPattern(VibratePreferenceActivity.this, pattern, true);
                }
            }, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording falls through, leaving this list open so the user can choose
        // again.
        if (requestCode == REQUEST_RECORDING && resultCode == Activity.RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            // The recorded pattern string takes the place of a list key as the returned pattern.
            resultIntent.putExtra(EXTRA_PATTERN, data.getStringExtra(EXTRA_PATTERN));
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    protected List<Preference> getPreferences() {
        // The values and entries arrays must match index for index. The loop runs over entries, so
        // values needs at least as many items.
        String[] values = getResources().getStringArray(R.array.pref_vibrate_values);
        String[] entries = getResources().getStringArray(R.array.pref_vibrate_entries);
        List<Preference> preferences = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            Preference preference = new Preference(this);
            preference.setTitle(entries[i]);
            preference.setKey(values[i]);

            // "off" gets no icon (0), "record" gets its own icon, and every other pattern shares
            // action_vibrate2.
            if ("off".equals(preference.getKey())) {
                preference.setIcon(0);
            } else if ("record".equals(preference.getKey())) {
                preference.setIcon(R.drawable.action_vibrate);
            } else {
                preference.setIcon(R.drawable.action_vibrate2);
            }

            preferences.add(preference);
        }
        return preferences;
    }

    @Override
    protected void onPreferenceClick(Preference preference) {
        // Recording is reachable without the full version. Every other key, including "default"
        // and "off", needs the full version.
        if ("record".equals(preference.getKey())) {
            VibrateRecordActivity.show(this, REQUEST_RECORDING);
        } else if (!LicenseState.isFullVersion(this)) {
            InAppShop.getInstance().showShop(this, "vibrate_setting");
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_KEY, getIntent().getStringExtra(EXTRA_KEY));
            resultIntent.putExtra(EXTRA_PATTERN, preference.getKey());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();

            // The chosen pattern is played after finish() so the user feels the selection;
            // "default" is skipped just as in onCreate.
            if (!"default".equals(preference.getKey())) {
                VibrationAndSound.playPattern(this, preference.getKey(), true);
            }
        }
        super.onPreferenceClick(preference);
    }

}
