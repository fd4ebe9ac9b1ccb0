package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A payment gateway. The title is what the shop shows; method_title is the gateway's own name and
 * serves as the fallback when title is null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethod {

    @JsonProperty("id")
    String mId;
    @JsonProperty("title")
    String mTitle;
    @JsonProperty("method_title")
    String mMethodTitle;
    @JsonProperty("description")
    String mDescription;

    public PaymentMethod() {
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Ignored by Jackson, so writing keeps only the "method_title" key of the field.
     */
    @JsonIgnore
    public String getMethodTitle() {
        return mMethodTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "mId='" + mId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mMethodTitle='" + mMethodTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                '}';
    }
}
