package com.pelmerio.pironexdeviceapi;

/**
 * The piSmart gateway II (type 0x0605); its firmware is updated by PiGateway2BtManager.
 */
public class PiDeviceSmartGateway2 extends PiDevice {

    /** Devicetype-String of piSmart-Gateway-II. */
    public static final String DEVICE_TYPE_PI_SMART_GATEWAY_2 = "piSmart-Gateway-II";

    public PiDeviceSmartGateway2(BtDevice btDevice) {
        super(btDevice);
    }
}
