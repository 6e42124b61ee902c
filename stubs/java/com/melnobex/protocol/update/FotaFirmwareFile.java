/*
 * Stand-in for the BLE firmware-update library (served by no registry here): sends a firmware
 * image to an update peripheral in parts and reports each part.
 */
package com.melnobex.protocol.update;

import java.io.IOException;
import java.io.InputStream;

public class FotaFirmwareFile {
    public FotaFirmwareFile(InputStream stream) throws IOException {
        throw new UnsupportedOperationException("issue 5");
    }
}
