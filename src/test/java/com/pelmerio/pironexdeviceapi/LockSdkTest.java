/*
 * Drives the lock device type through the SDK. It covers connecting with encryption type 1,
 * encrypted reads and writes, setting the PIN, making salts with and without the portal, and
 * restoring from registration strings. It also covers opening and closing the lock, auto-close,
 * and timeouts. Each test resets as a user, starts a Portal, puts the lock on the air and inits
 * the manager; tearDown disconnects every connection and closes the portal.
 */
package com.pelmerio.pironexdeviceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.pelmerio.airgood.Host;
import com.pelmerio.airgood.Singletons;
import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Constants.LOCK_CLOSE_STATE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Air;
import standin.Lock;
import standin.Portal;

/**
 * Jobs 14 (PIN and salt, encrypted reads and writes) and 18 (lock) on a stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
public class LockSdkTest {

    private static final String LOCK_STATUS = "0000F00B-0000-1000-8000-00805f9b34fb";
    private final Lock lock = new Lock("D4:11:22:33:44:03", "Bike");
    private final List<ACTION_STATE> results = new ArrayList<>();
    private final List<LOCK_CLOSE_STATE> states = new ArrayList<>();
    private Portal portal;

    @Before
    public void setUp() throws Exception {
        Singletons.resetForUser();
        portal = new Portal();
        new Air(lock);
        Scan.init();
    }

    @After
    public void tearDown() {
        BtLeManager.disconnectAll();
        portal.close();
    }

    private PiDevice found() {
        return Scan.find(lock.address);
    }

    private ACTION_STATE connect(PiDevice device) {
        device.connect((state, message) -> results.add(state));
        Host.settle(200);
        // Removes and returns the last result, not the first, so earlier entries stay in results.
        return results.remove(results.size() - 1);
    }

    @Test
    public void pinSaltAndEncryptedReadsAndWrites() {
        PiDeviceLock device = (PiDeviceLock) found();
        assertEquals("piSmart-Lock", device.getDeviceType());
        assertEquals(ACTION_STATE.ACTION_STATE_OK, connect(device));
        assertEquals(1, device.getEncryptionType());

        List<byte[]> read = new ArrayList<>();
        device.readCharacteristic(LOCK_STATUS, (d, ch, success, data) -> read.add(data));
        Host.settle(100);
        assertArrayEquals(new byte[]{1, 0}, read.get(0));

        device.setPin("4711", (state, message) -> results.add(state));
        // The salt is made without a server; the function passed first decides whether it is
        // taken, and here it always agrees.
        device.createNewSaltWithoutServer(registration -> true, (state, message) -> results.add(state));
        Host.settle(100);
        assertEquals(List.of(ACTION_STATE.ACTION_STATE_OK, ACTION_STATE.ACTION_STATE_OK), results);
        assertEquals("4711", lock.pin);
        // The lock holds a 32-character salt, and the registration string ends with '|', the salt,
        // ',' and the PIN.
        assertEquals(32, lock.salt.length());
        String registration = device.getRegistrationString();
        assertTrue(registration, registration.endsWith("|" + lock.salt + ",4711"));

        // a refused salt is not taken
        String salt = lock.salt;
        device.createNewSaltWithoutServer(registration1 -> false, (state, message) -> results.add(state));
        // The acceptor returning false makes the call fail at once with a device error at index 2,
        // and the lock keeps its old salt.
        assertEquals(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, results.get(2));
        assertEquals(salt, lock.salt);

        // the salt also goes to the portal
        device.createNewSalt((state, message) -> results.add(state));
        // Waits until the portal has stored one salt; what it stored is the device's full
        // registration string.
        Host.until(() -> portal.salts.size() == 1);
        assertEquals(ACTION_STATE.ACTION_STATE_OK, results.get(3));
        assertEquals(device.getRegistrationString(), portal.salts.get(0));

        // encrypted read-modify-write
        device.enableAutoClose((state, message) -> results.add(state));
        Host.settle(100);
        // enableAutoClose reads the config, sets byte 14 to 0x40 and writes it back.
        assertEquals(0x40, lock.config[14]);
        device.writeCharacteristic("0000F001-0000-1000-8000-00805f9b34fb", new byte[]{0x18}, (d, ch, success) -> results.add(success ? ACTION_STATE.ACTION_STATE_OK : null));
        Host.settle(100);
        // A raw write of 0x18 arrives intact at config byte 0 of the lock.
        assertEquals(0x18, lock.config[0]);

        // the restored registration connects with the new key; an old one is refused
        device.disconnect();
        PiDevice restored = PiDevice.fromRegistrationString(device.getRegistrationString());
        assertEquals(ACTION_STATE.ACTION_STATE_OK, connect(restored));
        restored.disconnect();
        // The stale string keeps everything before the last '|' and replaces the rest with
        // ",0000", so it carries no current salt; the lock answers with a wrong-key event and the
        // connect ends in a device error.
        PiDevice stale = PiDevice.fromRegistrationString(registration.substring(0, registration.lastIndexOf('|')) + "|,0000");
        assertEquals(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, connect(stale));
        assertFalse(stale.isConnected());
        assertTrue(lock.events.contains("wrong key"));
    }

    @Test
    public void lockOpensClosesAndTimesOut() {
        PiDeviceLock device = (PiDeviceLock) found();
        device.openLock((state, message) -> results.add(state));
        // Before any connection, openLock fails at once with a single device error.
        assertEquals(List.of(ACTION_STATE.ACTION_STATE_DEVICE_ERROR), results);
        results.clear();

        assertEquals(ACTION_STATE.ACTION_STATE_OK, connect(device));
        // without a listener the read state is kept
        device.syncDevice();
        Host.settle(100);
        // syncDevice reads the lock as closed, and with no callback set that state is simply kept
        // on the device.
        assertEquals(LOCK_CLOSE_STATE.LOCK_STATE_CLOSE, device.isLockOpen());
        device.setOpenCloseCallback((state, message, lockState) -> states.add(lockState));
        device.openLock((state, message) -> results.add(state));
        Host.settle(1000);
        assertEquals(List.of(ACTION_STATE.ACTION_STATE_COMMAND_SEND, ACTION_STATE.ACTION_STATE_OK), results);
        assertEquals(LOCK_CLOSE_STATE.LOCK_STATE_OPEN, device.isLockOpen());
        assertEquals(LOCK_CLOSE_STATE.LOCK_STATE_OPEN, states.get(states.size() - 1));
        assertFalse(lock.closed);
        // The lock records the command time in seconds since the epoch, and it must lie within 5
        // seconds of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - lock.commandTime) < 5);

        device.closeLockWithTimeout(5, (state, message) -> results.add(state));
        Host.settle(1000);
        // The open left two results, so index 3 is the close's second report.
        assertEquals(ACTION_STATE.ACTION_STATE_OK, results.get(3));
        assertTrue(lock.closed);

        device.enableAutoClose((state, message) -> results.add(state));
        Host.settle(100);
        device.syncDevice();
        Host.settle(100);
        // A fresh sync reads the auto-close flag back from the lock.
        assertTrue(device.isAutoCloseEnabled());
        device.disableAutoClose((state, message) -> results.add(state));
        Host.settle(100);
        assertEquals(0, lock.config[14]);

        // a lock that never moves ends in a timeout
        lock.stuck = true;
        results.clear();
        // A stuck lock never changes state, so after COMMAND_SEND the 2-second wait ends in
        // TIMEOUT and the lock stays closed.
        device.openLockWithTimeout(2, (state, message) -> results.add(state));
        Host.until(() -> results.size() == 2);
        assertEquals(List.of(ACTION_STATE.ACTION_STATE_COMMAND_SEND, ACTION_STATE.ACTION_STATE_TIMEOUT), results);
        assertTrue(lock.closed);
    }
}
