package com.pelmerio.airgood.DAO;

import com.pelmerio.airgood.Util.Interfaces.ResponseListener;

/**
 * Asks the portal whether newer firmware exists for a light.
 */
public class MainDao {

    private final ResponseListener listener;

    public MainDao(ResponseListener listener) {
        this.listener = listener;
    }

    public void getFirmwareFile(String hardwareVersion, String firmwareVersion) {
        throw new UnsupportedOperationException("issue 5");
    }
}
