package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A downloadable file of an order line: the prefix is shown as its title, the name on its button.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderDownloadFile {

    @JsonProperty("prefix")
    String mPrefix;
    @JsonProperty("name")
    String mName;
    @JsonProperty("url")
    String mUrl;

    public OrderDownloadFile() {
    }

    public String getPrefix() {
        return mPrefix;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "OrderDownloadFile{" +
                "mPrefix='" + mPrefix + '\'' +
                ", mName='" + mName + '\'' +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }
}
