package com.evsaria.OrderingConsole.Utils;

/**
 * Plain stand-in for the AiDeXin customer price display (no display hardware): it shows nothing.
 */
public class DeviceAiDeXinUtils {
    public static void showPrice(double price, int mode) {
    }
}
