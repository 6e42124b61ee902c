/*
 * Callback for a Bluetooth state check that reports success and a refresh flag.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface BluetoothStateCallback {
    void onResult(boolean success, boolean refresh);
}
