/*
 * Callback that reports a done flag together with an untyped result object.
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface WorkDone {
    void onWorkDone(boolean done, Object result);
}
