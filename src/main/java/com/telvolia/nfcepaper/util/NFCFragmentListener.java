/*
 * Receives each NFC intent that NFCFragmentManager passes on.
 */
package com.telvolia.nfcepaper.util;

import android.content.Intent;

public interface NFCFragmentListener {
    void onNewIntent(Intent intent);
}
