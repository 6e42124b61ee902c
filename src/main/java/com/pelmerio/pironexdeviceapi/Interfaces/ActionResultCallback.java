/*
 * Reports how an action ended, as a state plus a message.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;

public interface ActionResultCallback {
    void onActionDone(ACTION_STATE state, String message);
}
