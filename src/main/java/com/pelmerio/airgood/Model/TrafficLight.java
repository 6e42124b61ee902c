/*
 * Wraps a scanned PiDevice for display, with a fixed name, a demo flag, and lookups of board type
 * and firmware info read from the wrapped device.
 */
package com.pelmerio.airgood.Model;

import com.pelmerio.pironexdeviceapi.PiDevice;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.util.Random;

public class TrafficLight {

    /**
     * No setter exists, so every instance reports this name.
     */
    private String name = "AirGood Demo";
    private boolean isDemoDevice = false;
    private PiDevice piDeviceSmartLight;

    public String getName() {
        return name;
    }

    public PiDeviceSmartLight.PiDeviceSmartLightBoard getBoardType() {

        // Expects the stored device to be a PiDeviceSmartLight; when it carries no sensor data,
        // the board falls back to piSmartLight.
        PiDeviceSmartLight.PiDeviceSmartLightData piDeviceSmartLightData = ((PiDeviceSmartLight)piDeviceSmartLight).getPiDeviceSmartLightData();
        if (piDeviceSmartLightData == null) {
            return PiDeviceSmartLight.PiDeviceSmartLightBoard.piSmartLight;
        }
        return piDeviceSmartLightData.getBoardType();
    }

    public int getRandomValue() {
        Random random = new Random();
        // nextInt(3) gives 0–2, so the result is 1, 2 or 3.
        return random.nextInt(3) + 1;
    }

    public void setIsDemoDevice(boolean isDemoDevice) {
        this.isDemoDevice = isDemoDevice;
    }

    public boolean isDemoDevice() {
        return isDemoDevice;
    }

    public void setPiDeviceSmartLight(PiDevice piDeviceSmartLight) {
        this.piDeviceSmartLight = piDeviceSmartLight;
    }

    public PiDevice getPiDeviceSmartLight() {
        return piDeviceSmartLight;
    }

    /**
     * Without a device or a firmware version (the demo light), yields null rather than an info object.
     */
    public DeviceFirmwareInfo getFirmwareInfo() {
        if (getPiDeviceSmartLight() != null && getPiDeviceSmartLight().getFirmwareVersion() != null) {
            return new DeviceFirmwareInfo(getPiDeviceSmartLight().getFirmwareVersion());
        }
        return null;
    }

}
