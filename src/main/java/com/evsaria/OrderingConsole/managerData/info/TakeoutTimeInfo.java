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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAheadHours() {
        return aheadHours;
    }

    public void setAheadHours(int aheadHours) {
        this.aheadHours = aheadHours;
    }

    public int getBackdays() {
        return backdays;
    }

    public void setBackdays(int backdays) {
        this.backdays = backdays;
    }

    public int getSupportWeeks() {
        return supportWeeks;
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
