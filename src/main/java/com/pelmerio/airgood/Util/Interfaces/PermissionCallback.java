/*
 * Callback that reports a single done flag when a permission step finishes.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface PermissionCallback {
    void onResult(boolean done);
}
