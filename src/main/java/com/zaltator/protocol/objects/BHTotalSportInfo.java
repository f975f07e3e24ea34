/*
 * Decodes one little-endian daily activity record into public totals: date, steps, calories,
 * distance, exercise and sleep minutes, and latest heart rate. parseWithBytes fills the fields in
 * the table's offset order. The step count is split across a 16-bit low part and a later high
 * byte, and is joined only after both are read. The getters and toString read these fields, so
 * they report zeros until a parse has run.
 */
package com.zaltator.protocol.objects;

import android.support.annotation.NonNull;

import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;
import com.zaltator.protocol.util.MathUtils;
import com.zaltator.protocol.util.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <table border=1>
 * 	<tr><td>offset</td><td>value</td><td>valid data fields range</td></tr>
 * 	<tr><td>0X00</td><td>year</td><td>year</td></tr>
 * 	<tr><td>0X02</td><td>month</td><td>1-12</td></tr>
 * 	<tr><td>0X03</td><td>day</td><td>1-31</td></tr>
 * 	<tr><td>0X04</td><td>stepLowShort</td><td>0x0000~0xFFFF</td></tr>
 * 	<tr><td>0X06</td><td>Cal</td><td>0x0000~0xFFFF</td></tr>
 * 	<tr><td>0X08</td><td>distance</td><td>0x0000~0xFFFF</td></tr>
 * 	<tr><td>0X0A</td><td>exerciseTime</td><td>0x0000~0xFFFF(minute)</td></tr>
 * 	<tr><td>0X0C</td><td>asleepTime</td><td>0x0000~0xFFFF(minute)</td></tr>
 * 	<tr><td>0X0E</td><td>stepHeightByte</td><td>0x00~0xFF</td></tr>
 * 	<tr><td>0X0F</td><td>Latest Heart</td><td>0x00~0xFF</td></tr>
 * </table>
 */
public class BHTotalSportInfo extends BaseSportInfo{
	private static final String TAG = "BHTotalSportInfo";

	public int todaySteps;

	public int todayCalories;

	public int todayExerciseMinutes;

	public int todaySleepMinutes;

	public int latesHeart;

	private int todayDistance;

	public short year;

	public byte month;

	public byte day;

	@Override
	public void parseWithBytes(@NonNull byte[] buffer) {
		ByteBuffer data = ByteBuffer.wrap(buffer);
		data.order(ByteOrder.LITTLE_ENDIAN);
		// A record shorter than 16 bytes stops at its first missing field, and the stack trace is
		// printed. Fields read before that point hold new values, and the rest keep their old
		// ones.
		try {
			year = data.getShort();
			month = data.get();
			day = data.get();
			int low_steps = data.getShort();
			todayCalories = UInt16.toUnsignediInt(data.getShort());
			todayDistance = UInt16.toUnsignediInt(data.getShort());
			todayExerciseMinutes = UInt16.toUnsignediInt(data.getShort());
			todaySleepMinutes = UInt16.toUnsignediInt(data.getShort());
			int high_steps = data.get();
			latesHeart = UInt8.toUnsignedint(data.get());
			// Puts the byte from offset 0x0E above the low 16 bits, with the mask undoing the
			// short's sign: low 0x86A0 and high 0x01 give 0x186A0, which is 100000.
			todaySteps = (high_steps << 16) | (low_steps & 0xFFFF);
		} catch (BufferUnderflowException e) {
			e.printStackTrace();
		}
		data.clear();
	}

	/**
	 * Returns the distance exactly as read from the record, without the MathUtils conversion that
	 * getTodayDistance applies.
	 */
	public int getOriginDistance() {
		return todayDistance;
	}

	public float getTodayDistance() {
		return MathUtils.transformDistance(todayDistance);
	}

	/**
	 * Returns a fraction rather than a percentage: 4500 steps against a goal of 6000 gives 0.75,
	 * and a zero goal returns 0 instead of dividing.
	 */
	public float getStepsArchivedPercent(int stepsGoal) {
		if (stepsGoal == 0) {
			return 0.0f;
		}
		return todaySteps / (float) stepsGoal;
	}

	@Override
	public String toString() {
		return StringUtils.format("date=%d-%02d-%02d, todaySteps=%d, todayCalories=%d, todayDistance=%d, todayExerciseMinutes=%d, todaySleepMinutes=%d, latesHeart=%d",
				year, month, day, todaySteps, todayCalories, todayDistance, todayExerciseMinutes, todaySleepMinutes, latesHeart);
	}
}
