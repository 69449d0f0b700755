/*
 * Holds one queue rule: the cloud id rruleId, the display names, the number num and the mark text.
 * Every field except id can be set and read.
 */
package com.evsaria.OrderingConsole.managerData.info;

/**
 * Desk type, used as queue rule.
 */
public class DesksTypeInfo {
    private int id;
    private int rruleId;
    private String names;
    private int num;
    private String ruleMark;

    public int getRruleId() {
        return rruleId;
    }

    public void setRruleId(int rruleId) {
        this.rruleId = rruleId;
    }

    public String getNames() {
        return names;
    }

    public void setNames(String names) {
        this.names = names;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getRuleMark() {
        return ruleMark;
    }

    public void setRuleMark(String ruleMark) {
        this.ruleMark = ruleMark;
    }
}
