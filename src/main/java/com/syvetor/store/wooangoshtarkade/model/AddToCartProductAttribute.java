/*
 * Holds one product attribute: its name, slug and option list. Jackson fills it from JSON by the
 * property names and ignores unknown keys. It is marked for Parceler, and
 * AddToCartProductAttribute$$Parcelable reads and writes its package-private fields directly.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.parceler.Parcel;

/**
 * Represents product attribute
 */
@Parcel
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddToCartProductAttribute {

    @JsonProperty("name")
    String mName;
    @JsonProperty("slug")
    String mSlug;
    /**
     * Left null when the JSON has no options key. Getters and setters store and return values
     * without checks or copies.
     */
    @JsonProperty("options")
    List<AddToCartProductAttributeOption> mOptions;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    public List<AddToCartProductAttributeOption> getOptions() {
        return mOptions;
    }

    public void setOptions(List<AddToCartProductAttributeOption> options) {
        mOptions = options;
    }

    @Override
    public String toString() {
        return "AddToCartProductAttribute{" +
                "mName='" + mName + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mOptions=" + mOptions +
                '}';
    }
}
