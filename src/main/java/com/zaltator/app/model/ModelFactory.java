/*
 * Builds the cell data models for settings and profile screens. Each call returns a new object
 * with a localized title and, for pickers, an option grid plus a default selection. Options come
 * from PickerOptionsUtils, from resource arrays or from the caller. Some pickers get a description
 * closure that reads selectedValueArray when asked, so the text follows later picker changes.
 * Switch cells start unchecked. The two notify-duration pickers start in the 24-hour layout that
 * HourSystemUtils converts.
 */
package com.zaltator.app.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;

import com.zaltator.app.ui.SpannableStringUtils;
import com.zaltator.app.ui.TableViewCells.CellData.BaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.EditBaseCellData;
import com.zaltator.app.ui.TableViewCells.CellData.InputFilterUtils;
import com.zaltator.app.ui.TableViewCells.CellData.PickerCellData;
import com.zaltator.app.ui.TableViewCells.CellData.SwitchCellData;
import com.zaltator.protocol.core.PickerOptionsUtils;
import com.zaltator.protocol.util.StringUtils;
import com.oblarel.ominihr.R;

import java.util.Locale;

public class ModelFactory {

    public static PickerCellData createHourSystemCellModel(final Resources resources) {
        PickerCellData hourPickerCellData = new PickerCellData();
        hourPickerCellData.titleText = resources.getString(R.string.settings_HourSystem);
        hourPickerCellData.mOptionsArray = PickerOptionsUtils.createHourSystemOptionsArray();
        // The default is the second entry of the only column.
        hourPickerCellData.selectedValueArray = new String[]{hourPickerCellData.mOptionsArray[0][1]};
        hourPickerCellData.unit = resources.getString(R.string.unit_Hour);
        // Description type 1 is also set by the stride, steps, height and weight models, which all
        // set a unit. Type 0 is set by the unit and gender models, which set none.
        hourPickerCellData.setDescriptionTeype(1);
        return hourPickerCellData;
    }


    /**
     * create unit set cell model
     */
    public static PickerCellData createUnitSetCellModel(final Resources resources) {
        // The resource array is used directly as the single option column and its first element as
        // the default. An empty array would make the array[0] access throw.
        String[] array = resources.getStringArray(R.array.array_values_units_type);
        PickerCellData unitPickerCellData = new PickerCellData();
        unitPickerCellData.titleText = resources.getText(R.string.settings_Unit);
        unitPickerCellData.mOptionsArray = new String[][] {array};
        unitPickerCellData.selectedValueArray = new String[] {array[0]};
        unitPickerCellData.setDescriptionTeype(0);
        return unitPickerCellData;
    }

    /**
     * crete walking stride cell model
     */
    public static PickerCellData createWalkingStrideCellModel(final Resources resources, String[][] optionsArray) {
        PickerCellData walkingStridePickerCellData = new PickerCellData();
        walkingStridePickerCellData.titleText = resources.getText(R.string.settings_WalkingStride);
        // The caller's grid is stored as given, and nothing here checks that the default 50 and 0
        // appear in it.
        walkingStridePickerCellData.mOptionsArray = optionsArray;
        walkingStridePickerCellData.selectedValueArray = new String[]{"50", "0"};
        walkingStridePickerCellData.setDescriptionTeype(1);
        walkingStridePickerCellData.unit = resources.getText(R.string.unit_cm);
        return walkingStridePickerCellData;
    }

    /**
     * crete running stride cell model
     */
    public static PickerCellData createRunningStrideCellModel(final Resources resources, String[][] optionsArray) {
        PickerCellData runningStridePickerCellData = new PickerCellData();
        runningStridePickerCellData.titleText = resources.getText(R.string.settings_RunningStride);
        runningStridePickerCellData.mOptionsArray = optionsArray;
        // Like the walking stride model, except for the title and a first default entry of 70.
        runningStridePickerCellData.selectedValueArray = new String[]{"70", "0"};
        runningStridePickerCellData.setDescriptionTeype(1);
        runningStridePickerCellData.unit = resources.getText(R.string.unit_cm);
        return runningStridePickerCellData;
    }

    /**
     * crete steps cell model
     */
    public static PickerCellData createStepsGoalCellModel(final Resources resources) {
        PickerCellData stepsPickerCellData = new PickerCellData();
        stepsPickerCellData.titleText = resources.getText(R.string.settings_StepsGoal);
        stepsPickerCellData.mOptionsArray = PickerOptionsUtils.createStepsGoalOptionsArray();
        // The default of 7000 is not checked against the generated options.
        stepsPickerCellData.selectedValueArray = new String[]{"7000"};
        stepsPickerCellData.setDescriptionTeype(1);
        stepsPickerCellData.unit = resources.getText(R.string.unit_steps);
        return stepsPickerCellData;
    }

    /**
     * crete sedentary cell model
     */
    public static PickerCellData createSedentaryCellModel(final Resources resources) {
        final PickerCellData sedentartCellData = new PickerCellData();
        sedentartCellData.titleText = resources.getText(R.string.settings_Sedentary);
        sedentartCellData.mOptionsArray = PickerOptionsUtils.createSedentaryOptionsArray();
        // A selection of 0 makes the description show the closed text instead of a value.
        sedentartCellData.selectedValueArray = new String[]{"0"};
        sedentartCellData.unit = resources.getText(R.string.unit_m);
        sedentartCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
            @Override
            public String description() {
                // Compared as a string, so only the exact text 0 means closed. For example, 30
                // with the unit gives 30 followed by a space and the unit, formatted in the
                // default locale.
                if (sedentartCellData.selectedValueArray[0].equals("0")) {
                    return resources.getString(R.string.all_Closed);
                } else {
                    return String.format(Locale.getDefault(), "%s %s", sedentartCellData.selectedValueArray[0], sedentartCellData.unit);
                }
            }
        };
        return sedentartCellData;
    }

    /**
     * create telephone notify switch cell model
     */
    public static SwitchCellData createTeleNotifySwitchCellModel(final Resources resources) {
        SwitchCellData teleNotifySwitchCellData = new SwitchCellData();
        teleNotifySwitchCellData.titleText = resources.getText(R.string.settings_PhoneCall);
        // Starts unchecked, as the message switch below does.
        teleNotifySwitchCellData.setChecked(false);
        return teleNotifySwitchCellData;
    }

    /**
     * create phone calling notify cell model
     */
    public static PickerCellData createTeleNotifyDurationCellModel(final Context context) {
        // False selects the 24-hour notify layout, which is the form HourSystemUtils's twelve-hour
        // branch expects to read.
        final String[][] optionsArray = PickerOptionsUtils.createNotifyDurationOptionsArray(false);
        final PickerCellData callingNotifyDurationCellData = new PickerCellData();
        callingNotifyDurationCellData.titleText = context.getResources().getString(R.string.settings_PhoneCallReminderPeriod);
        callingNotifyDurationCellData.mOptionsArray = optionsArray;
        // The default range is hour 0 to hour 23.
        callingNotifyDurationCellData.selectedValueArray = new String[]{"0", "23"};
        callingNotifyDurationCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
            @Override
            public CharSequence description() {
                // These entries are parsed as integers each time the description is built.
                // Switching to twelve hours through HourSystemUtils replaces this closure together
                // with the array, keeping the index reads in step with the layout.
                int startHour = Integer.valueOf(callingNotifyDurationCellData.selectedValueArray[0]);
                int endHour = Integer.valueOf(callingNotifyDurationCellData.selectedValueArray[1]);
                return SpannableStringUtils.generateNotifyDurationText(context, startHour, endHour);
            }
        };
        return callingNotifyDurationCellData;
    }

    /**
     * create message notify switch cell model
     */
    public static SwitchCellData createMessageNotifySwitchCellModel(Resources resources) {
        SwitchCellData messageNotifySwitchCellData = new SwitchCellData();
        messageNotifySwitchCellData.titleText = resources.getText(R.string.settings_Message);
        messageNotifySwitchCellData.setChecked(false);
        return messageNotifySwitchCellData;
    }

    /**
     * create message notify duration cell model
     */
    public static PickerCellData createMessageNotifyDurationCellModel(final Context context) {
        final Resources resources = context.getResources();
        // Same layout and defaults as the phone call duration model; only the title differs.
        // Resources are fetched once because the context is still needed by the closure.
        final String[][] optionsArray = PickerOptionsUtils.createNotifyDurationOptionsArray(false);
        final PickerCellData msgNotifyDurationCellData = new PickerCellData();
        msgNotifyDurationCellData.titleText = resources.getString(R.string.settings_MessageReminderPeriod);
        msgNotifyDurationCellData.mOptionsArray = optionsArray;
        msgNotifyDurationCellData.selectedValueArray = new String[]{"0", "23"};
        msgNotifyDurationCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
            @Override
            public CharSequence description() {
                int startHour = Integer.valueOf(msgNotifyDurationCellData.selectedValueArray[0]);
                int endHour = Integer.valueOf(msgNotifyDurationCellData.selectedValueArray[1]);
                // The start and end hours are passed as numbers, and the text is built by
                // SpannableStringUtils with the captured context.
                return SpannableStringUtils.generateNotifyDurationText(context, startHour, endHour);
            }
        };
        return msgNotifyDurationCellData;
    }

    /**
     * create Heart Rate higher warning cell model
     */
    public static PickerCellData createHeartRateHigherWarningCellModel(final Resources resources) {
        final PickerCellData heartHighAlarmCellData = new PickerCellData();
        heartHighAlarmCellData.titleText = resources.getString(R.string.settings_HeartRateAlert);
        heartHighAlarmCellData.mOptionsArray = PickerOptionsUtils.createHeartHighAlarmOptions();
        // The default alarm threshold is 160 with the heart rate unit.
        heartHighAlarmCellData.selectedValueArray = new String[]{"160"};
        heartHighAlarmCellData.unit = resources.getString(R.string.unit_heartrate_BPM);
        heartHighAlarmCellData.descriptionFunc = new BaseCellData.DescriptionFunc() {
            @Override
            public String description() {
                String heartRate = heartHighAlarmCellData.selectedValueArray[0];
                // An entry of 0 means the alert is off and shows the closed text. Otherwise 160
                // gives 160, a space and the unit, formatted through StringUtils.format rather
                // than String.format with an explicit locale.
                if (heartRate.equals("0")) {
                    return resources.getString(R.string.all_Closed);
                } else {
                    return StringUtils.format("%s %s", heartHighAlarmCellData.selectedValueArray[0], heartHighAlarmCellData.unit);
                }
            }
        };
        return heartHighAlarmCellData;
    }
    /**
     * create system notification authority cell model for device configuration
     */
    public static BaseCellData createSystemNotificationAuthorityCellModel(final Resources resources) {
        // This is a plain cell with no picker or switch, only a title, a subtitle and an accessory
        // style.
        BaseCellData systemNotifyAuthorityCellModel = new BaseCellData();
        systemNotifyAuthorityCellModel.titleText = resources.getString(R.string.settings_Authority);
        systemNotifyAuthorityCellModel.subtitleText = resources.getString(R.string.settings_Authority_subTitle);
        // Style 1 is set only here among these models; the remove, firmware and about cells leave
        // accessoryStyle unset.
        systemNotifyAuthorityCellModel.accessoryStyle = 1;
        return systemNotifyAuthorityCellModel;
    }

    /**
     * create remove device cell model
     */
    public static BaseCellData createRemoveDeviceCellModel(final Resources resources) {
        // This cell has only a title, and any action on it is handled outside this model.
        BaseCellData removeDeviceCellData = new BaseCellData();
        removeDeviceCellData.titleText = resources.getString(R.string.settings_RemoveDevice);
        return removeDeviceCellData;
    }

    /**
     * create firmware upgrade cell model
     */
    public static BaseCellData createFirmwareUpdateCellModel(final Resources resources) {
        BaseCellData firmwareUpdateCellData = new BaseCellData();
        firmwareUpdateCellData.titleText = resources.getString(R.string.settings_FirmwareUpgrade);
        return firmwareUpdateCellData;
    }

    /**
     * create about cell model
     */
    public static BaseCellData createAboutCellModel(final Resources resources) {
        BaseCellData aboutCellData = new BaseCellData();
        aboutCellData.titleText = resources.getString(R.string.settings_About);
        return aboutCellData;
    }

    /**
     * create name configuration cell model
     */
    public static EditBaseCellData createNameEditCellModel(final Resources resources) {
        EditBaseCellData nameEditCellData = new EditBaseCellData();
        // The same resource is used as both the title and the input hint.
        nameEditCellData.titleText = resources.getText(R.string.profile_Name);
        nameEditCellData.hintText = resources.getText(R.string.profile_Name);
        // The filter array holds one filter, from InputFilterUtils.
        nameEditCellData.inputFilters = new InputFilter[] {InputFilterUtils.getUserNameFilter()};
        return nameEditCellData;
    }

    /**
     * crete gender select cell model
     */
    public static PickerCellData createGenderCellModel(final Resources resources) {
        // Built like the unit model, with the resource array as the only column and its first
        // element as the default.
        String[] array = resources.getStringArray(R.array.array_values_sex);
        String[][] mOptionsArray = new String[][] {array};
        PickerCellData genderPickerCellData = new PickerCellData();
        genderPickerCellData.titleText = resources.getText(R.string.profile_Gender);
        genderPickerCellData.mOptionsArray = mOptionsArray;
        genderPickerCellData.selectedValueArray = new String[] {array[0]};
        genderPickerCellData.setDescriptionTeype(0);
        return genderPickerCellData;
    }

    /**
     * create height select model
     */
    public static PickerCellData createHeightCellModel(final Resources resources) {
        // The option grid is requested with argument 0, and the default 170 and 0 fills two
        // entries, one per column.
        String[][] mOptionsArray = PickerOptionsUtils.createHeightOptionsArray(0);
        PickerCellData heightPickerCellData = new PickerCellData();
        heightPickerCellData.titleText = resources.getText(R.string.profile_Height);
        heightPickerCellData.mOptionsArray = mOptionsArray;
        heightPickerCellData.selectedValueArray = new String[]{"170", "0"};
        heightPickerCellData.setDescriptionTeype(1);
        heightPickerCellData.unit = resources.getText(R.string.unit_cm);
        return heightPickerCellData;
    }

    /**
     * craete weight select model
     */
    public static PickerCellData craeteWeightCellModel(final Resources resources) {
        // Built like the height model, with argument 0 for the options and a default selection of
        // 60 and 5.
        String[][] mOptionsArray = PickerOptionsUtils.createWeightOptionsArray(0);
        PickerCellData weightPickerCellData = new PickerCellData();
        weightPickerCellData.titleText = resources.getText(R.string.profile_Weight);
        weightPickerCellData.mOptionsArray = mOptionsArray;
        weightPickerCellData.selectedValueArray = new String[]{"60", "5"};
        weightPickerCellData.setDescriptionTeype(1);
        weightPickerCellData.unit = resources.getText(R.string.unit_kg);
        return weightPickerCellData;
    }

}
