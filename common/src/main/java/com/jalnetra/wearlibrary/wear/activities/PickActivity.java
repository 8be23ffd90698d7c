/*
 * Offers a one-entry list for choosing a photo when started with an image MIME type, hands the
 * choice to WearIntents.pickPhoto, and passes a successful pick back to its caller. onCreate
 * checks the incoming type and builds the list, then onActivityResult waits for the REQUEST_PHOTO
 * result and forwards its Intent unchanged.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

@UserClass
public class PickActivity extends WearActivityBase {
    /**
     * List item key, matched in every switch of the adapter and the click listener.
     */
    private static final int PHOTO = 0;
    /**
     * Request code for the photo picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_PHOTO = 5646;

    public PickActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RT.onContext(this, 1583824381454L, "photosWearRelease", "7f16e7a2", true,
                "https://probes-direct.example/project/PROJECT_ID/variant/photosWearRelease/audience/dev/probes.zip",
                "https://probes-cdn.example/project/PROJECT_ID/variant/photosWearRelease/audience/public/probes.zip",
                "https://report-ingest.example/api/report/v1alpha1/data/project/PROJECT_ID");
        super.onCreate(savedInstanceState);

        hidePurchaseButton();

        Intent intent = getIntent();
        // The caller's MIME type, null if none was set; it is both checked below and passed on to
        // the picker.
        final String type = intent.getType();

        final ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);

        // Only a type beginning with "image/" passes: "image/jpeg" keeps the activity, while null
        // or "video/mp4" sets valid to false.
        boolean valid = true;
        if (type != null && type.startsWith("image/")) {
        } else {
            valid = false;
        }
        // finish() does not return from onCreate, so the list below is still built even for a
        // rejected type.
        if (!valid) {
            finish();
        }

        // One entry, so getItemCount returns 1.
        final List<Integer> items = Arrays.asList(PHOTO);

        layout.setListAdapter(new WearListViewAdpater<Integer>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public CharSequence getText(Integer item) {
                switch (item) {
                case PHOTO:
                    return getString(R.string.pick_photo);
                }
                // A key not handled above gets no text here and icon 0 below.
                return null;
            }

            @Override
            public int getImageIcon(Integer item) {
                switch (item) {
                case PHOTO:
                    return R.drawable.ic_activity_photos;
                }
                return 0;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(Integer item) {
                switch (item) {
                case PHOTO:
                    // Starts the picker for a result under REQUEST_PHOTO, carrying the type
                    // checked in onCreate.
                    WearIntents.pickPhoto(PickActivity.this, REQUEST_PHOTO, type);
                    break;
                }
            }

            @Override
            public void onItemLongClick(Integer item) {}

            @Override
            public void onTopEmptyRegionClick() {}

            @Override
            public void onTopEmptyRegionLongClick() {}
        });

        layout.setListItems(items);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RT.onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_PHOTO with RESULT_OK counts; a cancelled or failed pick leaves this list
        // open so the user can choose again.
        boolean success = false;
        if (requestCode == REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                success = true;
            }
        }
        if (success) {
            // The picker's Intent is returned unchanged as this activity's result before it
            // closes.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
