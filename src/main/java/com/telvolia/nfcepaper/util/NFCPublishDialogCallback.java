/*
 * Tells the owner of NFCPublishDialog whether the user cancelled or the panel was drawn.
 */
package com.telvolia.nfcepaper.util;

public interface NFCPublishDialogCallback {
    void onNegativeButtonClicked();

    void onSuccessCallback();
}
