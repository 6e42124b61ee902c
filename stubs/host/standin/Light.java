/*
 * Stand-in for an air-quality traffic light: advertises its readings, answers name, versions,
 * control, status and the BT command (rename, log, update mode).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Light extends Device {
    static final UUID NAME = uuid("2A00");
    static final UUID FIRMWARE = uuid("2A26");
    static final UUID HARDWARE = uuid("2A27");
    static final UUID CONTROL = uuid("F001");
    static final UUID STATUS = uuid("F002");
    static final UUID COMMAND = uuid("F040");
    static final UUID UPDATE_CONTROL = uuid("F010");
    static final UUID UPDATE_STATUS = uuid("F011");
    static final UUID UPDATE_PART = uuid("F012");
    static final UUID UPDATE_VALIDATE = uuid("F013");

    public int type = 0x0903;
    public boolean airGood2 = false;
    /** 0 calibration, 1 good, 2 moderate, 3 bad. */
    public int state = 1;
    public int temperature = 22;
    public int humidity = 45;
    public int iaq = 50;
    public int pressure = 1013;
    /** ppm; -1 without sensor. */
    public int co2 = -1;
    /** mV; -1 without battery. */
    public int battery = -1;
    public String firmware = "1.6.0";
    public String hardware = "1.0";
    public int control = 0x08;
    public long operationTime = 14 * 24 * 3600;
    /** Stored log entries {age in s, temperature, humidity, IAQ, CO2}, newest first. */
    public final List<int[]> log = new ArrayList<>();
    public boolean updateMode = false;
    /** The light in its update mode, under its update address. */
    public final Updater updater;
    /** The last firmware image the light took. */
    public byte[] image;

    private final ArrayDeque<byte[]> logRecords = new ArrayDeque<>();

    public Light(String address, String name) {
        super(address, name);
        // The update address is the light's address with the top two bits of its first byte
        // cleared, e.g. "C0:11:22:33:44:01" gives 0xC0 & 0x3F = 0x00, so "00:11:22:33:44:01".
        updater = new Updater(String.format("%02X", Integer.parseInt(address.substring(0, 2), 16) & 0x3F) + address.substring(2));
    }

    @Override
    List<Device> companions() {
        return List.of(updater);
    }

    /** A light with CO2 sensor and battery. */
    public static Light airGood2(String address, String name) {
        Light light = new Light(address, name);
        light.airGood2 = true;
        light.co2 = 600;
        light.battery = 3900;
        light.firmware = "1.7.0";
        light.hardware = "2.0";
        return light;
    }

    @Override
    byte[] manufacturerData() {
        byte[] d = new byte[19];
        d[0] = (byte) (type >> 8);
        d[1] = (byte) type;
        d[2] = (byte) (airGood2 ? 1 : 0);
        d[3] = (byte) state;
        d[4] = (byte) temperature;
        d[5] = (byte) humidity;
        putInt(d, 6, iaq, 2);
        putInt(d, 8, pressure, 2);
        putInt(d, 10, co2 < 0 ? 0xffff : co2, 2);
        putInt(d, 12, battery < 0 ? 0xffff : battery, 2);
        String[] fw = firmware.split("\\.");
        String[] hw = hardware.split("\\.");
        for (int i = 0; i < 3; i++)
            d[14 + i] = (byte) Integer.parseInt(fw[i]);
        for (int i = 0; i < 2; i++)
            d[17 + i] = (byte) Integer.parseInt(hw[i]);
        return d;
    }

    @Override
    void characteristics() {
        add(NAME, name.getBytes(StandardCharsets.UTF_8));
        add(FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8));
        add(HARDWARE, hardware.getBytes(StandardCharsets.UTF_8));
        add(CONTROL, new byte[]{(byte) control});
        add(STATUS, new byte[]{(byte) batteryPercent, (byte) charger, 0});
        add(COMMAND, new byte[]{0});
        add(UPDATE_CONTROL, new byte[0]);
        add(UPDATE_STATUS, new byte[]{0});
        add(UPDATE_PART, new byte[]{0, 0});
        add(UPDATE_VALIDATE, new byte[0]);
    }

    /** A Bluetooth update: parts by index, the announced length, whether the image checks. */
    private final java.util.TreeMap<Integer, byte[]> updateParts = new java.util.TreeMap<>();
    private long updateLength;
    /** True: the light answers the validation with 6 (checksum failed) whatever it got. */
    public boolean failValidation = false;

    private void updateStatus(int status) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> notifyApp(UPDATE_STATUS, new byte[]{(byte) status}));
    }

    /**
     * The update of PiDevice.startBluetoothUpdate: F010 {0x1a, mcu, length} starts it (status 1:
     * preparing, then 2: ready), F012 takes parts {index, 18 bytes} and answers a read with the
     * next index it wants, F013 takes the checksum (status 4: checking, then 5 good, 6 bad), F010
     * {0x7d, mcu} installs.
     */
    private void updateWritten(UUID uuid, byte[] value) {
        // The mcu byte value[1] is never read here or in the install branch; the announced length
        // comes from bytes 2 to 5, low byte first.
        if (UPDATE_CONTROL.equals(uuid) && value[0] == 0x1a) {
            updateParts.clear();
            updateLength = u32(value, 2);
            events.add("update start");
            updateStatus(1);
            updateStatus(2);
        } else if (UPDATE_CONTROL.equals(uuid) && value[0] == 0x7d) {
            // Install only records the event; the image was already kept at a good validation.
            events.add("update install");
        } else if (UPDATE_PART.equals(uuid)) {
            updateParts.put((value[0] & 0xff) | ((value[1] & 0xff) << 8), java.util.Arrays.copyOfRange(value, 2, value.length));
            int wanted = 0;
            // A read of F012 then gives the lowest index not yet received, e.g. after parts 0, 1
            // and 3 it answers 2, so a missing part is asked for again.
            while (updateParts.containsKey(wanted))
                wanted++;
            set(UPDATE_PART, new byte[]{(byte) wanted, (byte) (wanted >> 8)});
        } else if (UPDATE_VALIDATE.equals(uuid)) {
            java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
            long sum = 0xff;
            for (byte[] part : updateParts.values()) {
                received.write(part, 0, part.length);
                for (byte b : part)
                    sum += b & 0xff;
            }
            // The sum starts at 0xff, adds every byte of the parts in index order and is compared
            // in 32 bits with the written value; failValidation gives status 6 even for a matching
            // image.
            boolean good = !failValidation && received.size() == updateLength && (sum & 0xffffffffL) == u32(value, 0);
            if (good)
                image = received.toByteArray();
            events.add(good ? "update valid" : "update invalid");
            updateStatus(4);
            updateStatus(good ? 5 : 6);
        }
    }

    @Override
    boolean written(UUID uuid, byte[] value) {
        updateWritten(uuid, value);
        if (CONTROL.equals(uuid)) {
            control = value[0] & 0xff;
            String[] actions = {null, "find me", null, null, null, "reset", "shutdown", "restart"};
            for (int bit = 0; bit < 8; bit++) {
                if (actions[bit] != null && (control & (1 << bit)) != 0) {
                    events.add(actions[bit]);
                    control &= ~(1 << bit);
                }
            }
            set(CONTROL, new byte[]{(byte) control});
        } else if (COMMAND.equals(uuid) && value.length >= 2) {
            switch (value[1]) {
                case 3:
                    int end = 2;
                    while (end < value.length && value[end] != 0)
                        end++;
                    name = new String(value, 2, end - 2, StandardCharsets.UTF_8);
                    set(NAME, name.getBytes(StandardCharsets.UTF_8));
                    events.add("rename " + name);
                    break;
                case 4:
                    sendLog(u32(value, 2), u32(value, 6));
                    break;
                case 5:
                    updateMode = true;
                    events.add("update mode");
                    restartAs(updater);
                    break;
            }
        }
        return true;
    }

    private void sendLog(long newest, long number) {
        logRecords.clear();
        for (int[] entry : log) {
            // Only entries no older than newest are taken, at most number of them, in list order;
            // a CO2 of -1 is sent as 0.
            if (entry[0] <= newest && logRecords.size() < number) {
                byte[] record = new byte[10];
                putInt(record, 0, entry[0], 4);
                record[4] = (byte) entry[1];
                record[5] = (byte) entry[2];
                putInt(record, 6, entry[3], 2);
                putInt(record, 8, Math.max(entry[4], 0), 2);
                logRecords.add(record);
            }
        }
        byte[] header = new byte[7];
        header[0] = 4;
        putInt(header, 1, logRecords.size(), 2);
        putInt(header, 3, operationTime, 4);
        set(COMMAND, header);
        events.add("log " + newest + " " + number);
    }

    @Override
    void read(UUID uuid) {
        // Each read of F040 after a log request swaps in the next record; once none are left, the
        // last value stays.
        if (COMMAND.equals(uuid) && !logRecords.isEmpty())
            set(COMMAND, logRecords.poll());
    }

    /**
     * The light in its update mode: advertises the update service (F100) and takes the image on
     * F101 as parts of a 2-byte index and data, then an end part (index 0xFFFF) with the image's
     * length and CRC-32; a good image is kept and the light restarts.
     */
    public class Updater extends Device {
        private final java.util.TreeMap<Integer, byte[]> parts = new java.util.TreeMap<>();

        Updater(String address) {
            super(address, "Update");
            onAir = false;
        }

        @Override
        byte[] manufacturerData() {
            return null;
        }

        @Override
        int serviceUuid() {
            return 0xF100;
        }

        @Override
        UUID service() {
            return uuid("F100");
        }

        @Override
        void characteristics() {
            add(uuid("F101"), new byte[0]);
        }

        @Override
        boolean written(UUID uuid, byte[] value) {
            int index = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
            if (index != 0xffff) {
                parts.put(index, java.util.Arrays.copyOfRange(value, 2, value.length));
                return true;
            }
            java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
            for (byte[] part : parts.values())
                received.write(part, 0, part.length);
            parts.clear();
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(received.toByteArray());
            if (u32(value, 2) == received.size() && u32(value, 6) == crc.getValue()) {
                image = received.toByteArray();
                Light.this.events.add("image stored");
                updateMode = false;
                restartAs(Light.this);
            } else {
                Light.this.events.add("image rejected");
            }
            return true;
        }
    }

    /** The light tells its new status by notification. */
    public void notifyStatus(byte[] status) {
        notifyApp(STATUS, status);
    }
}
