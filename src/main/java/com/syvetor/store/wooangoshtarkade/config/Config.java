package com.syvetor.store.wooangoshtarkade.config;

import okhttp3.HttpUrl;

public class Config {
    /**
     * The store's base URL, with no trailing slash: callers append "/syvetor/...". The setting
     * store.url points the app at another store, such as the stand-in on this machine.
     */
    public static final String WC_URL = System.getProperty("store.url", "http://localhost:8080");

    /**
     * Sent as Basic credentials, with an empty password, in the Authorization and SyvetorToken
     * headers of every store request.
     */
    public static final String SYVETOR_TOKEN = "wooangoshtarkade-app-token";

    /**
     * The app's order at the store platform, asked for the app's expiry.
     */
    public static final String APP_ORDER_ID = "1";

    /**
     * The store's domain, asked for the plugins the store has.
     */
    public static final String APP_DOMAIN = HttpUrl.get(WC_URL).host();
}
