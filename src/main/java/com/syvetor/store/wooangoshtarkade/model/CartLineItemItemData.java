package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One extra detail of a cart line, for example <code>{ "key": "Color", "value": "Red" }</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartLineItemItemData {

    @JsonProperty("key")
    String mKey;
    @JsonProperty("value")
    String mValue;

    public CartLineItemItemData() {
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The cart shows this text, one detail per line, e.g. "Color: Red".
     */
    @Override
    public String toString() {
        return mKey + ": " + mValue;
    }
}
