/*
 * Holds take-away time settings: three int settings that can only be set here, and a timePeriod
 * String that can only be read back. All are stored as given, with no parsing or range checks.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Take-away time settings.
 */
public class TakeoutTimeInfo {
    private int id;
    private int aheadHours;
    private int backdays;
    private int supportWeeks;
    private String timePeriod;

    public void setAheadHours(int aheadHours) {
        this.aheadHours = aheadHours;
    }

    public void setBackdays(int backdays) {
        this.backdays = backdays;
    }

    public void setSupportWeeks(int supportWeeks) {
        this.supportWeeks = supportWeeks;
    }

    public String getTimePeriod() {
        return timePeriod;
    }

    public void setTimePeriod(String timePeriod) {
        this.timePeriod = timePeriod;
    }
}
