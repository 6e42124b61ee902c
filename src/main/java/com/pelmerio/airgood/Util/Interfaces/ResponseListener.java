/*
 * Callback that delivers a done flag and an untyped data payload.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface ResponseListener {
    void onResponse(boolean done, Object data);
}
