/*
 * Holds one name and option pair of a product variation, read from JSON with unknown keys ignored
 * and passed on through Parceler or Java serialization. ProductVariation.getTitle URL-decodes and
 * capitalizes the name and option to build its label, and does not read the slug.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductVariationAttribute implements Serializable {

    /**
     * Package-private so that the parcel helper in this package can set it directly.
     */
    @JsonProperty("name")
    String mName;
    @JsonProperty("option")
    String mOption;
    @JsonProperty("slug")
    String mSlug;

    public ProductVariationAttribute() {
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getOption() {
        return mOption;
    }

    public void setOption(String option) {
        mOption = option;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    @Override
    public String toString() {
        return "ProductVariationAttribute{" +
                "mName='" + mName + '\'' +
                ", mOption='" + mOption + '\'' +
                ", mSlug='" + mSlug + '\'' +
                '}';
    }
}
