/*
 * Receives a server answer as a state, a message and parsed JSON.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;

import org.json.JSONObject;

public interface ServerResultCallback {
    void onDataReceived(ACTION_STATE state, String message, JSONObject json);
}
