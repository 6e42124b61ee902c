/*
 * Runs the runtime checks needed before Bluetooth and location can be used: permission grants, the
 * Bluetooth adapter's on state and the GPS provider. Public entry points take a callback and chain
 * asynchronous steps. Each step polls on the main looper once per second for a bounded number of
 * tries instead of waiting for activity results, so callers always get an answer. checkBluetooth
 * verifies permissions, asks to enable the adapter and then hands over to checkLocation, which may
 * raise the Play services location settings dialog through requestLocation. The class keeps no
 * state; everything lives in the lambdas passed between steps.
 */
package com.pelmerio.airgood.Util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.Interfaces.BluetoothStateCallback;
import com.pelmerio.airgood.Util.Interfaces.LocationStateCallback;
import com.pelmerio.airgood.Util.Interfaces.PermissionCallback;

import java.util.ArrayList;

public class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * All-or-nothing check: a null array gives false, an empty array gives true because the loop
     * never runs, and the first non-granted permission ends the loop with false.
     */
    public static boolean hasPermissions(Context context, String[] permission) {
        if (permission == null) {
            return false;
        }

        for (String s: permission) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Asks only for permissions not yet granted, using type as the request code; if all are
     * granted or the array is null, nothing is requested.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int type) {
        if (permissions == null) return;
        String[] permsToRequest = getNonGrantedPermissions(activity, permissions);
        if (permsToRequest != null) {
            ActivityCompat.requestPermissions(activity, permsToRequest, type);
        }
    }

    /**
     * Returns null rather than an empty array when everything is granted, and requestPermissions
     * relies on that to skip the request.
     */
    private static String[] getNonGrantedPermissions(Context context, String[] permissions) {
        ArrayList<String> permissionNonGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNonGranted.add(permission);
            }
        }
        if (permissionNonGranted.size() > 0) {
            String[] nonGrantedPermissions = new String[permissionNonGranted.size()];
            permissionNonGranted.toArray(nonGrantedPermissions);

            return nonGrantedPermissions;
        } else {
            return null;
        }
    }

    /**
     * True as soon as any one permission warrants a rationale; a null array gives false.
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        if (permissions == null) return false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls the grant state instead of waiting for onRequestPermissionsResult: if not all
     * permissions are granted, it requests the missing ones and checks again one second later.
     * count starts at 0, so there are at most ten requests before the eleventh check, at count 10,
     * reports false; a grant at any check reports true at once. The callback fires exactly once.
     */
    private static void checkPermissions(Activity context, String[] permissions, int count, PermissionCallback permissionCallback) {
        if (PermissionHelper.hasPermissions(context, permissions)) {
            permissionCallback.onResult(true);
        } else if (count < 10) {
            PermissionHelper.requestPermissions(context, permissions, 0);

            // A new Handler on the main looper runs the retry, and therefore the callback, on the
            // UI thread whatever thread called in.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                checkPermissions(context, permissions, count + 1, permissionCallback);
            }, 1000);
        } else {
            permissionCallback.onResult(false);
        }
    }

    /**
     * The first callback value says whether the needed permissions were granted. The second
     * depends on the path: the adapter's on state when permissions are refused, the GPS state when
     * the adapter had to be switched on, false if it stayed off, and true when it was already on.
     * Devices lacking Bluetooth or location support, or with no adapter, get (false, false).
     */
    public static void checkBluetooth(Activity context, BluetoothStateCallback bluetoothStateCallback) {
        if (!BluetoothHelper.deviceSupportsBluetooth(context) || !BluetoothHelper.deviceSupportsLocation(context)) {
            bluetoothStateCallback.onResult(false, false);
            return;
        }

        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bm.getAdapter();
        if (mBluetoothAdapter != null) {
            String[] permissions = BluetoothHelper.getRequiredBluetoothPermissions(context);
            checkPermissions(context, permissions, 0, (permissionResult) -> {
                if (!permissionResult) {
                    bluetoothStateCallback.onResult(false, mBluetoothAdapter.isEnabled());
                } else if (!mBluetoothAdapter.isEnabled()) {
                    // Launches the system enable-Bluetooth prompt with request code 0, then polls
                    // the adapter instead of relying on the activity result.
                    context.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
                    checkBluetooth(mBluetoothAdapter, 0, (bluetoothResult) -> {
                        if (bluetoothResult) {
                            // Location is checked only after Bluetooth comes on; its permission
                            // flag is ignored and only the GPS state is passed on.
                            checkLocation(context, (locationPermission, gpsState) -> {
                                bluetoothStateCallback.onResult(true, gpsState);
                            });
                        } else {
                            bluetoothStateCallback.onResult(true, false);
                        }
                    });

                } else {
                    bluetoothStateCallback.onResult(true, true);
                }
            });
        } else {
            bluetoothStateCallback.onResult(false, false);
        }
    }

    /**
     * The first check happens one second after the call, and each retry waits another second.
     * Counts 0 to 9 report true as soon as the adapter is on; at count 10 the current state is
     * reported whatever it is, about eleven seconds after the start.
     */
    private static void checkBluetooth(BluetoothAdapter bluetoothAdapter, int count, PermissionCallback permissionCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (count < 10) {
                if(bluetoothAdapter.isEnabled()) {
                    permissionCallback.onResult(true);
                } else {
                    checkBluetooth(bluetoothAdapter,count + 1, permissionCallback);
                }
            } else {
                permissionCallback.onResult(bluetoothAdapter.isEnabled());
            }
        }, 1000);
    }

    /**
     * Requests the location permissions, then reports (true, true) if the GPS provider is already
     * on, or else hands over to requestLocation to ask the user to enable it. Missing location
     * support, a refused permission or no LocationManager all give (false, false).
     */
    public static void checkLocation(Activity context, LocationStateCallback locationStateCallback) {
        if (!BluetoothHelper.deviceSupportsLocation(context)) {
            locationStateCallback.onResult(false, false);
            return;
        }

        LocationManager mLManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLManager != null) {
            String[] permissions = BluetoothHelper.getRequiredLocationPermissions(context);
            checkPermissions(context, permissions, 0, (result) -> {
                if (!result) {
                    locationStateCallback.onResult(false, false);
                } else if (!mLManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    requestLocation(context, mLManager, locationStateCallback);
                } else {
                    locationStateCallback.onResult(true, true);
                }
            });
        } else {
            locationStateCallback.onResult(false, false);
        }
    }

    /**
     * Asks Play services whether the current location settings meet a high-accuracy request with a
     * 1000 ms interval, and reports (true, true) if they do. The permission flag in every callback
     * here is true because checkLocation calls this only after the grant.
     */
    private static void requestLocation(Activity activity, LocationManager locationManager, LocationStateCallback callback) {

        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000)
                .setWaitForAccurateLocation(false)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdateDelayMillis(1000)
                .build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    callback.onResult(true, true);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // The user can fix the settings: the system dialog is shown with request
                        // code 1, and the GPS provider is polled instead of waiting for
                        // onActivityResult.
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(activity, 1);

                                checkLocation(locationManager, 0, (result) -> {
                                    callback.onResult(true, result);
                                });
                            } catch (IntentSender.SendIntentException e) {
                                callback.onResult(true, false);
                            }
                            break;
                        // Settings that cannot be changed, and any other status code, also report
                        // GPS as off.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        default:
                            callback.onResult(true, false);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Same polling as the private checkBluetooth but on the GPS provider: one-second steps, true
     * as soon as it is enabled, and the current state after count 10.
     */
    private static void checkLocation(LocationManager manager, int count, PermissionCallback permissionCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (count < 10) {
                if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    permissionCallback.onResult(true);
                } else {
                    checkLocation(manager,count + 1, permissionCallback);
                }
            } else {
                permissionCallback.onResult(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
        }, 1000);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so it closes only through one of
     * its buttons. Each button dismisses the dialog first and then tells the listener which one
     * was pressed; the negative label comes from a string resource, not a parameter.
     */
    public static void showDialog(Context context, String title, String text, String positiveButtonText, OnDialogCloseListener dialogCloseListener) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogCloseListener.onDialogClose(dialog, OnDialogCloseListener.TYPE_POSITIVE);
                }
            })
            .setNegativeButton(context.getString(R.string.error_bluetooth_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogCloseListener.onDialogClose(dialog, OnDialogCloseListener.TYPE_NEGATIVE);
                }
            })
        .show();
    }

    /**
     * Opens this app's page in the system settings, where permissions can be granted by hand.
     */
    public static void openSettingScreen(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Receives the dialog and the button that closed it: 1 for positive and -1 for negative.
     */
    public interface OnDialogCloseListener {
        int TYPE_POSITIVE = 1;
        int TYPE_NEGATIVE = -1;

        void onDialogClose(DialogInterface dialog, int type);
    }
}
