/*
 * Callback that reports an update outcome along with the BtDeviceUpdateState that applied before
 * it.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.PiGateway2BtManager;

public interface UpdateStateResponse {
  void onResult(PiGateway2BtManager.BtDeviceUpdateState oldState, boolean success);
}
