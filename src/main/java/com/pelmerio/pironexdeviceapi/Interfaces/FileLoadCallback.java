/*
 * Receives the bytes of a downloaded file, or an Error.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

public interface FileLoadCallback {
    void onFileLoaded(byte[] fileData, Error error);
}
