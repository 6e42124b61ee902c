package com.pelmerio.airgood.misc.Interfaces;

import com.pelmerio.pironexdeviceapi.PiDevice;

import java.util.List;

/* interface to process results of scanning for smart lights */
public interface PiSmartLightFoundInterface {
    /**
     * Receives the devices collected by one smart light scan; implementations get the whole result
     * list in a single call.
     */
    void onFound(List<PiDevice> foundDevices);
}
