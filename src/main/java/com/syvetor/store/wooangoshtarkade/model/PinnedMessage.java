package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A message pinned on top of the screens. The colours are kept as sent, e.g. "#RRGGBB", and are
 * handed to Color.parseColor, which throws on any other form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PinnedMessage {

    @JsonProperty("message")
    String mMessage;
    @JsonProperty("background_color")
    String mBackgroundColor;
    @JsonProperty("text_color")
    String mTextColor;

    public PinnedMessage() {
    }

    public String getMessage() {
        return mMessage;
    }

    @JsonIgnore
    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    @JsonIgnore
    public String getTextColor() {
        return mTextColor;
    }

    @Override
    public String toString() {
        return "PinnedMessage{" +
                "mMessage='" + mMessage + '\'' +
                ", mBackgroundColor='" + mBackgroundColor + '\'' +
                ", mTextColor='" + mTextColor + '\'' +
                '}';
    }
}
