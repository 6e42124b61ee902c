/*
 * Keeps the update-mode peripherals found by a BLE scan, keyed by address in the order they were
 * found, and the one the user selected. Scan results pass a service UUID check, add a new
 * FotaPeripheral once per address and notify listeners; a broadcast receiver passes Bluetooth on
 * and off on to them. The map, the selection and the scanning flag are guarded by the object's
 * lock, and listeners are called outside it on a copy of the list.
 */
package com.pelmerio.airgood.Util.Fota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for lights in their update mode: they advertise the update service.
 */
public class FotaPeripheralManagerImpl implements FotaPeripheralManager {

    private final Context context;
    private final List<FotaPeripheralManagerListener> listeners = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the order of discovery, which peripherals() returns; keying by device
     * address lists each light once.
     */
    private final Map<String, FotaPeripheral> peripherals = new LinkedHashMap<>();
    private FotaPeripheral selected;
    /**
     * Stops startScan from starting a second scan with the same callback and stopScan from
     * stopping one that isn't running.
     */
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only advertisements that list the update service UUID count; records without service
            // UUIDs are ignored.
            if (result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null
                    || !result.getScanRecord().getServiceUuids().contains(new ParcelUuid(FotaPeripheral.UUID_SERVICE_FOTA)))
                return;
            synchronized (FotaPeripheralManagerImpl.this) {
                // A device already in the map is not replaced and listeners are not told again, so
                // repeated advertisements cause no updates.
                if (peripherals.containsKey(result.getDevice().getAddress()))
                    return;
                peripherals.put(result.getDevice().getAddress(), new FotaPeripheral(context, result.getDevice()));
            }
            // The loop runs over a copy, so a listener that adds a listener during the call
            // doesn't disturb the iteration.
            for (FotaPeripheralManagerListener listener : new ArrayList<>(listeners))
                listener.onPeripheralsListUpdated();
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives ERROR, which matches neither branch; the turning-on and
            // turning-off states are ignored too.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            for (FotaPeripheralManagerListener listener : new ArrayList<>(listeners)) {
                if (state == BluetoothAdapter.STATE_ON)
                    listener.onBluetoothEnabled();
                else if (state == BluetoothAdapter.STATE_OFF)
                    listener.onBluetoothDisabled();
            }
        }
    };

    public FotaPeripheralManagerImpl(Context context) {
        // The application context is kept and registers the receiver, so the registration is tied
        // to the application rather than to an activity.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private BluetoothAdapter getAdapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public void addListener(FotaPeripheralManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Does nothing while already scanning or when Bluetooth is missing or off; the flag is set
     * before the scanner call.
     */
    @Override
    public synchronized void startScan() {
        BluetoothAdapter adapter = getAdapter();
        if (scanning || adapter == null || !adapter.isEnabled())
            return;
        scanning = true;
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    /**
     * The flag is cleared even when the scanner is gone, as it is when Bluetooth is off, so a
     * later startScan can run again.
     */
    @Override
    public synchronized void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        if (!scanning || adapter == null)
            return;
        scanning = false;
        if (adapter.getBluetoothLeScanner() != null)
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    @Override
    public synchronized List<FotaPeripheral> peripherals() {
        // Returns a copy, so callers can iterate while scan results add peripherals.
        return new ArrayList<>(peripherals.values());
    }

    @Override
    public synchronized void clearPeripherals() {
        // Listeners are not told of the clear; a device cleared here is added and announced again
        // at its next advertisement.
        peripherals.clear();
    }

    @Override
    public synchronized FotaPeripheral getSelected() {
        return selected;
    }

    /**
     * Listeners get selectedChanging with the old peripheral before the field changes and
     * selectedChanged with the new one after, both outside the lock; setting the same peripheral
     * again still fires both.
     */
    @Override
    public void setSelected(FotaPeripheral peripheral) {
        FotaPeripheral old;
        synchronized (this) {
            old = selected;
        }
        for (FotaPeripheralManagerListener listener : new ArrayList<>(listeners))
            listener.selectedChanging(old);
        synchronized (this) {
            selected = peripheral;
        }
        for (FotaPeripheralManagerListener listener : new ArrayList<>(listeners))
            listener.selectedChanged(peripheral);
    }
}
