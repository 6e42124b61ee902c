/*
 * Clears the static instances of the device, data and Bluetooth LE managers between Robolectric
 * tests so that each test builds them anew; resetForUser runs that reset and then sets up the Host
 * phone with its grants.
 */
package com.pelmerio.airgood;

import com.pelmerio.airgood.Manager.AppDataManager;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's singletons outlive a Robolectric test; each test starts without them and without the
 * connections (and their timers) of the test before.
 */
public final class Singletons {
    /**
     * A fresh start on a phone with Bluetooth and GPS on, whose user granted what the app asks.
     */
    public static void resetForUser() {
        reset();
        Host.phone();
        Host.grant();
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PiDeviceManager.class, "instance", null);
        Class<?> btLeManager = ReflectionHelpers.loadClass(Singletons.class.getClassLoader(), "com.pelmerio.pironexdeviceapi.BtLeManager");
        // disconnectAll runs while the manager can still reach its connections, so they are closed
        // before the instance is dropped.
        ReflectionHelpers.callStaticMethod(btLeManager, "disconnectAll");
        ReflectionHelpers.setStaticField(btLeManager, "instance", null);
        // The connections list is a static field of its own that dropping the instance leaves
        // untouched; it is emptied here, or the next test would start with the connections of this
        // one.
        ReflectionHelpers.<java.util.List<?>>getStaticField(btLeManager, "connections").clear();
    }
}
