/*
 * Stand-in for the BLE firmware-update library (served by no registry here): sends a firmware
 * image to an update peripheral in parts and reports each part.
 */
package com.melnobex.ble;

public class BleException extends Exception {
    private final int result;

    public BleException(int result, String message) {
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
