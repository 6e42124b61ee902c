/*
 * Receives update progress as a state, a message and a percentage.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.Constants.PI_DEVICE_UPDATE_STATE;

public interface DeviceUpdateCallback {
    void onUpdateStateChanged(PI_DEVICE_UPDATE_STATE state, String message, int percent);
}
