/*
 * Splash screen that waits 1.5 seconds, makes sure both location permissions are granted and the
 * GPS provider is on, then opens ContentActivity and finishes itself. Each missing condition shows
 * a PermissionDialog whose action either requests the permissions or opens the location settings.
 * The answer comes back through onRequestPermissionsResult or onActivityResult, and both start the
 * whole check again from the permission step.
 */
package com.pelmerio.airgood;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.pelmerio.airgood.Content.ContentActivity;
import com.pelmerio.airgood.Util.Dialog.PermissionDialog;

/**
 * MainActivity is splash activity
 *
 */
public class MainActivity extends BaseActivity {

    private static final int REQUEST_CODE_PERMISSION_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fullscreen hides the status bar while the splash is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The delay is in milliseconds, and the check runs on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkPermission();
        }, 1500);
    }

    private void checkPermission() {
        // Coarse and fine location must both be granted; if either is missing, the dialog is
        // shown.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) {
            checkIsLocationEnabled();
        } else {
            new PermissionDialog(this,
                    R.string.permission_location, () -> {
                requestPermission();
            }).show();
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE_PERMISSION_LOCATION);
    }

    private void checkIsLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        // Only the GPS provider is checked, so network location alone counts as off.
        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps_enabled) {
            new PermissionDialog(this,
                    R.string.enable_location, () -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                this.startActivityForResult(intent, REQUEST_CODE_PERMISSION_LOCATION);
            }).show();
        } else {
            startActivity(new Intent(MainActivity.this, ContentActivity.class));
            // finish removes the splash, so back from the content screens does not return to it.
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs again whatever the grant result is, so a denial shows the permission dialog again.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            checkPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen uses the same request code, so returning from it re-checks from the
        // permissions, and a location that is still off brings the enable dialog back.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            checkPermission();
        }
    }
}
