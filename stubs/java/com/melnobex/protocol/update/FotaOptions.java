/*
 * Stand-in for the BLE firmware-update library (served by no registry here): sends a firmware
 * image to an update peripheral in parts and reports each part.
 */
package com.melnobex.protocol.update;

public class FotaOptions {
    private FotaFirmwareFile file;

    public void setFile(FotaFirmwareFile file) {
        this.file = file;
    }

    public FotaFirmwareFile getFile() {
        return file;
    }
}
