/*
 * Holds one setting as two strings, with no rule here against two rows sharing the same key.
 */
package com.evsaria.OrderingConsole.managerData.info;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * Key/value setting kept in table config.
 */
@Table(name = "config")
public class ConfigItem {
    private int id;
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
