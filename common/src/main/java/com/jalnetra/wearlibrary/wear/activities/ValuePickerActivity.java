/*
 * Shows a list of choices and returns the one the user taps. Every show overload ends in the
 * seven-argument form, which puts the selected value, the icon, the color and the parallel values
 * and texts arrays into the intent. onCreate turns these into ListItem pairs and highlights the
 * entry equal to the selected value. On a tap it returns that entry's value under EXTRA_VALUE and
 * finishes. Long clicks and clicks on the empty top region do nothing.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.ArrayList;
import java.util.List;

@UserClass
public class ValuePickerActivity extends WearActivityBase {

    /**
     * Uses values as their own display texts, with bullet color 0; e.g. values ["a","b"] with
     * selectedValue "b" show the labels a and b and select position 1.
     */
    public static void show(final Activity activity, final int requestCode, final String selectedValue, final List<String> values, int bulletIcon) {
        ValuePickerActivity.show(activity, requestCode, selectedValue, values, values, bulletIcon, 0);
    }

    /**
     * Same as above, but with the given bullet color.
     */
    public static void show(final Activity activity, final int requestCode, final String selectedValue, final List<String> values, int bulletIcon, int bulletColor) {
        ValuePickerActivity.show(activity, requestCode, selectedValue, values, values, bulletIcon, bulletColor);
    }

    /**
     * The icon resource goes into the bullet slot, and the bullet color is 0.
     */
    public static void show(final Activity activity, final int requestCode, final String selectedValue, final List<String> values, List<String> texts, int iconRes) {
        ValuePickerActivity.show(activity, requestCode, selectedValue, values, texts, iconRes, 0);
    }

    public static void show(final Activity activity, final int requestCode, final String selectedValue, final List<String> values, List<String> texts, int bulletIcon, int bulletColor) {
        Intent intent = new Intent(activity, ValuePickerActivity.class);
        intent.putExtra(EXTRA_VALUE, selectedValue);
        // The bulletIcon argument is stored under EXTRA_ICON and read back in onCreate as the
        // bullet icon resource.
        intent.putExtra(EXTRA_ICON, bulletIcon);
        intent.putExtra(EXTRA_COLOR, bulletColor);

        // The lists are sent as arrays; texts must have at least as many entries as values,
        // because onCreate reads valueNames[i] for each index of valueKeys.
        intent.putExtra(EXTRA_VALUES, values.toArray(new String[values.size()]));
        intent.putExtra(EXTRA_TEXTS, texts.toArray(new String[texts.size()]));

        activity.startActivityForResult(intent, requestCode);
    }

    private static final String EXTRA_VALUES = "EXTRA_VALUES";
    private static final String EXTRA_TEXTS = "EXTRA_TEXTS";
    private static final String EXTRA_COLOR = "EXTRA_COLOR";
    private static final String EXTRA_ICON = "EXTRA_ICON";

    /**
     * Public because it carries both the incoming selection and the picked value sent back to the
     * caller.
     */
    public static final String EXTRA_VALUE = "EXTRA_VALUE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String selectedValue = intent.getStringExtra(EXTRA_VALUE);
        // Stays -1 when no value equals selectedValue, and -1 is then passed to setItem.
        int selectedPosition = -1;
        // The icon defaults to -1 if the intent carries none, and the color defaults to 0.
        final int bulletRes = intent.getIntExtra(EXTRA_ICON, -1);
        final int bulletColor = intent.getIntExtra(EXTRA_COLOR, 0);
        String[] valueKeys = intent.getStringArrayExtra(EXTRA_VALUES);
        String[] valueNames = intent.getStringArrayExtra(EXTRA_TEXTS);

        hidePurchaseButton();

        ListActivityLayout listLayout = new ListActivityLayout(this);
        setContentView(listLayout);

        // Every row uses the same icon and color; only the text differs per item.
        listLayout.setListAdapter(new WearListViewAdpater<ListItem>() {
            @Override
            public CharSequence getText(ListItem item) {
                return item.text;
            }

            @Override
            public int getBulletIcon(ListItem item) {
                return bulletRes;
            }

            @Override
            public int getBulletColor(ListItem item) {
                return bulletColor;
            }
        });

        listLayout.setOnItemClickListener(new WearListView.OnItemClickListener<ListItem>() {
            @Override
            public void onTopEmptyRegionLongClick() {

            }

            @Override
            public void onItemClick(ListItem item) {
                Intent result = new Intent();
                // Returns the value key, not the shown text.
                result.putExtra(EXTRA_VALUE, item.value);
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onItemLongClick(ListItem item) {

            }

            @Override
            public void onTopEmptyRegionClick() {

            }
        });

        List<ListItem> items = new ArrayList<ListItem>();
        for (int i = 0; i < valueKeys.length; i++) {
            // With duplicate values the last matching index is selected.
            if(valueKeys[i].equals(selectedValue)) {
                selectedPosition = i;
            }
            items.add(new ListItem(valueKeys[i], valueNames[i]));
        }

        listLayout.setListItems(items);
        listLayout.setItem(selectedPosition);
    }

    @UserClass
    private static class ListItem {
        String value;
        String text;

        public ListItem(String value, String text) {
            super();
            this.value = value;
            this.text = text;
        }
    }
}
