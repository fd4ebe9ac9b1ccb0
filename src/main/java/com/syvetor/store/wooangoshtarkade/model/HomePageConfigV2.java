/*
 * Wraps the home screen layout as an ordered list of HomePageElement entries that Jackson reads
 * from the "elements" key.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HomePageConfigV2 {

    /**
     * Stays null, not empty, when the JSON lacks "elements"; the list keeps the order of the JSON
     * array.
     */
    @JsonProperty("elements")
    private List<HomePageElement> mElements = null;

    public List<HomePageElement> getElements() {
        return mElements;
    }

    public void setElements(List<HomePageElement> elements) {
        this.mElements = elements;
    }

    @Override
    public String toString() {
        return "HomePageConfigV2{" +
                "mElements=" + mElements +
                '}';
    }
}
