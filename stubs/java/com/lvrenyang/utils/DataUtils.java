// Stand-in for the lvrenyang SDK's byte helpers (com.lvrenyang.utils.DataUtils).
package com.lvrenyang.utils;

import java.util.Arrays;

public class DataUtils {
    /** Hex dump, e.g. {0x11, 0xA0} gives "11 A0 ". */
    public static String bytesToStr(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] getSubBytes(byte[] data, int offset, int count) {
        return Arrays.copyOfRange(data, offset, offset + count);
    }
}
