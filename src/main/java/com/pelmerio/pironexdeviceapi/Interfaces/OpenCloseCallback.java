/*
 * Reports the outcome of an open or close action together with the lock's resulting state.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.LOCK_CLOSE_STATE;

public interface OpenCloseCallback {
    void onStatusChanged(ACTION_STATE state, String message, LOCK_CLOSE_STATE lockState);
}
