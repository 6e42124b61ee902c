/*
 * Authenticates to a lock or gateway with a key derived from salt and PIN, then encrypts its
 * traffic with a per-connection session key. initiateConnectionWithBtDevice reads the device's
 * nonce and proves the key. When the device accepts, it stores the session key and registers
 * itself as the device's active session. encrypt and decrypt use that key once it exists.
 * generateNewSaltForDevice and writeNewPinToDevice send encrypted commands over the same auth
 * characteristic and change salt or PIN only after the device confirms the write. Salt, PIN and
 * session key are guarded by the instance monitor, the session map by its own.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.NewDeviceSaltCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of the locks and the gateway, keyed by the device's salt and PIN; the scheme is
 * described at PiDeviceSecurityBase.
 */
class PiDeviceSecurityWithPin extends PiDeviceSecurityBase {

    static final UUID UUID_CHARACT_AUTH = UUID.fromString("0000F003-0000-1000-8000-00805f9b34fb");
    static final String FACTORY_PIN = "0000";
    private static final byte COMMAND_NEW_SALT = 1;
    private static final byte COMMAND_NEW_PIN = 2;

    /** The encryption in use on each connected device, for a PIN change made through another instance. */
    private static final Map<BtDevice, PiDeviceSecurityWithPin> sessions = new WeakHashMap<>();

    /**
     * Hex string of the salt, empty until it is set from a registration string or by a new salt.
     */
    private String salt = "";
    private String pin = FACTORY_PIN;
    /**
     * Null until the handshake succeeds and again after didDisconnect; whether it is set is what
     * isConnected reports.
     */
    private byte[] sessionKey = null;

    synchronized void setRegistrationString(String part) {
        // Limit 2 keeps any further commas in the PIN, so ab,12,3 gives salt ab and PIN 12,3;
        // without a comma the PIN falls back to 0000.
        String[] tok = part.split(",", 2);
        salt = tok[0];
        pin = tok.length > 1 ? tok[1] : FACTORY_PIN;
    }

    @Override
    synchronized String getRegistrationString() {
        // Inverse of setRegistrationString: salt ab and PIN 1234 give ab,1234.
        return salt + "," + pin;
    }

    @Override
    int getEncryptionType() {
        return 1;
    }

    /**
     * The hex salt is hashed as bytes and the PIN as UTF-8 text, and the 32-byte digest is cut to
     * 16 bytes, the AES-128 key size.
     */
    private static byte[] key(String salt, String pin) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(PiTools.dataFromHexString(salt));
            sha.update(pin.getBytes(StandardCharsets.UTF_8));
            return PiTools.copyData(new byte[16], 0, sha.digest(), 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Feeds the parts in order and cuts the 32-byte MAC to 16 bytes; it serves both for the nonce
     * answer and for deriving the session key.
     */
    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts)
                mac.update(part);
            return PiTools.copyData(new byte[16], 0, mac.doFinal(), 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    void initiateConnectionWithBtDevice(BtDevice btDevice) {
        BluetoothGattCharacteristic auth = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_AUTH);
        // Without the auth characteristic no handshake is possible, so connecting fails at once.
        if (auth == null) {
            btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device has no authentication.");
            return;
        }
        btDevice.readCharacteristic(null, auth, (context, ch, success, nonce) -> {
            // A failed read, no data, or a nonce of any length other than 16 ends the attempt with
            // an error.
            if (!success || nonce == null || nonce.length != 16) {
                btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Authentication failed.");
                return;
            }
            byte[] k;
            // Salt and PIN are read together under the lock, and the same k later derives the
            // session key, so a change during the handshake cannot mix two key pairs.
            synchronized (this) {
                k = key(salt, pin);
            }
            // Written unencrypted, because no session key exists yet.
            btDevice.writeCharacteristic(null, auth, hmac(k, nonce), (context1, ch1, accepted) -> {
                // A refusal leaves sessionKey null, so the device is not reported connected.
                if (!accepted) {
                    btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Authentication failed.");
                    return;
                }
                synchronized (this) {
                    // Derived from this connection's nonce, so each handshake with a new nonce
                    // yields a different session key.
                    sessionKey = hmac(k, "session".getBytes(StandardCharsets.UTF_8), nonce);
                }
                synchronized (sessions) {
                    // Registered so that writeNewPinToDevice, called through another instance,
                    // updates the PIN of this one; the weak map drops the entry once the BtDevice
                    // is no longer referenced elsewhere.
                    sessions.put(btDevice, this);
                }
                // State and success report follow the key being stored, so encrypted traffic
                // started from didConnect already uses it.
                btDevice.setState(BtDevice.DEVICE_STATE.CONNECTED);
                btDevice.didConnect(ACTION_STATE.ACTION_STATE_OK, "ok");
            });
        });
    }

    @Override
    synchronized boolean isConnected() {
        // Connected here means that a session key exists, not merely that the handshake started.
        return sessionKey != null;
    }

    @Override
    synchronized void didDisconnect() {
        sessionKey = null;
    }

    private synchronized byte[] crypt(byte[] data) {
        // Before the handshake, and for null data, bytes pass through unchanged.
        if (sessionKey == null || data == null)
            return data;
        try {
            // CTR mode XORs the data with a key stream, so the same call encrypts and decrypts and
            // the output is as long as the input: 17 bytes in give 17 bytes out.
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(new byte[16]));
            return aes.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Both directions go through crypt because CTR is its own inverse.
     */
    @Override
    byte[] encrypt(byte[] data) {
        return crypt(data);
    }

    @Override
    byte[] decrypt(byte[] data) {
        return crypt(data);
    }

    /**
     * Makes a new salt; the device takes it only if the callback accepts it (it gets the device's
     * registration string with the new salt).
     */
    @Override
    void generateNewSaltForDevice(BtDevice btDevice, NewDeviceSaltCallback saltCallback, ActionResultCallback doneCallback) {
        ActionResultCallback done = PiTools.safeCbDone(doneCallback);
        // 16 random bytes, placed after the command byte in the 17-byte command below.
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String newSalt = PiTools.hexStringFromData(saltBytes);
        String registration;
        // The callback receives the whole registration string as it will read with the new salt,
        // so it can store that string before the device changes.
        synchronized (this) {
            registration = btDevice.getRegistrationStringHead() + "|" + newSalt + "," + pin;
        }
        // An explicit callback takes precedence over the one set by setNewSaltCallback; with
        // neither, the salt is refused.
        NewDeviceSaltCallback callback = saltCallback != null ? saltCallback : newSaltCallback;
        // A rejection returns before anything is written, so the device and this object keep the
        // old salt.
        if (callback == null || !callback.acceptNewSalt(registration)) {
            done.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "The new salt was not accepted.");
            return;
        }
        byte[] command = new byte[17];
        command[0] = COMMAND_NEW_SALT;
        // The hex string is turned back into bytes, so the device receives the same 16 bytes that
        // the registration string names.
        PiTools.copyData(command, 1, PiTools.dataFromHexString(newSalt), 0, 16);
        // salt changes only after the device confirmed the write; the session key stays, so the
        // new salt takes part in the key from the next handshake on.
        writeCommand(btDevice, command, done, () -> {
            synchronized (this) {
                salt = newSalt;
            }
        });
    }

    /**
     * Gives the device a new PIN; the encryption in use on the device keeps it for the next
     * connection.
     */
    void writeNewPinToDevice(BtDevice btDevice, String newPin, ActionResultCallback callback) {
        ActionResultCallback done = PiTools.safeCbDone(callback);
        // The PIN is sent as UTF-8 text of any length: 1234 gives the 5-byte command 2, '1', '2',
        // '3', '4'.
        byte[] pinBytes = newPin.getBytes(StandardCharsets.UTF_8);
        byte[] command = new byte[pinBytes.length + 1];
        command[0] = COMMAND_NEW_PIN;
        PiTools.copyData(command, 1, pinBytes, 0, pinBytes.length);
        // Updates the instance registered for the device, which may be a different object from
        // this one; with no registered instance the new PIN is stored in no object.
        writeCommand(btDevice, command, done, () -> {
            PiDeviceSecurityWithPin active;
            synchronized (sessions) {
                active = sessions.get(btDevice);
            }
            if (active != null) {
                // Locks the active instance, not this, because that instance reads its pin under
                // its own monitor.
                synchronized (active) {
                    active.pin = newPin;
                }
            }
        });
    }

    private static void writeCommand(BtDevice btDevice, byte[] command, ActionResultCallback done, Runnable onSuccess) {
        BluetoothGattCharacteristic auth = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_AUTH);
        // Checked on the BtDevice, so a device that is not connected gets an error and no write is
        // made.
        if (!btDevice.isConnected() || auth == null) {
            done.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
            return;
        }
        btDevice.writeCharacteristicEncrypted(null, auth, command, (context, ch, success) -> {
            // onSuccess runs before done, so the caller's callback already sees the new salt or
            // PIN.
            if (success)
                onSuccess.run();
            done.onActionDone(success ? ACTION_STATE.ACTION_STATE_OK : ACTION_STATE.ACTION_STATE_DEVICE_ERROR, success ? "ok" : "Write to Device failed.");
        });
    }
}
