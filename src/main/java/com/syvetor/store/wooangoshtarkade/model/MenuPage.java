package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A static page listed in the drawer menu. mPageId is a primitive, so a missing id reads as 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuPage {

    @JsonProperty("page_id")
    int mPageId;
    @JsonProperty("title")
    String mTitle;

    public MenuPage() {
    }

    @JsonIgnore
    public int getPageId() {
        return mPageId;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "MenuPage{" +
                "mPageId=" + mPageId +
                ", mTitle='" + mTitle + '\'' +
                '}';
    }
}
