/*
 * Whether a charger is on or off, plus an UNKNOWN value.
 */
package com.pelmerio.pironexdeviceapi.Constants;

public enum DeviceChargerState {
	CHARGER_STATE_UNKNOWN,
	CHARGER_STATE_ON,
	CHARGER_STATE_OFF,
}
