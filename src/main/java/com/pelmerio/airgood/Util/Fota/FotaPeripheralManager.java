/*
 * Scans for lights in update mode, keeps the ones found and tracks which one is selected, telling
 * listeners about changes.
 */
package com.pelmerio.airgood.Util.Fota;

import java.util.List;

/**
 * Scans for lights in their update mode.
 */
public interface FotaPeripheralManager {
    void addListener(FotaPeripheralManagerListener listener);

    void startScan();

    void stopScan();

    List<FotaPeripheral> peripherals();

    void clearPeripherals();

    FotaPeripheral getSelected();

    void setSelected(FotaPeripheral peripheral);
}
