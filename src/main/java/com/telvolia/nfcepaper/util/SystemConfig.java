/*
 * Holds process-wide settings in one lazily created instance: a per-user directory name derived
 * from a login string, and the current ServerConfig. Callers store values once and read them back
 * through getInstance().
 */
package com.telvolia.nfcepaper.util;

import com.telvolia.nfcepaper.config.ServerConfig;

public class SystemConfig {
    public static SystemConfig instance = null; // 用於Lazy Singleton 的instance
    private String userDir; // 用來成為檔案存放的根目錄的名稱 ; 由 setUserDir() 設定
    private ServerConfig serverConfig; // 用來存放設定資料

    public static SystemConfig getInstance() {
        if (instance == null) {
            synchronized (SystemConfig.class) {
                if (instance == null) {
                    instance = new SystemConfig();
                }
            }

        }
        return instance;
    }

    private SystemConfig() {

    }

    public String getUserDir() { return userDir; }

    public void setUserDir(String username) {
        if (username != null && username.indexOf("@") > -1) {
            String[] strArray = username.split("@");
            userDir = strArray[0];
        } else {
            userDir = "Default";
        }
    }

    public ServerConfig getServerConfig() { return serverConfig; }

    public void setServerConfig(ServerConfig serverConfig) { this.serverConfig = serverConfig; }
}
