package com.pelmerio.pironexdeviceapi;

/**
 * The piEasy-Lock (type 0x0801), a lock whose connection is not encrypted.
 */
public class PiDeviceEasyLock extends PiDeviceLock {

    /** Devicetype-String of piEasy-Lock. */
    public static final String DEVICE_TYPE_PI_EASY_LOCK = "piEasy-Lock";

    public PiDeviceEasyLock(BtDevice btDevice) {
        super(btDevice);
    }
}
