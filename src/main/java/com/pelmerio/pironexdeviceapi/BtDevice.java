package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicReadCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicWriteCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.ModifyDataCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.NewDeviceSaltCallback;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Represents a bluetooth le device.
 */
class BtDevice {

    /**
     * Contains the known states of a bluetooth device.
     */
    public enum DEVICE_STATE {
        /**
         * The device is busy only through the inAction flag, not through these states; changing
         * the state never starts or ends an action.
         */
        SEARCHING,
        DISCONNECTING,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        READY,
    }

    // private fields

    private static final String TAG = "BtDevice";
    private String address;
    private String name = "";
    private boolean inAction = false;
    private ActionResultCallback deviceConnectedCallback = null;
    /**
     * Placeholder until a real reading arrives through setRssi or updateRssi(int).
     */
    private int rssi = -1 * 999; // dummy
    private DEVICE_STATE state = DEVICE_STATE.DISCONNECTED;
    private ArrayList<UUID> servicesToDiscover = null;
    private PiDeviceSecurityBase encryptionManager = null;
    private CharacteristicReadCallback notificationCallback = null;
    private NewDeviceSaltCallback newDeviceSaltCallback;
    private byte[] advertisementData;
    private byte[] manufactureData;
    private int deviceTypeMajor = 0;
    private int deviceTypeMinor = 0;
    private int deviceTypeMicro = 0;

    private BluetoothGatt gatt;

    /**
     * Returns a new BtDevice object for the given address.
     *
     * @param address mac of the device
     * @return new BtDevice object
     */
    public static BtDevice fromBtAddress(String address) {
        BtDevice ret = new BtDevice();
        // The address is kept exactly as given; getAddress upper-cases it on read, and equals
        // ignores case.
        ret.address = address;
        return ret;
    }

    /**
     * Recreates a BtDevice from a serialized string.
     *
     * @param regString serialized device
     * @return new BtDevice object
     */
    public static BtDevice fromRegistrationString(String regString) {
        BtDevice ret = new BtDevice();
        // String.split takes a regex, so the bar must be escaped; an unescaped bar would split
        // between every character.
        String[] tok = regString.split("\\|");
        if ((null != tok) && (tok.length >= 1)) {
            ret.address = tok[0];

            if (tok.length >= 2) {
                // Second token is the packed type written by getTypeMagicIntern: major in bits
                // 24-31, minor in bits 16-23, micro in the low 16 bits.
                int typeMagic = PiTools.hexToInt(tok[1].trim());
                ret.deviceTypeMajor = (typeMagic >> 24) & 0xff;
                ret.deviceTypeMinor = (typeMagic >> 16) & 0xff;
                ret.deviceTypeMicro = (typeMagic) & 0xffff;
            }
            // The whole string, not only the tail, is passed on, so the encryption lookup sees
            // address and type as well.
            ret.encryptionManager = PiDeviceSecurityBase.getDeviceEncryptionByRegistrationString(regString);
        }
        return ret;
    }

    /**
     * Creates a new BtDevice from a BluetoothGatt object.
     *
     * @param gatt       gatt object
     * @param address    mac of device
     * @param typeMajor  major type
     * @param typeMinor  minor type
     * @param tmpNewRssi initial rssi
     * @return BtDevice object
     */
    public static BtDevice fromPeripheral(BluetoothGatt gatt, String address,
                                          int typeMajor, int typeMinor, int tmpNewRssi) {
        // Micro type stays 0 and no encryption manager is set; servicesDiscovered looks one up
        // later.
        BtDevice ret = new BtDevice();
        ret.gatt = gatt;
        ret.address = address;
        ret.deviceTypeMajor = typeMajor;
        ret.deviceTypeMinor = typeMinor;
        ret.rssi = tmpNewRssi;
        return ret;
    }

    /**
     * Creates an empty BtDevice
     */
    public BtDevice() {
    }

    /**
     * Reads back the mac.
     */
    public String getAddress() {
        // Locale.ROOT keeps upper-casing independent of the user's locale; a null address comes
        // back as an empty string.
        return (null != address ? address.toUpperCase(Locale.ROOT) : "");
    }

    @Override
    public boolean equals(Object object) {
        // Holds the class-wide lock, so equality checks across all instances run one at a time.
        synchronized (BtDevice.class) {
            try {
                boolean bReturn = false;

                if ((null != object) && object.getClass().equals(this.getClass())) {
                    BtDevice newDev = (BtDevice) object;

                    // A null address on either side is never equal, not even to the same instance.
                    if ((null != newDev.address) && (null != address)) {
                        bReturn = (address.compareToIgnoreCase(newDev.address) == 0);
                    }
                }

                return bReturn;
            } catch (Exception eq) {
                return false;
            }
        }
    }

    /**
     * Reads the devices name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this device.
     */
    public void setName(String newName) {
        synchronized (this) {
            name = (newName == null ? "" : newName);
        }
    }

    /**
     * Gets the stored rssi.
     */
    public int getRssi() {
        synchronized (this) {
            return rssi;
        }
    }

    /**
     * Sets the rssi.
     *
     * @param newRssi new rssi
     */
    public void setRssi(int newRssi) {
        synchronized (this) {
            rssi = newRssi;
        }
    }

    /**
     * Reads the current state of the device.
     */
    public DEVICE_STATE getState() {
        return state;
    }

    /**
     * Updates the state of this device.
     *
     * @param newState the new device state
     */
    public void setState(DEVICE_STATE newState) {
        synchronized (this) {
            state = newState;
        }
    }

    /**
     * Returns the current state of the device.
     *
     * @param state the state should be checked
     * @return true on same state
     */
    public boolean isInState(DEVICE_STATE state) {
        synchronized (this) {
            return (state == this.state);
        }
    }

    /**
     * Tells the api that we start an action on the device.
     *
     * @return true on success
     */
    public boolean tryStartAction() {
        // Only one action may run at a time; a false return means another action still holds the
        // device until endAction, didDisconnect or servicesDiscovered clears the flag.
        synchronized (this) {
            if (inAction) {
                return false;
            }

            inAction = true;
            return true;
        }
    }

    /**
     * Tells the api that we finished an action on the device.
     */
    public void endAction() {
        synchronized (this) {
            inAction = false;
        }
    }

    /**
     * Sets the raw advertisement package data.
     */
    public void setAdvertisementData(byte[] data) {
        advertisementData = data;
    }

    /**
     * Gets the raw advertisement package data.
     */
    public byte[] getAdvertisementData() {
        return advertisementData;
    }

    /**
     * Sets the manufacture data
     */
    public void setManufactureData(byte[] data) {
        manufactureData = data;
    }

    /**
     * Gets the manufacture data
     */
    public byte[] getManufactureData() {
        return manufactureData;
    }

    // DECRYPT DATA

    /**
     * Decrypts data from a bluetooth device.
     *
     * @param useEncryption true if data is encrypted
     * @param data          encrypted data
     * @return decrypted data
     */
    public byte[] decrypt(boolean useEncryption, byte[] data) {
        synchronized (this) {
            // Without a manager, or when not asked to decrypt, the bytes are returned unchanged.
            if (useEncryption && (null != encryptionManager)) {
                return encryptionManager.decrypt(data);
            }
            return data;
        }
    }

    /**
     * Calls the read callback after a read.
     *
     * @param ch      Characteristic entry
     * @param success true if read succeeded
     * @param cb      read callback
     * @param decrypt true if encrypted
     * @param context action context
     */
    public void didReadCharacteristic(BluetoothGattCharacteristic ch, boolean success, CharacteristicReadCallback cb, boolean decrypt, Object context) {
        if (null != ch) {
            // Data is decrypted before either callback sees it.
            byte[] data = decrypt(decrypt, ch.getValue());

            CharacteristicReadCallback localCallback = notificationCallback;

            // An explicit callback takes precedence; the notification callback only receives
            // values no caller asked for.
            if (null != cb) {
                cb.onCharacteristicRead(context, ch, success, data);
            } else if (null != localCallback) {
                localCallback.onCharacteristicRead(context, ch, success, data);
            }
        }
    }

    /**
     * Calls the write callback after a write.
     *
     * @param ch      Characteristic entry
     * @param success true if write succeeded
     * @param cb      write callback
     * @param context action context
     */
    public static void didWriteCharacteristic(BluetoothGattCharacteristic ch, boolean success, CharacteristicWriteCallback cb, Object context) {
        if ((null != cb) && (null != ch)) {
            cb.onCharacteristicWrite(context, ch, success);
        }
    }

    /**
     * Internal actions that will be done by platform calls.
     *
     * @param state   result of the connect operation
     * @param message result message
     */
    public void didConnect(ACTION_STATE state, String message) {
        PiLog.debug(TAG, state == ACTION_STATE.ACTION_STATE_OK ? "Connected" : "Connect failed (" + state + ") :" + message);
        ActionResultCallback local = null;

        // operation with this device done?
        synchronized (this) {
            if (null != deviceConnectedCallback) {
                local = deviceConnectedCallback;
                deviceConnectedCallback = null;
            }
        }

        if (null != local) {
            local.onActionDone(state, message);
        }
    }

    /**
     * Internal actions that will be done by platform calls.
     */
    public void didDisconnect() {
        PiLog.debug(TAG, "Disconnected");
        endAction();
        synchronized (this) {
            if (null != encryptionManager) {
                encryptionManager.didDisconnect();
            }
        }
    }

    /**
     * Helper method called as callback from platform call.
     */
    public void servicesDiscovered(BluetoothGatt gatt) {
        PiLog.debug(TAG, "Services discovered");
        boolean bError = false;

        // Releases the action flag before the encryption handshake starts.
        endAction();

        synchronized (this) {
            this.gatt = gatt;

            if (null == encryptionManager) {
                encryptionManager = PiDeviceSecurityBase.getDeviceEncryptionByBtDevice(this);
            }

            // A manager created just above also needs the salt callback set earlier through
            // setNewSaltCallback.
            if (null != encryptionManager) {
                encryptionManager.setNewSaltCallback(newDeviceSaltCallback);
            } else {
                bError = true;
            }
        }

        // The handshake runs outside the lock; it receives this device and may call its
        // synchronized methods.
        if (!bError) {
            encryptionManager.initiateConnectionWithBtDevice(this);
        } else {
            // With no matching encryption type, the pending connect callback gets a device error
            // instead.
            didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device type unknown.");
        }
    }

    /**
     * Updates the stored readned rssi value.
     *
     * @param rssi new rssi
     */
    public void updateRssi(int rssi) {
        synchronized (this) {
            this.rssi = rssi;
        }
    }

    /**
     * Tries to connect to a device.
     */
    public void connect(ActionResultCallback cb) {
        PiLog.debug(TAG, "Try to connect.");
        BtLeManager m = BtLeManager.sharedManager();

        if (null != m) {
            synchronized (this) {
                // Stored before asking the manager to connect, so an early didConnect already
                // finds it; without a shared manager nothing happens and cb is never called.
                deviceConnectedCallback = cb;
            }

            m.connect(this);
        }
    }

    /**
     * Tries to disconnect from device.
     */
    public void disconnect() {
        PiLog.debug(TAG, "Try to disconnect.");
        BtLeManager m = BtLeManager.sharedManager();

        if (null != m) {
            // The local cleanup runs right after the manager call, clearing the action flag and
            // notifying the encryption manager.
            m.disconnect(this);
            didDisconnect();
        }
    }

    /**
     * Checks if the device is connected; except for a few device types, the encryption must be connected too.
     */
    public boolean isConnected() {
        synchronized (this) {
            boolean bReturn = (state == DEVICE_STATE.CONNECTED);

            // These type numbers count as connected on the link state alone; every other type also
            // needs a connected encryption manager.
            if ((getTypeNumber() != 0x801)
                    && (getTypeNumber() != 0x901)
                    && (getTypeNumber() != 0x903)) {
                bReturn &= (null != encryptionManager) && (encryptionManager.isConnected());
            }

            return bReturn;
        }
    }

    // OPERATION WITH DEVICE
    public void setNotificationCallback(CharacteristicReadCallback cb) {
        synchronized (this) {
            notificationCallback = cb;
        }
    }

    /**
     * registers a notification for a given characteristic to receive updates
     *
     * @param ch: a characteristic char which should be registered for notifications
     */
    public void registerNotificationForCharacteristic(BluetoothGattCharacteristic ch) {

        if ((null != gatt) && (null != ch)) {
            BtLeManager m = BtLeManager.sharedManager();

            if (null != m) {
                m.notificationFromDevice(this, ch);
            }
        }
    }

    /**
     * Generic read.
     *
     * @param ch      the characteristic should be read
     * @param encrypt true if the read is encrypted
     * @param cb      the read callback
     * @param context action context
     */
    protected void readCharacteristic(Object context, BluetoothGattCharacteristic ch, boolean encrypt, CharacteristicReadCallback cb) {
        BtLeManager m = BtLeManager.sharedManager();

        // Without a manager or characteristic, the callback is told of failure at once with null
        // data.
        if ((null != m) && (null != ch)) {
            m.readCharacteristicFromDevice(this, context, ch, cb, encrypt);
        } else if (null != cb) {
            cb.onCharacteristicRead(context, ch, false, null);
        }
    }

    /**
     * Reads a characteristic unencrypted.
     *
     * @param context action context
     * @param ch      the char should be read
     * @param cb      the read callback
     */
    public void readCharacteristic(Object context, BluetoothGattCharacteristic ch, CharacteristicReadCallback cb) {
        readCharacteristic(context, ch, false, cb);
    }

    /**
     * Reads a characteristic encrypted.
     *
     * @param context action context
     * @param ch      the char should be read
     * @param cb      the read callback
     */
    public void readCharacteristicEncrypted(Object context, BluetoothGattCharacteristic ch, CharacteristicReadCallback cb) {
        readCharacteristic(context, ch, true, cb);
    }

    /**
     * Writes a characteristic unencrypted.
     *
     * @param context action context
     * @param def     the char should written
     * @param encDef  the data to write
     * @param cb      the write callback
     */
    public void writeCharacteristic(Object context, BluetoothGattCharacteristic def, byte[] encDef, CharacteristicWriteCallback cb) {
        // encDef is written as given; any encryption must already have been applied by the caller.
        BtLeManager m = BtLeManager.sharedManager();

        if ((null != def) && (null != encDef) && (null != m)) {
            m.writeCharacteristicToDevice(this, context, def, encDef, cb);
        } else if (null != cb) {
            cb.onCharacteristicWrite(context, def, false);
        }
    }

    /**
     * Wites a characteristic encrypted.
     *
     * @param context action context
     * @param def     the char should written
     * @param data    the data to encrypt and write
     * @param cb      the write callback
     */
    public void writeCharacteristicEncrypted(Object context, BluetoothGattCharacteristic def, byte[] data, CharacteristicWriteCallback cb) {
        if (null == data) {
            if (null != cb) {
                cb.onCharacteristicWrite(context, def, false);
            }
            return;
        }

        // encrypt passes data through unchanged when no encryption manager is set.
        writeCharacteristic(context, def, encrypt(data), cb);
    }

    /**
     * Encrypts the given data.
     *
     * @param data data should be encrypted
     * @return encrypted data
     */
    public byte[] encrypt(byte[] data) {
        synchronized (this) {
            if (null != encryptionManager) {
                return encryptionManager.encrypt(data);
            }
            return data;
        }
    }

    /**
     * Reads a characteristic with the given uuid, modifies it client side and writes it to the device.
     *
     * @param uuid                the uuid of the char that should be modified
     * @param callback            modification callback
     * @param changeDone          run after a successful write
     * @param changeDataCallback  modifies the read data
     * @param encryptModifiedData true if read and write are encrypted
     */
    public void modifyCharacteristic(UUID uuid, ActionResultCallback callback, Runnable changeDone, ModifyDataCallback changeDataCallback, boolean encryptModifiedData) {
        // Every exit path reports through safeCallback.
        final ActionResultCallback safeCallback = PiTools.safeCbDone(callback);

        if (!this.isConnected()) {
            safeCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
            return;
        }
        BluetoothGattCharacteristic chars = findCharacteristicEntryByUuid(uuid);
        if (null == chars) {
            safeCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device could not read.");
            return;
        }

        // Read, transform, then write back to the same characteristic the read returned; a failed
        // or empty read ends with an error and nothing is written.
        final CharacteristicReadCallback finalReadCb = (Object context, BluetoothGattCharacteristic ch, boolean success, byte[] data) -> {
            if (success && (data != null) && (data.length > 0)) {
                if (changeDataCallback != null) {
                    // If the transform returns null, both write paths report the write callback's
                    // flag as false, which ends in the write error.
                    data = changeDataCallback.changeData(data);
                }

                // The third argument is the flag given to didWriteCharacteristic; true runs
                // changeDone and reports OK, false reports the write error.
                CharacteristicWriteCallback writeCb = (Object local_context, BluetoothGattCharacteristic localCharacteristicEntry, boolean localSuccess) -> {
                    if (localSuccess) {
                        if (changeDone != null) {
                            changeDone.run();
                        }
                    }
                    if (localSuccess) {
                        safeCallback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");
                    } else {
                        safeCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Write to Device failed.");
                    }
                };

                if (encryptModifiedData) {
                    writeCharacteristicEncrypted(null, ch, data, writeCb);
                } else {
                    writeCharacteristic(null, ch, data, writeCb);
                }
            } else {
                safeCallback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Read to Device failed.");
            }
        };

        if (encryptModifiedData) {
            readCharacteristicEncrypted(null, chars, finalReadCb);
        } else {
            readCharacteristic(null, chars, finalReadCb);
        }
    }

    /**
     * Reads a characteristic with the given uuid, modifies it client side and writes it to the device.
     *
     * @param uuid           uuid of the desired/modified characteristic
     * @param callback       modification callback
     * @param changeCallback change_done callback
     * @param dataCallback   modification data callback for bluetooth device datas
     */
    public void modifyCharacteristic(UUID uuid, ActionResultCallback callback, Runnable changeCallback, ModifyDataCallback dataCallback) {
        modifyCharacteristic(uuid, callback, changeCallback, dataCallback, false);
    }

    /**
     * Reads a characteristic with the given uuid, modifies it client side and writes it to the device.
     *
     * @param uuid         uuid of the desired/modified characteristic
     * @param callback     modification callback
     * @param dataCallback modification data callback for bluetooth device datas
     */
    public void modifyCharacteristic(UUID uuid, ActionResultCallback callback, ModifyDataCallback dataCallback) {
        modifyCharacteristic(uuid, callback, null, dataCallback, false);
    }

    /**
     * Modifies an encrypted characteristic.
     *
     * @param uuid           uuid of the desired/modified characteristic
     * @param callback       modification callback
     * @param changeCallback change_done callback
     * @param dataCallback   modification data callback for bluetooth device datas
     */
    public void modifyEncryptedCharacteristic(UUID uuid, ActionResultCallback callback, Runnable changeCallback, ModifyDataCallback dataCallback) {
        modifyCharacteristic(uuid, callback, changeCallback, dataCallback, true);
    }


    /**
     * Modifies an encrypted characteristic.
     *
     * @param uuid uuid of the desired/modified characteristic
     * @param callback modification callback
     * @param dataCallback modification data callback for bluetooth device datas
     */
    public void modifyEncryptedCharacteristic(UUID uuid, ActionResultCallback callback, ModifyDataCallback dataCallback) {
        modifyCharacteristic(uuid, callback, null, dataCallback, true);
    }

    /**
     * Be careful.
     * Search in all our gatt services for a gatt characteristic with the given uuid.
     *
     * @return found char or null
     */
    public BluetoothGattCharacteristic findCharacteristicEntryByUuid(UUID uuid) {

        // Read once into a local so a concurrent setGatt cannot swap the object mid-search.
        BluetoothGatt local_gatt = this.gatt;
        if (null == local_gatt) return null;
        try {
            // search all
            for (BluetoothGattService s : local_gatt.getServices()) {
                if (s == null) continue;
                BluetoothGattCharacteristic entry = s.getCharacteristic(uuid);
                if (null != entry) {
                    return entry;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sets the internal gatt object from platform code.
     */
    public void setGatt(BluetoothGatt gatt) {
        synchronized (this) {
            this.gatt = gatt;
        }
    }

    /**
     * Gets the bluetooth gatt isntance.
     *
     * @return gatt object
     */
    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    // REGISTRATION (STORE/LOAD)

    public String getRegistrationString() {
        synchronized (this) {
            // Layout is address|typeMagic|encryption part; fromRegistrationString reads the same
            // layout back.
            String ret = getAddress() + "|" + getTypeMagicIntern();

            if (null != encryptionManager) {
                ret += ("|") + encryptionManager.getRegistrationString();
            }

            return ret;
        }
    }

    /**
     * Head plus a bar plus getRegistrationStringTail equals getRegistrationString when an
     * encryption manager is set.
     */
    public String getRegistrationStringHead() {
        synchronized (this) {
            return getAddress() + "|" + getTypeMagicIntern();
        }
    }

    /**
     * Empty when no encryption manager is set.
     */
    public String getRegistrationStringTail() {
        synchronized (this) {
            String ret = "";

            if (null != encryptionManager) {
                ret += encryptionManager.getRegistrationString();
            }

            return ret;
        }
    }

    private String getTypeMagicIntern() {
        // Example: major 0x08, minor 0x01, micro 0x0002 pack to 0x08010002.
        return PiTools.intToHex(8,
                ((deviceTypeMajor << 24) & 0xff000000)
                        | ((deviceTypeMinor << 16) & 0x00ff0000)
                        | ((deviceTypeMicro) & 0x0000ffff)
        );
    }

    /**
     * Packs the device type information  into a string.
     *
     * @return type string
     */
    public String getTypeMagic() {
        synchronized (this) {
            return getTypeMagicIntern();
        }
    }

    /**
     * Gets the device type numbers.
     *
     * @return major.minor
     */
    public int getTypeNumber() {
        synchronized (this) {
            // Example: major 0x09, minor 0x03 give 0x0903, one of the types isConnected checks.
            return ((deviceTypeMajor << 8) & 0x0000ff00) | ((deviceTypeMinor) & 0x000000ff);
        }
    }

    /**
     * Creates a new salt for the connected device - does only work offline.
     *
     * @param saltCallback new salt callback
     * @param doneCallback done callback
     */
    public void createNewSaltWithoutServer(NewDeviceSaltCallback saltCallback, ActionResultCallback doneCallback) {
        // Without an encryption manager neither callback is called.
        if (null != encryptionManager) {
            encryptionManager.generateNewSaltForDevice(this, saltCallback, doneCallback);
        }
    }

    /**
     * Setter for the encryption salt callback.
     *
     * @param cb callback to call when a new salt for a device should be requested
     */
    public void setNewSaltCallback(NewDeviceSaltCallback cb) {
        synchronized (this) {
            newDeviceSaltCallback = cb;

            // Also stored locally so a manager created later in servicesDiscovered receives it.
            if (null != encryptionManager) {
                encryptionManager.setNewSaltCallback(cb);
            }
        }
    }

    /**
     * Instructs the device to provide us an update for the rssi value.
     */
    public void updateRssi() {
        if (null != gatt) {
            try {
                // Only requests a new reading; the stored rssi is not changed here, even when the
                // request throws.
                gatt.readRemoteRssi();
            } catch (Exception e) {
                // dont change current rssi
            }
        }
    }

    public int getEncryptionType()
    {
        synchronized (this)
        {
            // 0 when no encryption manager is set.
            return encryptionManager != null  ? encryptionManager.getEncryptionType() : 0;
        }
    }
}
