// Stand-in for the Posin terminal SDK's cash drawer (com.posin.device.CashDrawer).
// No device: it counts the kicks.
package com.posin.device;

public class CashDrawer {
    public static int kicks;

    public static CashDrawer newInstance() {
        return new CashDrawer();
    }

    public void kickOutPin2(int pulseMs) {
        kicks++;
    }
}
