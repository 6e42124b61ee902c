/*
 * Receives the outcome of a login together with an account key.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;

public interface LoginCallback {
    void onLoginDone(ACTION_STATE state, String message, String accountKey);
}
