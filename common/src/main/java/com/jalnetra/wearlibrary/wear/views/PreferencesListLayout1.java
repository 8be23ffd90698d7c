/*
 * Shows a list of android.preference items in a wearable list view, turning each item into a
 * themed label made of its title plus a line describing its current value. All three constructors
 * call init, which installs the adapter and the click listener. Subclasses supply the
 * SharedPreferences through getPrefs and handle taps through onPreferenceClick. Checkbox and list
 * labels are read from getPrefs each time getText runs, so they show what those preferences hold
 * at that moment. Item icons come from each Preference's private icon field, read through
 * reflection.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@UserClass
public abstract class PreferencesListLayout1 extends ListActivityLayout
{

    public PreferencesListLayout1(final Context context)
    {
        super(context);

        init();
    }

    public PreferencesListLayout1(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public PreferencesListLayout1(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init();
    }

    @MethodMetadata(method = 1618119240227955909L)
    private void init()
    {
        // getText picks the second label line by the preference's type: on/off text for
        // checkboxes, the chosen entry for lists, the saved text for edit-text items, and the
        // summary for anything else.
        setListAdapter(new ListViewAdapterAW1<Preference>()
        {
            @Override
            @MethodMetadata(method = -456103633514281120L)
            public CharSequence getText(final Preference preference)
            {
                if (preference instanceof CheckBoxPreference)
                {
                    boolean checked;
                    try
                    {
                        // A missing key reads as unchecked because the default is false.
                        checked = getPrefs().getBoolean(preference.getKey(), false);
                    }
                    catch (final ClassCastException exc)
                    {
                        // Value is stored as a string set rather than a boolean
                        final Set<String> checkedSet = getPrefs().getStringSet(preference.getKey(), new HashSet<String>());
                        // A checkbox stored as a string set counts as checked only when the set
                        // contains the preference's own key. A missing key gives an empty set, so
                        // it reads as unchecked.
                        checked = checkedSet.contains(preference.getKey());
                    }

                    // The on/off string comes first, and the summary follows after " - " when
                    // there is one.
                    String summary = PreferencesListLayout1.this.getResources().getString(
                            checked ? R.string.settings_checkbox_pref_on : R.string.settings_checkbox_pref_off);
                    if (preference.getSummary() != null)
                    {
                        summary += " - " + preference.getSummary();
                    }

                    return makePreferencesLabel(preference.getTitle().toString(), summary);

                } else if (preference instanceof ListPreference)
                {
                    // When getPrefs has no entry for the key, the ListPreference's own current
                    // value is used instead.
                    final CharSequence value = getPrefs().getString(preference.getKey(), ((ListPreference) preference).getValue());
                    final CharSequence[] keys = ((ListPreference) preference).getEntries();
                    final CharSequence[] vals = ((ListPreference) preference).getEntryValues();
                    String valShow = null;
                    // The stored value is matched against the entry values, and the entry at the
                    // same index is shown. For example, entry values {"1","2"} with entries
                    // {"Low","High"} and stored "2" give "High". If nothing matches, valShow stays
                    // null and the label shows only the title. The loop does not break, so with
                    // duplicate values the last match wins.
                    for (int i = 0; i < keys.length; i++)
                    {
                        if (vals[i].equals(value))
                        {
                            valShow = keys[i].toString();
                        }
                    }

                    return makePreferencesLabel(preference.getTitle().toString(), valShow);

                } else if (preference instanceof EditTextPreference)
                {
                    // This text comes from the preference object itself, not from getPrefs.
                    final CharSequence savedString = ((EditTextPreference) preference).getText();
                    if (savedString == null || savedString.length() <= 0)
                    {
                        return makePreferencesLabel(preference.getTitle().toString(),
                                context.getString(R.string.settings_edit_text_not_set));
                    }
                    return makePreferencesLabel(preference.getTitle().toString(), savedString.toString());
                } else
                {
                    // Other preference types show their summary when it is set, and otherwise a
                    // title-only label.
                    if (preference.getSummary() != null)
                    {
                        return makePreferencesLabel(preference.getTitle().toString(), preference.getSummary().toString());
                    }
                    return makePreferencesLabel(preference.getTitle().toString());
                }
            }

            @Override
            @MethodMetadata(method = -834861106263444012L)
            public int getBulletIcon(final Preference item)
            {
                // Returns 0 when the icon id cannot be read through reflection.
                return getIconRes(item);
            }
        });

        setOnItemClickListener(new WearListView.OnItemClickListener<Preference>()
        {
            @Override
            @MethodMetadata(method = 3028552257279745736L)
            public void onItemClick(final Preference item)
            {
                // Only plain taps are forwarded. Long clicks and taps on the empty top region do
                // nothing.
                onPreferenceClick(item);
            }

            @Override
            @MethodMetadata(method = 5228322826207604600L)
            public void onItemLongClick(final Preference item)
            {
            }

            @Override
            @MethodMetadata(method = -2727293841874431045L)
            public void onTopEmptyRegionClick()
            {
            }

            @Override
            @MethodMetadata(method = -222382604076024033L)
            public void onTopEmptyRegionLongClick()
            {
            }
        });
    }

    /**
     * This is called on every checkbox or list label render, so it should be cheap and return the
     * store the preferences are saved to.
     */
    protected abstract SharedPreferences getPrefs();

    @Override
    @MethodMetadata(method = -406706060192703152L)
    protected int getLayoutBackgroundColor()
    {
        return AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_prefs_background);
    }

    protected abstract void onPreferenceClick(Preference item);

    /**
     * Adapter whose labels, bullets and icon tint all take their colors from the app's preference
     * theme attributes.
     */
    @UserClass
    private static class ListViewAdapterAW1<T> extends WearListViewAdpater<T>
    {
        @MethodMetadata(method = 145712400010491048L)
        protected CharSequence makePreferencesLabel(final String title)
        {
            return makePreferencesLabel(title, null);
        }

        @MethodMetadata(method = 2460827785083429300L)
        protected CharSequence makePreferencesLabel(final String title, final String details)
        {
            // The result is the title, then a newline and the details when they are non-null. The
            // whole text, both lines included, gets the app_theme_prefs_text color.
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(title);
            if (details != null)
            {
                sb.append("\n");
                sb.append(details);
            }

            sb.setSpan(
                    new ForegroundColorSpan(AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_text)),
                    0,
                    sb.length(),
                    0);
            return sb;
        }

        @Override
        @MethodMetadata(method = 198015732199295824L)
        public int getBulletColor(final T item)
        {
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet);
        }

        @Override
        @MethodMetadata(method = -5010634307814002688L)
        public int getIconTintColor(final T item)
        {
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_text);
        }

        @Override
        @MethodMetadata(method = 1582883218592306487L)
        public boolean isBulletFilled(final T item)
        {
            // The bullet is filled whenever the theme attribute resolves to any non-zero color
            // value.
            return AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet_fill) != 0;
        }
    }

    /**
     * A null title leaves the current title unchanged, so only the items are replaced.
     */
    public void setListItems(final List<Preference> listItems, final String title)
    {
        setListItems(listItems);
        if (title != null)
        {
            setTitle(title);
        }
    }

    @MethodMetadata(method = 2611372478938496160L)
    private int getIconRes(final Preference item)
    {
        try
        {
            // No public API exposes a Preference's icon resource id,
            // so the hidden field is read via reflection.
            final Field f = Preference.class.getDeclaredField("mIconResId"); //$NON-NLS-1$
            // The field is private, so access must be enabled before it can be read. Either
            // failure below falls through to 0, meaning no icon id.
            f.setAccessible(true);
            return (Integer) f.get(item);
        }
        catch (final NoSuchFieldException exc)
        {
        }
        catch (final IllegalAccessException exc)
        {
        }
        return 0;
    }
}
