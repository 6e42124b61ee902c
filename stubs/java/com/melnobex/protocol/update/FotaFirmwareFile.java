/*
 * Stand-in for the BLE firmware-update library (served by no registry here): cuts a firmware
 * image into parts for an update peripheral and reports each part.
 */
package com.melnobex.protocol.update;

import java.io.IOException;
import java.io.InputStream;

public class FotaFirmwareFile {
    private final byte[] data;

    /**
     * Reads the whole image.
     *
     * @throws IOException when the stream fails or holds no image
     */
    public FotaFirmwareFile(InputStream stream) throws IOException {
        data = stream.readAllBytes();
        if (data.length == 0)
            throw new IOException("Empty firmware file.");
    }

    public byte[] getData() {
        return data;
    }
}
