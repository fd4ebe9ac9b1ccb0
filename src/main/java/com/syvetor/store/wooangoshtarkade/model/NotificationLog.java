package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A sent notification. The time is in seconds since the epoch and held as a long, so multiplying
 * it by 1000 for milliseconds does not overflow; 0 or a missing key means no date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationLog {

    @JsonProperty("headings")
    String mHeadings;
    @JsonProperty("contents")
    String mContents;
    @JsonProperty("notification_time")
    long mNotificationTime;

    public NotificationLog() {
    }

    public String getHeadings() {
        return mHeadings;
    }

    public String getContents() {
        return mContents;
    }

    @JsonIgnore
    public long getNotificationTime() {
        return mNotificationTime;
    }

    @Override
    public String toString() {
        return "NotificationLog{" +
                "mHeadings='" + mHeadings + '\'' +
                ", mContents='" + mContents + '\'' +
                ", mNotificationTime=" + mNotificationTime +
                '}';
    }
}
