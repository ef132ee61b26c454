package com.telvolia.nfcepaper.util;

import android.content.Intent;

/**
 * Hands every NFC intent that MainActivity receives to the fragments listening for tags.
 */
public class NFCFragmentManager extends FragmentListenerManager<NFCFragmentListener> {
    private static final NFCFragmentManager instance = new NFCFragmentManager();

    public static NFCFragmentManager getInstance() {
        return instance;
    }

    private NFCFragmentManager() {
    }

    public void onNewIntent(Intent intent) {
        for (NFCFragmentListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }
}
