package com.zaltator.protocol.util;

public class MathUtils {

    /** The band counts distance in meters; the screens show kilometers. */
    public static float transformDistance(int meters) {
        return meters / 1000f;
    }

    /** Kilometers walked in the given steps with a stride in centimeters. */
    public static float calcDistance(int steps, int strideCm) {
        return steps * (float) strideCm / 100000f;
    }

    /** Kilocalories burned over a distance by a walker of the given weight. */
    public static int calcCalories(float km, int weightKg) {
        return Math.round(weightKg * km * 1.036f);
    }
}
