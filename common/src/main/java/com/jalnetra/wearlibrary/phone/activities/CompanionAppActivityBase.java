package com.jalnetra.wearlibrary.phone.activities;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.marketing.InAppShop;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.features.InstallStatus;
import com.jalnetra.wearlibrary.phone.features.LicenseManager;

/**
 * The phone app's companion screen: the watch app's icon, name, install status on the watch and
 * screenshots (setContent) under the toolbar of CompanionAppActivity, a floating button, the
 * shop, about and community. Subclasses make the menu.
 */
public abstract class CompanionAppActivityBase extends CompanionAppActivity
{
    private static final int REQUEST_PERMISSIONS = 3443;

    private TextView statusView;
    private long installCheckTimeout;
    private Runnable permissionsRunnable;

    private final InstallStatus.OnStateChangedListener installStatusListener = new InstallStatus.OnStateChangedListener()
    {
        @Override public void onStateChanged(InstallStatus.State state)
        {
            showInstallState(state);
        }
    };

    /**
     * Shows the watch app: name, icon and screenshots. While the screen is shown, the watch is
     * asked whether the app is installed; without an answer within installCheckTimeout (ms) it
     * counts as not installed.
     */
    protected void setContent(int appNameRes, int iconRes, long installCheckTimeout, int[] screenshotRes)
    {
        setContentView(R.layout.companion_app_content);
        ((ImageView) findViewById(R.id.companionAppIcon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.companionAppName)).setText(appNameRes);
        statusView = (TextView) findViewById(R.id.companionAppStatus);
        this.installCheckTimeout = installCheckTimeout;

        LinearLayout screenshots = (LinearLayout) findViewById(R.id.companionAppScreenshots);
        int height = Math.round(240 * getResources().getDisplayMetrics().density);
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        for (int screenshot : screenshotRes)
        {
            ImageView image = new ImageView(this);
            image.setImageResource(screenshot);
            image.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            params.setMargins(margin, 0, margin, 0);
            screenshots.addView(image, params);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        if (statusView != null)
        {
            InstallStatus installStatus = getInstallStatus();
            installStatus.setOnStateChangedListener(installStatusListener);
            installStatus.check(installCheckTimeout);
            showInstallState(installStatus.getState());
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        if (statusView != null) getInstallStatus().setOnStateChangedListener(null);
    }

    private void showInstallState(InstallStatus.State state)
    {
        switch (state)
        {
            case NO_WATCH:      statusView.setText(R.string.companion_app_no_watch); break;
            case CHECKING:      statusView.setText(R.string.companion_app_checking); break;
            case INSTALLED:     statusView.setText(R.string.companion_app_installed); break;
            case NOT_INSTALLED: statusView.setText(R.string.companion_app_not_installed); break;
        }
    }

    protected void addFloatingButton(int icon, View.OnClickListener clickListener)
    {
        showMasterButton(icon, clickListener);
    }

    /**
     * Runs runnable at once when all permissions are granted; otherwise asks for them and runs it
     * on the answer, whatever it is (only one runnable waits at a time).
     */
    protected void checkPermissions(Runnable runnable, String... permissions)
    {
        for (String permission : permissions)
        {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionsRunnable = runnable;
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
        runnable.run();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission requests of the Google sign-in get their results too.
        GoogleApiProviderBase.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS && permissionsRunnable != null)
        {
            Runnable runnable = permissionsRunnable;
            permissionsRunnable = null;
            runnable.run();
        }
    }

    protected boolean isFullVersion()
    {
        return LicenseManager.isFullVersion(this);
    }

    /**
     * The full version of this app alone, not the bundle of apps; the phone's licence knows no
     * bundle, so any full version is the single one.
     */
    protected boolean isSingleFullVersion()
    {
        return isFullVersion();
    }

    /**
     * source says where the user came from, for analytics ("notification", ...).
     */
    protected void showShop(String source)
    {
        InAppShop.getInstance().showShop(this, source);
    }

    protected void showShopFromFullVersionButton()
    {
        showShop("full_version_button");
    }

    protected void showShopFromBundleButton()
    {
        showShop("bundle_button");
    }

    /**
     * Shows an HTML file of the app's assets.
     */
    protected void showAboutDialog(String assetName)
    {
        WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/" + assetName);
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_about)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void showCommunities()
    {
        showGPlusCommunity();
    }
}
