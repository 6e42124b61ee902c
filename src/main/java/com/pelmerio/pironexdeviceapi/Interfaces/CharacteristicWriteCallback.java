/*
 * Reports whether a characteristic write succeeded; a refused handshake answer arrives here as
 * false.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

import android.bluetooth.BluetoothGattCharacteristic;

public interface CharacteristicWriteCallback {
    void onCharacteristicWrite(Object context, BluetoothGattCharacteristic characteristic, boolean success);
}
