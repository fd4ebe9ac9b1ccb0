/*
 * Holds a schedule response mapped from JSON by Jackson, with unknown keys ignored: a message, a
 * status string and the list of per-day entries under schedule_time. Each ScheduleTimeEntry
 * carries a day number and its hours, and this class adds nothing beyond accessors and toString.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTime {
    @JsonProperty("message")
    String mMessage;
    @JsonProperty("status")
    String mStatus;
    /**
     * Stays null when the JSON has no schedule_time key; an empty array gives an empty list.
     */
    @JsonProperty("schedule_time")
    List<ScheduleTimeEntry> mTimes;

    public ScheduleTime() {
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public List<ScheduleTimeEntry> getTimes() {
        return mTimes;
    }

    public void setTimes(List<ScheduleTimeEntry> times) {
        mTimes = times;
    }

    @Override
    public String toString() {
        return "ScheduleTime{" +
                "mMessage='" + mMessage + '\'' +
                ", mStatus='" + mStatus + '\'' +
                ", mTimes=" + mTimes +
                '}';
    }
}
