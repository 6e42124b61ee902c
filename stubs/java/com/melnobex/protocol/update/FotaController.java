/*
 * Stand-in for the BLE firmware-update library (served by no registry here): cuts a firmware
 * image into parts for an update peripheral and reports each part.
 */
package com.melnobex.protocol.update;

import com.melnobex.ble.BleException;
import com.melnobex.ble.UpdateControllerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The image goes out as parts of a 2-byte index (low byte first) and up to 18 bytes; the last part
 * is index 0xFFFF with the image length and its CRC-32 (4 bytes each, low byte first).
 */
public class FotaController {
    public static final int PART_SIZE = 18;
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    static final String STEP_IMAGE = "UpdateAppImage";

    private final List<UpdateControllerListener> listeners = new ArrayList<>();
    private final List<byte[]> parts = new ArrayList<>();
    private int total;
    private int next;

    public void addListener(UpdateControllerListener listener) {
        listeners.add(listener);
    }

    /**
     * Prepares the parts of the options' image.
     */
    public void begin(FotaOptions options) throws BleException {
        if (options.getFile() == null)
            throw new BleException(RESULT_FAILED, "No firmware file.");
        byte[] image = options.getFile().getData();
        parts.clear();
        for (int offset = 0; offset < image.length; offset += PART_SIZE) {
            int length = Math.min(PART_SIZE, image.length - offset);
            byte[] part = new byte[length + 2];
            int index = offset / PART_SIZE;
            part[0] = (byte) index;
            part[1] = (byte) (index >> 8);
            System.arraycopy(image, offset, part, 2, length);
            parts.add(part);
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        byte[] end = new byte[10];
        end[0] = (byte) 0xff;
        end[1] = (byte) 0xff;
        for (int i = 0; i < 4; i++) {
            end[2 + i] = (byte) (image.length >> (8 * i));
            end[6 + i] = (byte) (crc.getValue() >> (8 * i));
        }
        parts.add(end);
        total = parts.size();
        next = 0;
    }

    /**
     * The part to write next, or null when all went out.
     */
    public byte[] next() {
        return next < total ? parts.get(next) : null;
    }

    /**
     * The peripheral answered the write of the part that next() gave.
     */
    public void written(boolean success) {
        if (!success) {
            next = total;
            for (UpdateControllerListener listener : listeners)
                listener.onCompleted(RESULT_FAILED);
            return;
        }
        next++;
        for (UpdateControllerListener listener : listeners)
            listener.onProgressChanged(next, total, STEP_IMAGE);
        if (next == total) {
            for (UpdateControllerListener listener : listeners)
                listener.onCompleted(RESULT_OK);
        }
    }
}
