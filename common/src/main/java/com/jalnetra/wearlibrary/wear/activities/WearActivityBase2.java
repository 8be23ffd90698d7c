/*
 * Serves as a Wear base activity that turns on ambient mode, registers for license updates and
 * queries the license when the app is not the full version. It also offers a permission check that
 * runs a callback after the system dialog. When a subclass asks for it on Wear 2, it binds the
 * process to a Wi-Fi or cellular network between onStart and onStop. It forwards resume and pause
 * to an ActivityRunningBroadcaster, which is created in onCreate and therefore must exist before
 * onResume.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.googleapis.GoogleApiProviderBase;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.util.ActivityRunningBroadcaster;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;

@UserClass
public class WearActivityBase2 extends WearableActivity {

    private static final int REQUEST_PERMISSIONS = 3442;

    private ActivityRunningBroadcaster activityRunningBroadcaster;
    private LicenseState.OnUpdateLicensedListener onUpdateLicensedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setAmbientEnabled();

        activityRunningBroadcaster = new ActivityRunningBroadcaster(this);

        onUpdateLicensedListener = new LicenseState.OnUpdateLicensedListener() {
            @Override
            public void onUpdateLicensed() {
                // The listener can still fire after this activity is destroyed, and this guard
                // keeps the subclass hook from running then.
                if (!isDestroyed()) {
                    WearActivityBase2.this.onUpdateLicensed();
                }
            }
        };
        LicenseState.addOnUpdateLicensedListenerListener(this, onUpdateLicensedListener);

        // The query runs only in the free version. Its outcome reaches subclasses through the
        // listener as onUpdateLicensed().
        if (!LicenseState.isFullVersion(this)) {
            LicenseState.queryLicenseState(this);
        }
    }

    /**
     * This hook does nothing by default. Subclasses override it to refresh their UI after a
     * license change.
     */
    protected void onUpdateLicensed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fast networking is acquired only on Wear 2 and only when a subclass returns true from
        // requiresFastInternet().
        if (VersionHelper.isAndroidWear2(this)) {
            if (requiresFastInternet()) {
                startAcquiringFastInternet();
            }
        }
    }

    protected void checkPermissions(String... permissions) {
        checkPermissions(null, permissions);
    }

    /**
     * Only one callback can be pending. A second request made before the first result arrives
     * replaces the stored runnable.
     */
    private Runnable permissionsGrantedRunnable;
    protected void checkPermissions(Runnable runnable, String... permissions) {
        if (hasPermissions(permissions)) {
            if (runnable != null) {
                runnable.run();
            }
        } else {
            // The stored runnable runs in onRequestPermissionsResult whatever the grant results
            // are, so it has to check permissions itself.
            permissionsGrantedRunnable = runnable;
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    private boolean hasPermissions(String... permissions) {
        // An empty array passes the loop, so the method returns true and the runnable runs at
        // once.
        for (String permission : permissions) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its request code, is also passed to GoogleApiProviderBase before
        // the pending runnable runs.
        GoogleApiProviderBase.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (permissionsGrantedRunnable != null) {
            permissionsGrantedRunnable.run();
            permissionsGrantedRunnable = null;
        }
    }

    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onStop() {
        super.onStop();

        // The field is null unless startAcquiringFastInternet registered a callback. The process
        // is unbound and the callback unregistered, then the field is cleared so a later onStop
        // does nothing.
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            Log.d("Network", "Fast network connection requirement lifted");
        }
    }

    protected boolean requiresFastInternet() {
        return false;
    }

    private void startAcquiringFastInternet() {
        // Without CHANGE_NETWORK_STATE no request is made, networkCallback stays null, and onStop
        // has nothing to undo.
        if (hasPermissions(Manifest.permission.CHANGE_NETWORK_STATE)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binding sends all of this process's new sockets over the given network until
                    // onStop binds to null.
                    if (connectivityManager.bindProcessToNetwork(network)) {
                        Log.d("Network", "Fast network connection established");
                    } else {
                        Log.d("Network", "Requesting fast network failed");
                    }
                }
            };
            // When several transport types are added, a network matches if it has any one of them,
            // so Wi-Fi or cellular with internet qualifies.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            Log.d("Network", "Requesting fast network");
            connectivityManager.requestNetwork(request, networkCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRunningBroadcaster.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityRunningBroadcaster.onPause();
    }

}
