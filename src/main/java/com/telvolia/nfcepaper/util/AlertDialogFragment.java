/*
 * A confirmation dialog: the four constructor values are kept in final fields and turned into an
 * AlertDialog each time the fragment creates its dialog.
 */
package com.telvolia.nfcepaper.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvolia.nfcepaper.R;

/**
 * Asks for confirmation with the given title, message and icon resources. OK calls the callback;
 * Cancel only closes.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * String and drawable resource ids, passed straight to the builder.
     */
    private final int title;
    private final int message;
    private final int icon;
    private final AlertDialogCallback callback;

    public AlertDialogFragment(int title, int message, int icon, AlertDialogCallback callback) {
        this.title = title;
        this.message = message;
        this.icon = icon;
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached; the dialog closes itself after
        // either button is pressed.
        return new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
