package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

/**
 * A store order. Amounts are doubles, so numeric strings such as "12.50" are read too; missing
 * amounts and ids read as 0. Lists and nested objects stay null when their key is missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    @JsonProperty("id")
    int mId;
    /**
     * Kept as text, so both 123 and "123" are read.
     */
    @JsonProperty("order_number")
    String mOrderNumber;
    /**
     * UTC time in the form "2017-03-01T10:00:00Z". A JSON number is taken as epoch milliseconds.
     */
    @JsonProperty("created_at")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
    Date mCreatedAt;
    @JsonProperty("status")
    String mStatus;
    @JsonProperty("total")
    double mTotal;
    @JsonProperty("subtotal")
    double mSubtotal;
    @JsonProperty("total_shipping")
    double mTotalShipping;
    @JsonProperty("total_discount")
    double mTotalDiscount;
    @JsonProperty("note")
    String mNote;
    /**
     * Shipping method titles as one display string.
     */
    @JsonProperty("shipping_methods")
    String mShippingMethods;
    @JsonProperty("payment_details")
    PaymentDetails mPaymentDetails;
    @JsonProperty("shipping_address")
    CustomerAddress mShippingAddress;
    @JsonProperty("line_items")
    List<OrderLineItem> mLineItems;
    @JsonProperty("coupon_lines")
    List<OrderCouponLine> mCouponLines;
    @JsonProperty("needs_payment")
    boolean mNeedsPayment;
    @JsonProperty("pay_url")
    String mPayUrl;

    public Order() {
    }

    public int getId() {
        return mId;
    }

    /**
     * Accessors whose bean name differs from the JSON key are ignored by Jackson, so writing an
     * order gives only the snake_case keys above.
     */
    @JsonIgnore
    public String getOrderNumber() {
        return mOrderNumber;
    }

    @JsonIgnore
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public String getStatus() {
        return mStatus;
    }

    public double getTotal() {
        return mTotal;
    }

    public double getSubtotal() {
        return mSubtotal;
    }

    @JsonIgnore
    public double getTotalShipping() {
        return mTotalShipping;
    }

    @JsonIgnore
    public double getTotalDiscount() {
        return mTotalDiscount;
    }

    public String getNote() {
        return mNote;
    }

    @JsonIgnore
    public String getShippingMethods() {
        return mShippingMethods;
    }

    @JsonIgnore
    public PaymentDetails getPaymentDetails() {
        return mPaymentDetails;
    }

    @JsonIgnore
    public CustomerAddress getShippingAddress() {
        return mShippingAddress;
    }

    @JsonIgnore
    public List<OrderLineItem> getLineItems() {
        return mLineItems;
    }

    @JsonIgnore
    public List<OrderCouponLine> getCouponLines() {
        return mCouponLines;
    }

    @JsonIgnore
    public boolean isNeedsPayment() {
        return mNeedsPayment;
    }

    @JsonIgnore
    public String getPayUrl() {
        return mPayUrl;
    }

    @Override
    public String toString() {
        return "Order{" +
                "mId=" + mId +
                ", mOrderNumber='" + mOrderNumber + '\'' +
                ", mCreatedAt=" + mCreatedAt +
                ", mStatus='" + mStatus + '\'' +
                ", mTotal=" + mTotal +
                ", mSubtotal=" + mSubtotal +
                ", mTotalShipping=" + mTotalShipping +
                ", mTotalDiscount=" + mTotalDiscount +
                ", mNote='" + mNote + '\'' +
                ", mShippingMethods='" + mShippingMethods + '\'' +
                ", mPaymentDetails=" + mPaymentDetails +
                ", mShippingAddress=" + mShippingAddress +
                ", mLineItems=" + mLineItems +
                ", mCouponLines=" + mCouponLines +
                ", mNeedsPayment=" + mNeedsPayment +
                ", mPayUrl='" + mPayUrl + '\'' +
                '}';
    }

    /**
     * The order's "payment_details" object. Only the gateway title is read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PaymentDetails {

        @JsonProperty("method_title")
        String mMethodTitle;

        public PaymentDetails() {
        }

        @JsonIgnore
        public String getMethodTitle() {
            return mMethodTitle;
        }

        @Override
        public String toString() {
            return "PaymentDetails{" +
                    "mMethodTitle='" + mMethodTitle + '\'' +
                    '}';
        }
    }
}
