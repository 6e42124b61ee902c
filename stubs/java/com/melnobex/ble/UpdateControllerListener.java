/*
 * Stand-in for the BLE firmware-update library (served by no registry here): sends a firmware
 * image to an update peripheral in parts and reports each part.
 */
package com.melnobex.ble;

public interface UpdateControllerListener {
    void onProgressChanged(int done, int total, String step);

    void onCompleted(int result);
}
