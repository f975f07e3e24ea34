// Stand-in for the wristband (a device these machines lack): it advertises, takes the app's GATT
// connection through Robolectric's Bluetooth shadows and answers the app's UART commands as the band
// would, from what the app wrote (time, user info, alarms) and the day data it loaded from
// stubs/band/day-data.json (or the file that -Dband.data names).
package com.zaltator.band;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wristband {
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Factory user info: alerts on, 60 kg, strides 65/90 cm, 8000 steps, 400 kcal, 5.0 km, 60 min, 8-22 h, 170/40 bpm. */
    private static final byte[] FACTORY_USER = {3, 60, 65, 90, 0x40, 0x1F, (byte) 0x90, 1, 50, 60, 8, 22, 8, 22, (byte) 170, 40, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int BATTERY = 18;   // the user-info byte where the band reports its battery

    public final String name, address;
    /** The texts the band has shown: incoming calls and messages, in arrival order. */
    public final List<String> calls = new CopyOnWriteArrayList<>(), messages = new CopyOnWriteArrayList<>();
    private final int firmware, battery;
    private final Map<Integer, JsonObject> days = new TreeMap<>();   // by days ago
    private final List<Integer> slots = new ArrayList<>();           // slot 0 today, then the past days
    private final Handler air = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    private byte[] userInfo = FACTORY_USER.clone(), alarms = new byte[15];
    private long clockOffset;   // the time the app wrote, against the band's own clock
    private boolean paired;
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private volatile long lastWrite;

    public static Wristband switchOn(Context context) throws IOException {
        try (Reader in = new FileReader(System.getProperty("band.data", "stubs/band/day-data.json"))) {
            return new Wristband(context, JsonParser.parseReader(in).getAsJsonObject());
        }
    }

    private Wristband(Context context, JsonObject data) {
        name = data.get("name").getAsString();
        address = data.get("address").getAsString();
        firmware = data.get("firmware").getAsInt();
        battery = data.get("battery").getAsInt();
        for (JsonElement day : data.getAsJsonArray("days")) {
            days.put(day.getAsJsonObject().get("daysAgo").getAsInt(), day.getAsJsonObject());
        }
        slots.add(0);
        for (int daysAgo : days.keySet()) if (daysAgo > 0) slots.add(daysAgo);

        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
        advertise(name);
    }

    /** The band advertises from its address under the given name. */
    private void advertise(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] advertised = name.getBytes(UTF_8);   // advertising: flags, then the complete local name
        ByteBuffer record = ByteBuffer.allocate(5 + advertised.length).put(new byte[]{2, 1, 6, (byte) (advertised.length + 1), 9}).put(advertised);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -58, SystemClock.elapsedRealtimeNanos()));
    }

    /** The number of days the band holds: today and its past days. */
    public int slots() {
        return slots.size();
    }

    /** The app's connectGatt reached the band: it offers the UART service and the link comes up. */
    private synchronized void connected(BluetoothGatt gatt) {
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(uart);
        link = gatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(radio(app));
        shadow.notifyConnection(address);
    }

    /** The link's events reach the app's callback later, from the main looper, as from the phone's stack. */
    private BluetoothGattCallback radio(final BluetoothGattCallback app) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
                air.post(() -> app.onConnectionStateChange(gatt, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                air.post(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                air.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                received(characteristic.getValue().clone());
                air.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            }
        };
    }

    /** Gathers a command's packets; after its last one the band answers, at least 50 ms after the app's last write. */
    private synchronized void received(byte[] packet) {
        lastWrite = realTime();
        if ((packet[2] & 0x7F) == 1) incoming.reset();
        incoming.write(packet, 4, packet[3]);
        if ((packet[2] & 0x80) == 0) return;
        final byte type = packet[0], id = packet[1];
        final byte[] content = incoming.toByteArray();
        air.postDelayed(new Runnable() {
            @Override
            public void run() {
                long left = lastWrite + 50 - realTime();
                if (left > 0) air.postDelayed(this, left);
                else for (byte[] packet : answer(type, id, content)) notifyApp(packet);
            }
        }, 50);
    }

    /** The packets that answer a command, sent once the band's lock is let go: the app writes its next command from within them. */
    private synchronized List<byte[]> answer(byte type, byte id, byte[] content) {
        List<byte[]> out = new ArrayList<>();
        boolean factory = type == 0x0B || type == 0x06 && content[0] != 0x01;   // factory tests need no bound session
        if (!paired && type != 0x01 && !factory) return out;   // only the connect handshake opens a bound session
        switch (type) {
            case 0x01: paired = true; status(out, type, id, 0); break;
            case (byte) 0x82: read(out, type, id, clock()); break;
            case 0x02: clockOffset = time(content) - realTime(); status(out, type, id, 0); break;
            case (byte) 0x84: read(out, type, id, alarms); break;
            case 0x04: alarms = content; status(out, type, id, 0); break;
            case (byte) 0x85: read(out, type, id, userInfo()); break;
            case 0x05: userInfo = content; status(out, type, id, 0); break;
            case (byte) 0x86: read(out, type, id, le(4).putInt(firmware).array()); break;
            case 0x06:   // control: unbind and upgrade get no answer, the tests (screen, heart rate, power off) a status
                if (content[0] == 0x01) unbind(); else if (content[0] == 0x02) upgrade(); else status(out, type, id, 0);
                break;
            case 0x0B: forget(); status(out, type, id, 0); break;   // restore factory
            case (byte) 0x88: read(out, type, id, recordDates()); break;
            case (byte) 0x89:
                if ((id >> 4 & 0x0F) < slots.size()) read(out, type, id, record(id >> 4 & 0x0F, id & 0x0F));
                else out.add(new byte[]{type, id, (byte) 0x81, 2, 1, 3});
                break;
            case 0x07: (id == 0x0A ? calls : messages).add(new String(content, UTF_8)); status(out, type, id, 0); break;
            default:
                if ((type & 0x80) != 0) out.add(new byte[]{type, id, (byte) 0x81, 2, 1, 2});
                else status(out, type, id, 2);
        }
        return out;
    }

    /** Forgets what the app wrote and ends the bound session, dropping the link a while later. */
    private void unbind() {
        forget();
        drop();
    }

    private void forget() {
        userInfo = FACTORY_USER.clone();
        alarms = new byte[15];
        clockOffset = 0;
        paired = false;
    }

    /** Restarts into its bootloader: the bound session ends, the link drops a while later, and it advertises as a DFU target. */
    private void upgrade() {
        paired = false;
        drop();
        advertise("DFU_" + name);
    }

    private void drop() {
        final BluetoothGatt bound = link;
        air.postDelayed(() -> {
            synchronized (this) {
                if (link != bound) return;
                link = null;
            }
            shadowOf(bound).notifyDisconnection(address);
        }, 3000);
    }

    private static void status(List<byte[]> out, byte type, byte id, int status) {
        out.add(new byte[]{type, id, (byte) 0x81, 1, (byte) status});
    }

    /** A read answer in packets of at most 16 content bytes, none of them exactly 2 (that reads as a status). */
    private static void read(List<byte[]> out, byte type, byte id, byte[] content) {
        for (int off = 0, no = 1; off < content.length; no++) {
            int len = Math.min(16, content.length - off);
            if (content.length - off - len == 2) len--;
            ByteBuffer packet = ByteBuffer.allocate(4 + len).put(type).put(id)
                    .put((byte) (no | (off + len == content.length ? 0x80 : 0))).put((byte) len).put(content, off, len);
            out.add(packet.array());
            off += len;
        }
    }

    private void notifyApp(byte[] packet) {
        if (link == null) return;
        tx.setValue(packet);
        app.onCharacteristicChanged(link, tx);
    }

    // ---- the band's clock and records

    private static long realTime() {
        return Calendar.getInstance().getTimeInMillis();   // real time: Robolectric's clock moves only when its looper runs
    }

    private Calendar now() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(realTime() + clockOffset);
        return now;
    }

    private byte[] clock() {
        Calendar c = now();
        return le(8).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH))
                .put((byte) c.get(Calendar.HOUR_OF_DAY)).put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND))
                .put((byte) (c.get(Calendar.DAY_OF_WEEK) - 1)).array();
    }

    private static long time(byte[] written) {
        ByteBuffer in = ByteBuffer.wrap(written).order(ByteOrder.LITTLE_ENDIAN);
        Calendar c = Calendar.getInstance();
        c.set(in.getShort(), in.get() - 1, in.get(), in.get(), in.get(), in.get());
        return c.getTimeInMillis();
    }

    private ByteBuffer dated(int size, int slot) {
        Calendar day = now();
        day.add(Calendar.DAY_OF_MONTH, -slots.get(slot));
        return le(size).putShort((short) day.get(Calendar.YEAR)).put((byte) (day.get(Calendar.MONTH) + 1)).put((byte) day.get(Calendar.DAY_OF_MONTH));
    }

    private byte[] recordDates() {
        ByteBuffer out = le(8 + 4 * (slots.size() - 1)).put((byte) (slots.size() - 1)).put(new byte[7]);
        for (int slot = 1; slot < slots.size(); slot++) out.put(dated(4, slot).array());
        return out.array();
    }

    /** What the app last wrote: the 24-byte user info (with the band's battery) and the 15 alarm bytes. */
    public synchronized byte[] userInfo() {
        byte[] user = userInfo.clone();
        user[BATTERY] = (byte) battery;
        return user;
    }

    public synchronized byte[] alarms() {
        return alarms.clone();
    }

    /** One kind of a day's record (0 total, 1 walk, 2 heart, 3 sleep, 4 exercise), as the band sends it. */
    public synchronized byte[] record(int slot, int kind) {
        JsonObject day = days.containsKey(slots.get(slot)) ? days.get(slots.get(slot)) : new JsonObject();
        int[] steps = timeline(day, "steps", 1, 1440), heart = timeline(day, "heart", 10, 144);
        int walked = sum(steps, 0, 1440), lastHeart = 0, sleepStart = 0, exerciseMinutes = 0;
        for (int h : heart) if (h > 0) lastHeart = h;
        StringBuilder sleep = new StringBuilder();   // one state a minute
        for (Map.Entry<String, JsonElement> e : entries(day, "sleep")) {
            sleepStart = minute(e.getKey());
            for (String run : e.getValue().getAsString().split(" ")) {
                for (int i = Integer.parseInt(run.substring(2)); i > 0; i--) sleep.append(run.charAt(0));
            }
        }
        int deep = count(sleep, '1'), light = count(sleep, '2');
        List<Map.Entry<String, JsonElement>> exercises = entries(day, "exercises");
        for (Map.Entry<String, JsonElement> e : exercises) exerciseMinutes += e.getValue().getAsJsonArray().size();
        int meters = walked * (userInfo[2] & 0xFF) / 100;
        switch (kind) {
            case 0:
                return dated(16, slot).putShort((short) walked).putShort((short) kcal(meters)).putShort((short) meters)
                        .putShort((short) exerciseMinutes).putShort((short) (deep + light)).put((byte) (walked >> 16)).put((byte) lastHeart).array();
            case 1:
                ByteBuffer walk = dated(1444, slot);
                for (int s : steps) walk.put((byte) Math.min(s, 255));
                return walk.array();
            case 2:
                int max = 0, min = 0, total = 0, n = 0;
                for (int h : heart) {
                    if (h == 0) continue;
                    max = Math.max(max, h);
                    min = n == 0 ? h : Math.min(min, h);
                    total += h;
                    n++;
                }
                ByteBuffer hearts = dated(152, slot).put((byte) 0).put((byte) max).put((byte) min).put((byte) (n == 0 ? 0 : total / n));
                for (int h : heart) hearts.put((byte) h);
                return hearts.array();
            case 3:
                int end = (sleepStart + sleep.length()) % 1440;
                ByteBuffer sleeps = dated(256, slot).putShort((short) (deep + light)).putShort((short) deep).putShort((short) light)
                        .putShort((short) count(sleep, '3')).put((byte) (sleepStart / 60)).put((byte) (sleepStart % 60))
                        .put((byte) (end / 60)).put((byte) (end % 60));
                byte[] states = new byte[240];
                for (int i = 0; i < Math.min(sleep.length(), 960); i++) states[i / 4] |= (sleep.charAt(i) - '0') << (i % 4 * 2);
                return sleeps.put(states).array();
            default:
                int count = Math.min(exercises.size(), 10);
                ByteBuffer out = dated(8 + 160 + exerciseMinutes, slot).putInt(count);
                ByteBuffer exerciseHearts = le(exerciseMinutes);
                for (int i = 0; i < 10; i++) {
                    if (i >= count) {
                        out.put(new byte[16]);
                        continue;
                    }
                    int start = minute(exercises.get(i).getKey()), maxSpm = 0, maxHeart = 0, heartSum = 0;
                    List<JsonElement> perMinute = exercises.get(i).getValue().getAsJsonArray().asList();
                    int length = perMinute.size(), done = sum(steps, start, start + length);
                    for (int m = start; m < start + length; m++) maxSpm = Math.max(maxSpm, steps[m]);
                    for (JsonElement h : perMinute) {
                        maxHeart = Math.max(maxHeart, h.getAsInt());
                        heartSum += h.getAsInt();
                        exerciseHearts.put((byte) h.getAsInt());
                    }
                    int ran = done * (userInfo[3] & 0xFF) / 100;
                    out.putShort((short) length).put((byte) (start / 60)).put((byte) (start % 60))
                            .put((byte) ((start + length) / 60)).put((byte) ((start + length) % 60))
                            .putShort((short) done).putShort((short) ran).putShort((short) kcal(ran))
                            .put((byte) maxSpm).put((byte) (done / length)).put((byte) maxHeart).put((byte) (heartSum / length));
                }
                return out.put(exerciseHearts.array()).array();
        }
    }

    private int kcal(int meters) {
        return (userInfo[1] & 0xFF) * meters / 1000;
    }

    /** A kind's values laid on the day: entries map a start time to values `step` minutes apart. */
    private static int[] timeline(JsonObject day, String kind, int step, int length) {
        int[] line = new int[length];
        for (Map.Entry<String, JsonElement> e : entries(day, kind)) {
            int at = minute(e.getKey()) / step;
            for (JsonElement value : e.getValue().getAsJsonArray()) line[at++] = value.getAsInt();
        }
        return line;
    }

    private static List<Map.Entry<String, JsonElement>> entries(JsonObject day, String kind) {
        return day.has(kind) ? new ArrayList<>(day.getAsJsonObject(kind).entrySet()) : new ArrayList<>();
    }

    private static int minute(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private static int sum(int[] values, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) sum += values[i];
        return sum;
    }

    private static int count(CharSequence states, char state) {
        return (int) states.chars().filter(c -> c == state).count();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
