/*
 * Lets a fragment take over the back key when its activity passes the key on.
 */
package com.pelmerio.airgood.Content.Listener;

/**
 * A fragment that handles the back key itself; ContentActivity hands the key to it.
 */
public interface OnBackPressedListener {
    void onBackPressed();
}
