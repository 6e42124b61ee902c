/*
 * Stand-in for the BLE firmware-update library (served by no registry here): sends a firmware
 * image to an update peripheral in parts and reports each part.
 */
package com.melnobex.protocol.update;

import com.melnobex.ble.UpdateControllerListener;

public class FotaController {
    public void addListener(UpdateControllerListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }
}
