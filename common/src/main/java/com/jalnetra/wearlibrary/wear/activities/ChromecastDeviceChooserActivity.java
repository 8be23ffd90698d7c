/*
 * Shows a watch screen listing the cast devices found through ChromecastMediaPlayer, and starts
 * casting to the one the user taps. show launches it. onCreate builds the list with a progress
 * indicator and starts a repeating device search whose results replace the list items. onDestroy
 * fetches the player again and stops the search, which ends the five-second repeat the player
 * schedules.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ChromecastMediaPlayer;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;

import java.util.List;

public class ChromecastDeviceChooserActivity extends WearActivityBase
{
    public static void show(Context context) {
        Intent intent = new Intent(context, ChromecastDeviceChooserActivity.class);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListActivityLayout layout = new ListActivityLayout(this);
        setContentView(layout);

        // Keeps the screen awake while the user waits for devices to appear.
        setKeepScreenOn(true);

        final ChromecastMediaPlayer player = Connection.get(this, ChromecastMediaPlayer.class);

        layout.setHeaderIcon(R.drawable.header_cast);

        // Shows progress in place of the empty list until the first device list arrives.
        layout.setEmptyProgressVisible(true);

        layout.setListAdapter(new WearListViewAdpater<ChromecastMediaPlayer.Device>() {
            @Override
            public int getBulletIcon(ChromecastMediaPlayer.Device item) {
                return R.drawable.action_cast;
            }

            @Override
            public String getText(ChromecastMediaPlayer.Device item) {
                return item.name;
            }
        });

        layout.setOnItemClickListener(new WearListView.OnItemClickListener<ChromecastMediaPlayer.Device>() {
            @Override
            public void onItemClick(ChromecastMediaPlayer.Device item) {
                // Sends the start request for the tapped device and closes the chooser without
                // waiting for the cast-started reply, which reaches the player separately.
                player.startCasting(item);
                finish();
            }

            @Override
            public void onItemLongClick(ChromecastMediaPlayer.Device item) {

            }

            @Override
            public void onTopEmptyRegionClick() {

            }

            @Override
            public void onTopEmptyRegionLongClick() {

            }
        });

        // Each parsed device list is posted through the player's handler and replaces the whole
        // list rather than adding to it.
        player.startSearchingDevices(new ChromecastMediaPlayer.DevicesCallback() {
            @Override
            public void onAvailableCastDevicesChanged(List<ChromecastMediaPlayer.Device> devices) {
                layout.setListItems(devices);
            }
        });
    }

    protected void onDestroy() {
        // Clearing the player's devices callback also ends the re-search loop, which checks that
        // field before re-arming; without this the layout would keep receiving lists after the
        // activity is gone.
        ChromecastMediaPlayer player = Connection.get(this, ChromecastMediaPlayer.class);
        player.stopSearchingDevices();

        super.onDestroy();
    }
}
