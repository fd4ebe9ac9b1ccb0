/*
 * A Jackson-bound record for one product image: its source, alt text, position, id and title. It
 * is marked for Parceler, whose wrapper accesses the package-private fields directly, and it is
 * also Serializable.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.parceler.Parcel;

@JsonIgnoreProperties(ignoreUnknown = true)
@Parcel
public class ProductImage implements Serializable {

    @JsonProperty("src")
    String mSrc;

    @JsonProperty("alt")
    String mAlt;

    /**
     * Read and written as an int by the Parceler wrapper, as is mId.
     */
    @JsonProperty("position")
    int mPosition;

    @JsonProperty("id")
    int mId;

    @JsonProperty("title")
    String mTitle;

    public String getAlt() {
        return mAlt;
    }

    public void setAlt(String alt) {
        this.mAlt = alt;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        this.mSrc = src;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Fields are listed alphabetically here, not in declaration order.
     */
    @Override
    public String toString() {
        return "ProductImage{" +
                "mAlt='" + mAlt + '\'' +
                ", mId=" + mId +
                ", mPosition=" + mPosition +
                ", mSrc='" + mSrc + '\'' +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }
}
