/*
 * Authentication kinds that WifiNetwork checks key lengths against.
 */
package com.telvolia.nfcepaper.model;

public enum WifiAuthType {
    OPEN,
    WEP,
    WPA_PSK,
    WPA_EAP,
    WPA2_PSK,
    WPA2_EAP
}
