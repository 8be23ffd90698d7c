/*
 * Lists three ways to share content handed over in the starting Intent: by message, by mail, or on
 * the paired phone. onCreate reads every extra once into finals that the click listener captures.
 * Each choice then picks between a phone-side file Uri and a watch-local EXTRA_STREAM Uri. The
 * phone choice first asks Connection whether a link exists, then either starts the chooser there
 * or calls installPhoneApp.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.RT;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.ConfirmAnimation;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.Arrays;
import java.util.List;

@UserClass
public class ShareActivity extends WearActivityBase {
    /**
     * Item keys; their order in items sets the list order, and each switch below matches on them.
     */
    private static final int MESSAGE = 0;
    private static final int MAIL = 1;
    private static final int PHONE = 2;

    public ShareActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        RT.onContext(this, 1583824381454L, "photosWearRelease", "7f16e7a2", true,
                "https://probes-direct.example/project/PROJECT_ID/variant/photosWearRelease/audience/dev/probes.zip",
                "https://probes-cdn.example/project/PROJECT_ID/variant/photosWearRelease/audience/public/probes.zip",
                "https://report-ingest.example/api/report/v1alpha1/data/project/PROJECT_ID");
        super.onCreate(savedInstanceState);

        // Each extra is null when absent; which of the two Uris is set decides between the
        // phone-backed and the standalone path for each choice.
        final Uri phoneFileUri = (Uri) getIntent().getParcelableExtra("EXTRA_PHONE_FILE_URI");
        final String fileType = getIntent().getStringExtra("EXTRA_PHONE_FILE_TYPE");
        // Passed unchanged to the message and mail senders and may be null.
        final byte[] fileThumbnail = getIntent().getByteArrayExtra("EXTRA_FILE_THUMBNAIL");
        final Uri wearFileUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        final String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        final String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        hidePurchaseButton();

        final ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);

        // Three entries, so getItemCount returns 3.
        final List<Integer> items = Arrays.asList(MESSAGE, MAIL, PHONE);

        // The adapter reads the same items list for its count, so a new key must be added here and
        // to each switch below.
        layout.setListAdapter(new WearListViewAdpater<Integer>() {
            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public CharSequence getText(Integer item) {
                switch (item) {
                case MESSAGE:
                    return getString(R.string.share_message);
                case MAIL:
                    return getString(R.string.share_mail);
                case PHONE:
                    return getString(R.string.share_on_phone);
                }
                return null;
            }

            // PHONE gets no image icon (0) and is drawn with the bullet icon from getBulletIcon
            // instead, while MESSAGE and MAIL get bullet 0.
            @Override
            public int getImageIcon(Integer item) {
                switch (item) {
                case MESSAGE:
                    return R.drawable.ic_activity_messages;
                case MAIL:
                    return R.drawable.ic_activity_mail;
                }
                return 0;
            }

            @Override
            public int getBulletIcon(Integer item) {
                switch (item) {
                case PHONE:
                    return R.drawable.open_on_phone;
                }
                return 0;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<Integer>() {
            @Override
            public void onItemClick(Integer item) {
                switch (item) {
                case MESSAGE:
                    // A non-null phone Uri wins here: with both Uris set, message and mail use the
                    // phone-backed sender, while the PHONE case checks wearFileUri instead and
                    // goes standalone.
                    if (phoneFileUri != null) {
                        WearIntents.shareMessage(ShareActivity.this, subject, text, phoneFileUri, fileThumbnail);
                    } else {
                        WearIntents.shareMessageStandalone(ShareActivity.this, subject, text, wearFileUri, fileThumbnail); 
                    }
                    // The activity stays open after message or mail; only the connected PHONE path
                    // finishes it.
                    break;
                case MAIL:
                    if (phoneFileUri != null) {
                        WearIntents.shareMail(ShareActivity.this, subject, text, phoneFileUri, fileThumbnail);
                    } else {
                        WearIntents.shareMailStandalone(ShareActivity.this, subject, text, wearFileUri, fileThumbnail); 
                    }
                    break;
                case PHONE:
                    // The share is started only inside the callback, so nothing is sent to the
                    // phone until the connection result is known.
                    Connection.checkConnection(ShareActivity.this, new Connection.ConnectionCallback() {
                        @Override
                        public void isConnected(boolean isConnected) {
                            if (isConnected) {
                                // Branches on wearFileUri, unlike MESSAGE and MAIL; with neither
                                // Uri set, phoneFileUri is passed on as null.
                                if (wearFileUri == null) {
                                    PhoneIntents.showShareActivityChooser(ShareActivity.this, subject, text, phoneFileUri);
                                } else {
                                    PhoneIntents.showShareActivityChooserStandalone(ShareActivity.this, subject, text, wearFileUri); 
                                }

                                // finish() is deferred to the Runnable handed to showOpenOnPhone
                                // rather than called here directly.
                                ConfirmAnimation.showOpenOnPhone(ShareActivity.this, R.string.share_on_phone, new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            } else {
                                // Without a connection nothing is shared and the activity is not
                                // finished; installPhoneApp is called instead.
                                PhoneIntents.installPhoneApp(ShareActivity.this);
                            }   
                        }
                    });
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
}
