/*
 * Stores per-day sport records in one SQLite table, with one row per date string, a BLOB column
 * for each record kind and an integer bitmask showing which kinds have been filled. getInstance
 * makes a single process-wide instance and also makes sure the table exists. Writers either
 * overwrite a column for today or fill a historical column only once, guided by the mask. Readers
 * fetch one blob, one blob per date, or several blobs for one date. Each operation opens the
 * database, works inside a transaction that is always marked successful, and closes the database
 * again before returning.
 */
package com.zaltator.protocol.core;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zaltator.protocol.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;

public class BHSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * 总记录  TOTAL
     */
    public static final String KEY_SPORT_TOTAL = "SportTotal";

    /**
     * 步数信息
     */
    public static final String KEY_SPORT_WALK = "SportWalk";

    /**
     * 心率信息
     */
    public static final String KEY_SPORT_HEART = "SportHeart";

    /**
     * 睡眠，
     */
    public static final String KEY_SPORT_SLEEP = "SportSleep";

    /**
     * 运动，
     */
    public static final String KEY_SPORT_Exercise = "SportExercise";


    /**
     * Source-only string set for the key parameters, so lint flags a column name outside the five
     * BLOB columns; nothing checks it at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @android.support.annotation.StringDef({KEY_SPORT_TOTAL, KEY_SPORT_WALK, KEY_SPORT_HEART, KEY_SPORT_SLEEP, KEY_SPORT_Exercise})
    @interface TABLE_SPORTDATA_KEY {
    }

    /**
     * Table name; the column names used in queries must match the literals in
     * CREATE_TABLE_SPORT_DB.
     */
    private final String TABLE_NAME_SPORT_DATA = "BHSportData";
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "date";
    private static final String KEY_FLAG = "flag";

    /**
     * One bit per record kind in the flag column. The five values are distinct powers of two, so
     * they can be combined with OR and tested with AND.
     */
    private final static byte FLAG_TOTAL_DATA = 0b1;
    private final static byte FLAG_WALK_DATA = 0b10;
    private final static byte FLAG_HEART_DATA = 0b100;
    private final static byte FLAG_SLEEP_DATA = 0b1000;
    private final static byte FLAG_EXERCISE_DATA = 0b10000;


    /**
     * True when the total bit is set in a mask from queryRecordFlag; for example, 0b00101 has
     * total and heart but not walk.
     */
    static boolean hasTotalData(byte flag) {
        return (flag & FLAG_TOTAL_DATA) == FLAG_TOTAL_DATA;
    }

    static boolean hasWalkData(byte flag) {
        return (flag & FLAG_WALK_DATA) == FLAG_WALK_DATA;
    }

    static boolean hasHeartData(byte flag) {
        return (flag & FLAG_HEART_DATA) == FLAG_HEART_DATA;
    }

    static boolean hasSleepData(byte flag) {
        return (flag & FLAG_SLEEP_DATA) == FLAG_SLEEP_DATA;
    }

    static boolean hasExerciseData(byte flag) {
        return (flag & FLAG_EXERCISE_DATA) == FLAG_EXERCISE_DATA;
    }


    private static final int DATABASE_VERSION = 1;
    /**
     * Appended after the table name in createTable. The BLOB column names equal the KEY_SPORT_
     * constants, so those constants serve directly as column names.
     */
    private static final String CREATE_TABLE_SPORT_DB = " (id INTEGER PRIMARY KEY," +
            "date DATE," +
            "flag INTEGER," +
            "SportTotal BLOB," +
            "SportWalk BLOB," +
            "SportHeart BLOB," +
            "SportSleep BLOB," +
            "SportExercise BLOB)";

    /**
     * volatile plus the lock object gives one instance per process, built on the application
     * context so no Activity is held.
     */
    private volatile static BHSQLiteOpenHelper instance;
    private final static String DATABASE_NAME = "BHSportsDataZ3.db";
    private final static Object instanceSync = new Object();

    public static BHSQLiteOpenHelper getInstance(Context context) {
        synchronized (instanceSync) {
            if (instance == null) {
                instance = new BHSQLiteOpenHelper(context.getApplicationContext());
                // createTable runs on the first open as well as from onCreate; CREATE TABLE if not
                // exists makes the second run a no-op.
                instance.createTable(instance.getWritableDatabase());
            }
            return instance;
        }
    }


    private BHSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Produces the yyyy-MM-dd strings stored in the date column; every lookup compares against
     * this format.
     */
    public static String formatDateStr(long timeStamp) {
        return DateFormat.format("yyyy-MM-dd", timeStamp).toString();
    }

    public static String formatDateStr(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar months start at zero, so callers pass 1 to 12; passing month 3 and day 7 sets
        // MONTH to 2 and yields a string ending in -03-07.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return formatDateStr(calendar.getTimeInMillis());
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(sqLiteDatabase);
    }

    private void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if not exists " + TABLE_NAME_SPORT_DATA + CREATE_TABLE_SPORT_DB);
    }

    /**
     * Writes today's data. An existing row for the date has its KEY column overwritten and its
     * flag left as it was. A missing row is inserted with only the total bit set, whatever KEY is.
     * Repeated calls on the same day keep replacing the stored value.
     */
    synchronized void insertTodaySportInfo(@TABLE_SPORTDATA_KEY String KEY, @NonNull String date, byte[] value) {
        // An empty date or a null value writes nothing.
        if (TextUtils.isEmpty(date) || value == null)
            return;
        // The pattern has no wildcards, so LIKE compares the whole date string; dates from
        // formatDateStr hold only digits and dashes, so LIKE's case folding plays no part.
        String whereCause = KEY_DATE + " like ?";
        String[] whereArgs = new String[]{date};
        String[] querySelects = new String[]{KEY_DATE, KEY_FLAG};
        SQLiteDatabase db = this.getWritableDatabase();

        long rowId = -1;
        try {
            db.beginTransaction();
            Cursor query = db.query(TABLE_NAME_SPORT_DATA, querySelects, whereCause, whereArgs, null, null, null);
            if (query != null && query.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(KEY, value);
                // Here rowId holds the number of rows updated, not a row id.
                rowId = db.update(TABLE_NAME_SPORT_DATA, values, whereCause, whereArgs);
                String logForm = "更新数据  日期：%s, key = %s, rowId = %d";
                Logger.d(logForm, date, KEY, rowId);
            } else {
                ContentValues values = new ContentValues();
                values.put(KEY_DATE, date);
                values.put(KEY_FLAG, (int) FLAG_TOTAL_DATA);
                values.put(KEY, value);
                rowId = db.insert(TABLE_NAME_SPORT_DATA, null, values);
                String logForm = "插入数据  日期：%s, key = %s, rowId = %d";
                Logger.d(logForm, date, KEY, rowId);
            }

            if (query != null) {
                query.close();
            }
        } finally {
            // Marking success in finally commits whatever ran before it, and closing means the
            // next call reopens the database.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 历史数据Key 更新
     *
     * @param KEY   key
     * @param date  date
     * @param value value
     */
    @SuppressLint("Range")
    synchronized void insertOldSportInfo(@TABLE_SPORTDATA_KEY String KEY, @NonNull String date, byte[] value) {
        // Historical variant: a column already marked in the flag is never overwritten, so the
        // first value stored for a date and key is kept. Unlike the today path, a null value is
        // not rejected.
        if (TextUtils.isEmpty(date))
            return;

        // An unrecognised key leaves keyFlag at 0.
        byte keyFlag = 0;
        switch (KEY) {
            case KEY_SPORT_TOTAL:
                keyFlag = FLAG_TOTAL_DATA;
                break;
            case KEY_SPORT_WALK:
                keyFlag = FLAG_WALK_DATA;
                break;
            case KEY_SPORT_HEART:
                keyFlag = FLAG_HEART_DATA;
                break;
            case KEY_SPORT_SLEEP:
                keyFlag = FLAG_SLEEP_DATA;
                break;
            case KEY_SPORT_Exercise:
                keyFlag = FLAG_EXERCISE_DATA;
                break;
        }

        String whereCause = KEY_DATE + " like ?";
        String[] whereArgs = new String[]{date};
        String[] querySelects = new String[]{KEY_DATE, KEY_FLAG};
        SQLiteDatabase db = this.getWritableDatabase();

        long rowId = -1;
        try {
            db.beginTransaction();
            Cursor query = db.query(TABLE_NAME_SPORT_DATA, querySelects, whereCause, whereArgs, null, null, null);
            String logForm = "%s";
            if (query != null && query.moveToFirst()) {
                byte currentFlag = (byte) query.getInt(query.getColumnIndex(KEY_FLAG));
                // Example: the row's flag is 0b00101 and KEY is walk (0b00010). 0b00101 & 0b00010
                // is 0, which differs from keyFlag, so the walk blob is written and the flag
                // becomes 0b00111. With KEY heart (0b00100) the AND equals keyFlag and nothing
                // changes.
                if ((currentFlag & keyFlag) != keyFlag) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_FLAG, keyFlag | currentFlag);
                    values.put(KEY, value);
                    rowId = db.update(TABLE_NAME_SPORT_DATA, values, whereCause, whereArgs);

                    logForm = "指定日期：%s 记录中字段 key = %s 不存在，更新该字段值 rowId = %d";
                    Logger.d(logForm, date, KEY, rowId);
                } else {
                    logForm = "指定日期：%s 记录中字段 key = %s 已存在";
                    Logger.d(logForm, date, KEY);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put(KEY_DATE, date);
                // A new row gets only this key's bit, so later calls can still fill the other
                // kinds for the same date.
                values.put(KEY_FLAG, keyFlag);
                values.put(KEY, value);
                rowId = db.insert(TABLE_NAME_SPORT_DATA, null, values);

                logForm = "指定日期：%s 记录不存在，则插入记录，key = %s, rowId = %d";
                Logger.d(logForm, date, KEY, rowId);
            }
            if (query != null) {
                query.close();
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    @SuppressLint("Range")
    synchronized byte queryRecordFlag(@NonNull String date) {
        // Returns the flag mask for one date, or 0 when no row exists; callers test it with the
        // has...Data helpers.
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            byte flag = 0;
            db.beginTransaction();
            Cursor query = db.query(TABLE_NAME_SPORT_DATA, new String[]{KEY_DATE, KEY_FLAG}, KEY_DATE + " like ?", new String[]{date}, null, null, null);
            if (query != null && query.moveToFirst()) {
                // The stored integer is narrowed to a byte; all five flag bits fit in the low
                // byte.
                flag = (byte) query.getInt(query.getColumnIndex(KEY_FLAG));
            }
            if (query != null) {
                query.close();
            }
            return flag;
        } finally {

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    @SuppressLint("Range")
    synchronized byte[] queryRecordFlag(@NonNull String[] dates) {
        // One entry per input date, in the same order; dates without a row get 0.
        byte[] flags = new byte[dates.length];
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.beginTransaction();
            String[] selects = new String[]{KEY_DATE, KEY_FLAG};
            for (int i = 0; i < flags.length; i++) {
                Cursor query = db.query(TABLE_NAME_SPORT_DATA, selects, KEY_DATE + " like ?", new String[]{dates[i]}, null, null, null);
                if (query != null && query.moveToFirst()) {

                    flags[i] = (byte) query.getInt(query.getColumnIndex(KEY_FLAG));

                } else
                    flags[i] = 0;
                if (query != null) {
                    query.close();
                }
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return flags;
    }

    @SuppressLint("Range")
    @Nullable
    public synchronized byte[] readSportInfo(String date, @TABLE_SPORTDATA_KEY String keySport) {
        // Returns the blob in the keySport column for the date. It returns null if the date is
        // empty, no row exists, or the column holds no data.
        if (TextUtils.isEmpty(date))
            return null;
        byte[] values = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.beginTransaction();
            String whereCase = KEY_DATE + " like ?";
            // Only the requested column is selected, and the column name is taken straight from
            // keySport.
            Cursor query = db.query(TABLE_NAME_SPORT_DATA, new String[]{keySport}, whereCase, new String[]{date}, null, null, null);
            String logForm = "指定日期: %s 记录中字段 key = %s ";
            if (query != null && query.moveToFirst()) {
                values = query.getBlob(query.getColumnIndex(keySport));
            } else {
                logForm += "不存在，读取失败";
                Logger.w(logForm, date, keySport);
            }

            if (query != null) {
                query.close();
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }

        return values;
    }

    @SuppressLint("Range")
    public synchronized ArrayList<byte[]> querySportInfo(@TABLE_SPORTDATA_KEY String sportInfo, ArrayList<String> dateList) {
        // A null list yields null; an empty list yields an empty list.
        if (dateList == null)
            return null;

        ArrayList<byte[]> valuesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.beginTransaction();
            String[] selects = new String[]{sportInfo};
            for (String date : dateList) {
                Cursor query = db.query(TABLE_NAME_SPORT_DATA, selects, KEY_DATE + " like ?", new String[]{date}, null, null, null);
                byte[] values = null;
                if (query != null && query.moveToFirst()) {
                    values = query.getBlob(query.getColumnIndex(sportInfo));
                }
                // Null is added for missing rows so each result index always matches its date
                // index.
                valuesList.add(values);
                if (query != null) {
                    query.close();
                }
            }
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return valuesList;
    }

    @SuppressLint("Range")
    public synchronized ArrayList<byte[]> querySportInfoWithKeys(@TABLE_SPORTDATA_KEY String[] sportInfoList, String date) {
        // Both arguments are required; null throws instead of returning null as the other readers
        // do.
        if (sportInfoList == null || date == null)
            throw new IllegalArgumentException("the keys or date is NULL !");

        ArrayList<byte[]> valuesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            db.beginTransaction();
            String whereCase = KEY_DATE + " like ?";
            // One query selects all requested columns at once; each value is then read back by
            // name in the order given.
            Cursor query = db.query(TABLE_NAME_SPORT_DATA, sportInfoList, whereCase, new String[]{date}, null, null, null);

            if (query != null && query.moveToFirst()) {
                for (String sportInfo : sportInfoList) {
                    byte[] value = query.getBlob(query.getColumnIndex(sportInfo));
                    valuesList.add(value);
                }
            } else {
                // With no row for the date, the list still holds one null per key so positions
                // match sportInfoList.
                for (String sportInfo : sportInfoList) {
                    valuesList.add(null);
                }
            }
            if (query != null) {
                query.close();
            }

        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return valuesList;
    }
}
