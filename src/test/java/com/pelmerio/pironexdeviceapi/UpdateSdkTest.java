/*
 * Tests a light's firmware update from a portal-made update string, and the gateway's block-wise
 * OTA update through PiGateway2BtManager. Progress arrives through record, which appends state and
 * message under a lock on states because reports may come from another thread. last reads the
 * newest state under the same lock, and Host.until polls it for a final state. Each test resets as
 * a user, starts the Portal, puts the light and the gateway on the air and inits the manager.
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
import com.pelmerio.pironexdeviceapi.Constants.PI_DEVICE_UPDATE_STATE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import standin.Air;
import standin.Gateway;
import standin.Light;
import standin.Portal;

/**
 * Jobs 17 (firmware update from a signed update string) and 19 (the gateway's update).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSdkTest {

    private final Light light = new Light("C0:11:22:33:44:01", "piSmartLight");
    private final Gateway gateway = new Gateway("E8:11:22:33:44:05", "Gateway");
    private final List<PI_DEVICE_UPDATE_STATE> states = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private Portal portal;

    @Before
    public void setUp() throws Exception {
        Singletons.resetForUser();
        portal = new Portal();
        new Air(light, gateway);
        Scan.init();
    }

    @After
    public void tearDown() {
        BtLeManager.disconnectAll();
        portal.close();
    }

    private PiDevice connectedLight() {
        PiDevice device = Scan.find(light.address);
        List<ACTION_STATE> result = new ArrayList<>();
        device.connect((state, message) -> result.add(state));
        Host.settle(200);
        assertEquals(List.of(ACTION_STATE.ACTION_STATE_OK), result);
        return device;
    }

    /**
     * percent is ignored; states and messages grow in step, so equal indexes belong to the same
     * report.
     */
    private void record(PI_DEVICE_UPDATE_STATE state, String message, int percent) {
        synchronized (states) {
            states.add(state);
            messages.add(message);
        }
    }

    private PI_DEVICE_UPDATE_STATE last() {
        synchronized (states) {
            return states.isEmpty() ? null : states.get(states.size() - 1);
        }
    }

    /**
     * The size seeds the Random, so an image of a given size always has the same bytes.
     */
    private static byte[] image(int size) {
        byte[] image = new byte[size];
        new Random(size).nextBytes(image);
        return image;
    }

    @Test
    public void updateStringBringsTheImageToTheDevice() throws Exception {
        PiDevice device = connectedLight();
        byte[] image = image(700);
        // The portal builds the update string from the light's address, the image path and the
        // image itself.
        device.updateDevice(portal.updateString(light.address, "/light/1.0/1.7.1.bin", image, 0), this::record);
        Host.until(() -> last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE);
        assertArrayEquals(image, light.image);
        // The light logs start, valid and install in that order, and the first state reported is
        // DOWNLOADING.
        assertEquals(List.of("update start", "update valid", "update install"), light.events);
        assertEquals(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DOWNLOADING, states.get(0));
        assertTrue(states.contains(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_UPDATING));
        assertTrue(states.contains(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_VALIDATING));

        // the ended update leaves the device free for the next one on the same connection
        states.clear();
        device.updateDevice(portal.updateString(light.address, "/light/1.0/1.7.1.bin", image, 0), this::record);
        // The wait also ends on ERROR, so a refused second update fails the assertion instead of
        // hanging the test.
        Host.until(() -> last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE || last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR);
        assertEquals(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE, last());
    }

    @Test
    public void updateStringsThatAreRefused() throws Exception {
        PiDevice device = connectedLight();
        byte[] image = image(100);
        String update = portal.updateString(light.address, "/light/1.0/1.7.1.bin", image, 0);

        // a device busy with another action keeps that action's lock
        assertTrue(device.tryStartAction());
        // The test takes the action lock itself, so updateDevice answers "Device is busy" and
        // leaves the lock held; the next tryStartAction fails until endAction.
        device.updateDevice(update, this::record);
        assertEquals(List.of("Device is busy"), messages);
        assertFalse(device.tryStartAction());
        device.endAction();
        states.clear();
        messages.clear();

        // a changed signature
        String forged = (update.charAt(0) == '0' ? "1" : "0") + update.substring(1);
        device.updateDevice(forged, this::record);
        // an update for another device
        device.updateDevice(portal.updateString("C0:11:22:33:44:09", "/light/1.0/1.7.1.bin", image, 0), this::record);
        // Both refusals are reported before any settle, as soon as updateDevice is called.
        assertEquals(List.of(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR), states);
        assertEquals(List.of("Parameter error.", "Update is not for this Device."), messages);

        // an image the device finds bad
        light.failValidation = true;
        device.updateDevice(update, this::record);
        Host.until(() -> last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR);
        assertEquals("Comparing Checksums failed.", messages.get(messages.size() - 1));
        assertNull(light.image);

        // not connected
        device.disconnect();
        // Disconnected, the update fails with "Not connected."
        device.updateDevice(update, this::record);
        assertEquals("Not connected.", messages.get(messages.size() - 1));
    }

    private void updateGateway(byte[] image) {
        CRC32 crc = new CRC32();
        crc.update(image);
        // Passes the CRC-32 of the whole image, the gateway's update key and the image; the wait
        // then ends on DONE, ERROR or CANCELED.
        PiGateway2BtManager.getBtUpdateManager().performOTAUpdate(Scan.find(gateway.address), crc.getValue(), gateway.updateKey, image, 1, this::record);
        Host.until(() -> last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE
                || last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR
                || last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED);
    }

    @Test
    public void gatewayTakesTheImageBlockByBlock() {
        byte[] image = image(5000);
        updateGateway(image);
        assertEquals(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_DONE, last());
        assertArrayEquals(image, gateway.image);
        assertEquals(List.of("erase", "validated", "installed"), gateway.events);
        // The gateway reports 128 bytes as its block data size, and its events show erase,
        // validate and install in order.
        assertTrue(messages.contains("Max block data portion size:128"));
    }

    @Test
    public void gatewayUpdateEndsOnARejectedBlockOrAStop() {
        // Rejecting the block at offset 2048 makes the manager send that block again; after five
        // rejections the update ends in an error and the gateway keeps no image.
        gateway.rejectBlockAt = 2048;
        updateGateway(image(5000));
        assertEquals(PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_ERROR, last());
        assertEquals("Sending update date failed.", messages.get(messages.size() - 1));
        assertEquals(5, gateway.events.stream().filter(e -> e.equals("block rejected 2048")).count());
        assertNull(gateway.image);

        gateway.rejectBlockAt = -1;
        gateway.events.clear();
        states.clear();
        PiGateway2BtManager manager = PiGateway2BtManager.getBtUpdateManager();
        byte[] image = image(5000);
        CRC32 crc = new CRC32();
        crc.update(image);
        // The callback stops the update from inside the progress report once 2048 bytes are
        // transferred, so the final state is CANCELED and the gateway keeps no image.
        manager.performOTAUpdate(Scan.find(gateway.address), crc.getValue(), gateway.updateKey, image, 1, (state, message, percent) -> {
            record(state, message, percent);
            if (message != null && message.startsWith("Bytes transferred: 2048"))
                manager.stopUpdate();
        });
        Host.until(() -> last() == PI_DEVICE_UPDATE_STATE.PI_DEVICE_UPDATE_STATE_CANCELED);
        assertNull(gateway.image);
    }
}
