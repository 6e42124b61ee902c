/*
 * Only passes its BtDevice on; all of its behaviour comes from PiDeviceLock.
 */
package com.pelmerio.pironexdeviceapi;

/**
 * The piEasy-Lock (type 0x0801), a lock whose connection is not encrypted.
 */
public class PiDeviceEasyLock extends PiDeviceLock {

    public PiDeviceEasyLock(BtDevice btDevice) {
        super(btDevice);
    }
}
