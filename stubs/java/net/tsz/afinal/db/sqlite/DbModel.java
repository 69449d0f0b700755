// Stand-in for afinal's DbModel: one result row of FinalDb.findDbModel*BySQL as column -> value.
package net.tsz.afinal.db.sqlite;

import java.util.Map;
import java.util.TreeMap;

public class DbModel {

    /** Column names as the query returned them, looked up case-insensitively. */
    private final Map<String, Object> dataMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void set(String column, Object value) {
        dataMap.put(column, value);
    }

    /** The row itself (Long, Double, String, byte[] or null values), e.g. for JSON output. */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public String getString(String column) {
        Object value = dataMap.get(column);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String column) {
        return number(column).intValue();
    }

    public long getLong(String column) {
        return number(column).longValue();
    }

    public float getFloat(String column) {
        return number(column).floatValue();
    }

    public double getDouble(String column) {
        return number(column).doubleValue();
    }

    /** A missing, null or non-numeric value counts as 0. */
    private Number number(String column) {
        Object value = dataMap.get(column);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value == null) {
            return 0;
        }
        String text = value.toString().trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
