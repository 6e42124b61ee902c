/*
 * Generic completion callback carrying a success flag and an untyped result object.
 */
package com.pelmerio.pironexdeviceapi.Interfaces;

public interface WorkDone {
  void onWorkDone(boolean success, Object data);
}
