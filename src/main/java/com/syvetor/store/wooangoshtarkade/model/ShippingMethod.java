/*
 * Describes a shipping method with an id, a title, a cost, a fee and a list of ShippingRate items.
 * It is filled either by Jackson from JSON, with unknown keys ignored, or by the four-argument
 * constructor. Values are stored as given, with no checks or arithmetic.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShippingMethod {

    @JsonProperty("id")
    String mId;
    @JsonProperty("title")
    String mTitle;
    /**
     * Cost and fee are kept apart as primitive doubles, so values absent from the JSON leave them
     * at 0.0.
     */
    @JsonProperty("cost")
    double mCost;
    @JsonProperty("fee")
    double mFee;
    @JsonProperty("rates")
    List<ShippingRate>mRates;

    public ShippingMethod() {
    }

    /**
     * Builds a method without rates, leaving mRates null, so callers of getRates must allow for
     * null.
     */
    public ShippingMethod(String id, String title, double cost, double fee) {
        mId = id;
        mTitle = title;
        mCost = cost;
        mFee = fee;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public double getCost() {
        return mCost;
    }

    public void setCost(double cost) {
        mCost = cost;
    }

    public double getFee() {
        return mFee;
    }

    public void setFee(double fee) {
        mFee = fee;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<ShippingRate> getRates() {
        return mRates;
    }

    public void setRates(List<ShippingRate> rates) {
        this.mRates = rates;
    }

    @Override
    public String toString() {
        return "ShippingMethod{" +
                "mId='" + mId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mCost=" + mCost +
                ", mFee=" + mFee +
                ", mRates=" + mRates +
                '}';
    }
}
