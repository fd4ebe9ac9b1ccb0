/*
 * Describes one checkout form field, read from JSON by Jackson with unknown keys ignored: its
 * label, field name, placeholder text and two flags.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckoutField {
    @JsonProperty("label")
    private String mLabel;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("placeholder")
    private String mPlaceholder;

    /**
     * A primitive boolean, so when the JSON has no "required" key the field stays false rather
     * than null.
     */
    @JsonProperty("required")
    private boolean mRequired;

    /**
     * Like required, this keeps its default false when "visible" is missing from the JSON.
     */
    @JsonProperty("visible")
    private boolean mVisible;

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(final String label) {
        this.mLabel = label;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPlaceholder() {
        return mPlaceholder;
    }

    public void setPlaceholder(String placeholder) {
        this.mPlaceholder = placeholder;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        this.mRequired = required;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    @Override
    public String toString() {
        // Puts quotes around the three text fields and leaves the two flags unquoted.
        return "CheckoutField{" +
                "mLabel='" + mLabel + '\'' +
                ", mName='" + mName + '\'' +
                ", mPlaceholder='" + mPlaceholder + '\'' +
                ", mRequired=" + mRequired +
                ", mVisible=" + mVisible +
                '}';
    }
}
