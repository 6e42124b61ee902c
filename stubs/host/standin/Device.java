/*
 * Stand-in for a Bluetooth LE device (light, lock, gateway) over Robolectric's Bluetooth shadows:
 * it advertises through Air, takes the app's GATT connection, answers reads with its
 * characteristics' values and acts on writes. Its bytes are written here, not by the SDK.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class Device {
    static final UUID SERVICE = uuid("F000");

    public final String address;
    public String name;
    public int rssi = -60;
    /** False: the device answers no connection (out of range). */
    public boolean inRange = true;
    /** False: the device does not advertise (switched off). */
    public boolean onAir = true;
    /** The status (F002) it answers: battery in %, charger state. */
    public int batteryPercent = 80;
    public int charger = 1;
    /** What the device was asked to do, in order. */
    public final List<String> events = new ArrayList<>();

    final BluetoothDevice bluetoothDevice;
    final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;

    Device(String address, String name) {
        this.address = address;
        this.name = name;
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::connected);
    }

    /** The device restarts: it ends the connection and goes off the air, and next goes on it. */
    void restartAs(Device next) {
        new Handler(Looper.getMainLooper()).post(() -> {
            hangUp();
            onAir = false;
            next.onAir = true;
        });
    }

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The manufacturer data after the company id, or null. */
    abstract byte[] manufacturerData();

    /** The 16-bit service UUID the device advertises, or 0. */
    int serviceUuid() {
        return 0;
    }

    /** The GATT service that holds the characteristics. */
    UUID service() {
        return SERVICE;
    }

    /** Other devices that go on the air with this one (as it switches modes). */
    List<Device> companions() {
        return List.of();
    }

    /** Adds the device's characteristics with add(). */
    abstract void characteristics();

    /** The app wrote value to the characteristic; false refuses the write. */
    abstract boolean written(UUID uuid, byte[] value);

    /** The app read the characteristic. */
    void read(UUID uuid) {
    }

    ScanResult scanResult() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        byte[] data = manufacturerData();
        if (data != null) {
            adv.write(data.length + 3);
            adv.write(0xff);
            adv.write(0xff);
            adv.write(0xff);
            adv.write(data, 0, data.length);
        }
        if (serviceUuid() != 0) {
            adv.write(3);
            adv.write(0x03);
            adv.write(serviceUuid());
            adv.write(serviceUuid() >> 8);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        adv.write(nameBytes.length + 1);
        adv.write(0x09);
        adv.write(nameBytes, 0, nameBytes.length);
        return new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(adv.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    void add(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        ch.setValue(value);
        characteristics.put(uuid, ch);
    }

    void set(UUID uuid, byte[] value) {
        characteristics.get(uuid).setValue(value);
    }

    byte[] value(UUID uuid) {
        return characteristics.get(uuid).getValue();
    }

    /** Sends a notification of the characteristic with the given value. */
    void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic ch = characteristics.get(uuid);
        ch.setValue(value);
        if (gatt != null)
            app.onCharacteristicChanged(gatt, ch);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The device ends the connection. */
    public void hangUp() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null)
            shadowOf(g).notifyDisconnection(address);
    }

    private void connected(BluetoothGatt newGatt) {
        if (!inRange || !onAir)
            return;
        characteristics.clear();
        characteristics();
        BluetoothGattService service = new BluetoothGattService(service(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattCharacteristic ch : characteristics.values()) {
            service.addCharacteristic(ch);
            shadow.allowCharacteristicNotification(ch);
        }
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        new Handler(Looper.getMainLooper()).post(() -> {
            gatt = newGatt;
            shadow.notifyConnection(address);
        });
    }

    /** Passes the GATT events on to the app and lets the device see reads and writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED)
                gatt = null;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
            read(ch.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            boolean accepted = written(ch.getUuid(), ch.getValue());
            app.onCharacteristicWrite(g, ch, accepted ? status : BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    static long u32(byte[] data, int offset) {
        long value = 0;
        for (int i = 3; i >= 0; i--)
            value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    static void putInt(byte[] data, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++)
            data[offset + i] = (byte) (value >> (8 * i));
    }
}
