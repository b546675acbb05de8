/*
 * Compares two floats or two doubles after rounding each to a given number of decimal places,
 * returning -1, 0 or 1 like compareTo; the Scaled variants round HALF_UP.
 */
package com.seltavio.drinkwaterpro.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalCompare {

    public static int compareFloatsScaled(float first, float second, int scale) {
        return compareFloats(first, second, scale, RoundingMode.HALF_UP);
    }

    public static int compareFloats(float first, float second, int scale, RoundingMode mode) {
        // A float is widened to double first, so 0.1f is 0.10000000149011612 before rounding; NaN
        // or infinity makes valueOf throw NumberFormatException.
        BigDecimal f1 = BigDecimal.valueOf(first).setScale(scale, mode);
        BigDecimal f2 = BigDecimal.valueOf(second).setScale(scale, mode);
        return f1.compareTo(f2);
    }

    public static int compareDoublesScaled(double first, double second, int scale) {
        return compareDoubles(first, second, scale, RoundingMode.HALF_UP);
    }

    public static int compareDoubles(double first, double second, int scale, RoundingMode mode) {
        // Example: compareDoublesScaled(0.004, 0, 2) rounds 0.004 to 0.00 and returns 0, so any
        // value below 0.005 compares equal to zero.
        BigDecimal f1 = BigDecimal.valueOf(first).setScale(scale, mode);
        BigDecimal f2 = BigDecimal.valueOf(second).setScale(scale, mode);
        return f1.compareTo(f2);
    }

}
