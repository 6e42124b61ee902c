package com.pelmerio.airgood.Util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Helper for managing Bluetooth dependencies.
 */
public class BluetoothHelper
{

    /**
     * Check if device has Bluetooth and Bluetooth LE support.
     *
     * @param context The app context
     * @return true if device has Bluetooth and Bluetooth LE support
     */
    public static boolean deviceSupportsBluetooth(Context context)
    {
        boolean hasBluetooth = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        boolean hasBluetoothLe = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Both features are required; a device with classic Bluetooth but no LE support reports
        // false.
        return hasBluetooth && hasBluetoothLe;
    }

    /**
     * Check if device has Location support.
     *
     * @param context The app context
     * @return true if device has Location support
     */
    public static boolean deviceSupportsLocation(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    /**
     * Check if the device runs at least Android S (31)
     *
     * @return true if the device's SDK version is at least 31
     */
    private static boolean isAtLeastAndroid12()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Check if app has the location permission
     *
     * @param context app context
     * @return true if app has the location permission
     */
    private static boolean hasLocationPermission(Context context)
    {
        // Fine and coarse location are checked together, and the callers below request both again
        // whenever this reports false.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        return PermissionHelper.hasPermissions(context, perms);
    }

    /**
     * Check if app has the Bluetooth Scan permission
     *
     * @param context app context
     * @return true if app has Bluetooth Scan permission
     */
    private static boolean hasBluetoothScanPermission(Context context)
    {
        return PermissionHelper.hasPermission(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Check if app has the Bluetooth Connect permission
     *
     * @param context app context
     * @return true if app has Bluetooth Connect permission
     */
    private static boolean hasBluetoothConnectPermission(Context context)
    {
        return PermissionHelper.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Check if app has the permissions to use Bluetooth
     *
     * @param context app context
     * @return true if app has the permissions to use Bluetooth
     */
    private static boolean hasBluetoothPermission(Context context)
    {
        String[] perms = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
        return PermissionHelper.hasPermissions(context, perms);
    }

    /**
     * Collects the permissions to request for Bluetooth use. On Android 12 and later the Bluetooth connect
     * and scan permissions are always included; location and legacy Bluetooth permissions only if missing.
     *
     * @param context app context
     * @return the permissions to request
     */
    public static String[] getRequiredBluetoothPermissions(Context context)
    {
        ArrayList<String> missingPerms = new ArrayList<>();

        // On SDK 31 and later, connect and scan are added without checking whether they are
        // already granted. The result is therefore never empty there, so an empty array cannot be
        // read as "everything granted".
        if (isAtLeastAndroid12())
        {
            missingPerms.add(Manifest.permission.BLUETOOTH_CONNECT);
            missingPerms.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (!hasLocationPermission(context))
        {
            missingPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missingPerms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // The legacy BLUETOOTH and BLUETOOTH_ADMIN check runs on every SDK version, including 31
        // and later.
        if (!hasBluetoothPermission(context))
        {
            missingPerms.add(Manifest.permission.BLUETOOTH);
            missingPerms.add(Manifest.permission.BLUETOOTH_ADMIN);
        }
        // Order is connect, scan, fine, coarse, legacy. For example, on SDK 31 with location
        // granted but legacy missing, the result is [BLUETOOTH_CONNECT, BLUETOOTH_SCAN, BLUETOOTH,
        // BLUETOOTH_ADMIN].
        return missingPerms.toArray(new String[missingPerms.size()]);
    }

    /**
     * Collects the location permissions the app is missing
     *
     * @param context app context
     * @return the missing location permissions, empty if all are granted
     */
    public static String[] getRequiredLocationPermissions(Context context)
    {
        ArrayList<String> missingPerms = new ArrayList<>();
        if (!hasLocationPermission(context))
        {
            missingPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missingPerms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Returns an empty array, never null, when location is granted.
        return missingPerms.toArray(new String[missingPerms.size()]);
    }
}
