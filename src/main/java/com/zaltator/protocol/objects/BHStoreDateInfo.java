/*
 * Decodes the list of dates the device holds records for: a count byte, seven further bytes kept
 * in storeLocation, then four bytes per date, read by BHStoreDateItem. Only items whose year
 * passes isValide are kept, and toString joins them with "|".
 */
package com.zaltator.protocol.objects;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BHStoreDateInfo extends BaseSportInfo {

    public byte recordCount;
    private byte[] storeLocation =  new byte[7];

    public ArrayList<BHStoreDateItem> recordItemArrayList = new ArrayList<>();

    @Override
    public void parseWithBytes(byte[] data) {

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            // The count is an unsigned byte, read as 0 to 255 by the loop.
            recordCount = buffer.get();
            buffer.get(storeLocation);

            // Cleared only after the header is read, so a payload shorter than eight bytes leaves
            // the previous list in place.
            recordItemArrayList.clear();
            for (int i = 0; i < (recordCount & 0xFF); i++) {
                BHStoreDateItem dateItem = new BHStoreDateItem();
                // Items catch their own underflow, so the loop runs the full count; an item with
                // no bytes left keeps year 0 and is dropped.
                dateItem.parseWithBytes(buffer);
                if (dateItem.isValide()) {
                    recordItemArrayList.add(dateItem);
                }

            }

        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            //TODO: 怎么处理? 这个发生之后, 数据无法解析了
        }
        buffer.clear();


    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        final int size = recordItemArrayList.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append("|");
            }
            BHStoreDateItem item = recordItemArrayList.get(i);
            sb.append(item.toString());
        }
        return sb.toString();
    }
}
