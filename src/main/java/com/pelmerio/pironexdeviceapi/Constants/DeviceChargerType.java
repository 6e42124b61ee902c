/*
 * Charge modes low, auto and high, plus an UNKNOWN value.
 */
package com.pelmerio.pironexdeviceapi.Constants;

public enum DeviceChargerType {
	CHARGE_TYPE_UNKNOWN,
	CHARGE_TYPE_LOW,
	CHARGE_TYPE_AUTO,
	CHARGE_TYPE_HIGH,
}
