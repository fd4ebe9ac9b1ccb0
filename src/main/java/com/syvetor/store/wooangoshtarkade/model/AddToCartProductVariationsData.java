/*
 * Groups a product's variations with the attribute definitions they draw from, as parsed by
 * Jackson from one JSON object, with unknown keys ignored. It travels through Parcels via
 * AddToCartProductVariationsData$$Parcelable.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.parceler.Parcel;

/**
 * Represents product variations data
 */
@Parcel
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddToCartProductVariationsData {

    @JsonProperty("variations")
    List<AddToCartProductVariation> mVariations;
    /**
     * Either list is null when its JSON key is absent, so callers must check before iterating.
     */
    @JsonProperty("attributes")
    List<AddToCartProductAttribute> mAttributes;

    public List<AddToCartProductAttribute> getAttributes() {
        return mAttributes;
    }

    public void setAttributes(List<AddToCartProductAttribute> attributes) {
        mAttributes = attributes;
    }

    public List<AddToCartProductVariation> getVariations() {
        return mVariations;
    }

    public void setVariations(List<AddToCartProductVariation> variations) {
        mVariations = variations;
    }

    @Override
    public String toString() {
        return "AddToCartProductVariationsData{" +
                "mAttributes=" + mAttributes +
                ", mVariations=" + mVariations +
                '}';
    }
}
