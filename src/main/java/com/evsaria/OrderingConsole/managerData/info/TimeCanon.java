/*
 * Holds one reservation slot as start and stop plus an int type. For example, 09:30 to 11:30 is
 * start 930 and stop 1130, and because these numbers rise with the clock within one day, plain int
 * comparisons order the slots.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Reservation time slot (HHmm numbers).
 */
public class TimeCanon {
    private int id;
    private int start;
    private int stop;
    private int type;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStop() {
        return stop;
    }

    public void setStop(int stop) {
        this.stop = stop;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
