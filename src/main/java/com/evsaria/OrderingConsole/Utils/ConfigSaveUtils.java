package com.evsaria.OrderingConsole.Utils;

import android.content.Context;

import com.evsaria.OrderingConsole.managerData.Shared.MyShared;
import com.evsaria.OrderingConsole.managerData.database_helper.DatabaseHelper;
import com.evsaria.OrderingConsole.managerData.info.ConfigItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SharedPreferences-like key/value store kept in the database's config table (ConfigItem rows,
 * values as strings), so the settings travel with the "Ordering" database. put* calls are held
 * until commit(); get* calls read what is committed.
 */
public class ConfigSaveUtils {

    private final Context context;
    private DatabaseHelper helper;
    private final Map<String, String> pending = new LinkedHashMap<String, String>();

    /** helper may be null: the shared MyShared.db is then used, or a new DatabaseHelper. */
    public ConfigSaveUtils(Context context, DatabaseHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    public int getInt(String key, int defValue) {
        String value = read(key);
        try {
            return value == null ? defValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        String value = read(key);
        try {
            return value == null ? defValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        return value == null ? defValue : Boolean.parseBoolean(value.trim());
    }

    public synchronized void putString(String key, String value) {
        pending.put(key, value);
    }

    public synchronized void putInt(String key, int value) {
        pending.put(key, String.valueOf(value));
    }

    public synchronized void putLong(String key, long value) {
        pending.put(key, String.valueOf(value));
    }

    public synchronized void putBoolean(String key, boolean value) {
        pending.put(key, String.valueOf(value));
    }

    /** Writes the pending values (insert or update by key). */
    public synchronized void commit() {
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            ConfigItem item = new ConfigItem();
            item.setKey(entry.getKey());
            item.setValue(entry.getValue());
            helper().putConfig(item);
        }
        pending.clear();
    }

    private String read(String key) {
        ConfigItem item = helper().getConfigItem(key);
        return item == null ? null : item.getValue();
    }

    private DatabaseHelper helper() {
        if (helper == null) {
            helper = MyShared.db != null ? MyShared.db : new DatabaseHelper(context);
        }
        return helper;
    }
}
