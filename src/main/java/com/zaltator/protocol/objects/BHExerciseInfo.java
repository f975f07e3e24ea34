/*
 * Decodes one day's exercise record: an 8-byte header (16-bit year, month, day, 32-bit item
 * count), ten fixed 16-byte item slots, then heart-rate bytes for the first exerciseLength items.
 * Each item reads its own slot from the shared little-endian buffer. The heart bytes come only
 * after all ten slots, so the two loops must run in this order.
 */
package com.zaltator.protocol.objects;

import com.zaltator.protocol.numbers.UInt16;
import com.zaltator.protocol.numbers.UInt8;
import com.zaltator.protocol.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 运动信息数据结构:
 * 描述了某一天的所有运动数据, 注意, 不是单纯的步行 / 跑步 / 骑行 类型, 而是这一天所有的运动事件
 */
public class BHExerciseInfo {
    public int year;
    public int month;
    public int day;

    //事件的数量
    public int exerciseLength;
    //事件的详细描述
    public BHExerciseItem[] exerciseItems = new BHExerciseItem[10];
    public byte[] exerciseHeart;

    public void parseWithData(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            year = UInt16.toUnsignediInt(buffer.getShort());
            month = UInt8.toUnsignedint(buffer.get());
            day = UInt8.toUnsignedint(buffer.get());
            exerciseLength = buffer.getInt();

            for (int i = 0; i < exerciseItems.length; i++) {
                BHExerciseItem item = new BHExerciseItem();
                item.parseWithBuffer(buffer);
                exerciseItems[i] = item;
            }

            // Items past exerciseLength keep exerciseHearts null.
            for (int i = 0; i < exerciseLength; i++) {
                exerciseItems[i].parseExerciseHearts(buffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        return StringUtils.format("date = %d-%02d-%02d, exerciseLength = %d",
                year, month, day, exerciseLength);
    }
}
