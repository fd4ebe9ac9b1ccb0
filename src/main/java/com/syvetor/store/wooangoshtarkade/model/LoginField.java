/*
 * Jackson reads one login field into three strings, skipping unknown keys; a missing key leaves
 * its field null, and nothing here can change the values after parsing.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Label and input type of one login form field, picked by its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginField {

    @JsonProperty("name")
    String mName;
    @JsonProperty("title")
    String mTitle;
    @JsonProperty("type")
    String mType;

    public LoginField() {
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Raw text from the server, not checked here against any known input kind.
     */
    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "LoginField{" +
                "mName='" + mName + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }
}
