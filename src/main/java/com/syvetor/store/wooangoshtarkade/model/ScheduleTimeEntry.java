/*
 * Holds one day of a schedule read from JSON: the day as an int and the list of
 * ScheduleTimeEntryHour items for it, with unknown keys ignored. Whatever integer the JSON carries
 * is stored as the day without checks.
 */
package com.syvetor.store.wooangoshtarkade.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleTimeEntry {
    @JsonProperty("day")
    int mDay;
    /**
     * Null when the JSON omits hours.
     */
    @JsonProperty("hours")
    List<ScheduleTimeEntryHour> mHours;

    public ScheduleTimeEntry() {
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public List<ScheduleTimeEntryHour> getHours() {
        return mHours;
    }

    public void setHours(List<ScheduleTimeEntryHour> hours) {
        mHours = hours;
    }

    @Override
    public String toString() {
        return "ScheduleTimeEntry{" +
                "mDay=" + mDay +
                ", mHours=" + mHours +
                '}';
    }
}
