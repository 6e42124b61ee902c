/*
 * Drives one Bluetooth device through a firmware update. establish opens a GATT connection, and
 * the callbacks move fotaState to Connected once services are found. update hands over a
 * FotaController; writeNext then takes one part at a time from controller.next and writes it to
 * the image characteristic, and each write callback reports the result and pulls the next part.
 * The state and the controller are shared between caller threads and GATT callbacks, so they are
 * read and set under the object's lock, while the GATT calls run outside it.
 */
package com.pelmerio.airgood.Util.Fota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melnobex.ble.BleException;
import com.melnobex.protocol.update.FotaController;
import com.melnobex.protocol.update.FotaOptions;

import java.util.UUID;

/**
 * A light in its update mode, found by FotaPeripheralManagerImpl. It takes the image part by part
 * on the image characteristic of its update service.
 */
public class FotaPeripheral {

    /**
     * The update service that FotaPeripheralManagerImpl looks for in advertisements; writeNext
     * looks up the image characteristic under it.
     */
    static final UUID UUID_SERVICE_FOTA = UUID.fromString("0000F100-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_CHARACT_IMAGE = UUID.fromString("0000F101-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Idle before establish and again after a disconnect; update refuses to start while Idle.
     */
    private FotaState fotaState = FotaState.Idle;
    private BluetoothGatt gatt;
    /**
     * Set by update; once it is non-null, onServicesDiscovered knows an update is waiting to
     * start.
     */
    private FotaController controller;

    FotaPeripheral(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public synchronized FotaState getFotaState() {
        return fotaState;
    }

    /**
     * Connects the peripheral; an update asked for meanwhile starts once it is connected.
     */
    public synchronized void establish() {
        fotaState = FotaState.Connecting;
        // autoConnect is false, so this is a direct attempt over LE; the returned GATT is kept for
        // writeNext.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Sends the options' image through the controller, which reports the progress.
     *
     * @throws BleException when the peripheral is not connected or the image is missing
     */
    public void update(FotaController controller, FotaOptions options) throws BleException {
        // The controller gets the options first, before the connection is checked.
        controller.begin(options);
        boolean start;
        synchronized (this) {
            if (fotaState == FotaState.Idle)
                throw new BleException(FotaController.RESULT_FAILED, "Peripheral is not connected.");
            this.controller = controller;
            // Only a Connected peripheral starts writing here; while Connecting, the controller is
            // only stored and service discovery starts the first write.
            start = fotaState == FotaState.Connected;
        }
        if (start)
            writeNext();
    }

    private void writeNext() {
        BluetoothGattCharacteristic image;
        byte[] part;
        synchronized (this) {
            // The characteristic is looked up on every part and is null when the update service
            // wasn't discovered.
            BluetoothGattService service = gatt.getService(UUID_SERVICE_FOTA);
            image = service == null ? null : service.getCharacteristic(UUID_CHARACT_IMAGE);
            part = controller.next();
            // A null part means the image is done, which takes the state back to Connected.
            fotaState = part == null ? FotaState.Connected : FotaState.Updating;
        }
        if (part == null)
            return;
        // Without the characteristic the part is reported as failed and no further part is asked
        // for.
        if (image == null) {
            controller.written(false);
            return;
        }
        image.setValue(part);
        // A write that can't be started gives no onCharacteristicWrite, so it is reported as
        // failed here and the chain of parts ends.
        if (!gatt.writeCharacteristic(image))
            controller.written(false);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connection only leads to discovery; onServicesDiscovered is what marks the
            // peripheral Connected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (FotaPeripheral.this) {
                    // A disconnect returns to Idle and closes the GATT, so another establish is
                    // needed before the next update.
                    fotaState = FotaState.Idle;
                }
                g.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            boolean start;
            synchronized (FotaPeripheral.this) {
                fotaState = FotaState.Connected;
                // update sets the controller and checks for Connected under the same lock, so of
                // the two, the one that runs second starts the writes.
                start = controller != null;
            }
            if (start)
                writeNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The controller hears each write result before the next part is taken, so parts go
            // out strictly one at a time.
            controller.written(status == BluetoothGatt.GATT_SUCCESS);
            writeNext();
        }
    };

    @Override
    public String toString() {
        return "FotaPeripheral " + getAddress() + " " + getFotaState();
    }
}
