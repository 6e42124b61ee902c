/*
 * Decides about a new salt; PiDeviceSecurityWithPin passes it the whole registration string, not
 * only the salt.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

public interface NewDeviceSaltCallback {
    /**
     * @return true if the device may take the new salt
     */
    boolean acceptNewSalt(String newSalt);
}
