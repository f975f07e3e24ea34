/*
 * Checks the byte layouts that the protocol objects write and read. A user-info block is written,
 * parsed and written again, while the sleep and heart blobs are built by hand with little-endian
 * ByteBuffers and then parsed. The shared BHTimeSystem singleton decides whether times print in
 * 12- or 24-hour form. One test switches it on, so the After hook switches it off before the next
 * test. The last test pins the hour conversions at midnight, noon and just after noon.
 */
package com.zaltator.protocol.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltator.protocol.core.BHTimeSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ProtocolObjectsTest {

    @After
    public void restoreHourSystem() {
        // Without this reset, the 12-hour setting from the sleep test would carry into later
        // tests.
        BHTimeSystem.getInstance().setIs12HourSystem(false);
    }

    @Test
    public void userInfoBlockRoundTripsWithImperialUnits() {
        BHUserInfo info = new BHUserInfo();
        info.setImperialEnabled(true);
        info.set12HourSystemEnabled(true);
        info.setTelNotifyEnabled(true);
        info.weight = 80;
        info.walk_stride = 70;
        info.run_stride = 100;
        info.stepsGoal = 12000;
        info.caloriesGoal = 700;
        info.setDistanceGoal(8);
        info.sedentaryAlarm = 60;
        info.comingCallStartHour = 8;
        info.comingCallEndHour = 21;
        info.messageStartHour = 9;
        info.messageEndHour = 20;
        info.heartRateHighAlarm = 180;
        info.batteryVolume = 3;

        byte[] block = info.getDataBytes();
        assertEquals(24, block.length);   // the fields add up to 24, though a comment says 25
        // 12000 is 0x2EE0, so byte 4 must hold 0xE0 (224) and byte 5 the high byte 0x2E (46).
        assertEquals(12000 & 0xFF, block[4] & 0xFF);   // little-endian steps goal
        assertEquals(12000 >> 8, block[5] & 0xFF);

        BHUserInfo read = new BHUserInfo();
        read.parseWithBytes(block);
        assertTrue(read.isImperial());
        assertTrue(read.is12HourSystem());
        assertTrue(read.isTelNotificationEnabled());
        // Only call alerts were switched on, so the message flag must read back off.
        assertFalse(read.isMsgNotificationEnabled());
        assertEquals(80, read.weight);
        // The block keeps kilograms and centimetres. The test expects 80 kg to read as 176 lb, and
        // strides of 70 and 100 cm as 2 ft 4 in and 3 ft 3 in.
        assertEquals(176, read.getWeightImperial());
        assertArrayEquals(new int[]{2, 4}, read.getWalkStrideImperial());
        assertArrayEquals(new int[]{3, 3}, read.getRunStrideImperial());
        assertEquals(12000, read.stepsGoal);
        assertEquals(700, read.caloriesGoal);
        assertEquals(8, read.getDistanceGoal());
        assertEquals(60, read.sedentaryAlarm);
        assertEquals(21, read.comingCallEndHour);
        assertEquals(180, read.heartRateHighAlarm);
        assertEquals(3, read.batteryVolume);
        // Writing the parsed object again must give the same 24 bytes, so no field is lost or
        // shifted in either direction.
        assertArrayEquals(block, read.getDataBytes());
    }

    @Test
    public void distanceGoalKeepsItsWholeUnits() {
        // Robolectric's fresh application holds no saved preferences, so the stored defaults
        // apply.
        BHUserInfo info = BHUserInfo.readFromPreference(RuntimeEnvironment.getApplication());
        assertEquals(5, info.getDistanceGoal());   // the default, with no block saved
        info.setDistanceGoal(3);
        assertEquals(3, info.getDistanceGoal());
    }

    @Test
    public void sleepBlobIsReadLittleEndian() {
        ByteBuffer blob = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        // The header starts with a two-byte year, then month and day.
        blob.putShort((short) 2026).put((byte) 12).put((byte) 17);
        // Total, deep, light and wake minutes follow, two bytes each.
        blob.putShort((short) 420).putShort((short) 300).putShort((short) 100).putShort((short) 20);
        // Start 23:10 and end 06:10 as hour and minute bytes, which completes a 16-byte header.
        blob.put((byte) 23).put((byte) 10).put((byte) 6).put((byte) 10);
        // Each byte packs four minutes at two bits each, lowest bits first: 00, 01, 10, 11.
        blob.put((byte) 0b11100100);   // minutes 0..3: none, deep, light, wake

        BHSleepInfo sleep = new BHSleepInfo();
        sleep.parseWithBytes(blob.array());
        assertEquals(2026, sleep.year);
        assertEquals(420, sleep.totalSleepMinutes);
        assertEquals(300, sleep.deepSleepMinutes);
        assertEquals(100, sleep.lightSleepMinutes);
        assertEquals(20, sleep.wakeMinutes);
        assertEquals("23:10", sleep.getStartTimeString());
        // The 240 bytes after the 16-byte header give 240 × 4 = 960 minutes. The zero bytes past
        // the first still count as entries.
        assertEquals(960, sleep.sleepStatusArray.size());
        assertEquals(Integer.valueOf(BHSleepInfo.SLEEP_NONE), sleep.sleepStatusArray.get(0));
        assertEquals(Integer.valueOf(BHSleepInfo.SLEEP_DEEP), sleep.sleepStatusArray.get(1));
        assertEquals(Integer.valueOf(BHSleepInfo.SLEEP_LIGHT), sleep.sleepStatusArray.get(2));
        assertEquals(Integer.valueOf(BHSleepInfo.SLEEP_WAKE), sleep.sleepStatusArray.get(3));

        // Switching the singleton changes how the same start time is formatted.
        BHTimeSystem.getInstance().setIs12HourSystem(true);
        assertEquals("11:10 PM", sleep.getStartTimeString());
    }

    @Test
    public void heartBlobIsReadLittleEndian() {
        ByteBuffer blob = ByteBuffer.allocate(152).order(ByteOrder.LITTLE_ENDIAN);
        // Year, month and day, then a zero byte that no assertion reads.
        blob.putShort((short) 2026).put((byte) 12).put((byte) 17).put((byte) 0);
        // Highest, lowest and average heart rate, completing an 8-byte header.
        blob.put((byte) 190).put((byte) 48).put((byte) 72);
        blob.put((byte) 200);   // first 10-minute value, above 127

        BHHeartInfo heart = new BHHeartInfo();
        heart.parseWithBytes(blob.array());
        assertEquals(2026, heart.year);
        assertEquals(17, heart.day);
        assertEquals(190, heart.highestHeart);
        assertEquals(48, heart.lowestHeart);
        assertEquals(72, heart.averHeart);
        // The 144 bytes after the header hold one value per 10 minutes: 144 × 10 = 1440 minutes.
        assertEquals(144, heart.getStaticHearts().length);
        // Read as a signed byte, 200 would come back as -56, so the parser must mask it to
        // unsigned.
        assertEquals(200, heart.getStaticHearts()[0]);
    }

    @Test
    public void hourSystemTransformsAtTheirEdges() {
        // On a 12-hour clock, 0 and 12 both show as 12, and 13 shows as 1.
        assertEquals(12, BHTimeSystem.transformHourOfDayToHour(0));
        assertEquals(12, BHTimeSystem.transformHourOfDayToHour(12));
        assertEquals(1, BHTimeSystem.transformHourOfDayToHour(13));
        // The boolean marks the afternoon. 12 in the morning is hour 0 of the day, while 1 in the
        // afternoon is hour 13.
        assertEquals(0, BHTimeSystem.transformHourToHourOfDay(12, false));
        assertEquals(12, BHTimeSystem.transformHourToHourOfDay(12, true));
        assertEquals(13, BHTimeSystem.transformHourToHourOfDay(1, true));
        // This pattern puts no space before the AM/PM marker, unlike the sleep start string.
        assertEquals("12:00AM", BHTimeSystem.getInstance().transformTimeOfDay("h:mmaa", 0, 0));
        assertEquals("12:00PM", BHTimeSystem.getInstance().transformTimeOfDay("h:mmaa", 12, 0));
        assertEquals("1:00PM", BHTimeSystem.getInstance().transformTimeOfDay("h:mmaa", 13, 0));
    }
}
