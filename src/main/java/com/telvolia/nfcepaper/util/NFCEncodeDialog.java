/*
 * Builds and shows a modal dialog that waits for a tag. setCancelable(false) stops Back and taps
 * outside from closing it, so the user's only way out is Cancel. Cancel reports to the callback.
 */
package com.telvolia.nfcepaper.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.nfcepaper.R;

/**
 * Waits for the user to hold a tag to the phone; Cancel closes it and tells the callback.
 */
public class NFCEncodeDialog {
    private final Context context;
    private final NFCEncodeDialogCallback callback;

    public NFCEncodeDialog(Context context, NFCEncodeDialogCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns the dialog already shown, so the caller can change its message or dismiss it once a
     * tag has been handled.
     */
    public AlertDialog showNFCDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.nfc_dialog_title)
                .setMessage(R.string.nfc_dialog_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onNegativeButtonClicked();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
