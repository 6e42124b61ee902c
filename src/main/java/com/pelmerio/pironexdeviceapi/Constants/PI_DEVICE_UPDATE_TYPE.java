/*
 * Kinds of device update; getTypeId maps each kind to a number.
 */
package com.pelmerio.pironexdeviceapi.Constants;

public enum PI_DEVICE_UPDATE_TYPE {
	PI_DEVICE_UPDATE_TYPE_OTA_BT;

	/**
	 * The number that stands for the type in an update string.
	 */
	public static int getTypeId(PI_DEVICE_UPDATE_TYPE type) {
		// Counts from 1, so OTA_BT, at ordinal 0, gives 1.
		return type.ordinal() + 1;
	}
}
