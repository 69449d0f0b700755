package com.evsaria.OrderingConsole.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Exact decimal arithmetic for money: each value goes through its decimal string form, so
 * jia(0.1, 0.2) is 0.3 and not 0.30000000000000004.
 */
public class Arith {

    /** Scale of chu(a, b) when none is given. */
    private static final int DEF_DIV_SCALE = 10;

    private Arith() {
    }

    /** a + b */
    public static double jia(double a, double b) {
        return dec(a).add(dec(b)).doubleValue();
    }

    /** a - b */
    public static double jian(double a, double b) {
        return dec(a).subtract(dec(b)).doubleValue();
    }

    /** a * b */
    public static double cheng(double a, double b) {
        return dec(a).multiply(dec(b)).doubleValue();
    }

    /** a / b, rounded half up to 10 decimals. */
    public static double chu(double a, double b) {
        return chu(a, b, DEF_DIV_SCALE);
    }

    /** a / b, rounded half up to scale decimals. */
    public static double chu(double a, double b, int scale) {
        return dec(a).divide(dec(b), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** v rounded half up to scale decimals: round(2.345, 2) is 2.35. */
    public static double round(double v, int scale) {
        return dec(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    private static BigDecimal dec(double v) {
        return new BigDecimal(Double.toString(v));
    }
}
