package com.pelmerio.airgood;

import com.pelmerio.airgood.Manager.AppDataManager;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's singletons outlive a Robolectric test; each test starts without them.
 */
public final class Singletons {
    public static void reset() {
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppDataManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PiDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Singletons.class.getClassLoader(), "com.pelmerio.pironexdeviceapi.BtLeManager"), "instance", null);
    }
}
