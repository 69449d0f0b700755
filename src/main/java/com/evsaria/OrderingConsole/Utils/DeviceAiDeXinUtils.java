package com.evsaria.OrderingConsole.Utils;

/**
 * Plain stand-in for the AiDeXin customer price display (no display hardware): it keeps the last
 * price and display mode shown so tests can read them.
 */
public class DeviceAiDeXinUtils {
    public static double lastPrice;
    /** The mode argument of the last call (CheckOutActivity passes 4 for the change due). */
    public static int lastMode;

    public static void showPrice(double price, int mode) {
        lastPrice = price;
        lastMode = mode;
    }
}
