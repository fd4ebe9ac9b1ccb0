package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.syvetor.store.wooangoshtarkade.utils.SequenceInterface;

/**
 * A product category. mId and mParent are primitives, so a missing key reads as 0; a parent of 0
 * marks a top-level category.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements SequenceInterface {

    @JsonProperty("id")
    int mId;
    @JsonProperty("name")
    String mName;
    @JsonProperty("slug")
    String mSlug;
    @JsonProperty("parent")
    int mParent;
    @JsonProperty("image")
    String mImage;

    /**
     * Position in the server list, set by the app after parsing. It is not part of the JSON.
     */
    @JsonIgnore
    int mSequence;

    public Category() {
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSlug() {
        return mSlug;
    }

    public int getParent() {
        return mParent;
    }

    public String getImage() {
        return mImage;
    }

    @JsonIgnore
    @Override
    public int getSequence() {
        return mSequence;
    }

    @JsonIgnore
    @Override
    public void setSequence(int sequence) {
        mSequence = sequence;
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId=" + mId +
                ", mName='" + mName + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mParent=" + mParent +
                ", mImage='" + mImage + '\'' +
                ", mSequence=" + mSequence +
                '}';
    }
}
