package com.pelnodex.app;

/**
 * The store's settings in one place. The server address is the setting "store.url" (a system
 * property), which points at this machine unless it is set.
 */
public class AppConfig {

    public static final String WEB_URL = System.getProperty("store.url", "http://localhost:8080/");

    public static final String URL_MAIN = WEB_URL + "api";

    public static final String DOMAIN = "localhost";

    public static final String STORE_ID = "1";

    public static final String TOKEN = "pelnodex-app-token";

    public static final String PREF_NAME = "pelnodex";

    public static final String DB_NAME = "pelnodex_db";
}
