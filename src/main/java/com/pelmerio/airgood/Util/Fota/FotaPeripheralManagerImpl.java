package com.pelmerio.airgood.Util.Fota;

import android.content.Context;

import java.util.List;

public class FotaPeripheralManagerImpl implements FotaPeripheralManager {

    public FotaPeripheralManagerImpl(Context context) {
    }

    @Override
    public void addListener(FotaPeripheralManagerListener listener) {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void startScan() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void stopScan() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public List<FotaPeripheral> peripherals() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void clearPeripherals() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public FotaPeripheral getSelected() {
        throw new UnsupportedOperationException("issue 5");
    }

    @Override
    public void setSelected(FotaPeripheral peripheral) {
        throw new UnsupportedOperationException("issue 5");
    }
}
