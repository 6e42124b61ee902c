/*
 * Wraps one Bluetooth LE device held in a BtDevice and offers connecting, periodic state sync,
 * control commands, renaming, raw characteristic access and a firmware update. Factory methods
 * pick a subclass from the BtDevice type number. connect() reserves a BtLeManager slot, takes the
 * BtDevice action lock and arms a timeout; on success a repeating timer calls syncDevice() to
 * refresh charger type, battery level and charger state. Control commands rewrite bits of byte 0
 * of the control characteristic. updateDevice() decrypts and checks an update string, then
 * startBluetoothUpdate() downloads the image, streams it in 18-byte parts and has the device
 * validate and apply it.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.DeviceChargerState;
import com.pelmerio.pironexdeviceapi.Constants.DeviceChargerType;
import com.pelmerio.pironexdeviceapi.Constants.PI_DEVICE_UPDATE_STATE;
import com.pelmerio.pironexdeviceapi.Constants.PI_DEVICE_UPDATE_TYPE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicReadCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicWriteCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.DeviceConnectedCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.DeviceRefreshedCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.DeviceUpdateCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.FileLoadCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.NewDeviceSaltCallback;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 *  A simple Device. This class provides the functionallity to get informations about the
 *  Device and comunicate with it.
 */
public class PiDevice {
    /**
     * Allways use this string to compare your Device Type string.
     */
    public final static String DEVICE_TYPE_GENERIC = "genericDevice";

    private static final String TAG = "PiDevice";
    /**
     * Value of _batteryState until a status read succeeds; real readings range from 0 to 255.
     */
    public static final int BATTERY_STATE_INVALID = -1;

    /**
     * Read once after a successful connect, together with the firmware and hardware
     * characteristics below, through the unencrypted readCharacteristic call, unlike the control
     * and status reads.
     */
    protected final static UUID CHARACT_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    protected final static UUID UUID_CHARACT_FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    protected final static UUID UUID_CHARACT_HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    // UUIDs
    protected final static UUID UUID_CHARACT_CONTROL = UUID.fromString("0000F001-0000-1000-8000-00805f9b34fb");
    /**
     * Read encrypted by syncDevice: byte 0 is the battery level and byte 1 the charger state.
     */
    protected final static UUID UUID_CHARACT_STATUS = UUID.fromString("0000F002-0000-1000-8000-00805f9b34fb");

    /**
     * Written by setName with a 16-byte frame.
     */
    protected final static UUID UUID_CHARACT_BT_COMMAND = UUID.fromString("0000F040-0000-1000-8000-00805f9b34fb");

    /**
     * Most methods copy this into a local first, then do nothing or report an error when it is
     * null.
     */
    protected BtDevice _btDevice;
    /**
     * Pending connect result. Whichever of connectSuccess or connectFailed runs first takes it and
     * clears it, so the caller hears only once.
     */
    private ActionResultCallback _deviceConnectedCallback;
    private DeviceRefreshedCallback _deviceUpdatedCallback;
    /**
     * Battery level from byte 0 of the status characteristic, 0..255, or BATTERY_STATE_INVALID
     * before the first status read.
     */
    protected int _batteryState;
    private DeviceChargerState _chargerState;
    private DeviceChargerType _chargerType;

    /**
     * Reset to 0 by init and not set anywhere else in this class.
     */
    protected int _deviceTypeMajor;
    protected int _deviceTypeMinor;
    protected int _deviceTypeMicro;
    /**
     * Picked in init(BtDevice) from the type number. Null makes getDeviceType report
     * DEVICE_TYPE_GENERIC.
     */
    protected String _deviceTypeString;
    /**
     * Repeating sync timer, started after a connect and cancelled on disconnect. timerConnect
     * holds the one-shot connect timeout.
     */
    private Timer timerUpdate;
    private Timer timerConnect;
    private String firmwareVersion;
    private String hardwareVersion;
    /**
     * Firmware update handshake flags, written under the PiDevice lock. Each is set once the
     * device has accepted the start or validate command, and cleared by the first matching status,
     * so a repeated status byte acts only once.
     */
    private boolean waitForValidateResult = false;
    private boolean waitForStartDownload = false;

    /**
     * Whole payload of the last successful control characteristic read in syncDevice; null until
     * then.
     */
    protected byte[] _deviceConfigData = null;
    /**
     * Called after each successful control read in syncDevice, once the charger type has been
     * updated.
     */
    private DeviceRefreshedCallback _deviceConfigReadedCallback;

    /**
     * Byte offsets into the control characteristic data. In this class only index 0, the control
     * byte, is read or written.
     */
    protected static final int INDEX_C1_CONTROL_BYTE = 0;
    protected static final int INDEX_C1_MOTION_SENS = 1;
    protected static final int INDEX_C1_GPS_IVAL_TIME = 5;
    protected static final int INDEX_C1_GLOW_TIME = 7;
    protected static final int INDEX_C1_LIGHT_OFF = 9;
    protected static final int INDEX_C1_TURN_OFF = 10;
    protected static final int INDEX_C1_GPS_IVAL_DIST = 12;
    protected static final int INDEX_C1_CONTROL_BYTE_2 = 14;
    protected static final int INDEX_C1_TIMESTAMP = 15;

    /**
     * Bit positions inside control byte 0. The charge mode takes two bits, 3 and 4, so the next
     * flag starts at bit 5.
     */
    protected static final int SHIFT_ALARM = 0;
    protected static final int SHIFT_FIND = 1;
    protected static final int SHIFT_LIGHT = 2;
    protected static final int SHIFT_CHARGE_MODE = 3;
    protected static final int SHIFT_FACTORY_RESET = 5;
    protected static final int SHIFT_TURN_OFF = 6;
    protected static final int SHIFT_REBOOT = 7;

    protected static final int SHIFT_ALARM_TRIGGERED = 0;

    /**
     * Sync period in milliseconds, changed through setDataUpdateIntervall.
     */
    int dataUpdateIntervall = 5000;
    /**
     * Connect timeout in seconds. setConnectTimeout rejects values below 5.
     */
    float connectTimeout = 20.0f;



    /**
     * Puts every field back to its starting value under the object lock.
     * PiDeviceManager.getInstance() is called first and its result is dropped.
     */
    protected void init() {
        PiDeviceManager.getInstance();
        synchronized (this) {
            _btDevice = null;
            _deviceUpdatedCallback = null;
            _deviceConnectedCallback = null;
            _batteryState = BATTERY_STATE_INVALID;
            _chargerState = DeviceChargerState.CHARGER_STATE_UNKNOWN;
            _chargerType = DeviceChargerType.CHARGE_TYPE_UNKNOWN;

            _deviceTypeMajor = 0;
            _deviceTypeMinor = 0;
            _deviceTypeMicro = 0;
            _deviceTypeString = null;

            timerUpdate = null;
            timerConnect = null;

            firmwareVersion = null;
            hardwareVersion = null;

            waitForValidateResult = false;
            waitForStartDownload = false;
        }
    }

    /**
     * Runs the plain reset, then stores the BtDevice and maps its type number to a type name.
     * 0x0901 and 0x0903 give the same name. A null device uses type number 0, which, like any
     * unlisted number, leaves the name null, so getDeviceType falls back to DEVICE_TYPE_GENERIC.
     */
    protected void init( BtDevice btDevice ) {
        init();

        synchronized (this) {
            _btDevice = btDevice;

            int typeNumber = 0;
            if( btDevice != null )
                typeNumber = btDevice.getTypeNumber();

            switch (typeNumber) {
                case 0x0901:
                case 0x0903:
                    _deviceTypeString = "piSmart-Light";
                    break;
                case 0x0605:
                    _deviceTypeString = "piSmart-Gateway-II";
                    break;
                case 0x0301:
                    _deviceTypeString = "piBike-Lock";
                    break;
                case 0x0302:
                    _deviceTypeString = "piSmart-Lock";
                    break;
                case 0x0801:
                    _deviceTypeString = "piEasy-Lock";
                    break;
            }
        }

    }

    /**
     * Create a new Pi-Device from a device id
     *
     * @param macadress
     * @return new instance
     */
    public static PiDevice fromBluetoothAddress(String macadress) {
        // Builds a plain PiDevice, never a subclass. The no-argument constructor skips the type
        // mapping, so getDeviceType returns DEVICE_TYPE_GENERIC whatever the address.
        PiDevice piDevice = new PiDevice();
        piDevice._btDevice = BtDevice.fromBtAddress(macadress);
        return piDevice;
    }

    /**
     * Picks the subclass with the same type table as init(BtDevice). 0x0301 and 0x0302 both give
     * PiDeviceLock; unknown numbers or a null device give a plain PiDevice.
     */
    static PiDevice fromBtDevice(BtDevice btDevice) {
        int typeNumber = 0;
        if( btDevice != null )
            typeNumber = btDevice.getTypeNumber();
        switch (typeNumber) {
            case 0x0901:
            case 0x0903:
                return new PiDeviceSmartLight(btDevice);
            case 0x0605:
                return new PiDeviceSmartGateway2(btDevice);
            case 0x0301:
            case 0x0302:
                return new PiDeviceLock(btDevice);
            case 0x0801:
               return new PiDeviceEasyLock(btDevice);
        }
        return new PiDevice(btDevice);
    }

    /**
     * Create an new Pi-Device from a registration String
     *
     * @param registrationString
     * @return new instance
     */
    public static PiDevice fromRegistrationString(String registrationString) {
        // Null or empty input gives null before anything is split.
        if (registrationString == null || registrationString.length() == 0)
            return null;
        // split drops trailing empty strings, so input made only of separators, such as "||",
        // yields zero parts and returns null. The parts are not used further; the whole string
        // goes to BtDevice.
        String[] parts = registrationString.split("\\|");
        if (parts.length < 1)
            return null;
        return PiDevice.fromBtDevice(BtDevice.fromRegistrationString(registrationString));
    }

    /// Constructor
    public PiDevice() {
        init();
    }

    /**
     * Runs init(BtDevice), so the type name is set from the device's type number.
     */
    public PiDevice(BtDevice btDevice) {
        init(btDevice);
    }

    /**
     * The Bluethooth-Adress of this Device. This adress is identificate this device in the specific network.
     *
     * @return The Bluethooth-Adress of this Device
     */
    public String getBluetoothAddress() {
        // Returns an empty string when no BtDevice is attached; isRegistered and updateDevice
        // compare this value.
        synchronized (this) {
            if (_btDevice == null)
                return "";
            return _btDevice.getAddress();
        }
    }

    /**
     * The RSSI (received signal strength in dbm) of this Device
     *
     * @return The RSSI of this Device
     */
    public int getRssi() {
        synchronized (this) {
            if (_btDevice != null) return _btDevice.getRssi();
            else return 0;
        }
    }

    /**
     * Set the RSSI (received signal strength in dbm)
     *
     * @param rssi
     */
    public void setRssi(int rssi) {
        synchronized (this) {
            if (_btDevice != null) _btDevice.setRssi(rssi);
        }
    }

    /**
     * Merges a fresh scan result. An existing BtDevice is kept, with its connection, and only the
     * RSSI is copied; the new object is taken only when none is held. Smart lights also take the
     * new advertisement data. The argument is dereferenced in the else branch and for smart
     * lights, so it must not be null there.
     */
    void updateWithBtDevice(BtDevice btDevice) {
        synchronized (this) {
            if (_btDevice == null) {
                // There is no Reference allready => use the new one
                _btDevice = btDevice;
            } else {
                _btDevice.setRssi(btDevice.getRssi());
            }

            if (this instanceof PiDeviceSmartLight) {
                // update the advertising data
                PiDeviceSmartLight smartLight = (PiDeviceSmartLight)this;
                smartLight.setAdvertisementData(btDevice.getAdvertisementData());
            }
        }
    }

    public String getDeviceType() {
        synchronized (this) {
            if (_deviceTypeString == null)
                return DEVICE_TYPE_GENERIC;
            else
                return _deviceTypeString;
        }
    }

    /**
     * Check if the Device is registered.
     *
     * @return Returns true if the Device is registered
     */
    public boolean isRegistered() {
        // Registered means the manager finds a device under the same Bluetooth address, so another
        // PiDevice object with this address also counts. A missing manager gives false.
        PiDeviceManager pcDevMgr = PiDeviceManager.getInstance();
        if (pcDevMgr != null) {
            String address = getBluetoothAddress();
            if (pcDevMgr.getDeviceByAddress(address) != null)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Get the Registration String for this Device.
     *
     * @return The Registration String
     */
    public String getRegistrationString() {
        synchronized (this) {
            if (_btDevice == null)
                return "";
            else
                return _btDevice.getRegistrationString();
        }
    }

    /**
     * Register this Device at the Device Manager.
     * TODO: The callback is never called
     *
     * @param callback Result callback
     */
    public void register(ActionResultCallback callback) {
        // Nothing happens when the manager is missing.
        PiDeviceManager pcDevMgr = PiDeviceManager.getInstance();
        if (pcDevMgr != null) {
            pcDevMgr.registerDeviceByObject(this);
        }
    }

    /**
     * Unregister this Device at the Device Manager.
     */
    public void unRegister() {
        PiDeviceManager pcDevMgr = PiDeviceManager.getInstance();
        if (pcDevMgr != null) {
            pcDevMgr.unRegisterDevice(this);
        }
    }

    /**
     * Create a new salt for this device and send it to the server
     *
     * @param callback
     */
    public void createNewSalt(ActionResultCallback callback) {

        // Sink for the server's answer; the result of sending the salt to the server is dropped.
        ActionResultCallback handleResult = new ActionResultCallback() {
            @Override
            public void onActionDone(ACTION_STATE state, String message) {
                // nothing to do
            }
        };

        // Create salt
        createNewSaltWithoutServer(newSalt -> {
            // send salt to server
            PiDeviceManager pcDevMgr = PiDeviceManager.getInstance();
            // The salt goes to the server inside the salt callback. The caller's callback, not
            // handleResult, is passed on for the outcome of creating the salt.
            if (pcDevMgr != null) {
                pcDevMgr.sendNewSaltToServer(newSalt, handleResult);
            }
            return true; // accept the salt locale
        }, callback);
    }

    public void createNewSaltWithoutServer(NewDeviceSaltCallback newDeviceSaltCallback, ActionResultCallback callback) {
        // Without a BtDevice nothing happens and no callback is called.
        if (_btDevice != null)
            _btDevice.createNewSaltWithoutServer(newDeviceSaltCallback, callback);
    }

    public void setNewSaltCallback(NewDeviceSaltCallback newSaltCallback) {
        if (_btDevice != null)
            _btDevice.setNewSaltCallback(newSaltCallback);
    }

    /**
     * Set a pin
     *
     * @param newPin   the new pin
     * @param callback
     */
    public void setPin(String newPin, ActionResultCallback callback) {
        // Without a BtDevice the callback is never called.
        if (_btDevice != null) {
            PiDeviceSecurityWithPin piPinSecurity = new PiDeviceSecurityWithPin();
            piPinSecurity.writeNewPinToDevice(_btDevice, newPin, callback);
        }
    }

    /**
     * Connect to the Device via Bluetooth
     *
     * @param callback Result callback
     */
    public void connect(ActionResultCallback callback) {

        // The steps run in order. A missing device fails at once. Next a BT connection slot is
        // reserved in BtLeManager, then the action lock is taken. Only then is the timeout armed
        // and the callback stored, so a refusal at either gate reports without touching the
        // timers.
        BtDevice btDevConnect = _btDevice;
        if (btDevConnect == null) {
            if (callback != null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Failed to initialize the Connection.");
            return;
        }
        PiLog.info(TAG, "Connect to " + btDevConnect.getAddress());

        // try to reserve bt connection
        if( !BtLeManager.tryConnecting(this) ) {
            if( callback != null ) {
                callback.onActionDone(ACTION_STATE.ACTION_STATE_CONNECTION_COUNT_EXCEEDED, "You can't connect to more BT-Devices. Disconnect one and try again.");
            }
            return;
        }
        // tryStartAction reports ACTION_STATE_DEVICE_IS_BUSY to the callback itself.
        if(!tryStartAction(callback))
            return;

        // Armed before connecting. If neither success nor failure stops it within connectTimeout
        // seconds, it fails the connect with ACTION_STATE_TIMEOUT.
        timerConnectStart();

        synchronized (this) {
            // Stored so that connectSuccess, connectFailed or the timeout can hand the result over
            // later.
            _deviceConnectedCallback = callback;
        }

        btDevConnect.connect((state, message) -> {
            // On success the first sync is requested and the repeating sync timer started. After
            // that, connectSuccess releases the action lock and answers the caller. The version
            // and name reads below are issued only after that answer.
            if (state == ACTION_STATE.ACTION_STATE_OK) {
                // Connect success - start now the timer
                syncDevice();
                timerUpdateStart();

                connectSuccess();

                // try to get the firmware version
                btDevConnect.readCharacteristic(null, btDevConnect.findCharacteristicEntryByUuid(UUID_CHARACT_FIRMWARE), (gatt, characteristic, status, verValue) -> {
                    // A failed read leaves firmwareVersion as it was; a decoding exception sets it
                    // to the empty string. Smart lights replace both version strings with what
                    // that subclass's getters return.
                    if (status && verValue != null) {
                        synchronized (PiDevice.this) {
                            try {
                                firmwareVersion = new String(verValue, "UTF-8");

                                if (PiDevice.this instanceof PiDeviceSmartLight) {
                                    PiDeviceSmartLight pcDevSmartLight = (PiDeviceSmartLight) PiDevice.this;
                                    firmwareVersion = pcDevSmartLight.getFirmwareVersion();
                                    hardwareVersion = pcDevSmartLight.getHardwareVersion();
                                }

                            } catch (Exception ex) {
                                firmwareVersion = "";
                            }
                            PiLog.info(TAG, "Firmware Version: " + firmwareVersion);
                        }
                    }
                });
                // The read name is stored on the BtDevice; any exception while decoding it is
                // ignored.
                btDevConnect.readCharacteristic(null, btDevConnect.findCharacteristicEntryByUuid(CHARACT_DEVICE_NAME), (gatt, characteristic, status, value) -> {
                    if (status && value != null) {

                        try {
                            // try to parse data
                            String name = new String(value, "UTF-8");
                            btDevConnect.setName(name);

                            PiLog.info(TAG, "Name: " + btDevConnect.getName());
                        } catch (Exception ignored) {

                        }
                    }
                });
                // Same pattern as the firmware read, but here smart lights replace only the
                // hardware string.
                btDevConnect.readCharacteristic(null, btDevConnect.findCharacteristicEntryByUuid(UUID_CHARACT_HARDWARE), (gatt, characteristic, status, value) -> {
                    if (status && value != null) {
                        synchronized (PiDevice.this) {
                            try {
                                hardwareVersion = new String(value, "UTF-8");

                                if (PiDevice.this instanceof PiDeviceSmartLight) {
                                    PiDeviceSmartLight pcDevSmartLight = (PiDeviceSmartLight) PiDevice.this;
                                    hardwareVersion = pcDevSmartLight.getHardwareVersion();
                                }
                            } catch (Exception ex) {
                                hardwareVersion = "";
                            }
                            PiLog.info(TAG, "Hardware Version: " + hardwareVersion);
                        }
                    }
                });
            } else {
                // Any non-OK state goes on unchanged to the caller through connectFailed.
                connectFailed(state, message);
            }
        });
    }

    /**
     * Stops the connect timeout, releases the action lock taken in connect and marks this device
     * connected in BtLeManager. The stored callback is taken and cleared under the lock, so a
     * later timeout or failure finds null and reports nothing.
     */
    protected void connectSuccess() {
        timerConnectStop();
        endAction(); // end the connection action

        BtLeManager.setConnected(this);

        ActionResultCallback callback;
        synchronized (this) {
            callback = _deviceConnectedCallback;
            _deviceConnectedCallback = null;
        }

        if( callback != null ) {
            PiLog.info(TAG, "Connect success");
            callback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");
        }
    }

    /**
     * Shared by a bad connect result and the connect timeout. It stops the timeout, releases the
     * action lock, and disconnects to free the slot and stop the timers. It then reports the error
     * once to the stored callback and clears it, so a second path stays quiet.
     */
    protected void connectFailed(ACTION_STATE errorState, String message) {
        timerConnectStop();
        endAction(); // end the connection action
        disconnect(); // clean up the connection

        PiLog.warning(TAG, "Connect failed (" + errorState+"): " + message);

        ActionResultCallback callback;
        synchronized (PiDevice.this) {
            callback = _deviceConnectedCallback;
            _deviceConnectedCallback = null;
        }

        if (callback != null)
            callback.onActionDone(errorState, message);
    }

    /**
     * Empty string until the firmware read after connect has stored a value.
     */
    public String getFirmwareVersion() {
        synchronized (this) {
            return firmwareVersion != null ? firmwareVersion : "";
        }

    }

    public String getHardwareVersion() {
        synchronized (this) {
            return hardwareVersion != null ? hardwareVersion : "";
        }
    }

    /**
     * Disconnect from the Device
     */
    public void disconnect() {
        // Stops both timers and releases the BtLeManager slot even when no BtDevice is attached.
        // connectFailed relies on this for its cleanup.
        PiLog.info(TAG, "Disconnect from " + getBluetoothAddress());
        BtDevice btDevCompletion = _btDevice;
        if (btDevCompletion != null)
            btDevCompletion.disconnect();

        timerConnectStop();
        timerUpdateStop();
        BtLeManager.setDisconnected(this);

    }

    /**
     * Acts on every connection BtLeManager holds, not only this device's.
     */
    public void disconnectAll() {
        BtLeManager.disconnectAll();
    }


    /**
     * Check if this Device is connected or not
     *
     * @return Returns a boolean that indicates whether this Device is connected
     */
    public boolean isConnected() {
        synchronized (this) {
            BtDevice btDevCompletion = _btDevice;
            return (btDevCompletion != null && btDevCompletion.isConnected());
        }
    }

    /**
     * Read-modify-write of byte 0 of the control characteristic through
     * modifyEncryptedCharacteristic. Bits in mask are cleared, then the same bits of value are
     * set; other bits stay. Example: old byte 0x0D, value 0x10, mask 0x18 gives 0x0D & ~0x18 =
     * 0x05, then 0x05 | 0x10 = 0x15. Empty or null data is returned unchanged. Without a BtDevice
     * the callback is not called.
     */
    protected void modifyControlByte( byte value, byte mask, ActionResultCallback callback ) {
        BtDevice btDevCompletion = _btDevice;
        if( btDevCompletion != null ) {
            btDevCompletion.modifyEncryptedCharacteristic(UUID_CHARACT_CONTROL, callback, (data) -> {
                if (data != null && data.length > 0) {
                    byte newControl = data[0];
                    newControl &= ~mask;
                    newControl |= (value & mask);
                    data[0] = newControl;
                }
                return data;
            });
        }
    }


    /**
     * Shutdown the Device
     *
     * @param callback Result callback
     */
    public void shutdownDevice(ActionResultCallback callback) {
        PiLog.info(TAG, "Shutdown Device");
        // Value and mask are both bit 6 (0x40), so only that bit is set.
        modifyControlByte((byte)(1 << SHIFT_TURN_OFF), (byte)(1 << SHIFT_TURN_OFF),callback);
    }

    /**
     * Trigger the Find-Me function of this Device.
     *
     * @param callback Result callback
     */
    public void findMe(ActionResultCallback callback) {
        PiLog.info(TAG, "Start Find Me");
        // Value and mask are bit 1 (0x02) only.
        modifyControlByte((byte) (1 << SHIFT_FIND), (byte) (1 << SHIFT_FIND), callback);
    }

    /**
     * Restart the Device
     *
     * @param callback Result callback
     */
    public void restartDevice(ActionResultCallback callback) {
        PiLog.info(TAG, "Restart Device");
        // 1 << 7 is 0x80, which as a byte is -128. The mask is the same, so only the top bit
        // changes.
        modifyControlByte((byte) (1 << SHIFT_REBOOT), (byte) (1 << SHIFT_REBOOT), callback);
    }

    /**
     * Reset the Device config
     *
     * @param callback Result callback
     */
    public void resetConfig(ActionResultCallback callback) {
        PiLog.info(TAG, "Reset Device Condig");
        // Value and mask are bit 5 (0x20) only.
        modifyControlByte((byte) (1 << SHIFT_FACTORY_RESET), (byte) (1 << SHIFT_FACTORY_RESET), callback);
    }


    /**
     * Update the Device Firmware via Bluetooth network
     *
     * @param updateString The signed and encrypted update String
     * @param callback     Progress callback
     */
    public void updateDevice(String updateString, DeviceUpdateCallback callback) {
        PiLog.info(TAG, "Update Device Firmware");

        // Do something in callback
        DeviceUpdateCallback actionEndingCallback = (updateState, message, percent) -> {
            // Wraps the caller's callback. Any state other than downloading, updating or
            // validating ends the update, so the action lock is released before the state is
            // forwarded. Every error after the lock is taken goes through this wrapper, and
            // startBluetoothUpdate receives it too.
            if (updateState != PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DOWNLOADING
                    && updateState != PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_UPDATING
                    && updateState != PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_VALIDATING) {

                // update finished => reuse this device
                endAction();
            }
            if (callback != null)
                callback.onUpdateStateChanged(updateState, message, percent);
        };

        // This error bypasses actionEndingCallback, so the lock of the running action stays taken.
        if(!tryStartAction()) {
            PiLog.warning(TAG, "Device is not connected.");
            if (callback != null)
                callback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Device is busy", 0);
            return;
        }

        // The lock is taken before this check, so a disconnected device still releases it through
        // actionEndingCallback.
        if (isConnected() == false) {
            PiLog.warning(TAG, "Device is not connected.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Not connected.", 0);
            return;
        }


        // Start Update
        if( updateString == null ) {
            PiLog.warning(TAG, "Missing Firmware Update Informations.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // Four dot-separated fields are expected: hex signature, plain length, hex public key, hex
        // ciphertext. Extra fields are ignored.
        String []parts = updateString.split("\\.");
        if( parts.length < 4 ) {
            PiLog.warning(TAG, "Bluetooth Update: Data count mismatch.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // Signature
        byte[] sig = PiTools.dataFromHexString(parts[0]);
        int datalen = PiTools.stringToInt(parts[1], 0);

        // public Key
        byte[] pubKeyData = PiTools.dataFromHexString(parts[2]);

        // encrypted Data
        byte[] encryptedData = PiTools.dataFromHexString(parts[3]);

        // The signature must be exactly 16 bytes and the key exactly the ECC public key size. The
        // ciphertext must be at least as long as the stated plain length.
        if( sig == null || sig.length != 16 || pubKeyData == null || pubKeyData.length != PiTools.eccPublicKeySize() || encryptedData == null || encryptedData.length < datalen){
            PiLog.warning(TAG, "Bluetooth Update: Data length mismatch.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // decrypt
        byte[] secret = PiTools.eccSharedSecretWithPublicKey(PiTools.publicKeyFromBytes(pubKeyData), PiTools.getPrivateAppKey());
        // The AES key is the ECC shared secret between the sender's public key and this app's
        // private key. A missing or short secret stops the update.
        if( secret == null || secret.length < PiTools.eccSecretSize()) {
            PiLog.warning(TAG, "Bluetooth Update: Key mismatch.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        byte[] decryptedData = PiTools.aesDecrypt(encryptedData, secret);
        if (decryptedData == null || decryptedData.length < datalen) {
            PiLog.warning(TAG, "Bluetooth Update: Decryption error.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // Keeps only the first datalen decrypted bytes before hashing. Example: datalen 90 with 96
        // decrypted bytes keeps bytes 0 to 89.
        decryptedData = PiTools.copyData(PiTools.zeroArray(datalen), 0, decryptedData, 0, datalen);

        // verify signature
        byte[] portalSig = PiTools.portalHash(decryptedData);
        // The portal hash of the plain text must equal the 16-byte signature from the update
        // string.
        if (portalSig == null || PiTools.compareData(portalSig, sig) != 0) {
            PiLog.warning(TAG, "Bluetooth Update: Signature error.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        String newUpdateString;
        try {
            newUpdateString = new String(decryptedData, "UTF-8");
        } catch (Exception ex) {
            // invalid string
            ex.printStackTrace();
            PiLog.warning(TAG, "Bluetooth Update: Update String is invalid.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // The plain text is pipe-separated and needs at least 7 fields. This method reads fields 1
        // to 6 and not field 0.
        String[] pm = newUpdateString.split("\\|");
        if (pm.length < 7) {
            PiLog.warning(TAG, "Bluetooth Update: Update String is to short.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Parameter error.", 0);
            return;
        }

        // parameters
        // 1. Update Type
        // 2. bt-address
        // 3. update MCU
        // 4. File Size
        // 5. Checksum
        // 6. Download path

        // Check address
        if( getBluetoothAddress().compareTo(pm[2]) != 0 ) {
            // Field 2 must match this device's address exactly, case included, because compareTo
            // is used. An update meant for another device stops here.
            PiLog.warning(TAG, "Wrong device");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Update is not for this Device.", 0);
            return;
        }

        // Field 1 is the update type, 3 the target MCU, 4 the file length and 5 the checksum.
        int type = PiTools.stringToInt(pm[1], 0);
        int updateMCU = PiTools.stringToInt(pm[3], 0);
        int length = PiTools.stringToInt(pm[4], 0);
        long checksum = PiTools.stringToLong(pm[5], 0L);

        // Only the Bluetooth OTA type is handled. Field 6 is the download path, and the cast keeps
        // only the low byte of the MCU number.
        if (type == PI_DEVICE_UPDATE_TYPE.getTypeId( PI_DEVICE_UPDATE_TYPE.PI_DEVICE_UPDATE_TYPE_OTA_BT )) {
            startBluetoothUpdate(pm[6], length, checksum, (byte) updateMCU, actionEndingCallback);
        } else {
            PiLog.warning(TAG, "Update is not supported for this Device.");
            actionEndingCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_NOT_SUPPORTED, "Update Type is not supported", 0);
        }
    }


    /**
     * Update the Device Firmware via Bluetooth network
     * Download the Firmware file from the Server
     * Send the Information to the Device that Update is avilable
     * Send the Firmware file to the Device
     * Send the Checksum to the Device for validation
     *
     * @param pathWithoutHost The path of the download File below the update folder of the server
     * @param fileLen         The size of the file
     * @param checksum        The checksum
     * @param callback        Progress callback
     */
    public void startBluetoothUpdate(String pathWithoutHost, long fileLen, long checksum, byte updateMCU, DeviceUpdateCallback callback) {

        // Read once; every nested callback below uses this copy, even if _btDevice changes later.
        BtDevice btDevice = _btDevice;
        // Prepare callback
        DeviceUpdateCallback cb = callback;
        // A null callback becomes a no-op, so later code can call cb without checks.
        if (cb == null)
            cb = (state, msg, percent) -> {
            };

        if (pathWithoutHost == null) {
            cb.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Missing Update File.", 0);
            return;
        }

        // The update runs in stages. The update characteristics are looked up and status
        // notifications attached. The file is downloaded and checked, and the start command is
        // written with its length. After status 2, parts stream until the device asks for a block
        // past the end. The checksum is then written for validation; status 5 applies the update
        // and status 6 fails it.
        if ( btDevice != null && isConnected() ) {

            PiLog.debug(TAG, "Checksum = " + String.valueOf(checksum));
            cb.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DOWNLOADING, "Downloading File from Server.", 0);

            UUID UUID_CHARACT_UPDATE_CONTROL = UUID.fromString("0000F010-0000-1000-8000-00805f9b34fb");
            UUID UUID_CHARACT_UPDATE_STATUS = UUID.fromString("0000F011-0000-1000-8000-00805f9b34fb");
            UUID UUID_CHARACT_UPDATE_PART = UUID.fromString("0000F012-0000-1000-8000-00805f9b34fb");
            UUID UUID_CHARACT_UPDATE_VALIDATE = UUID.fromString("0000F013-0000-1000-8000-00805f9b34fb");

            BluetoothGattCharacteristic characteristicUpdateControl = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_UPDATE_CONTROL);
            BluetoothGattCharacteristic characteristicUpdateStatus = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_UPDATE_STATUS);
            BluetoothGattCharacteristic characteristicUpdatePart = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_UPDATE_PART);
            BluetoothGattCharacteristic characteristicUpdateValidate = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_UPDATE_VALIDATE);

            // The status characteristic is not part of this check.
            if (characteristicUpdatePart == null || characteristicUpdateControl == null || characteristicUpdateValidate == null) {
                cb.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Update Type is not supported", 0);
                return;
            }

            // Clears flags left from an earlier update before new status bytes arrive.
            synchronized (PiDevice.this) {
                waitForStartDownload = false;
                waitForValidateResult = false;
            }

            DeviceUpdateCallback safeCallback = cb;

            // Per-update state machine and watchdog. It holds the 18-byte parts, the last block
            // number the device requested and the progress percent, all guarded by its own lock.
            // The wait flags live on PiDevice under the PiDevice lock.
            class UpdateTimerTask extends TimerTask {
                public ArrayList<byte[]> blockList = new ArrayList<byte[]>();

                int oldPercent = -1;
                int partialPacketCnt = 0;
                int lastBlockNb = 0;
                int lastRequestedBlockNumber = 0;

                /**
                 * Watchdog memory, compared with lastRequestedBlockNumber on each tick.
                 */
                int lastSeenBlock = 0;
                boolean timeout = false;
                /**
                 * Set when validation starts, so the watchdog stops declaring a timeout while the
                 * device checks the image.
                 */
                boolean inVerificateUpdateLoop = false;

                Timer timer;

                final CharacteristicWriteCallback emptyWriteCallback = (gatt, characteristic, success) -> {
                    // empty callback to do nothing
                };

                /**
                 * Runs every 10 s after a 40 s delay. If the device has not requested a new block
                 * since the previous tick and validation has not begun, the update is cancelled
                 * once with a timeout error. Otherwise the latest request is remembered. Example:
                 * still 0 at the first tick means no block request arrived, which also times out.
                 * The error callback runs outside the lock.
                 */
                @Override
                public void run() {
                    boolean cancelDeviceUpdate = false;
                    synchronized (this) {
                        if(lastSeenBlock == lastRequestedBlockNumber) {
                            // No data received from the device
                            // No timeout while the update is validated
                            if(!inVerificateUpdateLoop) {
                                stop();
                                cancelDeviceUpdate = true;
                                timeout = true;
                                PiLog.warning(TAG, "Update timeout");
                            }
                        } else {
                            lastSeenBlock = lastRequestedBlockNumber;
                        }
                    }

                    if( cancelDeviceUpdate ) {
                        // tell the caller we stopped the update
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "timeout", 0);
                    }
                }

                /**
                 * Cancels the watchdog Timer. A TimerTask cannot be scheduled again, so after this
                 * the task stays off for the rest of the update.
                 */
                public void stop() {
                    synchronized (this) {
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }

                /**
                 * Runs the watchdog on its own Timer: first tick after 40 000 ms, then every 10
                 * 000 ms. Scheduling errors are only printed.
                 */
                public void start() {
                    synchronized (this) {
                        try {
                            timer = new Timer();
                            timer.schedule(this, 10000 * 4, 10000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                /**
                 * Writes the six-byte apply command, with the target MCU in byte 1 and zeros after
                 * it. A failed write is retried once with no further handling. It then stops the
                 * watchdog and, after 5 seconds, reports DONE at 100 percent whatever the write
                 * result was.
                 */
                public void startUpdateInDevice() {
                        byte[] startUpdateData = new byte[6];

                    startUpdateData[0] = 0x7d;
                    startUpdateData[1] = updateMCU;

                    // write command
                    btDevice.writeCharacteristicEncrypted(null, characteristicUpdateControl, startUpdateData, (gatt, characteristic, success) -> {
                        if (!success) {
                            btDevice.writeCharacteristicEncrypted(null, characteristicUpdateControl, startUpdateData, emptyWriteCallback );
                        }
                    });
                    stop();

                    PiTools.doInFuture(5, () -> {
                        PiLog.info(TAG, "Bluetooth Update: The Device will restart now.");
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE, "ok", 100);
                    });
                }

                // the polls pass this callback as requester, notifications may not
                CharacteristicReadCallback cbReadUpdateStatus = (requester, characteristic, success, data) -> {
                    // A null characteristic counts as a failed validation: the watchdog stops, the
                    // sync timer restarts, an error is reported and notifications are detached.
                    if (characteristic == null) {
                        stop();
                        timerUpdateStart();
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Comparing Checksums failed.", 100);
                        btDevice.setNotificationCallback(null);
                        return;
                    }

                    // Status bytes handled here: 2 means the device is ready for blocks, 5 means
                    // validation passed, 6 means validation failed. Any other value is re-polled
                    // after 15 s, and the wait goes on.
                    if (UUID_CHARACT_UPDATE_STATUS.compareTo(characteristic.getUuid()) == 0 && success == true && data != null && data.length > 0) {
                        // update the state
                        switch (data[0]) {
                            // The test-and-clear of the wait flag means a notification and a poll
                            // reporting the same byte apply the update only once.
                            case 5:
                                // Validate was successful
                                if (unsetWaitForValidateResult()) {
                                    PiLog.info(TAG, "Bluetooth Update: Update verified.");

                                    startUpdateInDevice();
                                    btDevice.setNotificationCallback(null);
                                }
                                break;

                            // The sync timer is restarted and the error reported, again only for
                            // the first report of this byte.
                            case 6:
                                // Validate was not successful
                                if (unsetWaitForValidateResult()) {
                                    stop();
                                    timerUpdateStart();
                                    PiLog.warning(TAG, "Bluetooth Update: Checksum Failed.");
                                    safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Comparing Checksums failed.", 100);
                                    btDevice.setNotificationCallback(null);
                                }
                                break;

                            // The sync timer is stopped, so its periodic reads halt while parts
                            // stream, and sending begins at block 0.
                            case 2:
                                if (unsetWaitForStartDownload()) {
                                    PiLog.info(TAG, "Bluetooth Update: Start upload to the Device.");
                                    timerUpdateStop();
                                    writeNextBlocks(0);
                                }
                                break;


                            // Any other byte while a wait flag is set schedules another status
                            // read 15 s later, with the requester as the callback.
                            default:
                                if (waitForValidateResult || waitForStartDownload) {
                                    // state
                                    PiLog.info(TAG, "Verify: " + String.valueOf(data[0]));
                                    // POLL result from the device each 15 sec
                                    PiTools.doInFuture(15, () -> btDevice.readCharacteristic(null, characteristicUpdateStatus, (CharacteristicReadCallback) requester));
                                }
                                break;
                        }
                    }
                };

                /**
                 * Reports VALIDATING, encodes the checksum as four little-endian bytes and writes
                 * them to the validate characteristic. Example: checksum 258 (0x102) becomes 02 01
                 * 00 00; bits above 32 are dropped. waitForValidateResult is set before the write,
                 * so a fast status 5 or 6 is not ignored by unsetWaitForValidateResult.
                 */
                void validateUpdateInDevice() {
                    // Send Verify command
                    PiLog.info(TAG, "Bluetooth Update: Data is send, verificate Update.");
                    safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_VALIDATING, "Validating Update.", 100);

                    byte[] bytesChecksum = new byte[4];

                    long lSum;

                    lSum = checksum;
                    bytesChecksum[0] = (byte)(lSum & 0xffL); lSum = lSum >> 8;
                    bytesChecksum[1] = (byte)(lSum & 0xffL); lSum = lSum >> 8;
                    bytesChecksum[2] = (byte)(lSum & 0xffL); lSum = lSum >> 8;
                    bytesChecksum[3] = (byte)(lSum & 0xffL);

                    // Send Validate command
                    synchronized (this) {
                        inVerificateUpdateLoop = true;
                    }

                    timerUpdateStart();

                    // On write completion the watchdog stops. A failed write restarts the sync
                    // timer and reports an error. A successful one polls the status 15 s later if
                    // no result has cleared the flag by then.
                    CharacteristicWriteCallback callback = (gatt, characteristic, success) -> {
                        stop();
                        if (success == false) {
                            timerUpdateStart();
                            safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Comparing Checksums failed.", 100);
                        } else {
                            // POLL result from the device each 15 sec
                            PiTools.doInFuture(15, () -> {
                                if (waitForValidateResult) {
                                    PiLog.info(TAG, "Bluetooth Update: Poll validate result");
                                    btDevice.readCharacteristic(cbReadUpdateStatus, characteristicUpdateStatus, cbReadUpdateStatus);
                                }
                            });

                        }
                    };

                    synchronized (PiDevice.this) {
                        waitForValidateResult = true;
                    }
                    btDevice.writeCharacteristicEncrypted(null, characteristicUpdateValidate, bytesChecksum, callback);
                }


                /**
                 * Sends one part: a 2-byte little-endian block number, then up to 18 data bytes,
                 * written unencrypted with no result handling. Example: part 300 of 1000 gives
                 * header 2C 01 and percent 100*300/1000 = 30; progress is reported only when the
                 * percent changes. Returns false when nothing was sent: no parts, a declared
                 * timeout, or partNb past the end.
                 */
                boolean sendNextPart(int partNb) {
                    byte[] PartByte = null;
                    int percent = 0;
                    boolean update = false;

                    synchronized (this) {
                        if (blockList.size() < 1 || this.timeout == true)
                            return false;

                        if (partNb < blockList.size()) {

                            byte[] bytesPart = blockList.get(partNb);
                            int dataSize = bytesPart.length > 18 ? 18 : bytesPart.length;
                            PartByte = new byte[dataSize + 2];

                            PiTools.copyData(PartByte, 2, bytesPart, 0, dataSize);

                            PartByte[0] = (byte) (partNb & 0xff);
                            PartByte[1] = (byte) ((partNb >> 8) & 0xff);

                            partialPacketCnt++;

                            lastBlockNb = partNb;

                            percent = 100 * partNb / blockList.size();
                            if (oldPercent != percent) {
                                update = true;
                                oldPercent = percent;
                            }
                        } else {
                            return false;
                        }
                    }

                    if (PartByte != null) {
                        btDevice.writeCharacteristic(null, characteristicUpdatePart, PartByte, emptyWriteCallback);
                        if (update)
                            safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_UPDATING, "Updating Device.", percent);

                        return true;
                    }
                    return false;
                }

                /**
                 * If blocknb is past the last part, the image is complete and validation starts.
                 * Otherwise up to 6 parts from blocknb are written and the part characteristic is
                 * read back. cbReadUpdateParts takes that answer as the block to continue from.
                 * The batch counter is reset under the lock before the loop.
                 */
                void writeNextBlocks(int blocknb) {

                    boolean complete = false;

                    synchronized (this) {

                        if (blocknb >= blockList.size()) {
                            complete = true;
                        } else {
                            partialPacketCnt = 0;
                        }
                    }

                    if (complete) {
                        validateUpdateInDevice();
                    } else {

                        // send up to 6 parts, then ask the device for the next requested block
                        for (; partialPacketCnt < 6 && sendNextPart(blocknb); blocknb++) {
                        }
                        btDevice.readCharacteristic( null, characteristicUpdatePart, cbReadUpdateParts );
                    }
                }

                /**
                 * Routes status notifications to cbReadUpdateStatus and enables them; called
                 * before the download begins.
                 */
                public void configureNotifications() {
                    btDevice.setNotificationCallback(cbReadUpdateStatus);
                    btDevice.registerNotificationForCharacteristic(characteristicUpdateStatus);
                }

                /**
                 * Receives the checked file length. Writes the six-byte start command, with the
                 * MCU in byte 1 and the length little-endian in bytes 2 to 5, and starts the
                 * watchdog. Example: length 1000 (0x3E8) gives E8 03 00 00 in bytes 2 to 5.
                 */
                public void onFileLoaded(long len) {

                    PiLog.info(TAG, "Bluetooth Update: File downloaded. " + String.valueOf(len));

                    if (fileLen != len) {
                        PiLog.warning(TAG, "Bluetooth Update: File Size mismatch.");
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Failed to load the Update File from Server.", 0);
                        return;
                    }

                    int dataLen = 6;
                    byte[] data = new byte[dataLen];

                    data[0] = 0x1a;
                    data[1] = updateMCU;
                    data[2] = (byte)(len & 0xffL); len = len >> 8;
                    data[3] = (byte)(len & 0xffL); len = len >> 8;
                    data[4] = (byte)(len & 0xffL); len = len >> 8;
                    data[5] = (byte)(len & 0xffL);

                    // A successful write sets waitForStartDownload and polls the status 30 s later
                    // if status 2 has not cleared the flag by then. A failed one stops the
                    // watchdog and reports an error.
                    final CharacteristicWriteCallback callbackStart = (gatt, characteristic, success) -> {
                        if (success == true) {
                            synchronized (PiDevice.this) {
                                waitForStartDownload = true;
                            }
                            PiTools.doInFuture(30, () -> {
                                if (waitForStartDownload) {
                                    PiLog.info(TAG, "Bluetooth Update: Poll start update result");
                                    btDevice.readCharacteristic(cbReadUpdateStatus, characteristicUpdateStatus, cbReadUpdateStatus);
                                }
                            });
                        } else {
                            stop();
                            safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Communication failed.", 100);
                        }
                    };
                    start();

                    btDevice.writeCharacteristicEncrypted(null, characteristicUpdateControl, data, callbackStart);
                }

                /**
                 * A two-byte little-endian reply names the next block the device wants. Example:
                 * 06 00 gives 6 and 2C 01 gives 300. The value is stored for the watchdog, and no
                 * new writes are made once a timeout was declared. Any other reply resends the
                 * batch from the last requested block.
                 */
                final CharacteristicReadCallback cbReadUpdateParts = (gatt, characteristic, success, value) -> {

                    if (success && value != null && value.length == 2) {
                        int block = ((int) (value[0] & 0xff)) | (((int) (value[1] << 8) & 0xff00));

                        synchronized (this) {
                            lastRequestedBlockNumber = block;
                        }

                        if (this.timeout == true)
                            return; // no new commands

                        writeNextBlocks(block);
                    } else {
                        // unexpected answer: resend from the last requested block
                        writeNextBlocks(lastRequestedBlockNumber);
                    }
                };
            }


            // Cuts the downloaded file into 18-byte parts in the task's list and sums every byte
            // on top of a starting value of 0xff. Example: a file 01 02 gives one part and sum 255
            // + 1 + 2 = 258. The task sends the start command only when the sum equals the
            // checksum and the total equals the expected length.
            class OnFileLoaded implements FileLoadCallback {
                public UpdateTimerTask updateTask;


                @Override
                public void onFileLoaded(byte[] fileData, Error error) {
                    if (error != null || fileData == null) {
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Datei konnte nicht vom Server geladen werden.", 0);
                        return;
                    }
                    int max = 18;

                    long loadedLen = 0;
                    long checkSum = 0xff; // start the sum at one byte
                    while (loadedLen < fileData.length) {
                        // The last part is shorter when the length is not a multiple of 18.
                        // Example: 40 bytes give parts of 18, 18 and 4.
                        int blockSize = fileData.length - loadedLen > max ? max : (int) (fileData.length - loadedLen);
                        if (blockSize > 0) {
                            byte[] block = PiTools.copyData( PiTools.zeroArray(blockSize), 0, fileData, (int) loadedLen, blockSize);
                            synchronized (updateTask) {
                                updateTask.blockList.add(block);
                            }
                            for (byte b : block) {
                                checkSum += (long) (b & 0xff);

                            }
                            loadedLen += blockSize;
                        } else
                            break;
                    }

                    if (checksum != checkSum || loadedLen != fileLen) {
                        safeCallback.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Datei vom Server ist fehlerhaft.", 0);
                        return;
                    }
                    updateTask.onFileLoaded(loadedLen);
                }

            }


            // The task is created and notifications attached before the download starts, so status
            // bytes that follow the start command reach cbReadUpdateStatus.
            OnFileLoaded onFileLoaded = new OnFileLoaded();

            onFileLoaded.updateTask = new UpdateTimerTask();

            onFileLoaded.updateTask.configureNotifications();

            PiLog.info(TAG, "Bluetooth Update: Start upload to the Device.");

            // download the Data from the Server
            String fullPath = PiDeviceManager.portalUrl("https://updates.example/files/updates" + pathWithoutHost);

            // The download is a static manager call, but it only starts when a manager instance
            // exists. Its result arrives in OnFileLoaded.
            PiDeviceManager mgr = PiDeviceManager.getInstance();
            if (mgr != null) {
                PiDeviceManager.downloadFile(fullPath, onFileLoaded);
            } else {
                cb.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Internal Error.", 0);
            }
        } else {
            cb.onUpdateStateChanged(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, "Not connected.", 0);
        }
    }

    /**
     * Test-and-clear under the PiDevice lock: only the first caller after the flag was set gets
     * true.
     */
    private boolean unsetWaitForStartDownload() {
        synchronized (PiDevice.this) {
            boolean ret = waitForStartDownload;
            waitForStartDownload = false;
            return ret;
        }
    }

    /**
     * Same test-and-clear as unsetWaitForStartDownload, for the validation result.
     */
    private boolean unsetWaitForValidateResult() {
        synchronized (PiDevice.this) {
            boolean ret = waitForValidateResult;
            waitForValidateResult = false;
            return ret;

        }
    }

    /**
     * Read without the lock; written under it in init and syncDevice.
     */
    public int getBatteryState() {
        return _batteryState;
    }

    public DeviceChargerState getChargerState() {
        return _chargerState;
    }

    /// Device refresh callback

    /**
     * Set the DeviceRefreshedCallback
     *
     * @param devRefCb The DeviceRefreshedCallback
     */
    public void setDeviceRefreshedCallback(DeviceRefreshedCallback devRefCb) {
        synchronized (this) {
            _deviceUpdatedCallback = devRefCb;
        }
    }

    /**
     * Reads the field once, so a concurrent change cannot leave it null between the check and the
     * call.
     */
    public void invokeDeviceRefreshedCallback() {
        DeviceRefreshedCallback devRefCb = _deviceUpdatedCallback;
        if (devRefCb != null) {
            devRefCb.onDevicesRefreshed(this);
        }
    }

    protected void setDeviceConfigReadedCallback(DeviceRefreshedCallback devCb) {
        synchronized (this) {
            _deviceConfigReadedCallback = devCb;
        }
    }

    /**
     * Get the device charger type.
     *
     * @return DeviceChargerType
     */
    public DeviceChargerType getChargerType() {
        return _chargerType;
    }

    /**
     * Set the Charger Type
     *
     * @param newType  charger type which should be set
     * @param callback the result callback
     */
    public void setChargeType(DeviceChargerType newType, ActionResultCallback callback) {

        // Prepare the config byte
        int mode = 1 << SHIFT_CHARGE_MODE;
        // Maps the type to the two-bit charge mode at bits 3 and 4: LOW 0x00, AUTO 0x08, HIGH
        // 0x10. Other values keep the AUTO default. The mask 0x18 lets modifyControlByte replace
        // both bits. syncDevice decodes the same bits back and reads 3 as AUTO.
        switch (newType) {
           case CHARGE_TYPE_LOW: mode = 0 << SHIFT_CHARGE_MODE; break;
           case CHARGE_TYPE_AUTO: mode = 1 << SHIFT_CHARGE_MODE; break;
           case CHARGE_TYPE_HIGH: mode = 2 << SHIFT_CHARGE_MODE; break;
        }
        modifyControlByte((byte) mode, (byte) (3 << SHIFT_CHARGE_MODE), callback);
    }

    /// Timer functions

    private void timerUpdateStart() {
        // Cancels any running sync timer first, so only one exists. On each tick, every
        // dataUpdateIntervall ms, it either syncs or, once the device is disconnected, stops
        // itself and releases the BtLeManager slot.
        timerUpdateStop();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // Timer arrived
                if( isConnected() == false ) {
                    PiLog.error(TAG, "Device is disconnected: Stop automatic Device update.");
                    timerUpdateStop();
                    BtLeManager.setDisconnected(PiDevice.this);
                }
                else
                    syncDevice();
            }
        };

        synchronized (this) {
            try {
                timerUpdate = new Timer();
                timerUpdate.schedule(updateTask, dataUpdateIntervall, dataUpdateIntervall);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void timerUpdateStop() {
        synchronized (this) {
            if (timerUpdate != null) {
                timerUpdate.cancel();
                timerUpdate = null;
            }
        }
    }

    /**
     * Converts seconds to milliseconds, truncating; values of 100 ms or less are ignored. Example:
     * 2.5 gives 2500, while 0.1 gives 100 and is ignored. A running sync timer is restarted so the
     * new period applies.
     */
    public void setDataUpdateIntervall(float seconds) {
        synchronized (this) {
            int millisec = (int)( seconds * 1000.0f );
            if( millisec > 100 )
                dataUpdateIntervall = millisec;
        }

        if( timerUpdate != null ) {
            // restart timer
            timerUpdateStop();
            timerUpdateStart();
        }
    }

    /**
     * Values below 5 seconds are ignored. The new value applies from the next connect.
     */
    public void setConnectTimeout(float dConnectTimeout) {
        synchronized (this) {
            if( dConnectTimeout >= 5.0f ) {
                connectTimeout = dConnectTimeout;
            }
        }
    }

    /**
     * One-shot timeout of connectTimeout seconds via PiTools.doInFuture. On expiry it clears the
     * update wait flags, releases the BtLeManager slot and fails the connect with
     * ACTION_STATE_TIMEOUT. Inside the lambda this is the PiDevice, so the same lock guards the
     * flags. connectSuccess, connectFailed, disconnect and a good control read in syncDevice
     * cancel it.
     */
    private void timerConnectStart() {
        timerConnectStop();
        Runnable onTimeout = () -> {
            timerConnectStop();


            synchronized( this ) {
                waitForValidateResult = false;
                waitForStartDownload = false;
            }

            PiLog.error(TAG, "Device connect timeout.");
            BtLeManager.setDisconnected(PiDevice.this);
            connectFailed(ACTION_STATE.ACTION_STATE_TIMEOUT, "Timeout " + String.valueOf(connectTimeout) + " s");
         };


        synchronized (this) {
            try {
                PiLog.debug(TAG, "timerConnectStart("+connectTimeout+")");
                timerConnect = PiTools.doInFuture(connectTimeout, onTimeout);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void timerConnectStop() {
        synchronized (this) {
            if(timerConnect != null) {
                PiLog.debug(TAG, "timerConnectStop");
                timerConnect.cancel();
                timerConnect = null;

            }
        }
    }

    /**
     * Sync Device with the App
     */
    public void syncDevice() {
        // While connected, requests the RSSI, then an encrypted control read and an encrypted
        // status read, whose results arrive in callbacks. Nothing is done when disconnected.
        BtDevice btDevComp = _btDevice;

        if( btDevComp == null || btDevComp.isConnected() == false)
            return;

        btDevComp.updateRssi();

        BluetoothGattCharacteristic charactController = btDevComp.findCharacteristicEntryByUuid(UUID_CHARACT_CONTROL);

        btDevComp.readCharacteristicEncrypted(null, charactController, (gatt, characteristic, success, data) -> {
            // A good control read stores the whole payload and cancels any connect timeout. It
            // then decodes bits 3 and 4 of byte 0 as the charge type: 0 LOW, 2 HIGH, 1 or 3 AUTO.
            // Example: 0x15 gives (0x15 >> 3) & 3 = 2, HIGH.
            if( success && data != null && data.length > 0 ) {
                byte newState = data[0];
                _deviceConfigData = data;
                timerConnectStop();
                synchronized (PiDevice.this) {
                    switch ((newState >> SHIFT_CHARGE_MODE) & 3) {
                        case 0: _chargerType = DeviceChargerType.CHARGE_TYPE_LOW; break;
                        case 2: _chargerType = DeviceChargerType.CHARGE_TYPE_HIGH; break;
                        default: _chargerType = DeviceChargerType.CHARGE_TYPE_AUTO; break;
                    }
                }

                // Invoke the Device config refresh callback
                DeviceRefreshedCallback configCb = _deviceConfigReadedCallback;
                if ( configCb != null)
                    configCb.onDevicesRefreshed(PiDevice.this);
            }
        });

        BluetoothGattCharacteristic charactStatus = btDevComp.findCharacteristicEntryByUuid(UUID_CHARACT_STATUS);
        // Without the status characteristic, battery and charger state keep their previous values.
        if(charactStatus == null)
            return;

        btDevComp.readCharacteristicEncrypted(null, charactStatus, (gatt, characteristic, success, data) -> {
            // The status read must return at least 3 bytes. Byte 0 is the battery level read
            // unsigned, so 0xC8 gives 200 rather than -56. Byte 1 values 1 and 2 mean charger on,
            // 0, 3 and 4 mean off, and anything else unknown. The refresh callback runs after the
            // lock is released.
            if (success && data != null && data.length > 2 ) {
                synchronized (PiDevice.this) {
                    _batteryState = 0x00ff & data[0];
                    switch (data[1]) {
                        case 1:
                        case 2:
                            _chargerState = DeviceChargerState.CHARGER_STATE_ON;
                            break;
                        case 0:
                        case 3:
                        case 4:
                            _chargerState = DeviceChargerState.CHARGER_STATE_OFF;
                            break;
                        default:
                            _chargerState = DeviceChargerState.CHARGER_STATE_UNKNOWN;
                            break;
                    }
                }

                // Invoke the Device refresh callback
                invokeDeviceRefreshedCallback();
            }
        });
    }



    /**
     * The local name changes at once, even when the device is not connected. The device gets a
     * 16-byte frame: bytes 0 and 1 are 0 and 3, then the name bytes in the platform default
     * charset, cut at 14 bytes, with zeros after. Example: "Bike" gives 00 03 42 69 6B 65 followed
     * by 10 zero bytes.
     */
    public void setName(String devName, ActionResultCallback callback) {
        String tmpName = devName;
        if (tmpName == null)
            tmpName = "";
        BtDevice btDevice = _btDevice;
        if (btDevice != null)
            btDevice.setName(tmpName);

        if (btDevice != null && btDevice.isConnected()) {
            BluetoothGattCharacteristic charactController = btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_BT_COMMAND);

            byte[] btName = tmpName.getBytes();

            byte[] bytes = new byte[16];

            for(int i = 2; i < 16; ++i) {
                bytes[i] = 0;
            }


            for(int i = 0; i < btName.length && i <  14; ++i) {
                bytes[i+2] = btName[i];
            }
            bytes[0] = 0;
            bytes[1] = 3;
            btDevice.writeCharacteristicEncrypted(null, charactController, bytes, (gatt, characteristic, success) -> {
                if (callback != null) {
                    if (success)
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");
                    else
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Write to Device failed.");
                }
            });
        } else {
            if (callback != null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
        }
    }

    /**
     * Get the name of the Device
     *
     * @return The name of the Device
     */
    public String getName() {
        // Falls back to the type name when no BtDevice is attached.
        BtDevice btDevComp = _btDevice;
        if (btDevComp != null)
            return btDevComp.getName();
        else
            return getDeviceType();
    }

    public void overwriteName(String name) {
        BtDevice btDevComp = _btDevice;
        if (btDevComp != null)
            btDevComp.setName(name);
    }

    /**
     * The action lock lives in BtDevice. Returns false both when the lock is already held and when
     * no BtDevice is attached. A successful call must be paired with endAction.
     */
    public boolean tryStartAction() {
        BtDevice btDevComp = _btDevice;
        if( btDevComp == null || !btDevComp.tryStartAction()) {
            PiLog.info(TAG, "Device is already in some action.");
            return false;
        }
        return true;
    }

    /**
     * Also reports ACTION_STATE_DEVICE_IS_BUSY to the callback when refused.
     */
    public boolean tryStartAction(ActionResultCallback callback) {
        BtDevice btDevComp = _btDevice;
        if( btDevComp == null || !btDevComp.tryStartAction()) {
            PiLog.info(TAG, "Device is already in some action.");
            if(callback != null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_IS_BUSY, "Device is busy");
            return false;
        }
        return true;
    }

    public void endAction() {
        BtDevice btDevComp = _btDevice;
        if( btDevComp != null )
            btDevComp.endAction();
    }

    /**
     * Returns a callback that releases the action lock and then forwards the result.
     */
    public ActionResultCallback endActionWith( ActionResultCallback callback ) {
        return (state, message) -> {
            endAction();
            if( callback != null )
                callback.onActionDone(state, message);
        };
    }

    public int getEncryptionType() {
        synchronized (this) {
            if (_btDevice != null)
                return _btDevice.getEncryptionType();
            else
                return 0;
        }
    }

    /**
     * Reads the current value of a Bluetooth characteristic (encrypted).
     *
     * @param characteristic The UUID of the Bluetooth-Characteristic
     * @param callback       The result callback
     */
    public void readCharacteristic(String characteristic, PiBtReadCallback callback) {
        // Reads the characteristic named by a UUID string; UUID.fromString throws
        // IllegalArgumentException for malformed text. Without a BtDevice nothing is called back.
        // When disconnected, the callback gets false and an empty array.
        BtDevice btDevComp = _btDevice;

        if( btDevComp == null )
            return;

        if(btDevComp.isConnected()) {
            btDevComp.readCharacteristicEncrypted(null, btDevComp.findCharacteristicEntryByUuid(UUID.fromString(characteristic)), (gatt, chrt, success, data) -> {
                if (callback != null)
                    callback.btReadCallback(PiDevice.this, characteristic, success, data);
            });
        }
        else {
            // device is not connected
            if (callback != null)
                callback.btReadCallback(PiDevice.this, characteristic, false, new byte[0]);
        }
    }

    /**
     * Write data (encrypted) to a Bluetooth characteristic.
     *
     * @param characteristic The UUID of the Bluetooth-Characteristic
     * @param data           The data to write
     * @param callback       The result callback
     */
    public void writeCharacteristic(String characteristic, byte[] data, PiBtWriteCallback callback) {
        // Without a BtDevice no callback is made. When disconnected the callback gets false;
        // otherwise it gets the result of the encrypted write.
        BtDevice btDevComp = _btDevice;

        if(btDevComp == null)
            return;

        if(btDevComp.isConnected()) {
            btDevComp.writeCharacteristicEncrypted(null, btDevComp.findCharacteristicEntryByUuid(UUID.fromString(characteristic)), data, (gatt, chrt, success) -> {
                if (callback != null)
                    callback.btWriteCallback(PiDevice.this, characteristic, success);
            });
        }
        else {
            // device is not connected
            if (callback != null)
                callback.btWriteCallback(PiDevice.this, characteristic, false);
        }
    }

    /**
     * Set up notifications for a specific characteristic.
     *
     * @param characteristic The UUID of the Bluetooth-Characteristic
     * @param callback       The callback for the notified data
     */
    public void registerNotificationForCharacteristic(String characteristic, PiBtReadCallback callback) {
        // The notification callback is installed even when disconnected, but the device
        // registration happens only while connected. Every notification is reported under the
        // characteristic string given here.
        BtDevice btDevComp = _btDevice;

        if(btDevComp == null)
            return;

        if(callback != null)
            btDevComp.setNotificationCallback((gatt, chrt, success, data) -> callback.btReadCallback(PiDevice.this, characteristic, success, data));

        if (btDevComp.isConnected())
            btDevComp.registerNotificationForCharacteristic(_btDevice.findCharacteristicEntryByUuid(UUID.fromString(characteristic)));
    }

    /**
     * Acts on the GATT connection that BtLeManager reports as connected; this method does not
     * check that it belongs to this device.
     */
    public void requestConnectionPriority( int priority ) {
        if(BtLeManager.sharedManager() != null &&
            BtLeManager.sharedManager().getGattConnected() != null) {
                BtLeManager.sharedManager().getGattConnected().requestConnectionPriority(priority);
        }
    }

    /**
     * The device will call the callback when the device is connected.
     * The callback to connect is optional and will be called only when the device is not connected.
     * If the connect failed the callback will not called and the onDone callback with failed state.
     *
     * @param onConnected The onConnected callback
     * @param onDone The onDone callback
     */
    public void withConnectedDevice(DeviceConnectedCallback onConnected, ActionResultCallback onDone) {
        // With a null onConnected nothing happens, and onDone is not called either.
        if( onConnected == null )
            return;
        if( isConnected() ) {
            onConnected.onConnected(this, onDone);
        } else {
            // Every BtLeManager connection is dropped before connecting. On success onConnected
            // receives onDone; on failure onDone receives the error state.
            disconnectAll();
            connect((state, message) -> {
                if( ACTION_STATE.ACTION_STATE_OK != state ) {
                    // connect failed
                    if( onDone != null ) {
                        onDone.onActionDone(state, message);
                    }
                } else {
                    onConnected.onConnected(this, onDone);
                }
            });
        }
    }

    /**
     * The device will call the callback when the device is connected.
     * The callback to connect is optional and will be called only when the device is not connected.
     * If the connect failed the callback will not called and the onDone callback with failed state.
     *
     * @param onConnected The onConnected callback
     */
    public void withConnectedDevice(DeviceConnectedCallback onConnected) {
        withConnectedDevice(onConnected, (state, message) -> {
            // do nothing
        });
    }


    /**
     * Used by readCharacteristic and by notifications; characteristic is the UUID string the
     * caller passed in.
     */
    public interface PiBtReadCallback {
        void btReadCallback(PiDevice pcDevice, String characteristic, boolean success, byte[] data );
    }

    public interface PiBtWriteCallback {
        void btWriteCallback(PiDevice pcDevice, String characteristic, boolean success);
    }
}
