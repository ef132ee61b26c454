/*
 * Called when the user confirms an AlertDialogFragment with OK.
 */
package com.telvolia.nfcepaper.util;

public interface AlertDialogCallback {
    void onPositiveButtonClicked();
}
