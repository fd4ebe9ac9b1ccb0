/*
 * Holds one shipping line read from JSON by Jackson, with unknown keys ignored: its id, the
 * shipping method's id and title, and the total as a double. It has no logic beyond accessors and
 * toString.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShippingLine {

    /**
     * A missing id stays 0.
     */
    @JsonProperty("id")
    int mId;
    @JsonProperty("method_id")
    String mMethodId;
    @JsonProperty("method_title")
    String mMethodTitle;
    /**
     * A primitive double, so a missing total reads as 0.0 rather than null, and toString prints it
     * in Java's default double form, such as 5.0.
     */
    @JsonProperty("total")
    double mTotal;

    public ShippingLine() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getMethodId() {
        return mMethodId;
    }

    public void setMethodId(String methodId) {
        mMethodId = methodId;
    }

    public String getMethodTitle() {
        return mMethodTitle;
    }

    public void setMethodTitle(String methodTitle) {
        mMethodTitle = methodTitle;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    @Override
    public String toString() {
        return "ShippingLine{" +
                "mId=" + mId +
                ", mMethodId='" + mMethodId + '\'' +
                ", mMethodTitle='" + mMethodTitle + '\'' +
                ", mTotal=" + mTotal +
                '}';
    }
}
