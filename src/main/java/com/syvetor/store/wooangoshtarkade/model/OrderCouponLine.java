/*
 * Jackson reads one entry of an order's coupon_lines list and skips unknown keys; a missing code
 * stays null and a missing amount reads as 0.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A coupon used on an order and the amount it took off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderCouponLine {

    @JsonProperty("code")
    String mCode;
    /**
     * A double, so both 5 and "5.00" read as 5.0.
     */
    @JsonProperty("amount")
    double mAmount;

    public OrderCouponLine() {
    }

    public String getCode() {
        return mCode;
    }

    public double getAmount() {
        return mAmount;
    }

    @Override
    public String toString() {
        return "OrderCouponLine{" +
                "mCode='" + mCode + '\'' +
                ", mAmount=" + mAmount +
                '}';
    }
}
