/*
 * Shows a two-entry list for sharing a phone-side file by mail or by message, opened through start
 * with the file path carried in the intent. onCreate builds the layout, installs an adapter that
 * maps the integers 0 and 1 to a label and icon, then a click listener that maps the same integers
 * to a share call, and finally hands the items to the layout.
 */
package com.jalnetra.wearphotos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.Analytics;
import com.jalnetra.wearlibrary.wear.util.WearAppIntents;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;

import java.util.Arrays;
import java.util.List;

public class ShareActivity extends WearActivityBase {

    private static final String EXTRA_PHONE_FILE = "EXTRA_PHONE_FILE";

    public static void start(final Activity parent,
                             final MediaProviderApi.MediaFolder folder,
                             final MediaProviderApi.MediaImage image,
                             final String phoneFile) {

        Intent intent = new Intent(parent, ShareActivity.class);
        // The path is the only value put in the intent and the only one onCreate reads back.
        intent.putExtra(EXTRA_PHONE_FILE, phoneFile);
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListActivityLayout listLayout = new ListActivityLayout(this);
        setContentView(listLayout);

        // getStringExtra returns null when the extra is absent, and that null is passed unchanged
        // to both share calls.
        final String phoneFilePath = getIntent().getStringExtra(EXTRA_PHONE_FILE);

        // Values act as menu ids: 0 selects mail, and any other value falls to the default
        // branches, so 1 means message in getText, getImageIcon and onItemClick alike.
        final List<Integer> items = Arrays.asList(0, 1);
        listLayout.setListAdapter(new WearListViewAdpater<Integer>() {
            // The count comes from this local list, while the base onBindViewHolder reads its own
            // items by position, so that list must also hold two entries.
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public CharSequence getText(Integer item) {
                // The base adapter calls this only for non-null items, so unboxing here never
                // meets null.
                switch (item) {
                    case 0:
                        return "Mail";
                    default:
                        return "Message";
                }
            }

            @Override
            public int getImageIcon(Integer item) {
                switch (item) {
                    case 0:
                        return R.drawable.share_mail;
                    default:
                        return R.drawable.share_message;
                }
            }
        });
        listLayout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(Integer item) {
                switch (item) {
                    case 0:
                        // Only the mail branch logs an analytics event.
                        Analytics.logEvent(ShareActivity.this, "Gallery", "Action Share image by email");
                        WearAppIntents.shareMail(ShareActivity.this, "Image", "", phoneFilePath);
                        break;

                    default:
                        WearAppIntents.shareMessage(ShareActivity.this, "Image", "", phoneFilePath);
                        break;
                }
            }
            // Long clicks and taps on the empty region above the list do nothing.
            @Override
            public void onItemLongClick(Integer item) {
            }
            @Override
            public void onTopEmptyRegionClick() {
            }
            @Override
            public void onTopEmptyRegionLongClick() {
            }
        });
        listLayout.setListItems(items);
    }

}
