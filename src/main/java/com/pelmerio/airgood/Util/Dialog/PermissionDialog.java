/*
 * An alert dialog that shows a string resource and calls the listener's ok method from its OK
 * button.
 */
package com.pelmerio.airgood.Util.Dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelmerio.airgood.Util.Interfaces.OkListener;

/**
 * Explains why the app asks for something; its button hands over to the listener.
 */
public class PermissionDialog extends AlertDialog {

    public PermissionDialog(Context context, int textResource, OkListener okListener) {
        super(context);
        setMessage(context.getString(textResource));
        // The back key and outside touches can't close it, so the OK button, which also closes the
        // dialog, is the only way on.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> okListener.ok());
    }
}
