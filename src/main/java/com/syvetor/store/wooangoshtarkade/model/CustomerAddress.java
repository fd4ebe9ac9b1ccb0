/*
 * Jackson reads and writes one address through the annotated fields, each tied to one snake_case
 * key, and skips any unknown key. The getters and setters let the app read or change the values in
 * between. No field depends on another, so the setters can be called in any order.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A billing or shipping address. Every field is a string and stays null when its key is missing.
 * The state holds a state id (see State), not its display name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerAddress {

    /**
     * The annotation lets Jackson fill each package-private field straight from its key, with no
     * setter needed.
     */
    @JsonProperty("first_name")
    String mFirstName;
    @JsonProperty("last_name")
    String mLastName;
    @JsonProperty("company")
    String mCompany;
    @JsonProperty("email")
    String mEmail;
    /**
     * Held as text, so a plus sign, spaces and leading zeros in a phone number are kept as sent.
     */
    @JsonProperty("phone")
    String mPhone;
    /**
     * Kept exactly as sent; nothing in this class checks it against a list of countries.
     */
    @JsonProperty("country")
    String mCountry;
    @JsonProperty("address_1")
    String mAddress1;
    @JsonProperty("address_2")
    String mAddress2;
    @JsonProperty("city")
    String mCity;
    @JsonProperty("state")
    String mState;
    /**
     * A string, so a postcode such as "01234" keeps its leading zero; a JSON number here is read
     * as its text.
     */
    @JsonProperty("postcode")
    String mPostcode;

    public CustomerAddress() {
    }

    /**
     * Accessors whose bean name differs from the JSON key are ignored by Jackson, so writing an
     * address gives only the snake_case keys above.
     */
    @JsonIgnore
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Each setter stores the value as given, null or empty included, with no trimming or checks.
     */
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    @JsonIgnore
    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    @JsonIgnore
    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(String address1) {
        mAddress1 = address1;
    }

    @JsonIgnore
    public String getAddress2() {
        return mAddress2;
    }

    public void setAddress2(String address2) {
        mAddress2 = address2;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public void setPostcode(String postcode) {
        mPostcode = postcode;
    }

    @Override
    public String toString() {
        // A null field prints as mCompany='null', so this output cannot tell a null field from the
        // text "null".
        return "CustomerAddress{" +
                "mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mCompany='" + mCompany + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mCountry='" + mCountry + '\'' +
                ", mAddress1='" + mAddress1 + '\'' +
                ", mAddress2='" + mAddress2 + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mState='" + mState + '\'' +
                ", mPostcode='" + mPostcode + '\'' +
                '}';
    }
}
