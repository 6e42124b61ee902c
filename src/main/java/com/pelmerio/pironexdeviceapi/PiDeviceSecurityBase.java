/*
 * Chooses and runs the connection encryption of a device. The two static factories pick the class
 * from the device type number and return null for types not listed. The instance then drives the
 * connection step after service discovery and passes all data through encrypt and decrypt. In this
 * base class both are the identity and connecting needs no exchange with the device, so the device
 * becomes connected at once.
 */
package com.pelmerio.pironexdeviceapi;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.NewDeviceSaltCallback;

/**
 * The encryption of a device's connection. This base kind encrypts nothing: smart lights
 * (0x0901, 0x0903) and the easy lock (0x0801) use it, and they count as connected once their
 * services are found.
 *
 * The locks (0x0301, 0x0302) and the gateway (0x0605) use PiDeviceSecurityWithPin, keyed by the
 * device's salt (16 bytes, hex in the registration string, empty from the factory) and PIN
 * ("0000" from the factory): key K = the first 16 bytes of SHA-256(salt bytes, PIN in UTF-8).
 * After service discovery the app reads a 16-byte nonce N from the auth characteristic (F003) and
 * writes there the first 16 bytes of HMAC-SHA256(K, N); the device refuses the write for a wrong
 * key. Then all encrypted reads and writes are AES-128/CTR (zero IV) under the session key, the
 * first 16 bytes of HMAC-SHA256(K, "session" + N). Commands on F003, encrypted: {1, new salt}
 * and {2, new PIN}. The registration string holds "salt,PIN".
 */
class PiDeviceSecurityBase {

    /**
     * True between initiateConnectionWithBtDevice and didDisconnect; PiDeviceSecurityWithPin
     * overrides isConnected and uses its session key instead.
     */
    private boolean connected = false;
    protected NewDeviceSaltCallback newSaltCallback;

    /**
     * The encryption for a device restored from its registration string (address|type|...).
     */
    static PiDeviceSecurityBase getDeviceEncryptionByRegistrationString(String registrationString) {
        // Example: a second field of hex 03010002 gives 0x03010002, whose upper 16 bits 0x0301
        // select PiDeviceSecurityWithPin; with fewer than two fields the type is 0 and the result
        // null.
        String[] tok = registrationString.split("\\|");
        int typeMagic = tok.length >= 2 ? PiTools.hexToInt(tok[1].trim()) : 0;
        PiDeviceSecurityBase security = forType((typeMagic >> 16) & 0xffff);
        // The third field, the salt,PIN part, applies only to the PIN class; without it that class
        // keeps an empty salt and the factory PIN.
        if (security instanceof PiDeviceSecurityWithPin && tok.length >= 3)
            ((PiDeviceSecurityWithPin) security).setRegistrationString(tok[2]);
        return security;
    }

    static PiDeviceSecurityBase getDeviceEncryptionByBtDevice(BtDevice btDevice) {
        return forType(btDevice.getTypeNumber());
    }

    /**
     * Each call returns a fresh object, and an unlisted type gives null, which callers must
     * handle.
     */
    private static PiDeviceSecurityBase forType(int typeNumber) {
        switch (typeNumber) {
            case 0x0801:
            case 0x0901:
            case 0x0903:
                return new PiDeviceSecurityBase();
            case 0x0301:
            case 0x0302:
            case 0x0605:
                return new PiDeviceSecurityWithPin();
        }
        return null;
    }

    /**
     * Runs after the services were found and reports the device connected.
     */
    void initiateConnectionWithBtDevice(BtDevice btDevice) {
        // Set before the device is told, so isConnected already returns true while didConnect
        // runs.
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

    /**
     * Identity in this class: data goes out and comes in unchanged.
     */
    byte[] encrypt(byte[] data) {
        return data;
    }

    byte[] decrypt(byte[] data) {
        return data;
    }

    /**
     * 0 marks no encryption; PiDeviceSecurityWithPin returns 1.
     */
    int getEncryptionType() {
        return 0;
    }

    /**
     * The part of the device's registration string that belongs to the encryption.
     */
    String getRegistrationString() {
        // Empty because there is no key material to restore.
        return "";
    }

    synchronized void setNewSaltCallback(NewDeviceSaltCallback callback) {
        newSaltCallback = callback;
    }

    /**
     * Always fails here, since there is no salt to change; with a null callback nothing is
     * reported.
     */
    void generateNewSaltForDevice(BtDevice btDevice, NewDeviceSaltCallback saltCallback, ActionResultCallback doneCallback) {
        if (doneCallback != null)
            doneCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "The device uses no encryption.");
    }
}
