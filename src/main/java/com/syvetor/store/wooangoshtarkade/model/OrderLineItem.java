/*
 * Jackson fills one entry of an order's line_items list and skips unknown keys. There are no
 * setters, and each getter returns its field as it is, including the download list itself.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One product line of an order. Missing numbers read as 0 and a missing download list as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderLineItem {

    @JsonProperty("name")
    String mName;
    /**
     * An int, so under Jackson's default coercion a fractional quantity such as 1.5 is cut to 1.
     */
    @JsonProperty("quantity")
    int mQuantity;
    @JsonProperty("total")
    double mTotal;
    /**
     * A product id of 0 cannot be told apart from a missing key.
     */
    @JsonProperty("product_id")
    int mProductId;
    @JsonProperty("download_files")
    List<OrderDownloadFile> mDownloadFiles;

    public OrderLineItem() {
    }

    public String getName() {
        return mName;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public double getTotal() {
        return mTotal;
    }

    @JsonIgnore
    public int getProductId() {
        return mProductId;
    }

    /**
     * An empty JSON array gives an empty list while a missing key leaves null, so callers must
     * handle both.
     */
    @JsonIgnore
    public List<OrderDownloadFile> getDownloadFiles() {
        return mDownloadFiles;
    }

    @Override
    public String toString() {
        return "OrderLineItem{" +
                "mName='" + mName + '\'' +
                ", mQuantity=" + mQuantity +
                ", mTotal=" + mTotal +
                ", mProductId=" + mProductId +
                ", mDownloadFiles=" + mDownloadFiles +
                '}';
    }
}
