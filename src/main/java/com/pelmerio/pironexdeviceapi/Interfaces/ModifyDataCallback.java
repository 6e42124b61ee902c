/*
 * Returns a replacement for a given byte array.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

public interface ModifyDataCallback {
    byte[] changeData(byte[] data);
}
