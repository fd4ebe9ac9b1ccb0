/*
 * Holds a shopping cart as read from a JSON response by Jackson: money totals, shipping and
 * payment flags, the coupon code and the line items, plus the shipping rate and payment method
 * chosen in the app. The annotated fields map snake_case keys such as line_items onto the
 * m-prefixed fields, and the two selected fields carry no key annotation. getCartSessionJSON
 * combines the line items and coupon code with the customer id, address and chosen method ids
 * passed in. It builds one request object whose checkout part also carries a URL-encoded form
 * string.
 */
package com.syvetor.store.wooangoshtarkade.model;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown keys in the response are skipped instead of failing deserialization, so the server may
 * send fields this class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ShoppingCart implements Serializable {

    @JsonProperty("coupon_code")
    private String mCouponCode;

    @JsonProperty("discount_cart")
    private double mDiscount;


    @JsonProperty("shipping_total")
    private double mShippingTotal;

    @JsonProperty("subtotal")
    private double mSubtotal;

    @JsonProperty("cart_content_total")
    private double mCartContentTotal;

    @JsonProperty("total")
    private double mTotal;




    @JsonProperty("line_items")
    private List<CartLineItem> mLineItems = new ArrayList<>();

    @JsonProperty("needs_shipping_address")
    private boolean mNeedsShippingAddress;

    @JsonProperty("needs_payment")
    private boolean mNeedsPayment;

    @JsonProperty("needs_shipping")
    private boolean mNeedsShipping;

    @JsonProperty("show_shipping")
    private boolean mShowShipping;

    /**
     * Changed through the setters below. getCartSessionJSON does not read either one and uses the
     * ids passed to it instead, while toString prints them.
     */
    private ShippingRate mSelectedShippingRate;
    private PaymentMethod mSelectedPaymentMethod;

    public List<CartLineItem> getLineItems() {
        return mLineItems;
    }

    public void setLineItems(List<CartLineItem> lineItems) {
        mLineItems = lineItems;
    }

    public String getCouponCode() {
        return mCouponCode;
    }

    public void setCouponCode(String couponCode) {
        mCouponCode = couponCode;
    }

    public double getSubtotal() {
        return mSubtotal;
    }

    public void setSubtotal(double subtotal) {
        mSubtotal = subtotal;
    }

    public double getDiscount() {
        return mDiscount;
    }

    public void setDiscount(double discount) {
        mDiscount = discount;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    public ShippingRate getSelectedShippingRate() {
        return mSelectedShippingRate;
    }

    public void setSelectedShippingRate(ShippingRate selectedShippingRate) {
        mSelectedShippingRate = selectedShippingRate;
    }

    public PaymentMethod getSelectedPaymentMethod() {
        return mSelectedPaymentMethod;
    }

    public void setSelectedPaymentMethod(PaymentMethod selectedPaymentMethod) {
        mSelectedPaymentMethod = selectedPaymentMethod;
    }

    public boolean isNeedsShipping() {
        return mNeedsShipping;
    }

    public void setNeedsShipping(boolean needsShipping) {
        mNeedsShipping = needsShipping;
    }

    public boolean isNeedsPayment() {
        return mNeedsPayment;
    }

    public void setNeedsPayment(boolean needsPayment) {
        mNeedsPayment = needsPayment;
    }

    public double getShippingTotal() {
        return mShippingTotal;
    }

    public void setShippingTotal(double shippingTotal) {
        mShippingTotal = shippingTotal;
    }

    public boolean isNeedsShippingAddress() {
        return mNeedsShippingAddress;
    }

    public void setNeedsShippingAddress(boolean needsShippingAddress) {
        mNeedsShippingAddress = needsShippingAddress;
    }

    public boolean isShowShipping() {
        return mShowShipping;
    }

    public void setShowShipping(boolean showShipping) {
        mShowShipping = showShipping;
    }

    public double getCartContentTotal() {
        return mCartContentTotal;
    }

    public void setCartContentTotal(double cartContentTotal) {
        mCartContentTotal = cartContentTotal;
    }

    @JsonIgnore
    public JSONObject getCartSessionJSON(Integer customerId, CustomerAddress address, String shippingMethodId, String paymentMethodId) {
        JSONObject sessionJson = new JSONObject();
        try {
            if(customerId != null) {
                sessionJson.put("customer_id", customerId);
            }

            JSONArray productsJsonArray = new JSONArray();
            for (CartLineItem lineItem : mLineItems) {
                // Each item builds its own entry, and the entries keep the order of mLineItems.
                productsJsonArray.put(lineItem.getCartSessionJson());
            }
            sessionJson.put("products", productsJsonArray);
            if(mCouponCode != null) {
                sessionJson.put("coupon_code", mCouponCode);
            }

            JSONObject checkoutJsonObject = new JSONObject();
            if(shippingMethodId != null) {
                JSONArray shippingMethodJsonArray = new JSONArray();
                // The shipping method goes in as a one-element array, matching the
                // shipping_method[0] key written into post_data below.
                shippingMethodJsonArray.put(shippingMethodId);
                checkoutJsonObject.put("shipping_method", shippingMethodJsonArray);
            }
            if(paymentMethodId != null) {
                checkoutJsonObject.put("payment_method", paymentMethodId);
            }

            // Collects key=value pairs in form encoding, which are joined with & into
            // checkout.post_data. Each value goes through URLEncoder, so a space becomes + and
            // Main St is sent as Main+St.
            List<String> postDataList = new ArrayList<>();
            try {

                if(address != null) {

                    // JSONObject.put with a null value removes the key, so any address field that
                    // is null is left out of checkout rather than sent as null.
                    checkoutJsonObject.put("first_name", address.getFirstName());
                    checkoutJsonObject.put("last_name", address.getLastName());
                    checkoutJsonObject.put("company", address.getCompany());
                    checkoutJsonObject.put("email", address.getEmail());
                    checkoutJsonObject.put("phone", address.getPhone());
                    // A null or empty country becomes IR here, but the post data below sends the
                    // raw value. With country "" the JSON says IR, while post_data holds
                    // billing_country= and shipping_country= with empty values.
                    checkoutJsonObject.put("country", (address.getCountry() != null && !address.getCountry().isEmpty()) ? address.getCountry() : "IR");
                    checkoutJsonObject.put("address_1", address.getAddress1());
                    checkoutJsonObject.put("address_2", address.getAddress2());
                    checkoutJsonObject.put("state", address.getState());
                    checkoutJsonObject.put("postcode", address.getPostcode());
                    checkoutJsonObject.put("city", address.getCity());

                    // Each non-null field is added twice, under billing_ and shipping_ prefixes,
                    // except email and phone, which get only a billing_ key.
                    if(address.getFirstName() != null) {
                        postDataList.add("billing_first_name=" + URLEncoder.encode(address.getFirstName(), "UTF-8"));
                        postDataList.add("shipping_first_name=" + URLEncoder.encode(address.getFirstName(), "UTF-8"));
                    }

                    if(address.getLastName() != null) {
                        postDataList.add("billing_last_name=" + URLEncoder.encode(address.getLastName(), "UTF-8"));
                        postDataList.add("shipping_last_name=" + URLEncoder.encode(address.getLastName(), "UTF-8"));
                    }

                    if(address.getCompany() != null) {
                        postDataList.add("billing_company=" + URLEncoder.encode(address.getCompany(), "UTF-8"));
                        postDataList.add("shipping_company=" + URLEncoder.encode(address.getCompany(), "UTF-8"));
                    }

                    if(address.getEmail() != null) {
                        postDataList.add("billing_email=" + URLEncoder.encode(address.getEmail(), "UTF-8"));
                    }

                    if(address.getPhone() != null) {
                        postDataList.add("billing_phone=" + URLEncoder.encode(address.getPhone(), "UTF-8"));
                    }

                    if(address.getCountry() != null) {
                        postDataList.add("billing_country=" + URLEncoder.encode(address.getCountry(), "UTF-8"));
                        postDataList.add("shipping_country=" + URLEncoder.encode(address.getCountry(), "UTF-8"));
                    }

                    if(address.getAddress1() != null) {
                        postDataList.add("billing_address_1=" + URLEncoder.encode(address.getAddress1(), "UTF-8"));
                        postDataList.add("shipping_address_1=" + URLEncoder.encode(address.getAddress1(), "UTF-8"));
                    }

                    if(address.getAddress2() != null) {
                        postDataList.add("billing_address_2=" + URLEncoder.encode(address.getAddress2(), "UTF-8"));
                        postDataList.add("shipping_address_2=" + URLEncoder.encode(address.getAddress2(), "UTF-8"));
                    }

                    if(address.getCity() != null) {
                        postDataList.add("billing_city=" + URLEncoder.encode(address.getCity(), "UTF-8"));
                        postDataList.add("shipping_city=" + URLEncoder.encode(address.getCity(), "UTF-8"));
                    }

                    if(address.getState() != null) {
                        postDataList.add("billing_state=" + URLEncoder.encode(address.getState(), "UTF-8"));
                        postDataList.add("shipping_state=" + URLEncoder.encode(address.getState(), "UTF-8"));
                    }

                    if(address.getPostcode() != null) {
                        postDataList.add("billing_postcode=" + URLEncoder.encode(address.getPostcode(), "UTF-8"));
                        postDataList.add("shipping_postcode=" + URLEncoder.encode(address.getPostcode(), "UTF-8"));
                    }
                }

                // Always added with an empty value, so post_data is never an empty string, even
                // with no address and no method ids.
                postDataList.add("order_comments=");

                if(shippingMethodId != null) {
                    // The key is written already percent-encoded: %5B0%5D decodes to [0].
                    postDataList.add("shipping_method%5B0%5D=" + URLEncoder.encode(shippingMethodId, "UTF-8"));
                }

                if(paymentMethodId != null) {
                    postDataList.add("payment_method=" + URLEncoder.encode(paymentMethodId, "UTF-8"));
                }

            } catch (UnsupportedEncodingException ex) {
                // UTF-8 is a charset every Java platform must support, so this is not expected to
                // run. If it did, the pairs added so far would be kept, the rest skipped, and
                // post_data would still be written.
                Log.e("SC", ex.getMessage(), ex);
            }

            // Example: with a null address, shippingMethodId flat_rate:1 and a null
            // paymentMethodId, post_data is order_comments=&shipping_method%5B0%5D=flat_rate%3A1,
            // since URLEncoder turns the colon into %3A.
            checkoutJsonObject.put("post_data", TextUtils.join("&", postDataList));

            sessionJson.put("checkout", checkoutJsonObject);
        } catch (JSONException ex) {
            // This handler only logs and leaves sessionJson partly filled, the same as the encoding
            // handler above.
            Log.e("ShoppingCart", ex.getMessage(), ex);
        }


        return sessionJson;
    }

    /**
     * Prints every field, including the selected rate and method and each line item, through their
     * own toString.
     */
    @Override
    public String toString() {
        return "ShoppingCart{" +
                "mCouponCode='" + mCouponCode + '\'' +
                ", mDiscount=" + mDiscount +
                ", mShippingTotal=" + mShippingTotal +
                ", mSubtotal=" + mSubtotal +
                ", mCartContentTotal=" + mCartContentTotal +
                ", mTotal=" + mTotal +
                ", mLineItems=" + mLineItems +
                ", mNeedsShippingAddress=" + mNeedsShippingAddress +
                ", mNeedsPayment=" + mNeedsPayment +
                ", mNeedsShipping=" + mNeedsShipping +
                ", mShowShipping=" + mShowShipping +
                ", mSelectedShippingRate=" + mSelectedShippingRate +
                ", mSelectedPaymentMethod=" + mSelectedPaymentMethod +
                '}';
    }
}
