/*
 * Converts a picker cell's current selection between two unit systems when the unit setting
 * changes, so the picker keeps an equivalent value. Unit type 1 selects feet and inches, pounds or
 * miles; any other value selects centimetres, kilograms or kilometres. Each method converts the
 * current value, clamps it to the range of the new option columns, then writes the options,
 * selected values and display settings back into the cell. The metric branches for stride and
 * height parse the selected values as feet and inches, so they assume the cell currently holds an
 * imperial selection.
 */
package com.zaltator.app.model;

import android.content.res.Resources;

import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.app.utils.NumberUtils;
import com.zaltator.protocol.core.PickerOptionsUtils;
import com.zaltator.protocol.util.ImperialUtils;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

public class UnitSetUtility {
    /**
     * Feet can only be shown as text built from both columns, so the imperial branch installs a
     * description function, and the metric branch clears it and uses a plain unit label instead.
     */
    public static void changeWalkingStrideUnit(final PickerCellData walkingStrideCellData, int uintType,final Resources resources) {
        if(uintType == 1) {
            String[][] optionsArray = PickerOptionsUtils.createWalkingStrideOptionsArrayWithUnitType(1);

            // Converts the cell's current value, taken as centimetres, into feet and inches,
            // clamping on the feet column only.
            int[] data =ImperialUtils.centimeter_to_FootAndInch(walkingStrideCellData.getIntSumOfValuesArray());
            int maxFoot = Integer.valueOf(optionsArray[0][optionsArray[0].length - 1]);
            int minFoot = Integer.valueOf(optionsArray[0][0]);

            // A value above the top of the feet column becomes the largest listed value, e.g. with
            // "4" as the last foot option, 5 ft 2 in becomes 4 ft 11 in. A value below the bottom
            // becomes the smallest foot option with 0 inches. Inside the range the inch value is
            // kept as converted.
            if(data[0] > maxFoot) {
                data[0] = maxFoot;
                data[1] = 11;
            }
            if(data[0] < minFoot) {
                data[0] = minFoot;
                data[1] = 0;
            }

            walkingStrideCellData.mOptionsArray = optionsArray;
            walkingStrideCellData.selectedValueArray[0] = Integer.toString(data[0]);
            walkingStrideCellData.selectedValueArray[1] = Integer.toString(data[1]);
            // The function reads selectedValueArray each time it runs, so later picker changes
            // show up without reinstalling it.
            walkingStrideCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
                @Override
                public String description() {
                    return walkingStrideCellData.selectedValueArray[0] + " " +resources.getText(R.string.unit_foot_ft)+ " "
                            + walkingStrideCellData.selectedValueArray[1]+ " "+resources.getText(R.string.unit_inch_in);
                }
            };

        } else {
            String[][] optionsArray = PickerOptionsUtils.createWalkingStrideOptionsArrayWithUnitType(0);

            // Integer.valueOf throws NumberFormatException if the two selected values are not
            // numeric, so this branch needs the cell to hold a feet and inch selection first.
            int cm = ImperialUtils.foot_inch_to_centimeter(Integer.valueOf(walkingStrideCellData.selectedValueArray[0]), Integer.valueOf(walkingStrideCellData.selectedValueArray[1]));
            String[] strideOptionsIntegers = optionsArray[0];
            String[] strideOptionsDecimal = optionsArray[1];
            // The upper bound is the last integer option plus the last decimal option, e.g. "200"
            // and "9" give 209. The lower bound uses the first integer option alone.
            int maxCm = Integer.valueOf(strideOptionsIntegers[strideOptionsIntegers.length - 1])
                    + Integer.valueOf(strideOptionsDecimal[strideOptionsDecimal.length - 1]);
            int minCm = Integer.valueOf(strideOptionsIntegers[0]);
            cm = (cm > maxCm) ? maxCm : cm;
            cm = (cm < minCm) ? minCm : cm;
            walkingStrideCellData.mOptionsArray = optionsArray;
            // The clamped centimetre value is split by 10 into the two picker columns.
            String[] temps = NumberUtils.splitNumberByUnit(cm, 10);
            walkingStrideCellData.selectedValueArray[0] = temps[0];
            walkingStrideCellData.selectedValueArray[1] = temps[1];
            walkingStrideCellData.unit = resources.getText(R.string.unit_cm);
            // Clearing the function lets the description fall back to the unit label set just
            // above. The order does not matter, because all three fields are set before the method
            // returns.
            walkingStrideCellData.descriptionFunc = null;
            walkingStrideCellData.setDescriptionTeype(1);
        }

    }

    /**
     * Follows the same steps as changeWalkingStrideUnit, but uses the running stride option table.
     */
    public static void changeRunStrideUnit(final PickerCellData runningStrideCellData, int unitType,final Resources resources) {
        if (unitType == 1) {
            String[][] optionsArray = PickerOptionsUtils.createRunningStrideOptionsArrayWithUnitType(1);

            int[] data = ImperialUtils.centimeter_to_FootAndInch(runningStrideCellData.getIntSumOfValuesArray());
            int maxFoot = Integer.valueOf(optionsArray[0][optionsArray[0].length - 1]);
            int minFoot = Integer.valueOf(optionsArray[0][0]);

            if(data[0] > maxFoot) {
                data[0] = maxFoot;
                data[1] = 11;
            }
            if(data[0] < minFoot) {
                data[0] = minFoot;
                data[1] = 0;
            }

            runningStrideCellData.mOptionsArray = optionsArray;
            runningStrideCellData.selectedValueArray[0] = Integer.toString(data[0]);
            runningStrideCellData.selectedValueArray[1] = Integer.toString(data[1]);
            runningStrideCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
                @Override
                public String description() {
                    return runningStrideCellData.selectedValueArray[0] + " " + resources.getText(R.string.unit_foot_ft) + " "
                            + runningStrideCellData.selectedValueArray[1] + " " + resources.getText(R.string.unit_inch_in);
                }
            };
        } else {
            String[][] optionsArray = PickerOptionsUtils.createRunningStrideOptionsArrayWithUnitType(0);

            int cm = ImperialUtils.foot_inch_to_centimeter(Integer.valueOf(runningStrideCellData.selectedValueArray[0]), Integer.valueOf(runningStrideCellData.selectedValueArray[1]));
            String[] strideOptionsIntegers = optionsArray[0];
            String[] strideOptionsDecimal = optionsArray[1];
            int maxCm = Integer.valueOf(strideOptionsIntegers[strideOptionsIntegers.length - 1])
                    + Integer.valueOf(strideOptionsDecimal[strideOptionsDecimal.length - 1]);
            int minCm = Integer.valueOf(strideOptionsIntegers[0]);
            cm = (cm > maxCm) ? maxCm : cm;
            cm = (cm < minCm) ? minCm : cm;
            runningStrideCellData.mOptionsArray = optionsArray;
            String[] temps = NumberUtils.splitNumberByUnit(cm, 10);
            runningStrideCellData.selectedValueArray[0] = temps[0];
            runningStrideCellData.selectedValueArray[1] = temps[1];
            runningStrideCellData.unit = resources.getText(R.string.unit_cm);
            runningStrideCellData.descriptionFunc = null;
            runningStrideCellData.setDescriptionTeype(1);
        }
    }

    /**
     * The caller supplies the option table for the target unit. The range is read from its first
     * column, and only selectedValueArray[0] is rewritten, so the cell is expected to have a
     * single column.
     */
    public static void setDistanceGoalUnit(PickerCellData distanceGoalCellData, int unitType, String[][] goalOptionArray,Resources resources) {
        if(unitType == 1) {
            // To miles, the current value is read as kilometres. Below, to kilometres, it is read
            // as miles; each result is then clamped to the first and last entries of the supplied
            // column.
            int miles = ImperialUtils.kilometer_to_mile(distanceGoalCellData.getIntSumOfValuesArray());
            int maxLenth = Integer.valueOf(goalOptionArray[0][goalOptionArray[0].length - 1]);
            int minLenth = Integer.valueOf(goalOptionArray[0][0]);
            miles = (miles > maxLenth) ? maxLenth : miles;
            miles = (miles < minLenth) ? minLenth : miles;

            distanceGoalCellData.mOptionsArray = goalOptionArray;
            distanceGoalCellData.selectedValueArray[0] = Integer.toString(miles);
            distanceGoalCellData.unit = resources.getText(R.string.unit_mile);
            distanceGoalCellData.setDescriptionTeype(1);


        } else {

            int km = ImperialUtils.mile_to_kilometer(distanceGoalCellData.getIntSumOfValuesArray());
            int maxLenth = Integer.valueOf(goalOptionArray[0][goalOptionArray[0].length - 1]);
            int minLenth = Integer.valueOf(goalOptionArray[0][0]);
            km = (km > maxLenth) ? maxLenth : km;
            km = (km < minLenth) ? minLenth : km;

            distanceGoalCellData.mOptionsArray = goalOptionArray;
            distanceGoalCellData.selectedValueArray[0] = Integer.toString(km);
            distanceGoalCellData.unit = resources.getText(R.string.unit_km);
            distanceGoalCellData.setDescriptionTeype(1);

        }
    }

    public static void setHeightCellModelUnit(final PickerCellData heightPickerCellData, int unitType,final Resources resources) {
        // The option table is built before branching, straight from unitType, so both branches
        // share it.
        String[][] optionsArray = PickerOptionsUtils.createHeightOptionsArray(unitType);
        if (unitType == 1) {
            int cm = heightPickerCellData.getIntSumOfValuesArray();
            String[] heightOptionsIntegers = optionsArray[0];
            int[] data = ImperialUtils.centimeter_to_FootAndInch(cm);
            int maxFoot = Integer.valueOf(heightOptionsIntegers[heightOptionsIntegers.length - 1]);
            int minFoot = Integer.valueOf(heightOptionsIntegers[0]);
            if(data[0] > maxFoot) {
                data[0] = maxFoot;
                data[1] = 11;
            }
            if(data[0] < minFoot) {
                data[0] = minFoot;
                data[1] = 0;
            }

            heightPickerCellData.mOptionsArray = optionsArray;
            heightPickerCellData.selectedValueArray[0] = Integer.toString(data[0]);
            heightPickerCellData.selectedValueArray[1] = Integer.toString(data[1]);

            // The description is formatted as "<feet> <ft label> <inches> <in label>" each time it
            // is asked for.
            heightPickerCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
                @Override
                public String description() {
                    return StringUtils.format("%s %s %s %s",heightPickerCellData.selectedValueArray[0],resources.getText(R.string.unit_foot_ft),heightPickerCellData.selectedValueArray[1],resources.getText(R.string.unit_inch_in));
                }
            };

        } else {

            int foot = Integer.valueOf(heightPickerCellData.selectedValueArray[0]);
            int inch = Integer.valueOf(heightPickerCellData.selectedValueArray[1]);
            String[] heightOptionsIntegers = optionsArray[0];
            String[] heightOptionsDecimal = optionsArray[1];
            int cm = ImperialUtils.foot_inch_to_centimeter(foot,inch);
            String strIntegers = heightOptionsIntegers[heightOptionsIntegers.length - 1];
            String strDecimals = heightOptionsDecimal[heightOptionsDecimal.length - 1];
            // The ceiling adds the last integer option and the last decimal option. The floor is
            // the first integer option alone, the same way as in the stride methods.
            int maxCm = Integer.valueOf(strIntegers) + Integer.valueOf(strDecimals);
            int minCm = Integer.valueOf(heightOptionsIntegers[0]);

            cm = (cm > maxCm) ? maxCm : cm;
            cm = (cm < minCm) ? minCm : cm;

            heightPickerCellData.mOptionsArray = optionsArray;
            // Uses the int-returning split, then turns both parts back into strings for the
            // picker.
            int[] temps = NumberUtils.splitNumberByUnitInt(cm,10);
            heightPickerCellData.selectedValueArray[0] = Integer.toString(temps[0]);
            heightPickerCellData.selectedValueArray[1] = Integer.toString(temps[1]);
            heightPickerCellData.unit = resources.getText(R.string.unit_cm);
            heightPickerCellData.setDescriptionTeype(1);
            heightPickerCellData.descriptionFunc = null;


        }

    }

    //体重单位改变
    public static void setWeightCellModelUnit(PickerCellData weightCellModel,int unitType,Resources resources) {

        // Unlike the other methods, both branches read the current value through
        // getIntSumOfValuesArray and never parse selectedValueArray directly.
        String[][] optionsArray = PickerOptionsUtils.createWeightOptionsArray(unitType);
        if (unitType == 1) {

            int kg = weightCellModel.getIntSumOfValuesArray();
            kg = ImperialUtils.kg_to_lb(kg);


            String[] weightOptionsIntegers = optionsArray[0];
            String[] weightOptionsDecimal = optionsArray[1];
            String strIntegers = weightOptionsIntegers[weightOptionsIntegers.length - 1];
            String strDecimals = weightOptionsDecimal[weightOptionsDecimal.length - 1];
            // Both bounds add the integer column to the decimal column, e.g. a first row of "20"
            // and "0" gives a floor of 20, and a last row of "300" and "9" gives a ceiling of 309.
            int maxWeight = Integer.valueOf(strIntegers) + Integer.valueOf(strDecimals);
            String strIntegersMin = weightOptionsIntegers[0];
            String strDecimalsMin = weightOptionsDecimal[0];
            int minWeight = Integer.valueOf(strIntegersMin) + Integer.valueOf(strDecimalsMin);

            kg = (kg > maxWeight) ? maxWeight : kg;

            kg = (kg < minWeight) ? minWeight : kg;

            weightCellModel.mOptionsArray = optionsArray;
            // The whole selectedValueArray is replaced with a new array, not filled in place. Any
            // code still holding the old array will not see the new values.
            weightCellModel.selectedValueArray = NumberUtils.splitNumberByUnit(kg, 10);
            weightCellModel.unit = resources.getText(R.string.unit_lb);

        } else {
            int kg = weightCellModel.getIntSumOfValuesArray();
            // Converts the current value, taken as pounds, into kilograms, then clamps it the same
            // way as the pound branch.
            kg = ImperialUtils.lb_to_kg(kg);

            String[] weightOptionsIntegers = optionsArray[0];
            String[] weightOptionsDecimal = optionsArray[1];
            String strIntegers = weightOptionsIntegers[weightOptionsIntegers.length - 1];
            String strDecimals = weightOptionsDecimal[weightOptionsDecimal.length - 1];
            int maxWeight = Integer.valueOf(strIntegers) + Integer.valueOf(strDecimals);
            String strIntegersMin = weightOptionsIntegers[0];
            String strDecimalsMin = weightOptionsDecimal[0];
            int minWeight = Integer.valueOf(strIntegersMin) + Integer.valueOf(strDecimalsMin);

            kg = (kg > maxWeight) ? maxWeight : kg;
            kg = (kg < minWeight) ? minWeight : kg;

            weightCellModel.mOptionsArray = optionsArray;
            weightCellModel.selectedValueArray = NumberUtils.splitNumberByUnit(kg, 10);
            weightCellModel.unit = resources.getText(R.string.unit_kg);
        }

    }
}
