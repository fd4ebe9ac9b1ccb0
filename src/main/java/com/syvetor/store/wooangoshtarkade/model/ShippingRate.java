/*
 * Holds one shipping option read from JSON (cost, id, label and method id) and turns its cost into
 * display text through getFormattedPrice. Jackson fills the four private fields from the keys
 * named in @JsonProperty and skips any other keys. toString prints all four fields.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)  // ignore unknown properties in json
public class ShippingRate {

    @JsonProperty("cost")
    private double mCost;

    @JsonProperty("id")
    private String mId;

    @JsonProperty("label")
    private String mLabel;

    @JsonProperty("method_id")
    private String mMethodId;

    public double getCost() {
        return mCost;
    }

    public void setCost(double cost) {
        mCost = cost;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getMethodId() {
        return mMethodId;
    }

    public void setMethodId(String methodId) {
        mMethodId = methodId;
    }

    /**
     * Whole-number price followed by AppContainer.sCurrency. For example, a cost of 12500.6 gives
     * "12,501" plus the currency. A zero, negative or NaN cost fails the > 0 test and gets the
     * fixed free label instead.
     */
    public String getFormattedPrice() {
        String price;
        if (getCost() > 0) {
            // Locale.ENGLISH fixes Latin digits and comma grouping whatever the device locale is.
            // With zero fraction digits NumberFormat rounds half-even, so 12500.5 gives 12,500 and
            // 12501.5 gives 12,502.
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
            numberFormat.setMaximumFractionDigits(0);
            // The currency is read from the static field on each call, so the text follows
            // whatever value it holds at that moment. A null currency would be appended as the
            // word null.
            price = numberFormat.format(getCost()) + " " + AppContainer.sCurrency;
        } else
            price = "رایگان";
        return price;
    }

    @Override
    public String toString() {
        return "ShippingRate{" +
                "mCost=" + mCost +
                ", mId='" + mId + '\'' +
                ", mLabel='" + mLabel + '\'' +
                ", mMethodId='" + mMethodId + '\'' +
                '}';
    }
}
