/*
 * Callback for a location state check that reports success and a refresh flag.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface LocationStateCallback {
    void onResult(boolean success, boolean refresh);
}
