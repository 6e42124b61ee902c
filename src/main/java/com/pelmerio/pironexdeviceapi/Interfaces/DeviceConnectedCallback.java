/*
 * Callback that receives a connected PiDevice together with an ActionResultCallback for reporting
 * the outcome.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.PiDevice;

public interface DeviceConnectedCallback {
    void onConnected(PiDevice device, ActionResultCallback callback);
}
