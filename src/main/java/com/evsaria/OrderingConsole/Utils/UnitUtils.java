/*
 * Plain arithmetic conversions between grams, kilograms, jin (500 g) and liang (50 g). Results are
 * unrounded doubles.
 */
package com.evsaria.OrderingConsole.Utils;

/**
 * 重量单位 克 斤 两 千克 互相转换工具类
 */
public class UnitUtils {

    public static double gToKg(double g) {
        return g / 1000;
    }

    public static double gToJin(double g) {
        return g / 500;
    }

    public static double gToLiang(double g) {
        return g / 50;
    }

    public static double kgToG(double kg) {
        return kg * 1000;
    }

    /**
     * One kilogram is 2 jin or 20 liang, which matches the gram factors above.
     */
    public static double kgToJin(double kg) {
        return kg * 2;
    }

    public static double kgToLiang(double kg) {
        return kg * 20;
    }
}
