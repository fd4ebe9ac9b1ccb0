package com.syvetor.store.wooangoshtarkade.utils;

import com.syvetor.store.wooangoshtarkade.config.Config;

import okhttp3.HttpUrl;

public class HttpUrlBuilder {
    /**
     * Config.WC_URL must parse as an http or https URL, otherwise parse returns null and this
     * throws. addPathSegments appends wc-api and then v3 after any path already in it.
     */
    public static HttpUrl.Builder getApiUrlBuilder() {
        return HttpUrl.parse(Config.WC_URL).newBuilder()
                .addPathSegments("wc-api/v3");
    }


    /**
     * Uses the same base URL, with the single segment syvetor appended.
     */
    public static HttpUrl.Builder getSyvetorUrlBuilder() {
        return HttpUrl.parse(Config.WC_URL).newBuilder()
                .addPathSegments("syvetor");
    }
}
