package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.wear.util.ActionPreference;
import com.jalnetra.wearlibrary.wear.views.PreferencesListLayout1;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base of the watch preference screens: the Preference objects of getPreferences() shown in a
 * PreferencesListLayout1, their values kept in getPreferencesFile() (the default preferences when
 * null). A tap runs an ActionPreference, toggles a CheckBoxPreference, and opens
 * ListPreferenceActivity for a ListPreference or EditTextPreferenceActivity for an
 * EditTextPreference; a changed value is stored and the screen's result becomes RESULT_OK.
 */
public abstract class WearPreferencesActivityBase extends WearActivityBase {

    private static final int REQUEST_LIST_PREFERENCE = 7402;
    private static final int REQUEST_EDIT_TEXT_PREFERENCE = 7403;

    private PreferencesListLayout1 layout;
    private List<Preference> preferences = Collections.emptyList();

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // e.g. settings pushed from the phone while the screen is open.
                    readValue(findPreference(key));
                    layout.refreshList();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new PreferencesListLayout1(this) {
            @Override
            protected SharedPreferences getPrefs() {
                return WearPreferencesActivityBase.this.getPrefs();
            }

            @Override
            protected void onPreferenceClick(Preference item) {
                WearPreferencesActivityBase.this.onPreferenceClick(item);
            }
        };
        layout.disableRefreshing();
        setContentView(layout);

        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPrefs().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPrefs().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * The rows, shown as the very objects returned. The list is only read.
     */
    protected abstract List<Preference> getPreferences();

    /**
     * Header of the list; null keeps the current one.
     */
    protected String getPreferencesTitle() {
        return null;
    }

    /**
     * Name of the SharedPreferences file that holds the values; null for the default preferences.
     */
    protected String getPreferencesFile() {
        return null;
    }

    private SharedPreferences getPrefs() {
        String file = getPreferencesFile();
        return file == null ? DefaultSharedPreferences.get(this) : getSharedPreferences(file, MODE_PRIVATE);
    }

    /**
     * Asks getPreferences() again and shows the new rows. Values not stored yet get the
     * preference's default value written first.
     */
    protected void refreshList() {
        List<Preference> newPreferences = getPreferences();
        preferences = newPreferences != null ? newPreferences : Collections.<Preference>emptyList();
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        for (Preference preference : preferences) {
            String key = preference.getKey();
            if (key == null) {
                continue;
            }
            if (!prefs.contains(key)) {
                Object defaultValue = getDefaultValue(preference);
                if (defaultValue != null) {
                    if (editor == null) {
                        editor = prefs.edit();
                    }
                    put(editor, key, defaultValue);
                }
            }
        }
        if (editor != null) {
            editor.commit();
        }
        for (Preference preference : preferences) {
            readValue(preference);
        }
        layout.setListItems(preferences, getPreferencesTitle());
    }

    protected void onPreferenceClick(Preference preference) {
        if (preference instanceof ActionPreference) {
            ((ActionPreference) preference).runAction();
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            checkBox.setChecked(!checkBox.isChecked());
            onPreferenceChanged(checkBox.getKey(), checkBox.isChecked());
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            ListPreferenceActivity.show(this, REQUEST_LIST_PREFERENCE,
                    toString(list.getTitle()), list.getKey(), list.getValue(),
                    toStrings(list.getEntryValues()), toStrings(list.getEntries()), list.getIcon());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) preference;
            EditTextPreferenceActivity.show(this, REQUEST_EDIT_TEXT_PREFERENCE, editText.getKey(), editText.getText());
        }
        // A plain Preference does nothing here; its screen handles the tap.
    }

    /**
     * Stores value (a Boolean, a String, a Set of Strings; null removes it) under key, updates the
     * row and sets RESULT_OK.
     */
    protected void onPreferenceChanged(String key, Object value) {
        if (key == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            put(editor, key, value);
        }
        editor.commit();
        readValue(findPreference(key));
        // Only redrawn: asking getPreferences() again would rebuild the rows from their initial
        // state.
        layout.refreshList();
        setResult(RESULT_OK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_LIST_PREFERENCE) {
            onPreferenceChanged(data.getStringExtra(ListPreferenceActivity.EXTRA_PREF_NAME),
                    data.getStringExtra(ListPreferenceActivity.EXTRA_PREF_VALUE));
        } else if (requestCode == REQUEST_EDIT_TEXT_PREFERENCE) {
            onPreferenceChanged(data.getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_NAME),
                    data.getStringExtra(EditTextPreferenceActivity.EXTRA_PREF_VALUE));
        }
    }

    private Preference findPreference(String key) {
        if (key != null) {
            for (Preference preference : preferences) {
                if (key.equals(preference.getKey())) {
                    return preference;
                }
            }
        }
        return null;
    }

    /**
     * Copies the stored value into the row object (the preferences are not attached to a
     * PreferenceManager, so they do not read it themselves). Rows whose key is not stored keep
     * their own state.
     */
    private void readValue(Preference preference) {
        if (preference == null || preference.getKey() == null) {
            return;
        }
        SharedPreferences prefs = getPrefs();
        String key = preference.getKey();
        if (!prefs.contains(key)) {
            return;
        }
        Object value = prefs.getAll().get(key);
        if (preference instanceof CheckBoxPreference && value instanceof Boolean) {
            ((CheckBoxPreference) preference).setChecked((Boolean) value);
        } else if (preference instanceof ListPreference && value instanceof String) {
            ((ListPreference) preference).setValue((String) value);
        } else if (preference instanceof EditTextPreference && value instanceof String) {
            ((EditTextPreference) preference).setText((String) value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, value.toString());
        }
    }

    /**
     * The value given with setDefaultValue, which Preference keeps without a public getter.
     */
    private static Object getDefaultValue(Preference preference) {
        try {
            Field field = Preference.class.getDeclaredField("mDefaultValue");
            field.setAccessible(true);
            return field.get(preference);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static String toString(CharSequence text) {
        return text == null ? null : text.toString();
    }

    private static String[] toStrings(CharSequence[] texts) {
        if (texts == null) {
            return new String[0];
        }
        String[] strings = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            strings[i] = toString(texts[i]);
        }
        return strings;
    }
}
