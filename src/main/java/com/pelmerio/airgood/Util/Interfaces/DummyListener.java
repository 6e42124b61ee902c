/*
 * Listener told whether a dummy device is shown at the moment.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface DummyListener {
    void dummyDeviceShown(boolean shown);
}
