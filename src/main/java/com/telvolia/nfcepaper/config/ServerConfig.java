package com.telvolia.nfcepaper.config;

/**
 * The template server's URL and login, stored by Gson in the preferences. An empty one (all null)
 * means no server is registered.
 */
public class ServerConfig {
    private String url;
    private String username;
    private String password;

    public ServerConfig() {
    }

    public ServerConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
