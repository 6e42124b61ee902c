/*
 * Mutable holder pairing an integer id with a PiSmartLightFoundInterface. Both start unset (id 0,
 * interface null) until the setters run, and the getters return whatever was last set.
 */
package com.pelmerio.airgood.Manager;

import com.pelmerio.airgood.misc.Interfaces.PiSmartLightFoundInterface;

public class DeviceManagerCallback {
    private int callbackId;
    private PiSmartLightFoundInterface piSmartLightFoundInterface;

    public void setCallbackId(int callbackId) {
        this.callbackId = callbackId;
    }

    public void setPiSmartLightFoundInterface(PiSmartLightFoundInterface piSmartLightFoundInterface) {
        this.piSmartLightFoundInterface = piSmartLightFoundInterface;
    }

    public int getCallbackId() {
        return callbackId;
    }

    public PiSmartLightFoundInterface getPiSmartLightFoundInterface() {
        return piSmartLightFoundInterface;
    }
}
