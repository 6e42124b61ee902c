/*
 * A message-only alert dialog with the please-wait text; it isn't cancelable, so the back key and
 * outside touches can't close it and the code must dismiss it.
 */
package com.pelmerio.airgood.Util.Dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.pelmerio.airgood.R;

/**
 * Shown while the app waits for a traffic light; it can't be closed by the user.
 */
public class DialogPleaseWait extends AlertDialog {

    public DialogPleaseWait(Context context) {
        super(context);
        setMessage(context.getString(R.string.please_wait));
        setCancelable(false);
    }
}
