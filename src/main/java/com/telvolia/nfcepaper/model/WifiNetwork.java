package com.telvolia.nfcepaper.model;

/**
 * A Wi-Fi network for the WPS credential record. A WEP key is 5 or 13 characters (10 or 26 hex
 * digits), a WPA key 8 to 63 characters; another length throws WifiException.
 */
public class WifiNetwork {
    private String ssid;
    private WifiAuthType authType;
    private String key;
    private boolean hidden;

    public WifiNetwork(String ssid, WifiAuthType authType, String key, boolean hidden) throws WifiException {
        int length = key.length();
        if (authType == WifiAuthType.WEP && length != 5 && length != 10 && length != 13 && length != 26) {
            throw new WifiException(WifiException.WEP_KEY_LENGTH_ERROR);
        }
        if (authType != WifiAuthType.OPEN && authType != WifiAuthType.WEP && (length < 8 || length > 63)) {
            throw new WifiException(WifiException.WPA_KEY_LENGTH_ERROR);
        }
        this.ssid = ssid;
        this.authType = authType;
        this.key = key;
        this.hidden = hidden;
    }

    public String getSsid() {
        return ssid;
    }

    public WifiAuthType getAuthType() {
        return authType;
    }

    public String getKey() {
        return key;
    }
}
