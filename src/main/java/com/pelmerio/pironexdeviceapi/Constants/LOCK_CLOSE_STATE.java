/*
 * Whether a lock is open or closed, plus an UNKNOWN value.
 */
package com.pelmerio.pironexdeviceapi.Constants;

public enum LOCK_CLOSE_STATE {
	LOCK_STATE_UNKNOWN,
	LOCK_STATE_OPEN,
	LOCK_STATE_CLOSE,
}
