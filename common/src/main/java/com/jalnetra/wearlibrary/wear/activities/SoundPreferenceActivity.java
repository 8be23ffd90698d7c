/*
 * Lets the user pick a sound and a volume for one setting and hands both back to the caller. show
 * packs the current values, and the preference keys they belong to, into the intent. onCreate
 * reads them, plays the current sound and builds two list entries labelled with display names.
 * Tapping an entry opens ListPreferenceActivity for that choice, and its reply comes back through
 * onActivityResult. For full-version users the new value is then played, relabelled and set as
 * this activity's result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class SoundPreferenceActivity extends WearPreferencesActivityBase {

    /**
     * Request codes that tell onActivityResult which of the two pickers opened by
     * onPreferenceClick is replying.
     */
    private static final int REQUEST_RESOURCE = 2998;
    private static final int REQUEST_VOLUME = 3289;

    /**
     * The caller's requestCode comes back with the result; soundResource and soundVolume must be
     * non-null, because refresh calls equals on them.
     */
    public static void show(final Activity activity, final int requestCode, final String soundResourceKey, final String soundVolumeKey, final String soundResource, final String soundVolume) {
        Intent intent = new Intent(activity, SoundPreferenceActivity.class);
        intent.putExtra(EXTRA_RESOURCE_KEY, soundResourceKey);
        intent.putExtra(EXTRA_VOLUME_KEY, soundVolumeKey);
        intent.putExtra(EXTRA_RESOURCE, soundResource);
        intent.putExtra(EXTRA_VOLUME, soundVolume);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final String EXTRA_RESOURCE = "EXTRA_RESOURCE";
    public static final String EXTRA_VOLUME = "EXTRA_VOLUME";
    public static final String EXTRA_RESOURCE_KEY = "EXTRA_RESOURCE_KEY";
    public static final String EXTRA_VOLUME_KEY = "EXTRA_VOLUME_KEY";

    private String soundResource;
    private String soundVolume;
    private String soundResourceKey;
    private String soundVolumeKey;
    /**
     * Display names used as preference titles; they start empty and stay unchanged if refresh
     * finds no matching key.
     */
    private String soundResourceText;
    private String soundVolumeText;
    /**
     * Filled by getPreferences; onPreferenceClick relies on its order, with index 0 the sound
     * entry.
     */
    private List<Preference> preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundResource = getIntent().getStringExtra(EXTRA_RESOURCE);
        soundVolume = getIntent().getStringExtra(EXTRA_VOLUME);
        soundResourceKey = getIntent().getStringExtra(EXTRA_RESOURCE_KEY);
        soundVolumeKey = getIntent().getStringExtra(EXTRA_VOLUME_KEY);

        soundResourceText = "";
        soundVolumeText = "";

        // Plays the current choice once on open, so the user hears what is selected now.
        VibrationAndSound.playSound(this, soundResource, soundVolume);

        // Only a notice: the screen still opens and works without a speaker.
        if(!VibrationAndSound.hasSpeaker(this)) {
            Toast.makeText(this, R.string.no_speaker, Toast.LENGTH_SHORT).show();
        }

        refresh();
    }

    private void refresh() {
        String[] keys;
        String[] values;

        // The values and entries arrays are parallel, so a match at index i takes its label from
        // the same index; e.g. if soundResource equals keys[2], soundResourceText becomes
        // values[2]. Every match is written, so with duplicate keys the last one wins.
        keys = getResources().getStringArray(R.array.pref_sounds_values);
        values = getResources().getStringArray(R.array.pref_sounds_entries);

        for (int i = 0; i < keys.length; i++) {
            if(soundResource.equals(keys[i])) {
                soundResourceText = values[i];
            }
        }

        keys = getResources().getStringArray(R.array.pref_sound_volume_values);
        values = getResources().getStringArray(R.array.pref_sound_volume_entries);

        for (int i = 0; i < keys.length; i++) {
            if(soundVolume.equals(keys[i])) {
                soundVolumeText = values[i];
            }
        }

        // Rebuilds the list so the new titles appear.
        refreshList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches read the picked value from the EXTRA_PREF_VALUE extra; cancelled replies
        // and other request codes are ignored.
        if(resultCode == RESULT_OK && requestCode == REQUEST_RESOURCE) {
            // Without the full version the shop opens and the picked value is dropped, so the
            // field and the result stay as they were.
            if(!LicenseState.isFullVersion(this)) {
                InAppShop.getInstance().showShop(this, "sound_setting");
            } else {
                soundResource = data.getStringExtra("EXTRA_PREF_VALUE");
                onValueChanged();
            }
        } else if(resultCode == RESULT_OK && requestCode == REQUEST_VOLUME) {
            if(!LicenseState.isFullVersion(this)) {
                InAppShop.getInstance().showShop(this, "sound_setting");
            } else {
                soundVolume = data.getStringExtra("EXTRA_PREF_VALUE");
                onValueChanged();
            }
        }

    }

    /**
     * Called only after a value was accepted: it replays the sound with the new pair, refreshes
     * the labels and sets RESULT_OK with all four extras, so the caller can store each value under
     * its key. The activity does not finish here, so a later change overwrites the result.
     */
    private void onValueChanged() {
        VibrationAndSound.playSound(this, soundResource, soundVolume);
        refresh();
        Intent result = new Intent();
        result.putExtra(EXTRA_RESOURCE, soundResource);
        result.putExtra(EXTRA_RESOURCE_KEY, soundResourceKey);
        result.putExtra(EXTRA_VOLUME, soundVolume);
        result.putExtra(EXTRA_VOLUME_KEY, soundVolumeKey);
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onPreferenceClick(Preference preference) {
        // Any preference other than the first is treated as the volume entry.
        if(preferences.get(0).equals(preference)) {
            String[] valueKeys = getResources().getStringArray(R.array.pref_sounds_values);
            String[] valueNames = getResources().getStringArray(R.array.pref_sounds_entries);
            // The current value and its key are passed so the picker can mark the selection; the
            // reply returns with REQUEST_RESOURCE.
            ListPreferenceActivity.show(this, REQUEST_RESOURCE, preference.getTitle().toString(), soundResourceKey, soundResource, valueKeys, valueNames, R.drawable.action_music);
        } else {
            String[] valueKeys = getResources().getStringArray(R.array.pref_sound_volume_values);
            String[] valueNames = getResources().getStringArray(R.array.pref_sound_volume_entries);
            ListPreferenceActivity.show(this, REQUEST_VOLUME, preference.getTitle().toString(), soundVolumeKey, soundVolume, valueKeys, valueNames, R.drawable.action_volume);
        }
    }

    @Override
    protected List<Preference> getPreferences() {
        // Each call builds a new list and replaces the one onPreferenceClick compares against, so
        // clicks match the entries built most recently.
        preferences = new ArrayList<Preference>();

        Preference prefResource = new Preference(this);
        prefResource.setTitle(soundResourceText);
        prefResource.setIcon(R.drawable.action_music);
        // Keys are the caller's preference keys, while titles are the looked-up display names.
        prefResource.setKey(soundResourceKey);
        prefResource.setOrder(0);
        preferences.add(prefResource);

        Preference prefVolume = new Preference(this);
        prefVolume.setTitle(soundVolumeText);
        prefVolume.setIcon(R.drawable.action_volume);
        prefVolume.setKey(soundVolumeKey);

        preferences.add(prefVolume);

        return preferences;
    }
}
