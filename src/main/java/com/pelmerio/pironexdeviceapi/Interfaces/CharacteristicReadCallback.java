/*
 * Delivers the outcome of a characteristic read; readLogStatus passes one instance to several
 * reads in a row.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicReadCallback {
    void onCharacteristicRead(Object context, BluetoothGattCharacteristic characteristic, boolean success, byte[] data);
}
