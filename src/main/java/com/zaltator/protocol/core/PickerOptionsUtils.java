/*
 * Builds the column data for multi-column picker widgets. Each public method returns a String[][]
 * whose outer index is a picker column and whose inner array holds that column's entries as
 * decimal strings. Most columns come from createNumberOptions, which walks an inclusive arithmetic
 * range. The sedentary and heart-alarm lists build their own list so that a leading "0" can sit
 * before a range that starts higher. Methods taking unitType use one set of ranges for 0 and
 * another for any other value, and every call builds new arrays.
 */
package com.zaltator.protocol.core;

import java.util.ArrayList;

/**
 * 文件名称：PickerOptionsUtils
 * <p/>
 * 文件描述：提供PickerView的Items项工具类，直接调用其方法即可获取您需要的数据items
 */
public class PickerOptionsUtils {

    /**
     * Yields startNumber, startNumber+step, and so on while the value stays at or below endNumber,
     * so endNumber appears only when the span is a multiple of step. For example, (120, 230, 10)
     * gives 12 strings, "120" through "230". If startNumber is greater than endNumber the result
     * is empty, and step must be positive for the loop to end.
     */
    private static String[] createNumberOptions(int startNumber, int endNumber, int step) {
        ArrayList<String> options = new ArrayList<>();
        for (int j = startNumber; j <= endNumber; j += step)
            options.add(Integer.toString(j));

        // Passing an array of the right size lets toArray fill it in place instead of allocating
        // another.
        return options.toArray(new String[options.size()]);
    }

    //------------------Protocol ---------------

    public static String[][] createHourSystemOptionsArray() {
        // One column with two entries.
        String[][] result = {{"12", "24"}};
        return result;
    }

    // 选择身高(cm/in)
    public static String[][] createHeightOptionsArray(int unitType) {
        String[][] result;
        String[] numberIntegers;
        // A unitType of 0 gives 120..230 in tens (12 entries) plus a 0..9 column; any other value
        // gives 4..7 (4 entries) plus a 12-entry 0..11 column.
        if (unitType == 0) {
            numberIntegers = createNumberOptions(120, 230, 10);
            String[] numberDecimals = createNumberOptions(0, 9, 1);
            result = new String[][]{numberIntegers, numberDecimals};
        } else {
            numberIntegers = createNumberOptions(4, 7, 1);
            String[] numberDecimals = createNumberOptions(0, 11, 1);
            result = new String[][]{numberIntegers, numberDecimals};
        }
        return result;
    }

    // 选择体重(kg/lb)
    public static String[][] createWeightOptionsArray(int unitType) {
        String[][] result;
        String[] numberIntegers;
        // A unitType of 0 gives 40..130 in tens (10 entries); any other value gives 80..280 in
        // tens (21 entries); both are paired with a 0..9 column.
        if (unitType == 0) {
            numberIntegers = createNumberOptions(40, 130, 10);
            String[] numberDecimals = createNumberOptions(0, 9, 1);
            result = new String[][]{numberIntegers, numberDecimals};
        } else {
            numberIntegers = createNumberOptions(80, 280, 10);
            String[] numberDecimals = createNumberOptions(0, 9, 1);
            result = new String[][]{numberIntegers, numberDecimals};
        }
        return result;
    }

    /**
     * A single column: 27 entries (0..26) when unitType is 0, otherwise 16 entries (0..15).
     */
    public static String[][] createDistanceOptionsArrayWithUnitType(int unitType) {
        String[][] result;
        String[] numberIntegers;
        if (unitType == 0) {
            numberIntegers = createNumberOptions(0, 26, 1);
            result = new String[][]{numberIntegers};
        } else {
            numberIntegers = createNumberOptions(0, 15, 1);
            result = new String[][]{numberIntegers};
        }
        return result;
    }

    // 选择步幅(cm)
    public static String[][] createWalkingStrideOptionsArrayWithUnitType(int unitType) {
        String[][] result;
        String[] numbers1;
        // A unitType of 0 gives 30..130 in tens (11 entries) plus 0..9; any other value gives 1..4
        // plus 0..11 (12 entries).
        if (unitType == 0) {
            numbers1 = createNumberOptions(30, 130, 10);
            String[] numbers2 = createNumberOptions(0, 9, 1);
            result = new String[][]{numbers1, numbers2};
        } else {
            numbers1 = createNumberOptions(1, 4, 1);
            String[] numbers2 = createNumberOptions(0, 11, 1);
            result = new String[][]{numbers1, numbers2};
        }
        return result;
    }

    // 选择跑步步幅(cm)
    public static String[][] createRunningStrideOptionsArrayWithUnitType(int unitType) {
        String[][] result;
        String[] numbers1;
        // The ranges are identical to the walking stride picker but written out separately, so a
        // change to one does not reach the other.
        if (unitType == 0) {
            numbers1 = createNumberOptions(30, 130, 10);
            String[] numbers2 = createNumberOptions(0, 9, 1);
            result = new String[][]{numbers1, numbers2};
        } else {
            numbers1 = createNumberOptions(1, 4, 1);
            String[] numbers2 = createNumberOptions(0, 11, 1);
            result = new String[][]{numbers1, numbers2};
        }
        return result;
    }

    public static String[][] createStepsGoalOptionsArray() {
        // Runs from 3000 to 30000 in hundreds: (30000 - 3000) / 100 + 1 = 271 entries.
        String[] numbers1 = createNumberOptions(3000, 30000, 100);
        String[][] result = {numbers1};
        return result;
    }

    public static String[][] createCalorieGoalOptionsArray() {
        // Runs from 100 to 1000 by 50, which gives 19 entries.
        String[] numbers1 = createNumberOptions(100, 1000, 50);
        String[][] result = {numbers1};
        return result;
    }

    // 选择睡眠目标(h)
    public static String[][] createSleepGoalOptionsArray() {

        // Runs from 4 to 12, which gives 9 entries.
        String[] numbers1 = createNumberOptions(4, 12, 1);
        String[][] result = {numbers1};
        return result;
    }

    // 选择久坐提醒(min)
    public static String[][] createSedentaryOptionsArray() {
        ArrayList<String> options = new ArrayList<>();
        // The "0" goes first and breaks the step pattern; with 30..120 by 5 (19 values) the column
        // holds 20 entries.
        options.add(Integer.toString(0));
        for (int j = 30; j <= 120; j += 5)
            options.add(Integer.toString(j));

        String[] numbers1 = new String[options.size()];
        options.toArray(numbers1);
        String[][] result = {numbers1};

        return result;
    }

    /*
    * 通知提醒
    */
    public static String[][] createNotifyDurationOptionsArray(boolean isUse12HourSystem) {

        String[][] result;
        String[] options1;
        String[] options2;

        if (isUse12HourSystem) {
            // 12-hour mode returns four columns, an AM/PM column followed by an hour column of
            // 1..12, repeated twice. 24-hour mode returns two 0..23 columns, so callers must check
            // the column count to know which layout they got.
            options1 = BHTimeSystem.getAmPmStrings();
            String[] numbers2 = createNumberOptions(1, 12, 1);
            options2 = BHTimeSystem.getAmPmStrings();
            String[] numbers4 = createNumberOptions(1, 12, 1);
            result = new String[][]{options1, numbers2, options2, numbers4};
        } else {
            String[] numbers1 = createNumberOptions(0, 23, 1);
            String[] numbers2 = createNumberOptions(0, 23, 1);
            result = new String[][]{numbers1, numbers2};
        }
        return result;
    }

    public static String[][] createHeartHighAlarmOptions() {
        ArrayList<String> options = new ArrayList<>();
        // A leading 0, then 80..200 by 5 (25 values), gives 26 entries.
        options.add(Integer.toString(0));
        for (int j = 80; j <= 200; j += 5)
            options.add(Integer.toString(j));

        String[] numbers1 = new String[options.size()];
        options.toArray(numbers1);
        String[][] result = {numbers1};

        return result;
    }

    public static String[][] createHeartLowAlarmOptions() {
        ArrayList<String> options = new ArrayList<>();
        // A leading 0, then 40..70 by 5 (7 values), gives 8 entries.
        options.add(Integer.toString(0));
        for (int j = 40; j <= 70; j += 5)
            options.add(Integer.toString(j));

        String[] numbers1 = new String[options.size()];
        options.toArray(numbers1);
        String[][] result = {numbers1};
        return result;
    }


}
