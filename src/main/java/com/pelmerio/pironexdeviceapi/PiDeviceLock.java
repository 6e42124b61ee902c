/*
 * Drives a Bluetooth lock: it sends open or close commands with an encrypted GATT write, then
 * polls the lock status characteristic until the expected state comes back or a timer expires. The
 * public open and close methods all go through writeLockStatus. On a successful write it starts
 * waitForLockStatus, which runs a LockCheckTimerTask alongside repeated updateLockState reads
 * posted to the main looper. updateLockState decodes the status bytes into the cached close state
 * and unsecure flag under the object's monitor. The auto-close bit lives in byte 14 of the device
 * config: a config-read callback copies it into a field, and setAutoCloseFlag rewrites it with a
 * read-modify-write.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.LOCK_CLOSE_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.OpenCloseCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PiDeviceLock extends PiDevice {

    /** Devicetype-String of piBike-Lock. */
    public static final String DEVICE_TYPE_PI_BIKE_LOCK = "piBike-Lock";
    /** Devicetype-String of piSmart-Lock. */
    public static final String DEVICE_TYPE_PI_SMART_LOCK = "piSmart-Lock";

    /** logging tag */
    private static final String TAG = "PiDeviceLock";

    /**
     * The control characteristic is written with a command payload; the status characteristic is
     * read to learn the lock state.
     */
    private static final UUID UUID_CHARACT_LOCK_CONTROL = UUID.fromString("0000F00A-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_CHARACT_LOCK_STATUS = UUID.fromString("0000F00B-0000-1000-8000-00805f9b34fb");

    /** default open/close lock timeout in [s] */
    public static final int DEFAULT_CLOSE_LOCK_TIMEOUT = 23;

    // Lock-Open/Close-Control-Command Constants:
    private static final int LOCK_ACTION_OPEN = 1;
    /**
     * These values go into byte 0 of the control payload. A completed write of 1 or 3 waits for
     * LOCK_STATE_OPEN, and a write of 2 waits for LOCK_STATE_CLOSE.
     */
    private static final int LOCK_ACTION_CLOSE = 2;
    private static final int LOCK_ACTION_OPEN_WITH_AUTO_CLOSE = 3;

    /** bit in config byte 14 that enables auto close */
    private static final byte autoCloseEnabledMask = (byte)0x40;

    /**
     * Holds the result of the last successful status read and stays LOCK_STATE_UNKNOWN until one
     * succeeds.
     */
    protected LOCK_CLOSE_STATE _deviceLockCloseState;
    protected boolean _deviceLockIsUnsecureState;
    /**
     * Changes only when config data longer than 14 bytes is read; setAutoCloseFlag does not update
     * it.
     */
    protected boolean _autoCloseEnabled = false;
    /**
     * waitForLockStatus captures this listener when it starts, so replacing it later does not
     * affect a wait already running.
     */
    protected OpenCloseCallback _deviceOpenCloseCallback;

    /**
     * The no-argument path runs init(), which registers the config callback that tracks the
     * auto-close bit.
     */
    public PiDeviceLock() {
        super();
        init();
    }

    /**
     * The device path runs init(btDevice), which also clears the unsecure flag and derives the
     * type string from the device.
     */
    public PiDeviceLock(BtDevice btDevice) {
        super();
        init(btDevice);
    }

    @Override
    public void init() {
        super.init();
        synchronized (this) {
            _deviceLockCloseState = LOCK_CLOSE_STATE.LOCK_STATE_UNKNOWN;
            _deviceOpenCloseCallback = null;
            // Reads bit 0x40 of config byte 14. For example, 0x45 & 0x40 = 0x40 enables auto
            // close, while 0x05 disables it. Config data of 14 bytes or fewer leaves the flag
            // unchanged.
            setDeviceConfigReadedCallback(device -> {
                if(device._deviceConfigData!=null) {
                    if(device._deviceConfigData.length>14) {
                        _autoCloseEnabled = (device._deviceConfigData[14] & autoCloseEnabledMask) != 0;
                    }
                }
            });
        }
    }

    @Override
    public void init(BtDevice btDevice) {
        super.init(btDevice);
        synchronized (this) {
            _deviceLockCloseState = LOCK_CLOSE_STATE.LOCK_STATE_UNKNOWN;
            _deviceLockIsUnsecureState = false;
            _deviceOpenCloseCallback = null;
            updateDeviceTypeString();
        }
    }

    /**
     * Static factory function to create a bluetooth-device from an bluetooth-address.
     */
    public static PiDevice fromBluetoothAddress(String bluetoothAddress)
    {
        // Sets _btDevice directly, so no type string is derived here; syncDevice fills it in later
        // while it is still null.
        PiDeviceLock device = new PiDeviceLock();
        device._btDevice = BtDevice.fromBtAddress(bluetoothAddress);

        return device;
    }

    /**
     * Type number 0x0301 maps to the bike lock and 0x0302 to the smart lock. Any other number, or
     * a missing device (type 0), leaves _deviceTypeString as it was.
     */
    private void updateDeviceTypeString() {
        int type = 0;
        if(_btDevice!=null)
            type = _btDevice.getTypeNumber();

        switch(type) {
            case 0x0301:
                _deviceTypeString = DEVICE_TYPE_PI_BIKE_LOCK;
                break;
            case 0x0302:
                _deviceTypeString = DEVICE_TYPE_PI_SMART_LOCK;
                break;
        }
    }


    /**
     * One-shot timeout for a lock wait. A non-null timer means the wait is still active, and
     * stop() clears it, which the polling loop reads as the wait being over.
     */
    protected class LockCheckTimerTask extends TimerTask {
        final ActionResultCallback cbDone;
        final int seconds;
        Timer timer;

        public LockCheckTimerTask(final int seconds, final ActionResultCallback cbDone) {
            super();

            this.cbDone = cbDone;
            this.seconds = seconds;
            this.timer = null;
        }

        public void start() {
            synchronized (this) {
                try {
                    this.timer = new Timer();
                    // Converts the delay to milliseconds, so 23 becomes 23000. If scheduling
                    // throws, timer stays null and the wait counts as finished at once, so no OK
                    // is ever reported.
                    this.timer.schedule(LockCheckTimerTask.this, this.seconds * 1000);
                } catch (Exception e) {
                    this.timer = null;
                }
            }
        }

        /**
         * run and actionDone both call this before notifying, so timer is already null when cbDone
         * runs.
         */
        public void stop() {
            synchronized (this) {
                try {
                    if (this.timer != null)
                        this.timer.cancel();
                } catch (Exception e) {
                    // ignore
                }
                this.timer = null;
            }
        }

        /**
         * Runs on the Timer's own thread rather than the main thread, so the TIMEOUT callback
         * arrives there.
         */
        @Override
        public void run() {
            stop();
            if (cbDone != null)
                cbDone.onActionDone(ACTION_STATE.ACTION_STATE_TIMEOUT, "Timeout");
        }

        public void actionDone(final ACTION_STATE action_state, final String stateText) {
            stop();
            if(cbDone!=null)
                cbDone.onActionDone(action_state, stateText);
        }
    }

    /**
     * Starts the timeout and issues the first status read. Each answer either finishes the wait or
     * posts another read, until the expected state appears or the timer clears.
     */
    private void waitForLockStatus(final LOCK_CLOSE_STATE lockStateToWaitFor, final int timeoutInSeconds, final ActionResultCallback callback) {
        final LockCheckTimerTask timerTask = new LockCheckTimerTask(timeoutInSeconds, callback);
        timerTask.start();

        final OpenCloseCallback cbOpenClose = _deviceOpenCloseCallback;

        updateLockState(new OpenCloseCallback() {

            @Override
            public void onStatusChanged(final ACTION_STATE action_state, final String stateText, final LOCK_CLOSE_STATE lock_state) {
                // After a timeout (timer cleared) a late state is not reported.
                if (action_state == ACTION_STATE.ACTION_STATE_OK && lockStateToWaitFor == lock_state && timerTask.timer != null) {
                    // Stopping first clears timer, so the timeout task cannot also report on this
                    // wait.
                    timerTask.stop();
                    if (cbOpenClose != null)
                        cbOpenClose.onStatusChanged(ACTION_STATE.ACTION_STATE_OK, "ok", lock_state);
                    if (callback != null)
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");
                } else {
                    // poll again until the expected state is reached or the timer expired
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // Re-checked inside the posted runnable so polling ends on timeout or
                        // disconnect. After a disconnect, only the timer still reports, with
                        // TIMEOUT.
                        if (timerTask.timer != null && isConnected())
                            updateLockState(this);
                    });
                }
            }
        });
    }


    /**
     * A missing or disconnected device, or a missing control characteristic, reports DEVICE_ERROR
     * at once and sends nothing.
     */
    protected void writeLockStatus(final int open_close_command, final int timeoutInSeconds, final ActionResultCallback callback) {
        if(_btDevice==null || !_btDevice.isConnected()) {
            if(callback!=null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
            return;
        }

        final BluetoothGattCharacteristic characteristic = _btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_LOCK_CONTROL);

        if(characteristic==null) {
            if(callback!=null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device could not read.");
            return;
        }

        // Payload layout: byte 0 is the command and bytes 1-4 hold the current time in seconds as
        // an unsigned 32-bit value, least significant byte first. Command 2 with time 0x65000000
        // gives [02,00,00,00,65].
        byte[] bytes = new byte[5];
        bytes[0] = (byte)open_close_command;
        bytes[1] = 0x00;
        bytes[2] = 0x00;
        bytes[3] = 0x00;
        bytes[4] = 0x00;

        characteristic.setValue(bytes);

        int timestamp = (int)(System.currentTimeMillis() / 1000L);
        characteristic.setValue(timestamp, BluetoothGattCharacteristic.FORMAT_UINT32, 1);

        // The written value is the 5-byte array built above, taken from the characteristic.
        _btDevice.writeCharacteristicEncrypted(null, characteristic, characteristic.getValue(), (gatt, characteristic1, success) -> {
            if(success) {
                Log.i(TAG, "open/close command is send, waiting for lock.");

                final LOCK_CLOSE_STATE lockStateToWaitFor;
                if(open_close_command == LOCK_ACTION_OPEN || open_close_command == LOCK_ACTION_OPEN_WITH_AUTO_CLOSE )
                    lockStateToWaitFor = LOCK_CLOSE_STATE.LOCK_STATE_OPEN;
                else
                    lockStateToWaitFor = LOCK_CLOSE_STATE.LOCK_STATE_CLOSE;

                waitForLockStatus(lockStateToWaitFor, timeoutInSeconds, callback);
            }

            // The same callback gets COMMAND_SEND here and a later OK or TIMEOUT from the wait. A
            // failed write reports only DEVICE_ERROR and starts no wait.
            if(callback!=null) {
                if(success) {
                    callback.onActionDone(ACTION_STATE.ACTION_STATE_COMMAND_SEND, "ok");
                } else {
                    callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Write to Device failed.");
                }
            }
        });

    }

    /** open device-lock with default timeout of 23s */
    public void openLock(final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_OPEN, DEFAULT_CLOSE_LOCK_TIMEOUT, callback);
    }

    public void openLockWithTimeout(final int timeoutInSeconds, final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_OPEN, timeoutInSeconds, callback);
    }

    public void openLockWithAutoClose(final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_OPEN_WITH_AUTO_CLOSE, DEFAULT_CLOSE_LOCK_TIMEOUT, callback);
    }

    public void openLockWithAutoCloseAndTimeout(final int timeoutInSeconds, final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_OPEN_WITH_AUTO_CLOSE, timeoutInSeconds, callback);
    }

    public void closeLock(final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_CLOSE, DEFAULT_CLOSE_LOCK_TIMEOUT, callback);
    }

    public void closeLockWithTimeout(final int timeoutInSeconds, final ActionResultCallback callback) {
        writeLockStatus(LOCK_ACTION_CLOSE, timeoutInSeconds, callback);
    }



    /**
     * Returns the Lock-state as of the last call to syncDevice or updateLockState().
     * @return Open or Close state
     */
    public LOCK_CLOSE_STATE isLockOpen() {
        // Cached value; it stays UNKNOWN until a status read succeeds.
        return this._deviceLockCloseState;
    }

    /**
     * Taken from bit 0 of the second status byte at the last successful read.
     */
    public boolean isLockInUnsecureState()  { return this._deviceLockIsUnsecureState; }

    /**
     * Guarded by the same monitor that updateLockState and init use.
     */
    public void setOpenCloseCallback(OpenCloseCallback callback) {
        synchronized (this) {
            _deviceOpenCloseCallback = callback;
        }
    }

    /**
     * Read-modify-write of the inherited control characteristic, setting or clearing bit 0x40 of
     * byte 14. For example, setting turns 0x05 into 0x45 and clearing turns 0x45 into 0x05. Data
     * too short is written back unchanged. With no device the method returns without calling the
     * callback.
     */
    public void setAutoCloseFlag(final boolean enAutoClose, final ActionResultCallback callback) {
        if(_btDevice==null)
            return;

        _btDevice.modifyEncryptedCharacteristic(UUID_CHARACT_CONTROL, callback, data -> {
           if(data!=null) {
               if (data.length > 14) {
                   if(enAutoClose) {
                       byte b = data[14];
                       b |= autoCloseEnabledMask;
                       data[14] = b;
                   } else {
                       byte b = data[14];
                       b &= ~autoCloseEnabledMask;
                       data[14] = b;
                   }
               }
           }
            return data;
        });
    }

    public void enableAutoClose(final ActionResultCallback callback) {
        setAutoCloseFlag(true, callback);
    }

    public void disableAutoClose(final ActionResultCallback callback) {
        setAutoCloseFlag(false, callback);
    }

    /**
     * Reflects the last config read, not the last setAutoCloseFlag call.
     */
    public boolean isAutoCloseEnabled()  { return this._autoCloseEnabled; }


    /**
     * Will read the current open/close state of the lock from device.
     * For safety you MUST always check the lockstate before or while ride by periodically calling
     * this function. When unlocking with a geofence or any other automatic approach,
     * you may also set an automatic action, to lock again, if the device is in an unsecured state
     * or not moving for a specific time.
     */
    public void updateLockState(final OpenCloseCallback callback) {
        // Each early error reports LOCK_STATE_UNKNOWN and leaves the cached state untouched.
        if(_btDevice==null || !_btDevice.isConnected()) {
            if(callback!=null)
                callback.onStatusChanged(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.", LOCK_CLOSE_STATE.LOCK_STATE_UNKNOWN);
            return;
        }

        final BluetoothGattCharacteristic characteristic = _btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_LOCK_STATUS);

        if(characteristic==null) {
            if(callback!=null)
                callback.onStatusChanged(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device could not read.", LOCK_CLOSE_STATE.LOCK_STATE_UNKNOWN);
            return;
        }

        // Cached lock and unsecure state are updated with or without a callback.
        _btDevice.readCharacteristicEncrypted(null, characteristic, (gatt, characteristic1, success, data_bytes) -> {
            // Byte 0 equal to 0 means open and any other value means closed. For example,
            // [0x00,0x01] is open and unsecure, and [0x01] is closed and secure. An empty or
            // failed read reports an error without changing the cache.
            if(success && data_bytes!=null && data_bytes.length>0) {
                LOCK_CLOSE_STATE lockState;
                // Inside the lambda, this is the enclosing lock object, so this block shares the
                // monitor used by init and setOpenCloseCallback.
                synchronized (this) {
                    if(data_bytes.length>=2)
                        _deviceLockIsUnsecureState = (data_bytes[1] & 1) != 0;
                    else
                        _deviceLockIsUnsecureState = false;

                    if (data_bytes[0] == 0)
                        _deviceLockCloseState = LOCK_CLOSE_STATE.LOCK_STATE_OPEN;
                    else
                        _deviceLockCloseState = LOCK_CLOSE_STATE.LOCK_STATE_CLOSE;
                    // Copied while the lock is held, so the callback gets the state this read set
                    // even if another read follows.
                    lockState = _deviceLockCloseState;
                }

                if(callback!=null)
                    callback.onStatusChanged(ACTION_STATE.ACTION_STATE_OK, "ok", lockState);

            } else if(callback!=null) {
                callback.onStatusChanged(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Communication failed.", LOCK_CLOSE_STATE.LOCK_STATE_UNKNOWN);
            }
        });
    }

    /*
     * Call this from main thread to sync the device-info.
     *
     * @see com.pelmerio.pironexdeviceapi.PiDevice#syncDevice()
     */
    @Override
    public void syncDevice() {

        // Uses the registered listener; the cached lock state is updated even if none is set.
        updateLockState(_deviceOpenCloseCallback);

        // The lock status read is only started above; its result arrives asynchronously, possibly
        // after the base sync has run.
        super.syncDevice();

        synchronized (this) {
            // Fills the type string for devices created through fromBluetoothAddress, which skip
            // init(btDevice).
            if(_deviceTypeString==null)
                updateDeviceTypeString();
        }
    }



}
