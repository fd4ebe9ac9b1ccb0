package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Label, input type, visibility and required flag of one register form field, picked by its name.
 * The flags are primitives, so a missing key reads as false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterField {

    @JsonProperty("name")
    String mName;
    @JsonProperty("title")
    String mTitle;
    @JsonProperty("type")
    String mType;
    @JsonProperty("visible")
    boolean mVisible;
    @JsonProperty("require")
    boolean mRequire;

    public RegisterField() {
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public boolean isRequire() {
        return mRequire;
    }

    @Override
    public String toString() {
        return "RegisterField{" +
                "mName='" + mName + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mType='" + mType + '\'' +
                ", mVisible=" + mVisible +
                ", mRequire=" + mRequire +
                '}';
    }
}
