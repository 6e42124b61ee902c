package com.pelmerio.pironexdeviceapi;

import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;

/**
 * The encryption of the locks and the gateway, keyed by the device's PIN and salt.
 */
class PiDeviceSecurityWithPin extends PiDeviceSecurityBase {

    void writeNewPinToDevice(BtDevice btDevice, String newPin, ActionResultCallback callback) {
        throw new UnsupportedOperationException("issue 6");
    }
}
