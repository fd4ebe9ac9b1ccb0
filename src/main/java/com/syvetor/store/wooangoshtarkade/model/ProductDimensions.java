/*
 * A plain Jackson-bound holder for a product's height, length, width and unit, all kept as strings
 * exactly as they arrive in the JSON. It is marked for Parceler, whose wrapper reads and writes
 * the package-private fields directly.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductDimensions {
    @JsonProperty("height")
    String mHeight;
    @JsonProperty("length")
    String mLength;
    @JsonProperty("width")
    String mWidth;
    @JsonProperty("unit")
    String mUnit;

    /**
     * Needed by Jackson and by the wrapper's read, which create an empty instance and then set the
     * fields.
     */
    public ProductDimensions() {
    }

    public String getHeight() {
        return mHeight;
    }

    public void setHeight(String height) {
        this.mHeight = height;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        this.mLength = length;
    }

    public String getWidth() {
        return mWidth;
    }

    public void setWidth(String width) {
        this.mWidth = width;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        this.mUnit = unit;
    }

    /**
     * Only mUnit is shown in quotes, and the three measurements appear bare.
     */
    @Override
    public String toString() {
        return "ProductDimensions{" +
                "mHeight=" + mHeight +
                ", mLength=" + mLength +
                ", mWidth=" + mWidth +
                ", mUnit='" + mUnit + '\'' +
                '}';
    }
}
