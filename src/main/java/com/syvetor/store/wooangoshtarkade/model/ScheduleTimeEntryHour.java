package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One opening range of a day. Start and end are "HH:mm" strings, e.g. "09:30"; seconds are added
 * by the caller.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTimeEntryHour {

    @JsonProperty("start")
    String mStart;
    @JsonProperty("end")
    String mEnd;

    public ScheduleTimeEntryHour() {
    }

    public String getStart() {
        return mStart;
    }

    public String getEnd() {
        return mEnd;
    }

    @Override
    public String toString() {
        return "ScheduleTimeEntryHour{" +
                "mStart='" + mStart + '\'' +
                ", mEnd='" + mEnd + '\'' +
                '}';
    }
}
