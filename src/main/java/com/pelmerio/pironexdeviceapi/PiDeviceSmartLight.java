/*
 * Reads an air-quality light's values from its advertisement and talks to the light over the BT
 * command characteristic. Each advertisement is parsed into a fresh PiDeviceSmartLightData plus
 * the advertised versions, and those versions take precedence over the ones PiDevice reports.
 * Commands are single encrypted writes that report through an ActionResultCallback. readLogStatus
 * writes a log request and then reads the characteristic again and again, one record per read,
 * collecting entries into the histories list. Parsed values, versions, histories and operation
 * time are guarded by the object's monitor.
 */
package com.pelmerio.pironexdeviceapi;

import android.bluetooth.BluetoothGattCharacteristic;

import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.Interfaces.ActionResultCallback;
import com.pelmerio.pironexdeviceapi.Interfaces.CharacteristicReadCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The air-quality traffic light (types 0x0901 and 0x0903).
 *
 * Its advertisement (manufacturer data after type major and minor, integers little endian):
 * board (0 piSmartLight, 1 AirGood2), air state (0 calibration, 1 good, 2 moderate, 3 bad),
 * temperature in °C (signed byte), humidity in %, IAQ (2 bytes), pressure in hPa (2 bytes),
 * CO2 in ppm (2 bytes, 0xFFFF without sensor), battery in mV (2 bytes, 0xFFFF without battery),
 * firmware major, minor, patch, hardware major, minor.
 *
 * Commands go to the BT command characteristic as {0, command, ...}: 3 rename, 4 send log,
 * 5 update mode.
 */
public class PiDeviceSmartLight extends PiDevice {

    public enum PiDeviceSmartLightBoard {
        piSmartLight,
        AirGood2
    }

    /**
     * 19 bytes: two type bytes, 12 reading bytes and five version bytes; a shorter block is
     * ignored.
     */
    private static final int ADVERTISEMENT_LENGTH = 19;
    /**
     * Value a 2-byte field carries when the board lacks that sensor or battery.
     */
    private static final int NONE = 0xffff;

    /**
     * Sent second in the log request and expected first in the header the light answers with.
     */
    static final byte COMMAND_SEND_LOG = 4;
    static final byte COMMAND_UPDATE_MODE = 5;

    private PiDeviceSmartLightData piDeviceSmartLightData;
    private String advertisedFirmware;
    private String advertisedHardware;
    private final List<PiDeviceSmartLightHistory> histories = new ArrayList<>();
    private long operationTimeDiff = 0;

    public PiDeviceSmartLight(BtDevice btDevice) {
        super(btDevice);
        // With a null BtDevice, readings and advertised versions stay null.
        if (btDevice != null)
            setAdvertisementData(btDevice.getAdvertisementData());
    }

    void setAdvertisementData(byte[] advertisement) {
        byte[] d = BtLeManager.manufacturerData(advertisement);
        // Missing or too short data keeps the previous readings.
        if (d == null || d.length < ADVERTISEMENT_LENGTH)
            return;
        PiDeviceSmartLightData data = new PiDeviceSmartLightData();
        // Any board byte other than 1 reads as piSmartLight.
        data.boardType = (d[2] == 1) ? PiDeviceSmartLightBoard.AirGood2 : PiDeviceSmartLightBoard.piSmartLight;
        data.airQualityState = d[3] & 0xff;
        // Kept signed: byte 0xFB gives -5 °C.
        data.temperature = d[4];
        data.humidity = d[5] & 0xff;
        // Little endian: bytes 0x2C, 0x01 give 300.
        data.airQuality = uint16(d, 6);
        data.airPressure = uint16(d, 8);
        // 0xFFFF becomes -1; any other value is kept as it is.
        data.co2Value = uint16(d, 10) == NONE ? -1 : uint16(d, 10);
        data.batteryVoltage = uint16(d, 12) == NONE ? -1 : uint16(d, 12);
        // The object is filled first and then published under the lock together with both
        // versions, so readers never see values mixed from two advertisements.
        synchronized (this) {
            piDeviceSmartLightData = data;
            // Bytes 1, 2, 3 give firmware 1.2.3; bytes 4, 0 give hardware 4.0.
            advertisedFirmware = (d[14] & 0xff) + "." + (d[15] & 0xff) + "." + (d[16] & 0xff);
            advertisedHardware = (d[17] & 0xff) + "." + (d[18] & 0xff);
        }
    }

    static int uint16(byte[] data, int offset) {
        // Each byte is masked to 0..255 before shifting, so 0xFF, 0xFF gives 65535 and not -1.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    static long uint32(byte[] data, int offset) {
        // The high half is widened to long before the shift, so 0xFFFFFFFF gives 4294967295 rather
        // than overflowing an int into a negative value.
        return uint16(data, offset) | ((long) uint16(data, offset + 2) << 16);
    }

    /**
     * The readings of the last advertisement, or null before one was seen.
     */
    public synchronized PiDeviceSmartLightData getPiDeviceSmartLightData() {
        return piDeviceSmartLightData;
    }

    /**
     * The advertised version, so that a light that was only scanned has one too.
     */
    @Override
    public String getFirmwareVersion() {
        synchronized (this) {
            // Falls back to the version PiDevice knows only while no advertisement has been
            // parsed.
            if (advertisedFirmware != null)
                return advertisedFirmware;
        }
        return super.getFirmwareVersion();
    }

    @Override
    public String getHardwareVersion() {
        synchronized (this) {
            // Same fallback as for the firmware version.
            if (advertisedHardware != null)
                return advertisedHardware;
        }
        return super.getHardwareVersion();
    }

    /**
     * Renames the light; the callback gets COMMAND_SEND once the light took the name.
     */
    public void changeName(String newName, ActionResultCallback callback) {
        // OK is reported as COMMAND_SEND; any other state and the message pass through unchanged.
        setName(newName, (state, message) -> {
            if (callback != null)
                callback.onActionDone(state == ACTION_STATE.ACTION_STATE_OK ? ACTION_STATE.ACTION_STATE_COMMAND_SEND : state, message);
        });
    }

    /**
     * Switches the light into its firmware update mode; it then advertises as an update
     * peripheral.
     */
    public void enableFotaMode(ActionResultCallback callback) {
        // Two bytes: the leading 0, then command 5.
        sendCommand(new byte[]{0, COMMAND_UPDATE_MODE}, callback);
    }

    private void sendCommand(byte[] command, ActionResultCallback callback) {
        // Read once into a local, so the check and the write use the same device even if the field
        // changes in between.
        BtDevice btDevice = _btDevice;
        if (btDevice == null || !btDevice.isConnected()) {
            if (callback != null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
            return;
        }
        btDevice.writeCharacteristicEncrypted(null, btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_BT_COMMAND), command, (context, characteristic, success) -> {
            // A null callback only skips the report; the write still happens.
            if (callback != null)
                callback.onActionDone(success ? ACTION_STATE.ACTION_STATE_OK : ACTION_STATE.ACTION_STATE_DEVICE_ERROR, success ? "ok" : "Write to Device failed.");
        });
    }

    /**
     * Reads the light's stored log into getDeviceSmartLightHistories(): the entries not older than
     * newest seconds, at most number of them.
     *
     * The light answers each read of the BT command characteristic with one record: first
     * {4, count (2 bytes), operation time in s (4 bytes)}, then count entries of age in s
     * (4 bytes), temperature (signed byte), humidity, IAQ (2 bytes), CO2 (2 bytes).
     */
    public void readLogStatus(ActionResultCallback callback, int newest, int number) {
        BtDevice btDevice = _btDevice;
        BluetoothGattCharacteristic command = btDevice == null ? null : btDevice.findCharacteristicEntryByUuid(UUID_CHARACT_BT_COMMAND);
        if (command == null || !btDevice.isConnected()) {
            if (callback != null)
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device is not conected.");
            return;
        }
        // Ten bytes: 0, command 4, then newest and number as 4-byte little-endian integers; newest
        // 3600 puts 0x10, 0x0E, 0, 0 in bytes 2 to 5.
        byte[] request = new byte[10];
        request[1] = COMMAND_SEND_LOG;
        for (int i = 0; i < 4; i++) {
            request[2 + i] = (byte) (newest >> (8 * i));
            request[6 + i] = (byte) (number >> (8 * i));
        }
        // Taken before the request is written; every entry's time counts back from this moment.
        long requested = System.currentTimeMillis();
        btDevice.writeCharacteristicEncrypted(null, command, request, (context, characteristic, success) -> {
            if (!success) {
                callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Write to Device failed.");
                return;
            }
            // The first read starts only after the request was written successfully.
            btDevice.readCharacteristicEncrypted(null, command, new CharacteristicReadCallback() {
                // -1 until the header has arrived, then the number of entries still to read; it
                // lasts across reads because the same callback object is passed again.
                private int remaining = -1;

                @Override
                public void onCharacteristicRead(Object ctx, BluetoothGattCharacteristic ch, boolean ok, byte[] data) {
                    if (!ok || data == null) {
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Device could not read.");
                        return;
                    }
                    if (remaining < 0) {
                        // The header needs at least 7 bytes: command, 2-byte count and 4-byte
                        // operation time.
                        if (data.length < 7 || data[0] != COMMAND_SEND_LOG) {
                            callback.onActionDone(ACTION_STATE.ACTION_STATE_DEVICE_ERROR, "Unexpected answer.");
                            return;
                        }
                        // A count of 0 ends the log read right after the header.
                        remaining = uint16(data, 1);
                        synchronized (PiDeviceSmartLight.this) {
                            operationTimeDiff = uint32(data, 3);
                        }
                    } else if (data.length >= 10) {
                        // Reached only for records of at least 10 bytes; a shorter record is
                        // skipped without counting, so another read follows.
                        synchronized (PiDeviceSmartLight.this) {
                            // An age of 60 s with the request at T ms gives T - 60000.
                            histories.add(new PiDeviceSmartLightHistory(requested - uint32(data, 0) * 1000L,
                                    data[4], data[5] & 0xff, uint16(data, 6), uint16(data, 8)));
                        }
                        remaining--;
                    }
                    // Passing this to the next read keeps remaining across the chained reads.
                    if (remaining > 0)
                        btDevice.readCharacteristicEncrypted(null, command, this);
                    else
                        callback.onActionDone(ACTION_STATE.ACTION_STATE_OK, "ok");
                }
            });
        });
    }

    /**
     * The entries of the last readLogStatus, oldest first as the light sends them.
     */
    public List<PiDeviceSmartLightHistory> getDeviceSmartLightHistories() {
        // Returns the list itself, not a copy; readLogStatus appends to it under the object's
        // lock.
        return histories;
    }

    /**
     * How long the light has been running, in seconds, as it told with its log.
     */
    public synchronized long getOperationTimeDiff() {
        return operationTimeDiff;
    }

    /**
     * Filled only by setAdvertisementData before it is published, and never changed afterwards.
     */
    public static class PiDeviceSmartLightData {
        private PiDeviceSmartLightBoard boardType;
        private int airQualityState;
        private int temperature;
        private int humidity;
        private int airQuality;
        private int airPressure;
        private int co2Value;
        private int batteryVoltage;

        public PiDeviceSmartLightBoard getBoardType() {
            return boardType;
        }

        /**
         * 0 calibration, 1 good, 2 moderate, 3 bad.
         */
        public int getAirQualityState() {
            return airQualityState;
        }

        public int getTemperature() {
            return temperature;
        }

        public int getHumidity() {
            return humidity;
        }

        public int getAirQuality() {
            return airQuality;
        }

        public int getAirPressure() {
            return airPressure;
        }

        /**
         * CO2 in ppm, -1 on boards without the sensor.
         */
        public int getCo2Value() {
            return co2Value;
        }

        /**
         * Battery in mV, -1 on boards without battery.
         */
        public int getBatteryVoltage() {
            return batteryVoltage;
        }
    }

    public static class PiDeviceSmartLightHistory {
        private final long ts;
        private final int temperature;
        private final int humidity;
        private final int iaq;
        private final int co2;

        /**
         * Constructed only by readLogStatus; all values are final.
         */
        PiDeviceSmartLightHistory(long ts, int temperature, int humidity, int iaq, int co2) {
            this.ts = ts;
            this.temperature = temperature;
            this.humidity = humidity;
            this.iaq = iaq;
            this.co2 = co2;
        }

        /**
         * When the entry was logged, in ms.
         */
        public long getTs() {
            // Milliseconds on the System.currentTimeMillis scale, counted back from the time of
            // the request.
            return ts;
        }

        public int getTemperature() {
            return temperature;
        }

        public int getHumidity() {
            return humidity;
        }

        public int getIaq() {
            return iaq;
        }

        public int getCo2() {
            return co2;
        }
    }
}
