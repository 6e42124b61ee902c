/*
 * Receives a PiDevice whose data was refreshed.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.PiDevice;

public interface DeviceRefreshedCallback {
    void onDevicesRefreshed(PiDevice device);
}
