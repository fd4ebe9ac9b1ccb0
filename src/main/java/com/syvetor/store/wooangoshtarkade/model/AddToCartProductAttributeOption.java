package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.parceler.Parcel;

/**
 * One option of an add-to-cart attribute. A null slug marks the "choose" placeholder.
 */
@Parcel
@JsonIgnoreProperties(ignoreUnknown = true)
public class AddToCartProductAttributeOption {

    /**
     * Package-private because the Parcelable wrapper in this package reads and writes them
     * directly.
     */
    @JsonProperty("name")
    String mName;
    @JsonProperty("slug")
    String mSlug;

    public AddToCartProductAttributeOption() {
    }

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

    @Override
    public String toString() {
        return "AddToCartProductAttributeOption{" +
                "mName='" + mName + '\'' +
                ", mSlug='" + mSlug + '\'' +
                '}';
    }
}
