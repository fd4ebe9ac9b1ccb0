package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * An extra tab of a product page: a title and an HTML description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductCustomTab implements Serializable {

    /**
     * Package-private because the Parcelable wrapper in this package reads and writes them
     * directly.
     */
    @JsonProperty("title")
    String mTitle;
    @JsonProperty("desc")
    String mDesc;

    public ProductCustomTab() {
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    @Override
    public String toString() {
        return "ProductCustomTab{" +
                "mTitle='" + mTitle + '\'' +
                ", mDesc='" + mDesc + '\'' +
                '}';
    }
}
