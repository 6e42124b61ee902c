/*
 * Keeps the devices seen during a scan and the devices the app registered, and reports scan
 * results to one callback. findDevicesNextToMe starts the Bluetooth scan and a repeating reporter
 * on the main thread. Each advertisement goes through deviceFound, which creates or refreshes the
 * PiDevice for its address and then reports the full list. stopDeviceSearch drops the callback,
 * cancels the reporter and stops the scan. Both maps and the callback are guarded by the instance
 * monitor, and callbacks are only invoked after that monitor is released.
 */
package com.pelmerio.pironexdeviceapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.FileLoadCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the SDK: finds the devices nearby and keeps the registered ones.
 */
public class PiDeviceManager {

    /**
     * Receives the whole list of devices found so far, after each advertisement and every
     * REPORT_INTERVAL ms while searching, also when the list is empty.
     */
    public interface DevicesFoundCallback {
        void onDevicesFound(ACTION_STATE state, String message, List<PiDevice> devices);
    }

    /**
     * Period of the repeating report in ms, so a quiet search still receives the list every 1.5 s.
     */
    static final long REPORT_INTERVAL = 1500;

    private static PiDeviceManager instance;

    /**
     * Keyed by Bluetooth address; the linked map keeps insertion order, so reported lists name
     * devices in the order they were first seen.
     */
    private final Map<String, PiDevice> foundDevices = new LinkedHashMap<>();
    /**
     * Changed only by registerDeviceByObject and unRegisterDevice, and separate from the scan
     * results.
     */
    private final Map<String, PiDevice> registeredDevices = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServerManager serverManager = new ServerManager();
    private DevicesFoundCallback searchCallback;

    /**
     * Reposts itself after each run, so once posted it reports every REPORT_INTERVAL ms until
     * removeCallbacks cancels it; it runs on the main thread through handler.
     */
    private final Runnable reporter = new Runnable() {
        @Override
        public void run() {
            report();
            handler.postDelayed(this, REPORT_INTERVAL);
        }
    };

    /**
     * Creates the single instance lazily; synchronized so that two threads calling first cannot
     * create two.
     */
    public static synchronized PiDeviceManager getInstance() {
        if (instance == null)
            instance = new PiDeviceManager();
        return instance;
    }

    public void initDeviceManager(Activity activity) {
        BtLeManager.init(activity);
    }

    /**
     * Searches for devices nearby until stopDeviceSearch; the callback replaces that of an earlier
     * search.
     */
    public void findDevicesNextToMe(DevicesFoundCallback callback) {
        // Set under the monitor because report reads it under the same lock.
        synchronized (this) {
            searchCallback = callback;
        }
        // Removing first keeps a repeated call from leaving two reporters posted, which would
        // double the report rate.
        handler.removeCallbacks(reporter);
        handler.postDelayed(reporter, REPORT_INTERVAL);

        BtLeManager m = BtLeManager.sharedManager();
        // If the scanner is missing or refuses to start, the search is torn down; the local
        // callback is used because stopDeviceSearch has just cleared the field.
        if (m == null || !m.startScan(this::deviceFound)) {
            stopDeviceSearch();
            if (callback != null)
                callback.onDevicesFound(ACTION_STATE.ACTION_STATE_BLUETOOTH_OFF, "Bluetooth is off.", new ArrayList<>());
        }
    }

    private void deviceFound(BtDevice btDevice) {
        PiDevice device;
        boolean known;
        // Lookup and insert happen in one locked block, so two advertisements of a new address
        // cannot both create a device.
        synchronized (this) {
            device = foundDevices.get(btDevice.getAddress());
            known = device != null;
            if (!known) {
                device = PiDevice.fromBtDevice(btDevice);
                foundDevices.put(btDevice.getAddress(), device);
            }
        }
        // Only a device already known is updated and told it was refreshed, since a new one was
        // just built from this advertisement; both calls run with the monitor released.
        if (known) {
            device.updateWithBtDevice(btDevice);
            device.invokeDeviceRefreshedCallback();
        }
        // Reports on every advertisement as well, so while devices advertise, reports come more
        // often than REPORT_INTERVAL.
        report();
    }

    private void report() {
        DevicesFoundCallback callback;
        List<PiDevice> devices;
        // Takes the callback and a copy of the values together, so the receiver gets a list it can
        // keep while the map goes on changing.
        synchronized (this) {
            callback = searchCallback;
            devices = new ArrayList<>(foundDevices.values());
        }
        if (callback != null)
            callback.onDevicesFound(ACTION_STATE.ACTION_STATE_OK, "ok", devices);
    }

    public void stopDeviceSearch() {
        synchronized (this) {
            // Cleared first, so a reporter run that races with the stop finds no callback.
            searchCallback = null;
        }
        handler.removeCallbacks(reporter);
        BtLeManager m = BtLeManager.sharedManager();
        if (m != null)
            m.stopScan();
    }

    /**
     * Forgets scan results only; a device seen again is built anew as a new object, and registered
     * devices stay.
     */
    public synchronized void clearDeviceList() {
        foundDevices.clear();
    }

    public synchronized void registerDeviceByObject(PiDevice device) {
        // Keyed by the device's address as returned; registering again under the same address
        // replaces the earlier object.
        registeredDevices.put(device.getBluetoothAddress(), device);
    }

    public synchronized void unRegisterDevice(PiDevice device) {
        registeredDevices.remove(device.getBluetoothAddress());
    }

    public synchronized PiDevice getDeviceByAddress(String address) {
        // Upper-cases the query, so ab12 looks up AB12 and matches only keys stored in upper case;
        // a null address looks up the null key.
        return registeredDevices.get(address == null ? null : address.toUpperCase());
    }

    void sendNewSaltToServer(String salt, ActionResultCallback callback) {
        serverManager.sendNewSaltToServer(salt, callback);
    }

    /**
     * Fetches the file off the main thread; the callback runs on the main thread.
     */
    public static void downloadFile(String url, FileLoadCallback callback) {
        // Goes through the singleton's ServerManager, creating the manager if needed.
        getInstance().serverManager.loadUrl(url, callback);
    }

    /**
     * Points a portal address at the base that the system property portal.url names, e.g.
     * http://127.0.0.1:8080; without the property the address stays as it is.
     */
    public static String portalUrl(String url) {
        String base = System.getProperty("portal.url");
        if (base == null || base.isEmpty())
            return url;
        return base.replaceAll("/+$", "") + url.replaceFirst("^[a-z]+://[^/]+", "");
    }
}
