/*
 * Sets a fixed layout and sends both the launching intent and any later intent delivered through
 * onNewIntent to the single hook onLoadFromIntent, so subclasses handle intents in one place.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.content.Intent;
import android.os.Bundle;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;

@UserClass
public class ViewIntentActivityBase  extends WearActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewintentactivity_layout);

        if (getIntent() != null)
        {
            onLoadFromIntent(getIntent());
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLoadFromIntent(intent);
    }

    protected void onLoadFromIntent(Intent intent)
    {
        // NOTE: override this for custom functionality
    }


    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition animation while this activity is
        // paused.
        overridePendingTransition(0, 0);
    }

}
