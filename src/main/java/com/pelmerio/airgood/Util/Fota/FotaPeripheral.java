package com.pelmerio.airgood.Util.Fota;

import com.melnobex.ble.BleException;
import com.melnobex.protocol.update.FotaController;
import com.melnobex.protocol.update.FotaOptions;

/**
 * A light in its update mode, found by FotaPeripheralManagerImpl.
 */
public class FotaPeripheral {

    public String getAddress() {
        throw new UnsupportedOperationException("issue 5");
    }

    public FotaState getFotaState() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void establish() {
        throw new UnsupportedOperationException("issue 5");
    }

    public void update(FotaController controller, FotaOptions options) throws BleException {
        throw new UnsupportedOperationException("issue 5");
    }
}
