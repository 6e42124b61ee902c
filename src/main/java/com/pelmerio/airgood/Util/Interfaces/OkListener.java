/*
 * Callback with no arguments, invoked through ok().
 */
package com.pelmerio.airgood.Util.Interfaces;

public interface OkListener {
    void ok();
}
