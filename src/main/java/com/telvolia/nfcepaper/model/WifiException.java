/*
 * A checked exception carrying an integer error code; the two constants tell WEP and WPA
 * key-length failures apart.
 */
package com.telvolia.nfcepaper.model;

public class WifiException extends Exception {
    private int errorCode;
    public static final int WEP_KEY_LENGTH_ERROR = 1;
    public static final int WPA_KEY_LENGTH_ERROR = 2;
    public WifiException(int errorCode) {
        this.errorCode = errorCode;
    }
    public int getErrorCode() {
        return this.errorCode;
    }
}
