/*
 * A process-wide singleton made by init holds the scan callback, the devices seen while scanning
 * and one queue of GATT operations shared by all connections. Advertisements that carry our
 * manufacturer data become BtDevice objects. connect opens a GATT for a BtDevice, and its
 * GattCallback drives the device through discovery, reads, writes and notifications. Reads, writes
 * and descriptor writes are queued as GattOperation objects and started one at a time by drain;
 * each GATT answer ends the running one through complete and finish, which starts the next. A
 * static list of PiDevice objects caps the connections held at MAX_CONNECTIONS.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicReadCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicWriteCallback;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth LE layer: scans for the devices, connects them and runs their GATT operations one
 * at a time.
 *
 * A device advertises manufacturer specific data under MANUFACTURER_ID that starts with its type
 * major and minor byte; what follows is the device's own (see PiDeviceSmartLight).
 */
class BtLeManager {

    /**
     * Called once per matching advertisement, so the same device arrives again with every
     * advertisement it sends.
     */
    interface BtDeviceFoundCallback {
        void onDeviceFound(BtDevice device);
    }

    /**
     * The company id in manufacturerData is read little-endian and compared with this value.
     */
    static final int MANUFACTURER_ID = 0xFFFF;
    /**
     * Devices that may be connected at the same time.
     */
    static final int MAX_CONNECTIONS = 4;

    private static final String TAG = "BtLeManager";
    /**
     * The standard client characteristic configuration descriptor, which is written to switch
     * notifications on.
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BtLeManager instance;
    /**
     * Static and locked on itself, apart from the manager's lock, so tryConnecting and
     * setDisconnected work without an instance.
     */
    private static final List<PiDevice> connections = new ArrayList<>();

    private final Context context;
    /**
     * BluetoothDevice objects from scan results, keyed by upper-cased address, so connect can
     * reuse them instead of asking the adapter.
     */
    private final Map<String, BluetoothDevice> seenDevices = new HashMap<>();
    private ScanCallback scanCallback;
    /**
     * Set by setConnected to the GATT of the device that finished connecting last; disconnect
     * clears it only when it is that device's GATT.
     */
    private BluetoothGatt gattConnected;

    /**
     * queue, current and draining are all guarded by the queue's lock; current is the one
     * operation started and not yet finished, across all devices.
     */
    private final ArrayDeque<GattOperation> queue = new ArrayDeque<>();
    private GattOperation current;
    private boolean draining = false;

    private BtLeManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call creates the manager; later calls, even with another context, change
     * nothing.
     */
    static synchronized void init(Context context) {
        if (instance == null)
            instance = new BtLeManager(context.getApplicationContext());
    }

    /**
     * Null until PiDeviceManager.initDeviceManager ran.
     */
    static synchronized BtLeManager sharedManager() {
        return instance;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system offers no Bluetooth service.
        return bm == null ? null : bm.getAdapter();
    }

    // SCAN

    /**
     * Starts a scan; each advertisement of one of our devices becomes a BtDevice.
     *
     * @return false when Bluetooth is off or can't scan
     */
    boolean startScan(BtDeviceFoundCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        // Returns false without touching a running scan when the adapter is missing or off or has
        // no LE scanner.
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null)
            return false;
        // A running scan is stopped first, so only one callback is ever active and stopScan stops
        // the right one.
        stopScan();
        ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BtDevice device = fromScanResult(result);
                if (device != null)
                    callback.onDeviceFound(device);
            }
        };
        synchronized (this) {
            scanCallback = scan;
        }
        try {
            // No filters are given, so every advertisement is reported and fromScanResult does the
            // matching; SCAN_MODE_LOW_LATENCY scans with the highest duty cycle. Without scan
            // permission the scanner throws SecurityException.
            adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan);
            return true;
        } catch (SecurityException e) {
            PiLog.error(TAG, "Scan not permitted: " + e.getMessage());
            return false;
        }
    }

    void stopScan() {
        ScanCallback scan;
        synchronized (this) {
            // The callback is taken and cleared under the lock, so two stopScan calls don't both
            // stop it.
            scan = scanCallback;
            scanCallback = null;
        }
        BluetoothAdapter adapter = getAdapter();
        if (scan == null || adapter == null)
            return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Scanner errors are only logged; the callback is already cleared either way.
        try {
            if (scanner != null)
                scanner.stopScan(scan);
        } catch (Exception e) {
            PiLog.warning(TAG, "Stop scan failed: " + e.getMessage());
        }
    }

    private BtDevice fromScanResult(ScanResult result) {
        if (result.getScanRecord() == null)
            return null;
        byte[] advertisement = result.getScanRecord().getBytes();
        byte[] data = manufacturerData(advertisement);
        // At least the type major and minor bytes are needed; a shorter payload is not taken as
        // one of our devices.
        if (data == null || data.length < 2)
            return null;
        String address = result.getDevice().getAddress();
        synchronized (this) {
            // The scanned BluetoothDevice is remembered for connect under its upper-cased address.
            seenDevices.put(address.toUpperCase(), result.getDevice());
        }
        // Masking with 0xff keeps the type bytes in 0..255, so a byte 0x80 gives 128 rather than
        // -128.
        BtDevice device = BtDevice.fromPeripheral(null, address, data[0] & 0xff, data[1] & 0xff, result.getRssi());
        device.setName(result.getScanRecord().getDeviceName());
        device.setAdvertisementData(advertisement);
        device.setManufactureData(data);
        return device;
    }

    /**
     * Finds our manufacturer specific data in a raw advertisement and returns it without the
     * company id, or null.
     */
    static byte[] manufacturerData(byte[] advertisement) {
        // A null record gives null.
        if (advertisement == null)
            return null;
        int pos = 0;
        // Each structure is a length byte followed by that many bytes of type and data, so the
        // next one starts at pos + length + 1.
        while (pos + 1 < advertisement.length) {
            int length = advertisement[pos] & 0xff;
            // A zero length ends the used part of the record, and a structure that would run past
            // the end stops the parse.
            if (length == 0 || pos + length >= advertisement.length)
                break;
            int type = advertisement[pos + 1] & 0xff;
            // Type 0xFF is manufacturer specific data; a length of at least 3 covers the type byte
            // and the two-byte company id.
            if (type == 0xff && length >= 3) {
                // Low byte first: the bytes 0x34 0x12 give the company id 0x1234.
                int company = (advertisement[pos + 2] & 0xff) | ((advertisement[pos + 3] & 0xff) << 8);
                // For the record 05 FF FF FF 01 02, pos is 0 and length is 5: the id is 0xFFFF and
                // the result is the 5 - 3 = 2 bytes 01 02 from index 4.
                if (company == MANUFACTURER_ID)
                    return PiTools.copyData(new byte[length - 3], 0, advertisement, pos + 4, length - 3);
            }
            pos += length + 1;
        }
        return null;
    }

    // CONNECTION

    void connect(BtDevice btDevice) {
        // Prefers the BluetoothDevice remembered from the scan and otherwise asks the adapter for
        // it by address.
        BluetoothAdapter adapter = getAdapter();
        BluetoothDevice device;
        synchronized (this) {
            device = seenDevices.get(btDevice.getAddress());
        }
        BluetoothGatt gatt = null;
        try {
            if (device == null && adapter != null)
                device = adapter.getRemoteDevice(btDevice.getAddress());
            if (device != null && adapter != null && adapter.isEnabled()) {
                btDevice.setState(BtDevice.DEVICE_STATE.CONNECTING);
                // The state is CONNECTING before connectGatt, so a disconnect during the attempt
                // is reported as a failed connect by onConnectionStateChange; autoConnect is
                // false.
                gatt = device.connectGatt(context, false, new GattCallback(btDevice), BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            PiLog.error(TAG, "Connect failed: " + e.getMessage());
        }
        // A missing adapter or device, Bluetooth off or an exception all end in DISCONNECTED and a
        // didConnect with ACTION_STATE_BLUETOOTH_OFF.
        if (gatt == null) {
            btDevice.setState(BtDevice.DEVICE_STATE.DISCONNECTED);
            btDevice.didConnect(ACTION_STATE.ACTION_STATE_BLUETOOTH_OFF, "Bluetooth is not available.");
        } else {
            // The GATT is stored at once, so disconnect can close an attempt that is still in
            // progress.
            btDevice.setGatt(gatt);
        }
    }

    void disconnect(BtDevice btDevice) {
        BluetoothGatt gatt = btDevice.getGatt();
        // The state goes to DISCONNECTED first, so a disconnect callback that still arrives
        // doesn't report a failed connect.
        btDevice.setState(BtDevice.DEVICE_STATE.DISCONNECTED);
        if (gatt == null)
            return;
        try {
            gatt.disconnect();
            gatt.close();
        } catch (Exception e) {
            PiLog.warning(TAG, "Disconnect failed: " + e.getMessage());
        }
        // A closed gatt is not used again: later operations fail at once.
        btDevice.setGatt(null);
        // After close no callback will finish this GATT's operations, so the running and queued
        // ones are failed here.
        failOperations(gatt);
        synchronized (this) {
            // Cleared only when it is this GATT, so disconnecting another device leaves it in
            // place.
            if (gattConnected == gatt)
                gattConnected = null;
        }
    }

    /**
     * The GATT of the device that connected last.
     */
    synchronized BluetoothGatt getGattConnected() {
        return gattConnected;
    }

    /**
     * Reserves a connection for the device.
     *
     * @return false when MAX_CONNECTIONS other devices hold one
     */
    static boolean tryConnecting(PiDevice device) {
        // A device that already holds a slot gets true without taking another; with 4 other
        // devices in the list, a new one gets false.
        synchronized (connections) {
            if (connections.contains(device))
                return true;
            if (connections.size() >= MAX_CONNECTIONS)
                return false;
            connections.add(device);
            return true;
        }
    }

    /**
     * Adds the device even past MAX_CONNECTIONS when it hadn't reserved a slot, then records its
     * GATT as gattConnected if the manager exists.
     */
    static void setConnected(PiDevice device) {
        synchronized (connections) {
            if (!connections.contains(device))
                connections.add(device);
        }
        BtLeManager m = sharedManager();
        if (m != null && device._btDevice != null) {
            synchronized (m) {
                m.gattConnected = device._btDevice.getGatt();
            }
        }
    }

    /**
     * Frees the device's slot; for a device without one nothing changes.
     */
    static void setDisconnected(PiDevice device) {
        synchronized (connections) {
            connections.remove(device);
        }
    }

    /**
     * Works on a copy, so the list can change while each device disconnects.
     */
    static void disconnectAll() {
        List<PiDevice> all;
        synchronized (connections) {
            all = new ArrayList<>(connections);
        }
        for (PiDevice device : all)
            device.disconnect();
    }

    private class GattCallback extends BluetoothGattCallback {
        private final BtDevice btDevice;

        GattCallback(BtDevice btDevice) {
            this.btDevice = btDevice;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful connect goes on to discovery; the GATT is stored again because
            // this callback can come before connect stores it.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                btDevice.setGatt(gatt);
                // When discoverServices returns false no discovery callback follows, so the
                // connect is reported as failed here.
                if (!gatt.discoverServices())
                    btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Service discovery failed.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before the state is overwritten: a drop while still CONNECTING is a failed
                // connect, not the loss of a connection.
                boolean wasConnecting = btDevice.isInState(BtDevice.DEVICE_STATE.CONNECTING);
                btDevice.setState(BtDevice.DEVICE_STATE.DISCONNECTED);
                // Pending operations are failed before close, since no callback will finish them
                // afterwards.
                failOperations(gatt);
                gatt.close();
                // The device's GATT is cleared only if it still holds this one, so a newer
                // connection on the same device is kept.
                if (btDevice.getGatt() == gatt)
                    btDevice.setGatt(null);
                // didDisconnect is always called; didConnect follows with an error only for a
                // failed attempt.
                btDevice.didDisconnect();
                if (wasConnecting)
                    btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Connection failed (" + status + ").");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is reported to the device as a failed connect.
            if (status == BluetoothGatt.GATT_SUCCESS)
                btDevice.servicesDiscovered(gatt);
            else
                btDevice.didConnect(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Service discovery failed.");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads, writes and descriptor writes all end the running queued operation with their
            // status.
            complete(gatt, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            complete(gatt, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            complete(gatt, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications bypass the queue and reach the device as a successful read with
            // decrypt set and no callback or context.
            btDevice.didReadCharacteristic(characteristic, true, null, true, null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI reads that fail are dropped.
            if (status == BluetoothGatt.GATT_SUCCESS)
                btDevice.updateRssi(rssi);
        }
    }

    // GATT OPERATIONS

    private abstract static class GattOperation {
        /**
         * complete only accepts a callback from this same GATT.
         */
        final BluetoothGatt gatt;

        GattOperation(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * @return false if the operation could not be started
         */
        abstract boolean start();

        /**
         * Reports the outcome to the requester; success false also covers an operation that never
         * started or whose GATT went away.
         */
        abstract void finish(boolean success);
    }

    void readCharacteristicFromDevice(BtDevice device, Object context, BluetoothGattCharacteristic ch, CharacteristicReadCallback cb, boolean decrypt) {
        // The device's GATT is read when the call is made; a device without one fails at once in
        // enqueue.
        enqueue(new GattOperation(device.getGatt()) {
            @Override
            boolean start() {
                return gatt.readCharacteristic(ch);
            }

            @Override
            void finish(boolean success) {
                // The success flag, callback, decrypt flag and caller context go on to the device.
                device.didReadCharacteristic(ch, success, cb, decrypt, context);
            }
        });
    }

    void writeCharacteristicToDevice(BtDevice device, Object context, BluetoothGattCharacteristic ch, byte[] data, CharacteristicWriteCallback cb) {
        enqueue(new GattOperation(device.getGatt()) {
            @Override
            boolean start() {
                // The value is set when the write starts rather than when it is queued, so two
                // queued writes to the same characteristic each send their own data.
                ch.setValue(data);
                return gatt.writeCharacteristic(ch);
            }

            @Override
            void finish(boolean success) {
                BtDevice.didWriteCharacteristic(ch, success, cb, context);
            }
        });
    }

    /**
     * Subscribes to the notifications of the characteristic; they reach the device's notification
     * callback.
     */
    void notificationFromDevice(BtDevice device, BluetoothGattCharacteristic ch) {
        // Local notification is switched on at once, outside the queue; only the descriptor write
        // waits its turn.
        BluetoothGatt gatt = device.getGatt();
        if (!gatt.setCharacteristicNotification(ch, true))
            PiLog.warning(TAG, "Notification not enabled for " + ch.getUuid());
        BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_CLIENT_CONFIG);
        // Without the configuration descriptor nothing is queued, and only the local setting is
        // made.
        if (descriptor == null)
            return;
        enqueue(new GattOperation(gatt) {
            @Override
            boolean start() {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            // The descriptor write's result is not passed on.
            @Override
            void finish(boolean success) {
            }
        });
    }

    private void enqueue(GattOperation operation) {
        // An operation without a GATT fails at once and never enters the queue.
        if (operation.gatt == null) {
            operation.finish(false);
            return;
        }
        synchronized (queue) {
            queue.add(operation);
        }
        drain();
    }

    /**
     * Starts queued operations while none is running. An answer that comes within start() is
     * handled by the loop, not by recursion.
     */
    private void drain() {
        // Only one loop runs at a time; a drain that starts while another is running returns, and
        // the running loop starts whatever was queued.
        synchronized (queue) {
            if (draining)
                return;
            draining = true;
        }
        while (true) {
            GattOperation operation;
            synchronized (queue) {
                // The loop stops when an operation is in flight, because its answer calls finish,
                // which drains again, or when the queue is empty; draining is cleared under the
                // same lock, so an operation added meanwhile isn't missed.
                if (current != null || queue.isEmpty()) {
                    draining = false;
                    return;
                }
                operation = queue.poll();
                current = operation;
            }
            boolean started;
            try {
                // A start that returns false or throws finishes as failed, and the loop goes on
                // with the next operation.
                started = operation.start();
            } catch (Exception e) {
                started = false;
            }
            if (!started)
                finish(operation, false);
        }
    }

    /**
     * Ignored when nothing is running or the answer comes from another GATT than the running
     * operation's.
     */
    private void complete(BluetoothGatt gatt, boolean success) {
        GattOperation operation;
        synchronized (queue) {
            operation = current;
        }
        if (operation != null && operation.gatt == gatt)
            finish(operation, success);
    }

    private void finish(GattOperation operation, boolean success) {
        synchronized (queue) {
            // Only the running operation can be finished, so a second outcome for it, from
            // failOperations and a callback, is dropped.
            if (current != operation)
                return;
            current = null;
        }
        // The requester is told outside the lock and before the next operation starts, so its
        // callback can queue more work.
        operation.finish(success);
        drain();
    }

    /**
     * Ends the running and the queued operations of a GATT that went away, as failed.
     */
    private void failOperations(BluetoothGatt gatt) {
        // Queued operations of the GATT are taken out under the lock first; then the running one
        // is finished, which starts the next one for other devices, and last the removed ones are
        // told they failed.
        List<GattOperation> failed = new ArrayList<>();
        synchronized (queue) {
            for (Iterator<GattOperation> it = queue.iterator(); it.hasNext(); ) {
                GattOperation operation = it.next();
                if (operation.gatt == gatt) {
                    failed.add(operation);
                    it.remove();
                }
            }
        }
        GattOperation running;
        synchronized (queue) {
            running = current;
        }
        if (running != null && running.gatt == gatt)
            finish(running, false);
        for (GattOperation operation : failed)
            operation.finish(false);
    }
}
