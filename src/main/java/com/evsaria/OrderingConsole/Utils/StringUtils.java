package com.evsaria.OrderingConsole.Utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * String helpers for printing, search keys and order codes.
 */
public class StringUtils {

    /** Phone keypad digit of each letter a-z. */
    private static final String T9 = "22233344455566677778889999";

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Turns a pinyin spelling into its T9 key digits for the keypad search: "hgr" gives "447".
     * Characters other than letters are kept.
     */
    public static String abcTo123(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(c >= 'a' && c <= 'z' ? T9.charAt(c - 'a') : c);
        }
        return sb.toString();
    }

    /** A money amount with exactly two decimals, rounded half up: 12.5 gives "12.50". */
    public static String addDou0(double d) {
        return dec(d).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A number without trailing zeros: 2.0 gives "2" and 8.50 gives "8.5". */
    public static String delDou0(double d) {
        return dec(d).stripTrailingZeros().toPlainString();
    }

    /** Removes the non-ASCII (Chinese) characters, so a quantity such as "2份" gives "2". */
    public static String delCN(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll("[^\\x00-\\x7F]", "").trim();
    }

    /** The items joined with the separator: [3, 7] and "," give "3,7". */
    public static String join(List<Integer> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list != null && i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /** d rounded half up to two decimals. */
    public static double keepTwodecimals(double d) {
        return dec(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Writes a decimal digit string in base 36 (0-9, A-Z), which shortens the shop id plus
     * millisecond codes used as order and queue ids: "1001700000000000" gives "9V2MMKVEO0".
     */
    public static String tentoThirtysix(String decimal) {
        return new BigInteger(decimal.trim()).toString(36).toUpperCase(Locale.ROOT);
    }

    private static BigDecimal dec(double d) {
        return new BigDecimal(Double.toString(d));
    }
}
