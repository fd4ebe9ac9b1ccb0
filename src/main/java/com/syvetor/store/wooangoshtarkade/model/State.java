package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A state (province) with its cities. The id is the state code that addresses store.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class State {

    @JsonProperty("id")
    String mId;
    @JsonProperty("name")
    String mName;
    /**
     * Null when the key is missing.
     */
    @JsonProperty("cities")
    List<String> mCities;

    public State() {
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public List<String> getCities() {
        return mCities;
    }

    @Override
    public String toString() {
        return "State{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mCities=" + mCities +
                '}';
    }
}
