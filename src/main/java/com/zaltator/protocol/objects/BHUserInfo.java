/*
 * Holds a user profile and the device settings, and moves them between memory, a packed byte
 * record and SharedPreferences. Name, gender, height, birthday, sleep goal and portrait path are
 * kept only as fields and separate preference keys. Every other setting travels in the 24-byte
 * little-endian record, which getDataBytes writes and parseWithBytes reads back in the same field
 * order. saveToPreference stores that record as Base64, and readFromPreference decodes it or falls
 * back to defaults. copy and reset duplicate an object by writing and reparsing the record, and
 * the unitSet byte packs on/off flags and the display language into single bits.
 */
package com.zaltator.protocol.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.zaltator.protocol.util.ImperialUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BHUserInfo extends BaseSportInfo implements Cloneable {
    /**
     * Source-only marker for int values holding one of the DISPLAY_LANGUAGE constants, with no
     * effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisplayLanguage{}

    public static final int DISPLAY_LANGUAGE_EN = 0;
    public static final int DISPLAY_LANGUAGE_ZH = 1;

    public static final int GENDER_MALE   = 0;
    public static final int GENDER_FEMALE = 1;

    public static final String DEFAULT_USERNAME = "";

    /**
     * The five profile fields each get their own key in this preferences file, while BYTES holds
     * the whole packed record as Base64.
     */
    private static final String SHP_NAME_USERINFO = "UserInfo";
    private static final String USERINFO_KEY_USERNAME = "USERNAME";
    private static final String USERINFO_KEY_GENDER = "GENDER";
    private static final String USERINFO_KEY_HEIGHT = "HEIGHT";
    private static final String USERINFO_KEY_BIRTHDAY = "BIRTHDAY";
    private static final String USERINFO_KEY_SLEEPGOAL = "SLEEPGOAL";
    private static final String USERINFO_KEY_PROTRAITPATH = "PROTRAITPATH";
    private static final String USERINFO_KEY_BYTES = "BYTES";

    private static final int DEFAULT_HEIGHT = 170;
    private static final int DEFAULT_WEIGHT = 65;
    private static final int DEFAULT_SLEEP_GOAL = 7;
    private static final int DEFAULT_WALKSTRIDE = 55;
    private static final int DEFAULT_RUNSTRIDE = 85;
    private static final int DEFAULT_STEPS_GOAL = 6000;//出厂默认设置为6000步
    private static final int DEFAULT_CALORIES_GOAL = 500;//出厂默认设置为500卡
    private static final int DEFAULT_DISTANCE_GOAL = 5;
    private static final int DEFAULT_SEDENTARY = 45;
    private static final byte DEFAULT_NOTIFY_STARTHOUR = 7;
    private static final byte DEFAULT_NOTIFY_ENDHOUR = 22;
    private static final int DEFAULT_HEARTRATE_HIGH = 160;
    private static final int DEFAULT_HEARTRATE_LOW = 0;
    private static final int DEFAULT_HYPERTENSION = 0;
    private static final int DEFAULT_HYPOTENSION = 0;
    private static final long DEFAULT_BIRTHDAY = 1483117500;
    private static final byte DEFAULT_BATTERYVOLUME = 0;
    private static final byte DEFAULT_UNITSET = 0x03;//出厂默认：来电和消息提醒开启，公制

    /**
     * Single-bit masks into unitSet, as used by the accessors below: bit 0 calls, bit 1 messages,
     * bit 2 twelve-hour clock, bit 3 imperial units, bit 4 static calorie, and bits 5 and 6
     * display language.
     */
    private static final byte UNITSET_TRUE_BIT0 = 0x01;
    private static final byte UNITSET_TRUE_BIT1 = 0x02;
    private static final byte UNITSET_TRUE_BIT2 = 0x04;
    private static final byte UNITSET_TRUE_BIT3 = 0x08;
    private static final byte UNITSET_TRUE_BIT4 = 0x10;
    private static final byte UNITSET_TRUE_BIT5 = 0x20;
    private static final byte UNITSET_TRUE_BIT6 = 0x40;
    private static final byte UNITSET_TRUE_BIT7 = (byte) 0x80;

    public long birthday;
    public String userName;
    public @Nullable String portraitPath;
    public int height;
    public int userGender;
    public int sleepGoal;
    public int sedentaryAlarm;
    public int hypertensionAlarm;
    public int hypotensionAlarm;
    public int weight;
    public int run_stride;
    public int walk_stride;
    public int stepsGoal;
    public int caloriesGoal;
    /**
     * Kept in tenths of the goal passed to setDistanceGoal and written to the record as one byte,
     * so only 0 to 255 (a goal of up to 25) survives a round trip.
     */
    private int distanceGoal;

    public int heartRateHighAlarm;
    public int heartRateLowAlarm;
    public byte batteryVolume;
    public byte unitSet;
    /**
     * Five trailing bytes of the record, copied in and out as they are; the constructor allocates
     * them so a fresh object still writes a full record.
     */
    private byte userInfoRev[];
    public byte comingCallStartHour;
    public byte comingCallEndHour;
    public byte messageStartHour;
    public byte messageEndHour;

    public BHUserInfo() {
        userInfoRev = new byte[5];
    }

    /**
     * Writes each profile field under its own key and the packed record as Base64; apply() updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public void saveToPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHP_NAME_USERINFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(USERINFO_KEY_USERNAME, userName);
        edit.putInt(USERINFO_KEY_GENDER, userGender);
        edit.putInt(USERINFO_KEY_HEIGHT, height);
        edit.putLong(USERINFO_KEY_BIRTHDAY, birthday);
        edit.putInt(USERINFO_KEY_SLEEPGOAL, sleepGoal);
        edit.putString(USERINFO_KEY_PROTRAITPATH, portraitPath);
        edit.putString(USERINFO_KEY_BYTES, Base64.encodeToString(getDataBytes(), Base64.DEFAULT));
        edit.apply();
    }

    public static BHUserInfo readFromPreference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHP_NAME_USERINFO, Context.MODE_PRIVATE);
        BHUserInfo userInfo = new BHUserInfo();
        userInfo.userName = settings.getString(USERINFO_KEY_USERNAME, DEFAULT_USERNAME);
        userInfo.userGender = settings.getInt(USERINFO_KEY_GENDER, GENDER_MALE);
        userInfo.height = settings.getInt(USERINFO_KEY_HEIGHT, DEFAULT_HEIGHT);
        userInfo.birthday = settings.getLong(USERINFO_KEY_BIRTHDAY, DEFAULT_BIRTHDAY);
        userInfo.sleepGoal = settings.getInt(USERINFO_KEY_SLEEPGOAL, DEFAULT_SLEEP_GOAL);
        userInfo.portraitPath = settings.getString(USERINFO_KEY_PROTRAITPATH, null);

        // A missing or empty BYTES entry means no record was saved, so every record field takes
        // its default here; the profile fields above already took the getter defaults.
        String byteBuff = settings.getString(USERINFO_KEY_BYTES, "");
        if (!TextUtils.isEmpty(byteBuff)) {
            userInfo.parseWithBytes(Base64.decode(byteBuff.getBytes(), Base64.DEFAULT));
        } else {
            userInfo.unitSet = DEFAULT_UNITSET;
            userInfo.weight = DEFAULT_WEIGHT;
            userInfo.walk_stride = DEFAULT_WALKSTRIDE;
            userInfo.run_stride = DEFAULT_RUNSTRIDE;
            userInfo.stepsGoal = DEFAULT_STEPS_GOAL;
            userInfo.caloriesGoal = DEFAULT_CALORIES_GOAL;
            // distanceGoal is kept in tenths, so the default goal of 5 is stored as 50.
            userInfo.distanceGoal = DEFAULT_DISTANCE_GOAL * 10;
            userInfo.sedentaryAlarm = DEFAULT_SEDENTARY;
            userInfo.comingCallStartHour = DEFAULT_NOTIFY_STARTHOUR;
            userInfo.comingCallEndHour = DEFAULT_NOTIFY_ENDHOUR;
            userInfo.messageStartHour = DEFAULT_NOTIFY_STARTHOUR;
            userInfo.messageEndHour = DEFAULT_NOTIFY_ENDHOUR;
            userInfo.heartRateHighAlarm = DEFAULT_HEARTRATE_HIGH;
            userInfo.heartRateLowAlarm = DEFAULT_HEARTRATE_LOW;
            userInfo.hypertensionAlarm = DEFAULT_HYPERTENSION;
            userInfo.hypotensionAlarm = DEFAULT_HYPOTENSION;
            userInfo.batteryVolume = DEFAULT_BATTERYVOLUME;
        }

        return userInfo;
    }

    @Override
    public void parseWithBytes(byte[] buffer) {
        ByteBuffer data = ByteBuffer.wrap(buffer);
        data.order(ByteOrder.LITTLE_ENDIAN);
        try {
            unitSet = data.get();
            weight = byteToUnsignedInt(data.get());
            walk_stride = byteToUnsignedInt(data.get());
            run_stride = byteToUnsignedInt(data.get());
            stepsGoal = shortToUnsignedInt(data.getShort());
            caloriesGoal = shortToUnsignedInt(data.getShort());
            distanceGoal = byteToUnsignedInt(data.get());
            sedentaryAlarm = byteToUnsignedInt(data.get());
            comingCallStartHour = data.get();
            comingCallEndHour = data.get();
            messageStartHour = data.get();
            messageEndHour = data.get();
            heartRateHighAlarm =  byteToUnsignedInt(data.get());
            heartRateLowAlarm =  byteToUnsignedInt(data.get());
            hypertensionAlarm =  byteToUnsignedInt(data.get());
            hypotensionAlarm = byteToUnsignedInt(data.get());
            batteryVolume = data.get();
            // Copies only if all five bytes remain; otherwise nothing is transferred into the
            // array, and the underflow branch runs.
            data.get(userInfoRev);
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
        }
        data.clear();
        description();
    }

    public byte[] getDataBytes() {
        // Allocates more than the record needs, and after flip the limit marks the 24 bytes
        // actually written, so the returned array has exactly that length. Ints are narrowed by
        // cast, so a weight of 300 is written as 44, and a stepsGoal above 65535 loses its high
        // bits.
        ByteBuffer result = ByteBuffer.allocate(100);
        result.order(ByteOrder.LITTLE_ENDIAN);
        result.put(unitSet);
        result.put((byte) weight);
        result.put((byte) walk_stride);
        result.put((byte) run_stride);
        result.putShort((short) stepsGoal);
        result.putShort((short) caloriesGoal);
        result.put((byte) distanceGoal);
        result.put((byte) sedentaryAlarm);
        result.put(comingCallStartHour);
        result.put(comingCallEndHour);
        result.put(messageStartHour);
        result.put(messageEndHour);
        result.put((byte)heartRateHighAlarm);
        result.put((byte)heartRateLowAlarm);
        result.put((byte)hypertensionAlarm);
        result.put((byte)hypotensionAlarm);
        result.put(batteryVolume);
        result.put(userInfoRev);
        result.flip();
        byte[] data = new byte[result.limit()];
        result.get(data);
        result.clear();
        return data;
    }

    /**
     * Profile fields are copied directly and record fields through a write-and-reparse round trip.
     * The copy therefore gets its own reserved-byte array, and any value outside its byte or short
     * range comes back narrowed.
     */
    public BHUserInfo copy() {
        BHUserInfo copy = new BHUserInfo();
        copy.userName = userName;
        copy.userGender = userGender;
        copy.height = height;
        copy.birthday = birthday;
        copy.sleepGoal = sleepGoal;
        copy.portraitPath = portraitPath;
        copy.parseWithBytes(this.getDataBytes());
        return copy;
    }

    /**
     * Performs the same round trip as copy but overwrites this object in place, so existing
     * references see the source's values.
     */
    public void reset(BHUserInfo source) {
        this.userName = source.userName;
        this.userGender = source.userGender;
        this.height = source.height;
        this.birthday = source.birthday;
        this.sleepGoal = source.sleepGoal;
        this.portraitPath = source.portraitPath;
        this.parseWithBytes(source.getDataBytes());
    }

    @Override
    public Object clone() throws CloneNotSupportedException{
        Object obj = null;
        try {
            obj = super.clone();
            ((BHUserInfo) obj).userInfoRev = userInfoRev.clone();
        } catch (CloneNotSupportedException e) {
            System.out.println(e.toString());
        }
        return obj;
    }

    public boolean isTelNotificationEnabled(){
        return (this.unitSet & UNITSET_TRUE_BIT0) == UNITSET_TRUE_BIT0;
    }

    /**
     * Each flag setter sets or clears only its own bit of unitSet, so flags set in any order
     * combine without disturbing each other.
     */
    public void setTelNotifyEnabled(boolean enabled) {
        if (enabled)
            unitSet |= UNITSET_TRUE_BIT0;
        else
            unitSet &= ~UNITSET_TRUE_BIT0;
    }

    public boolean isMsgNotificationEnabled(){
        return (this.unitSet & UNITSET_TRUE_BIT1) == UNITSET_TRUE_BIT1;
    }

    public void setMsgNotifyEnabled(boolean isNotify) {
        if (isNotify)
            unitSet |= UNITSET_TRUE_BIT1;
        else
            unitSet &= ~UNITSET_TRUE_BIT1;
    }

    public boolean is12HourSystem(){
        return (this.unitSet & UNITSET_TRUE_BIT2) == UNITSET_TRUE_BIT2;
    }

    public void set12HourSystemEnabled(boolean is12Hour){
        if (is12Hour)
            this.unitSet |= UNITSET_TRUE_BIT2;
        else
            this.unitSet &= ~UNITSET_TRUE_BIT2;
    }

    public boolean isImperial(){
        return (unitSet & UNITSET_TRUE_BIT3) == UNITSET_TRUE_BIT3;
    }

    /**
     * 英制
     * @param isImperial
     */
    public void setImperialEnabled(boolean isImperial) {
        if (isImperial)
            unitSet |= UNITSET_TRUE_BIT3;
        else
            unitSet &=~ UNITSET_TRUE_BIT3;
    }

    public boolean isCalcStaticCalorie(){
        return (unitSet & UNITSET_TRUE_BIT4) == UNITSET_TRUE_BIT4;
    }

    public void setStaticCalorieEnabled(boolean isCalc) {
        if (isCalc)
            unitSet |= UNITSET_TRUE_BIT4;
        else
            unitSet &=~ UNITSET_TRUE_BIT4;
    }

    /**
     * Chooses Chinese when the default locale's language code equals that of zh, so zh-TW counts
     * as Chinese and fr-FR falls back to English.
     */
    public void setDisplayLanguage() {
        Locale currentLocale = Locale.getDefault();
        Locale zhLocale = new Locale("zh");
        boolean isChinese = currentLocale.getLanguage().equals(zhLocale.getLanguage());
        @DisplayLanguage int language = isChinese ? DISPLAY_LANGUAGE_ZH : DISPLAY_LANGUAGE_EN;
        setDisplayLanguageInternal(language);
    }

    /**
     * Bits 5 and 6 together encode the language: English clears both, Chinese sets bit 5 only, and
     * any other value gets the English pattern. Bit 6 is cleared in every branch.
     */
    private void setDisplayLanguageInternal(@DisplayLanguage int language){
        switch (language) {
            case DISPLAY_LANGUAGE_EN:
                unitSet &= ~UNITSET_TRUE_BIT5;
                unitSet &= ~UNITSET_TRUE_BIT6;
                break;
            case DISPLAY_LANGUAGE_ZH:
                unitSet |= UNITSET_TRUE_BIT5;
                unitSet &= ~UNITSET_TRUE_BIT6;
                break;
            default:
                unitSet &= ~UNITSET_TRUE_BIT5;
                unitSet &= ~UNITSET_TRUE_BIT6;
                break;
        }
    }

    /**
     * Any positive threshold counts as an enabled alarm, and the default of 0 counts as off; the
     * same rule applies to the hypotension check below.
     */
    public boolean isHypertensionAlarm() {
        return hypertensionAlarm > 0;
    }

    public boolean isHypotensionAlarm() {
        return hypotensionAlarm > 0;
    }

    public boolean isMale() {
        return userGender == GENDER_MALE;
    }

    /**
     * The imperial getters hand the stored metric fields straight to ImperialUtils, without
     * rounding or scaling them here.
     */
    public int[] getHeightImperial() {
        return ImperialUtils.centimeter_to_FootAndInch(height);
    }

    public int getWeightImperial() {
        return ImperialUtils.kg_to_lb(weight);
    }

    public int[] getWalkStrideImperial() {
        return ImperialUtils.centimeter_to_FootAndInch(walk_stride);
    }

    public int[] getRunStrideImperial() {
        return ImperialUtils.centimeter_to_FootAndInch(run_stride);
    }

    /**
     * Passes the stored tenths value, for example 50 for a goal of 5, rather than the result of
     * getDistanceGoal.
     */
    public int getDistanceGoalImperial() {
        return ImperialUtils.kilometer_to_mile(distanceGoal);
    }

    /**
     * Drops todayDistance to a multiple of 100 before dividing by the tenths-scaled goal, with
     * integer division throughout: 3456 with distanceGoal 50 gives 3400 / 50 = 68. A zero goal
     * returns 0.
     */
    public int calcDistanceGoalPercent(int todayDistance) {
        if (distanceGoal == 0)
            return 0;

        return (todayDistance/100*100) / distanceGoal;
    }

    /**
     * Scales the tenths value back by 0.1 and truncates, so a stored 55 gives 5.
     */
    public int getDistanceGoal() {
        return (int) (distanceGoal * 0.1F);
    }

    public void setDistanceGoal(int distance) {
        // This is the inverse of getDistanceGoal: 5 becomes 50.
        distanceGoal = distance * 10;
    }

    @Override
    public String toString() {
        // Formats with the default locale, showing distanceGoal as its stored tenths value and
        // leaving out birthday, sleep goal, portrait path and unitSet.
        return String.format(Locale.getDefault(),
                "username = %s, gender = %d, height = %d, weight = %d, walkStride = %d, runStride = %d," +
                        " sedentary = %d, stepsGoal = %d, distanceGoal = %d, caloriesGoal = %d, " +
                        "comingCallStartHour = %d, comingCallEndHour = %d, msgStartHour = %d," +
                        " msgEndHour = %d, heartHightAlarm = %d, heartLowAlarm = %d, hypertension = %d," +
                        " hypotension = %d, batteryVolume = %d",
                userName, userGender, height, weight, walk_stride, run_stride, sedentaryAlarm,
                stepsGoal, distanceGoal, caloriesGoal, comingCallStartHour, comingCallEndHour,
                messageStartHour, messageEndHour, heartRateHighAlarm, heartRateLowAlarm,
                hypertensionAlarm, hypotensionAlarm, batteryVolume);
    }
}
