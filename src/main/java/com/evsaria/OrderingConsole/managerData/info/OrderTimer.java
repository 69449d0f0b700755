/*
 * Holds the timing values of one order, keyed by orderCode, as a row of the ordertimer table
 * mapped through the afinal annotation. It does no arithmetic, so how start, pause and pauseTime
 * combine into a running time is left to the code that sets them.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Pause/resume timing of an order, table ordertimer.
 */
@Table(name = "ordertimer")
public class OrderTimer {
    private int id;
    private String orderCode;
    private long start;
    private long pause;
    private long pauseTime;

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getPause() {
        return pause;
    }

    public void setPause(long pause) {
        this.pause = pause;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }
}
