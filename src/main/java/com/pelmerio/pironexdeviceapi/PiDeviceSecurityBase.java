package com.pelmerio.pironexdeviceapi;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.NewDeviceSaltCallback;

/**
 * The encryption of a device's connection. This base kind encrypts nothing: smart lights
 * (0x0901, 0x0903) and the easy lock (0x0801) use it, and they count as connected once their
 * services are found.
 */
class PiDeviceSecurityBase {

    private boolean connected = false;
    protected NewDeviceSaltCallback newSaltCallback;

    /**
     * The encryption for a device restored from its registration string (address|type|...).
     */
    static PiDeviceSecurityBase getDeviceEncryptionByRegistrationString(String registrationString) {
        String[] tok = registrationString.split("\\|");
        int typeMagic = tok.length >= 2 ? PiTools.hexToInt(tok[1].trim()) : 0;
        return forType((typeMagic >> 16) & 0xffff);
    }

    static PiDeviceSecurityBase getDeviceEncryptionByBtDevice(BtDevice btDevice) {
        return forType(btDevice.getTypeNumber());
    }

    private static PiDeviceSecurityBase forType(int typeNumber) {
        switch (typeNumber) {
            case 0x0801:
            case 0x0901:
            case 0x0903:
                return new PiDeviceSecurityBase();
        }
        return null;
    }

    /**
     * Runs after the services were found and reports the device connected.
     */
    void initiateConnectionWithBtDevice(BtDevice btDevice) {
        synchronized (this) {
            connected = true;
        }
        btDevice.setState(BtDevice.DEVICE_STATE.CONNECTED);
        btDevice.didConnect(ACTION_STATE.ACTION_STATE_OK, "ok");
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized void didDisconnect() {
        connected = false;
    }

    byte[] encrypt(byte[] data) {
        return data;
    }

    byte[] decrypt(byte[] data) {
        return data;
    }

    int getEncryptionType() {
        return 0;
    }

    /**
     * The part of the device's registration string that belongs to the encryption.
     */
    String getRegistrationString() {
        return "";
    }

    synchronized void setNewSaltCallback(NewDeviceSaltCallback callback) {
        newSaltCallback = callback;
    }

    void generateNewSaltForDevice(BtDevice btDevice, NewDeviceSaltCallback saltCallback, ActionResultCallback doneCallback) {
        if (doneCallback != null)
            doneCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "The device uses no encryption.");
    }
}
