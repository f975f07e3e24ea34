/*
 * Converts between metric and imperial units with fixed factors, and rounds each integer result to
 * the nearest whole unit with Math.round.
 */
package com.zaltator.protocol.util;

public class ImperialUtils {
    private static final float CM_PER_INCH = 2.54f;
    private static final float KM_PER_MILE = 1.609344f;
    private static final float LB_PER_KG = 2.2046226f;

    /** {feet, inches 0..11}, rounded to the nearest inch. */
    public static int[] centimeter_to_FootAndInch(int cm) {
        // 170 cm is 66.93 inches, which rounds to 67 and gives 5 feet 7 inches.
        int inches = Math.round(cm / CM_PER_INCH);
        return new int[]{inches / 12, inches % 12};
    }

    public static int foot_inch_to_centimeter(int foot, int inch) {
        return Math.round((foot * 12 + inch) * CM_PER_INCH);
    }

    /**
     * 5 km is 3.107 miles, which rounds to 3; the float overload returns the unrounded value.
     */
    public static int kilometer_to_mile(int km) {
        return Math.round(km / KM_PER_MILE);
    }

    public static float kilometer_to_mile(float km) {
        return km / KM_PER_MILE;
    }

    public static int mile_to_kilometer(int mile) {
        return Math.round(mile * KM_PER_MILE);
    }

    public static int kg_to_lb(int kg) {
        return Math.round(kg * LB_PER_KG);
    }

    public static int lb_to_kg(int lb) {
        return Math.round(lb / LB_PER_KG);
    }
}
