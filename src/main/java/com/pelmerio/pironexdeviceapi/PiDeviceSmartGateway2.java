/*
 * Only passes its BtDevice on to PiDevice and adds no behaviour of its own.
 */
package com.pelmerio.pironexdeviceapi;

/**
 * The piSmart gateway II (type 0x0605); its firmware is updated by PiGateway2BtManager.
 */
public class PiDeviceSmartGateway2 extends PiDevice {

    public PiDeviceSmartGateway2(BtDevice btDevice) {
        super(btDevice);
    }
}
