/*
 * Callback carrying a success flag and an untyped result value.
 */
package com.pelmerio.airgood.Util;

public interface ResponseListener {
    void onResponse(boolean success, Object value);
}
