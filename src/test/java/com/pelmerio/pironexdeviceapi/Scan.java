/*
 * Inits the device manager with a Robolectric activity and runs one-second searches. nearby keeps
 * only the latest device list from the search callback and stops the search before returning, and
 * find picks one device from that list by exact address. init must run before nearby or find in
 * each test.
 */
package com.pelmerio.pironexdeviceapi;

import android.app.Activity;

import com.pelmerio.airgood.Host;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * What a caller of the SDK does first: init the manager, then search for the devices nearby.
 */
final class Scan {
    static void init() {
        PiDeviceManager.getInstance().initDeviceManager(Robolectric.setupActivity(Activity.class));
    }

    /** The devices found in one second of searching. */
    static List<PiDevice> nearby() {
        List<PiDevice> found = new ArrayList<>();
        PiDeviceManager.getInstance().findDevicesNextToMe((state, message, devices) -> {
            // Each callback brings the full list, so the earlier one is replaced rather than added
            // to.
            found.clear();
            found.addAll(devices);
        });
        Host.settle(1000);
        // The search stops before the list is handed back, so later tests do not run a search left
        // over from this one.
        PiDeviceManager.getInstance().stopDeviceSearch();
        return found;
    }

    static PiDevice find(String address) {
        for (PiDevice device : nearby())
            if (device.getBluetoothAddress().equals(address))
                return device;
        return null;
    }
}
