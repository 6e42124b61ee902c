/*
 * Drives the device SDK through PiDeviceManager against two Light objects put on the air together:
 * scanning and the data it reports, connecting and syncing, control commands, renaming,
 * registration, and raw characteristic access. Each test resets as a user, sets the airGood2
 * light's CO2 reading, places both lights in an Air and inits the manager through Scan. tearDown
 * disconnects every connection so none carries over. find runs a one-second scan, and connected
 * adds a connect that must first report OK.
 */
package com.pelmerio.pironexdeviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.pelmerio.airgood.Host;
import com.pelmerio.airgood.Singletons;
import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.DeviceChargerState;
import com.pelmerio.pironexdeviceapi.Constants.DeviceChargerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Air;
import standin.Light;

/**
 * Jobs 10 to 13, 15 and 16 through PiDeviceManager and PiDevice, on stand-in lights.
 */
@RunWith(RobolectricTestRunner.class)
public class LightSdkTest {

    /**
     * Built with the plain constructor; its scan data carries -1 as the CO2 value, unlike
     * airGood2.
     */
    private final Light classic = new Light("C0:11:22:33:44:01", "piSmartLight");
    /**
     * Light.airGood2 gives a light whose scan data reports the AirGood2 board type, the CO2 value
     * set in setUp, and firmware 1.7.0.
     */
    private final Light airGood2 = Light.airGood2("C0:11:22:33:44:02", "Office");
    /**
     * Holds the list from the latest scan; each call to find replaces it.
     */
    private List<PiDevice> found = new ArrayList<>();
    /**
     * Action results in the order they arrive; connected removes the connect result, so a test's
     * own calls start at index 0.
     */
    private final List<ACTION_STATE> results = new ArrayList<>();

    @Before
    public void setUp() {
        Singletons.resetForUser();
        airGood2.co2 = 812;
        new Air(classic, airGood2);
        Scan.init();
    }

    @After
    public void tearDown() {
        BtLeManager.disconnectAll();
    }

    /**
     * Each call runs a full one-second scan and returns the device whose address matches exactly,
     * case included, or null when the light was not reported.
     */
    private PiDevice find(Light light) {
        found = Scan.nearby();
        for (PiDevice device : found)
            if (device.getBluetoothAddress().equals(light.address))
                return device;
        return null;
    }

    /**
     * If the light was not found this throws on the null device; otherwise it connects, settles,
     * and fails unless the first result is OK.
     */
    private PiDevice connected(Light light) {
        PiDevice device = find(light);
        device.connect((state, message) -> results.add(state));
        Host.settle(100);
        assertEquals(ACTION_STATE.ACTION_STATE_OK, results.remove(0));
        return device;
    }

    @Test
    public void findStopAndClear() {
        PiDevice device = find(airGood2);
        // Both lights are on the air, so the scan lists two devices.
        assertEquals(2, found.size());
        assertEquals("piSmart-Light", device.getDeviceType());
        assertEquals("Office", device.getName());
        assertEquals(-60, device.getRssi());
        PiDeviceSmartLight.PiDeviceSmartLightData data = ((PiDeviceSmartLight) device).getPiDeviceSmartLightData();
        assertEquals(PiDeviceSmartLight.PiDeviceSmartLightBoard.AirGood2, data.getBoardType());
        assertEquals(812, data.getCo2Value());
        assertEquals(3900, data.getBatteryVoltage());
        assertEquals("1.7.0", device.getFirmwareVersion());
        // The classic light's scan data reports -1 as its CO2 value.
        assertEquals(-1, ((PiDeviceSmartLight) find(classic)).getPiDeviceSmartLightData().getCo2Value());

        // a new reading reaches the same device object
        airGood2.temperature = -3;
        assertEquals(-3, ((PiDeviceSmartLight) find(airGood2)).getPiDeviceSmartLightData().getTemperature());
        // The manager keeps one object per address and updates it from each scan, so the new
        // temperature shows up on the object found earlier.
        assertTrue(device == find(airGood2));

        // stopped: no more reports; cleared: a light gone off the air is no longer listed
        found = null;
        Host.settle(3000);
        assertNull(found);
        classic.onAir = false;
        // clearDeviceList empties the manager's list, so the next scan lists only lights still on
        // the air: the classic light is gone and one device remains.
        PiDeviceManager.getInstance().clearDeviceList();
        assertNull(find(classic));
        assertEquals(1, found.size());
    }

    @Test
    public void connectSyncDisconnectAndTimeout() throws InterruptedException {
        PiDevice device = connected(classic);
        // The SDK object and the light itself must agree that they are connected.
        assertTrue(device.isConnected() && classic.isConnected());
        assertEquals("piSmartLight", device.getName());
        assertEquals("1.6.0", device.getFirmwareVersion());
        assertEquals("1.0", device.getHardwareVersion());
        // syncDevice fills battery and charger state only after the replies arrive, so the values
        // are checked after settling.
        device.syncDevice();
        Host.settle(100);
        assertEquals(80, device.getBatteryState());
        assertEquals(DeviceChargerState.CHARGER_STATE_ON, device.getChargerState());
        assertEquals(DeviceChargerType.CHARGE_TYPE_AUTO, device.getChargerType());

        device.disconnect();
        assertFalse(device.isConnected() || classic.isConnected());

        // Out of range, the light still appears in the scan, but a connect to it never completes.
        airGood2.inRange = false;
        PiDevice far = find(airGood2);
        far.setConnectTimeout(5);
        // The timeout runs on the connect's own timer and not through Host.settle, so the test
        // blocks on a latch for up to 8 seconds.
        CountDownLatch done = new CountDownLatch(1);
        far.connect((state, message) -> {
            results.add(state);
            done.countDown();
        });
        assertTrue(done.await(8, TimeUnit.SECONDS));
        assertEquals(ACTION_STATE.ACTION_STATE_TIMEOUT, results.get(0));
        assertFalse(far.isConnected());
    }

    @Test
    public void controlCommands() {
        PiDevice device = connected(classic);
        device.findMe((state, message) -> results.add(state));
        device.shutdownDevice((state, message) -> results.add(state));
        device.restartDevice((state, message) -> results.add(state));
        device.resetConfig((state, message) -> results.add(state));
        device.setChargeType(DeviceChargerType.CHARGE_TYPE_HIGH, (state, message) -> results.add(state));
        Host.settle(100);
        assertEquals(List.of("find me", "shutdown", "restart", "reset"), classic.events);
        // Bits 3 and 4 of the control byte hold the charge type: the mask is 3 << 3 = 24, and
        // CHARGE_TYPE_HIGH must show there as 2 << 3 = 16.
        assertEquals(2 << 3, classic.control & (3 << 3));
        assertEquals(5, results.size());
        assertTrue(results.stream().allMatch(s -> s == ACTION_STATE.ACTION_STATE_OK));

        device.disconnect();
        device.findMe((state, message) -> results.add(state));
        // After the five OK results, a findMe on a disconnected device answers at once with a
        // device error at index 5.
        assertEquals(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, results.get(5));
    }

    @Test
    public void rename() {
        PiDeviceSmartLight device = (PiDeviceSmartLight) connected(airGood2);
        device.changeName("A very long kitchen name", (state, message) -> results.add(state));
        Host.settle(100);
        // A rename reports COMMAND_SEND rather than OK.
        assertEquals(ACTION_STATE.ACTION_STATE_COMMAND_SEND, results.get(0));
        // The light keeps only the first 14 characters, "A very long ki", while the SDK object
        // keeps the full name.
        assertEquals("A very long ki", airGood2.name);
        assertEquals("A very long kitchen name", device.getName());

        device.disconnect();
        device.changeName("Hall", (state, message) -> results.add(state));
        // Disconnected, the rename fails at once and the light keeps its earlier name.
        assertEquals(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, results.get(1));
        assertEquals("A very long ki", airGood2.name);
    }

    @Test
    public void registerAndUnregister() {
        PiDevice device = find(classic);
        assertFalse(device.isRegistered());
        // register is called with a null callback here.
        device.register(null);
        assertTrue(device.isRegistered());
        // Looking up the lower-case address still returns the same object.
        assertTrue(PiDeviceManager.getInstance().getDeviceByAddress(classic.address.toLowerCase()) == device);

        // A round trip through the registration string gives back a smart light with the same
        // address that is already registered.
        PiDevice restored = PiDevice.fromRegistrationString(device.getRegistrationString());
        assertTrue(restored instanceof PiDeviceSmartLight);
        assertEquals(classic.address, restored.getBluetoothAddress());
        assertTrue(restored.isRegistered());

        device.unRegister();
        assertFalse(device.isRegistered());
        // After unRegister, the manager no longer returns the device for its address.
        assertNull(PiDeviceManager.getInstance().getDeviceByAddress(classic.address));
    }

    @Test
    public void rawReadWriteNotificationAndWithConnectedDevice() {
        PiDevice device = find(classic);
        List<Object> seen = new ArrayList<>();
        device.readCharacteristic("00002a26-0000-1000-8000-00805f9b34fb", (d, ch, success, data) -> seen.add(success));
        // Without a connection the read fails at once, and its callback runs before the call
        // returns.
        assertEquals(false, seen.remove(0));

        // withConnectedDevice connects first and then runs the callback, so the same read now
        // returns the firmware text.
        device.withConnectedDevice((d, done) -> d.readCharacteristic("00002a26-0000-1000-8000-00805f9b34fb", (dd, ch, success, data) -> seen.add(new String(data))));
        Host.settle(100);
        assertEquals("1.6.0", seen.remove(0));

        device.writeCharacteristic("0000F001-0000-1000-8000-00805f9b34fb", new byte[]{0x10}, (d, ch, success) -> seen.add(success));
        Host.settle(100);
        assertEquals(true, seen.remove(0));
        // The written byte arrives unchanged in the light's control field.
        assertEquals(0x10, classic.control);

        device.registerNotificationForCharacteristic("0000F002-0000-1000-8000-00805f9b34fb", (d, ch, success, data) -> seen.add(data));
        Host.settle(100);
        // The notification is registered during the settle; after that, a status notify from the
        // light reaches the callback with its bytes.
        classic.notifyStatus(new byte[]{42, 0, 0});
        assertArrayEquals(new byte[]{42, 0, 0}, (byte[]) seen.remove(0));

        airGood2.inRange = false;
        PiDevice far = find(airGood2);
        far.setConnectTimeout(5);
        far.disconnectAll();
        // disconnectAll, called on the far device that was never connected, also ends the classic
        // device's connection.
        assertFalse(device.isConnected());
    }
}
