/*
 * Base phone activity that sets a fixed shell layout with a toolbar and sends every later
 * setContentView into the shell's container, so subclasses supply only their inner content. It
 * registers with LicenseManager so that a license change rebuilds the options menu, and it passes
 * each activity result to the in-app billing singleton. Helper methods give subclasses the install
 * status from Connection, a floating master button and a community page to open.
 */
package com.jalnetra.wearlibrary.phone.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;
import com.jalnetra.wearlibrary.phone.googleservices.GooglePlayInAppBillingService;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN) public class CompanionAppActivity extends ActionBarActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The super version is called directly because the overridden setContentView below puts
        // views into appContainer, which only exists once this shell layout is set.
        super.setContentView(R.layout.activity_app);

        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);

        LicenseManager.setOnUpdateLicensedListenerListener(this, new LicenseManager.OnUpdateLicensedListener() {
            public void onUpdateLicensed()
            {
                // The listener stays registered in LicenseManager until another activity replaces
                // it, so it can fire after this activity is gone; the check skips the menu refresh
                // then.
                if (!isDestroyed())
                {
                    CompanionAppActivity.this.onUpdateLicensed();
                }
            }});
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        GooglePlayInAppBillingService.getInstance().onShopActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("WeakerAccess")
    protected void onUpdateLicensed()
    {
        // Rebuilding the menu lets items that depend on the license state appear or disappear.
        invalidateOptionsMenu();
    }

    @Override public void setContentView(int layoutResID)
    {
        // Inflating with a null parent drops the root's own layout params; the overload below
        // gives it MATCH_PARENT in both directions instead.
        View contentView = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(contentView);
    }

    @Override public void setContentView(View view)
    {
        LinearLayout appContainer = (LinearLayout) findViewById(R.id.appContainer);
        // Clearing first makes a second call replace the content rather than stack it under the
        // first.
        appContainer.removeAllViews();
        appContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @SuppressWarnings("unused") protected InstallStatus getInstallStatus()
    {
        return Connection.get(this, InstallStatus.class);
    }

    @SuppressWarnings("unused") protected void showMasterButton(int icon, View.OnClickListener clickListener)
    {
        FloatingActionButton master = FloatingActionButton.create(this, icon, clickListener);
        master.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unused") protected void showGPlusCommunity()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String  gplusProfileId = "000000000000000000000";
        intent.setData(Uri.parse("https://plus.google.com/communities/" + gplusProfileId));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
