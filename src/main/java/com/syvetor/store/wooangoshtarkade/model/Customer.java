/*
 * Holds a customer profile read from JSON by Jackson, ignoring unknown keys. The profile covers
 * identity fields, an order count, an avatar URL, and separate billing and shipping addresses,
 * each mapped into its own nested CustomerAddress object. All accessors just read or store a
 * field.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {

    /**
     * A primitive int, so a missing "id" key leaves 0 rather than null.
     */
    @JsonProperty("id")
    int mId;

    @JsonProperty("email")
    String mEmail;

    @JsonProperty("first_name")
    String mFirstName;

    @JsonProperty("last_name")
    String mLastName;

    @JsonProperty("username")
    String mUsername;

    /**
     * Also a primitive, so an absent orders_count reads as 0 and cannot be told apart from a
     * customer with no orders.
     */
    @JsonProperty("orders_count")
    int mOrdersCount;

    @JsonProperty("avatar_url")
    String mAvatarUrl;

    /**
     * Jackson builds a separate CustomerAddress from the nested billing_address object; the field
     * stays null when the key is absent.
     */
    @JsonProperty("billing_address")
    CustomerAddress mBillingAddress;

    /**
     * Independent of the billing address, so the two may hold different values, or either may be
     * null.
     */
    @JsonProperty("shipping_address")
    CustomerAddress mShippingAddress;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public int getOrdersCount() {
        return mOrdersCount;
    }

    public void setOrdersCount(int ordersCount) {
        this.mOrdersCount = ordersCount;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.mAvatarUrl = avatarUrl;
    }

    public CustomerAddress getBillingAddress() {
        return mBillingAddress;
    }

    public void setBillingAddress(CustomerAddress billingAddress) {
        this.mBillingAddress = billingAddress;
    }

    public CustomerAddress getShippingAddress() {
        return mShippingAddress;
    }

    public void setShippingAddress(CustomerAddress shippingAddress) {
        this.mShippingAddress = shippingAddress;
    }

    @Override
    public String toString() {
        // The email, names, username and avatar URL are quoted; the two addresses appear through
        // their own toString, or as "null".
        return "Customer{" +
                "mId=" + mId +
                ", mEmail='" + mEmail + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mOrdersCount=" + mOrdersCount +
                ", mAvatarUrl='" + mAvatarUrl + '\'' +
                ", mBillingAddress=" + mBillingAddress +
                ", mShippingAddress=" + mShippingAddress +
                '}';
    }
}
