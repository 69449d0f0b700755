// Stand-in for the Posin terminal SDK's customer display (com.posin.device.CustomerDisplay).
// No device: the screen state is kept in static fields so tests can read what was shown.
package com.posin.device;

import java.util.Arrays;

public class CustomerDisplay {
    /** The text rows written since the last clear(), indexed by cursor row. */
    public static final String[] rows = new String[4];
    public static boolean backlight;

    private int row;

    public static CustomerDisplay newInstance() {
        return new CustomerDisplay();
    }

    public boolean getBacklight() {
        return backlight;
    }

    public void setBacklight(boolean on) {
        backlight = on;
    }

    public void setBacklightTimeout(int seconds) {
    }

    public void clear() {
        Arrays.fill(rows, null);
    }

    public void setCursorPos(int row, int column) {
        this.row = row;
    }

    public void write(String text) {
        if (row >= 0 && row < rows.length) {
            rows[row] = rows[row] == null ? text : rows[row] + text;
        }
    }

    public void displayImage(byte[] data) {
    }

    public void close() {
    }
}
