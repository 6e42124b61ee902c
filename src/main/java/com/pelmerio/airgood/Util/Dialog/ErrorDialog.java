/*
 * An alert dialog with the given title and text; its single neutral button, labelled with the
 * Bluetooth close string, dismisses it.
 */
package com.pelmerio.airgood.Util.Dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelmerio.airgood.R;

/**
 * Shows an error with a title, a text and a close button.
 */
public class ErrorDialog extends AlertDialog {

    public ErrorDialog(Context context, String title, String text) {
        super(context);
        setTitle(title);
        setMessage(text);
        setButton(BUTTON_NEUTRAL, context.getString(R.string.error_bluetooth_close), (dialog, which) -> dismiss());
    }
}
