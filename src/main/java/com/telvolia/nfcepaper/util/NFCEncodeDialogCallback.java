/*
 * Receives the press of Cancel in an NFCEncodeDialog.
 */
package com.telvolia.nfcepaper.util;

public interface NFCEncodeDialogCallback {
    void onNegativeButtonClicked();
}
