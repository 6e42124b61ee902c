/*
 * Pairs a TrafficLightDataInterface with the Bluetooth address it belongs to; both are fixed in
 * the constructor and only read afterwards.
 */
package com.pelmerio.airgood.Manager;

import com.pelmerio.airgood.Util.Interfaces.TrafficLightDataInterface;

public class DeviceLoggingCallback {
    private TrafficLightDataInterface trafficLightDataInterface;
    private String btAddress;
    public DeviceLoggingCallback(TrafficLightDataInterface trafficLightDataInterface, String btAddress) {
        super();
        this.trafficLightDataInterface = trafficLightDataInterface;
        this.btAddress = btAddress;
    }

    public String getBtAddress() {
        return btAddress;
    }

    public TrafficLightDataInterface getTrafficLightDataInterface() {
        return trafficLightDataInterface;
    }
}
