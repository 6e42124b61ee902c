/*
 * Callbacks from FotaPeripheralManagerImpl: Bluetooth on or off, a selection about to change and
 * changed, a new peripheral found.
 */
package com.pelmerio.airgood.Util.Fota;

public interface FotaPeripheralManagerListener {
    void onBluetoothEnabled();

    void onBluetoothDisabled();

    void selectedChanged(FotaPeripheral currentFotaPeripheral);

    void selectedChanging(FotaPeripheral currentFotaPeripheral);

    void onPeripheralsListUpdated();
}
