/*
 * Wraps the PiDeviceManager scanner singleton for three jobs: finding one device by Bluetooth
 * address, listing nearby traffic lights, and logging readings from one light. Scan callbacks are
 * throttled to one per REFRESH_INTERVAL through lastCallback and refreshTime. Logging runs as a
 * cycle: a start replays the stored history, then scans until the light reports a reading. It
 * stores and saves that reading through AppDataManager, stops the scan, and posts a restart on the
 * main looper after the logging interval. stopLoggingForTrafficLight breaks the cycle.
 */
package com.pelmerio.airgood.Manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelmerio.airgood.Manager.AppData.AppData;
import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.Util.Interfaces.ResponseListener;
import com.pelmerio.airgood.misc.GlobalValues;
import com.pelmerio.pironexdeviceapi.PiDevice;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceManager {

    private static DeviceManager instance;
    private ResponseListener responseListener;
    /**
     * Time of the last handled callback in findSpecificPiSmartLight; zero means none yet, and
     * stopFindingSpecificDevice does not reset it.
     */
    private long lastCallback = 0;
    /**
     * Same role for startTrafficLightScan; stopTrafficLightScan resets it so the next scan's first
     * callback is handled at once.
     */
    private long refreshTime = 0;
    private final long REFRESH_INTERVAL = 1000;

    /**
     * True while a restart is still to be scheduled: each start sets it and stopLogging clears it,
     * so only the first matching reading of a cycle posts a restart.
     */
    private boolean stopLogging = false;
    private long loggingInterval = 6000;
    private String bluetoothAddress = "";
    private final Handler restartHandler = new Handler(Looper.getMainLooper());

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void initPiDeviceManager(Activity activity) {
        PiDeviceManager.getInstance().initDeviceManager(activity);
    }

    public void findSpecificPiSmartLight(String bluetoothAddress, ResponseListener responseListener) {
        PiDeviceManager.getInstance().findDevicesNextToMe((state, message, scannedDevices) -> {
            // Callbacks within 1000 ms of the last handled one are dropped: handled at t, then
            // t+400 ignored and t+1200 handled.
            if (lastCallback == 0 || System.currentTimeMillis() - lastCallback > REFRESH_INTERVAL) {
                lastCallback = System.currentTimeMillis();
                for (PiDevice scannedDevice : scannedDevices) {
                    // The device type is the first four characters of the second "|"-separated
                    // part of the registration string. A device matches only when that type is the
                    // chair or smart-light id and the address is the requested one. The listener
                    // fires for each match in a handled callback.
                    if ((scannedDevice.getRegistrationString().split("[|]")[1].substring(0, 4).equals(GlobalValues.PI_DOC_CHAIR_ID) && scannedDevice.getBluetoothAddress().equals(bluetoothAddress)) ||
                            (scannedDevice.getRegistrationString().split("[|]")[1].substring(0, 4).equals(GlobalValues.PI_SMART_LIGHT_ID) && scannedDevice.getBluetoothAddress().equals(bluetoothAddress))) {
                        if (responseListener != null) {
                            responseListener.onResponse(true, scannedDevice);
                        }
                    }
                }
            }
        });
    }

    public void stopFindingSpecificDevice() {
        PiDeviceManager.getInstance().stopDeviceSearch();
        PiDeviceManager.getInstance().clearDeviceList();
    }

    public void refreshTrafficLightScan() {
        PiDeviceManager.getInstance().clearDeviceList();
    }
    public void startTrafficLightScan(ResponseListener responseListener) {

        PiDeviceManager.getInstance().findDevicesNextToMe((state, message, trafficLights) -> {
            if (trafficLights != null) {
                if (!trafficLights.isEmpty()) {
                    if (refreshTime == 0 || System.currentTimeMillis() - refreshTime > REFRESH_INTERVAL) {
                        refreshTime = System.currentTimeMillis();
                        List<PiDevice> trafficLightList = new ArrayList<>();
                        for (PiDevice pi : trafficLights) {
                            String registrationString = pi.getRegistrationString().split("[|]")[1].substring(0, 4);

                            if(registrationString.equals(GlobalValues.PI_DOC_CHAIR_ID) || registrationString.equals(GlobalValues.PI_SMART_LIGHT_ID)) {
                                trafficLightList.add(pi);

                                // The listener is called once per match with the list built so
                                // far, so three matching devices produce calls with one, two and
                                // three entries.
                                if (responseListener != null) {
                                    responseListener.onResponse(true, trafficLightList);
                                }
                            }
                        }
                    }
                } else if (responseListener != null) {
                    // With no traffic light nearby the listener gets the empty list, so the
                    // adapter shows its demo row.
                    responseListener.onResponse(true, new ArrayList<>());
                }
            }
        });
    }

    public void stopTrafficLightScan() {
        PiDeviceManager.getInstance().clearDeviceList();
        PiDeviceManager.getInstance().stopDeviceSearch();

        refreshTime = 0;
    }


    public void startLoggingTrafficLight(long interval, String bluetoothAddress, ResponseListener loggingListener) {

        this.loggingInterval = interval;
        this.bluetoothAddress = bluetoothAddress;
        this.responseListener = loggingListener;
        this.stopLogging = true;

        // Stored history is sent before scanning, so the view has data before the first new
        // reading arrives; nothing is sent when no history exists.
        List<TrafficLightData> trafficLightData = AppDataManager.getInstance().getAppData().getTrafficLightData(bluetoothAddress);
        if (!trafficLightData.isEmpty() && loggingListener != null) {
            loggingListener.onResponse(true, trafficLightData);
        }

        PiDeviceManager.getInstance().findDevicesNextToMe((state, message, scannedDevices) -> {
            for (PiDevice scannedDevice : scannedDevices) {
                if (scannedDevice.getBluetoothAddress().equals(this.bluetoothAddress)) {
                    TrafficLightData loggingData = getTrafficLightData(scannedDevice);
                    // Null means the device is not a PiDeviceSmartLight or its data could not be
                    // read; such callbacks are skipped and the scan continues.
                    if (loggingData != null) {
                        AppData appData = AppDataManager.getInstance().getAppData();
                        appData.addValue(this.bluetoothAddress, loggingData);
                        AppDataManager.getInstance().saveAppData();

                        // Without a listener the scan is never stopped here, and every callback
                        // with a match appends another reading.
                        if (loggingListener != null) {
                            loggingListener.onResponse(true, AppDataManager.getInstance().getAppData().getTrafficLightData(this.bluetoothAddress));
                            stopLogging();
                        }
                    }
                }
            }

        });
    }

    /**
     * Also drops the restart that stopLogging posted, so logging stays stopped.
     */
    public void stopLoggingForTrafficLight() {
        PiDeviceManager.getInstance().clearDeviceList();
        PiDeviceManager.getInstance().stopDeviceSearch();
        restartHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            responseListener = null;
        }
    }

    private void stopLogging() {
        if (stopLogging) {
            stopLogging = false;

            PiDeviceManager.getInstance().clearDeviceList();
            PiDeviceManager.getInstance().stopDeviceSearch();

            // The restart reads the fields when it runs, so it repeats the cycle with the same
            // interval, address and listener. An interval of 6000 gives about one stored reading
            // every six seconds plus scan time.
            restartHandler.postDelayed(() -> {
                startLoggingTrafficLight(loggingInterval, bluetoothAddress, responseListener);
            }, loggingInterval);

        }
    }

    /**
     * Converts the device's current sensor values into a reading timestamped now; CO2 is not read
     * and stays 0. A device of another type, or any exception while reading, yields null.
     */
    private TrafficLightData getTrafficLightData(PiDevice device) {
        try {
            if(device instanceof PiDeviceSmartLight) {
                int temp = ((PiDeviceSmartLight) device).getPiDeviceSmartLightData().getTemperature();
                int hum = ((PiDeviceSmartLight) device).getPiDeviceSmartLightData().getHumidity();
                int iaq = ((PiDeviceSmartLight) device).getPiDeviceSmartLightData().getAirQuality();
                int press = ((PiDeviceSmartLight) device).getPiDeviceSmartLightData().getAirPressure();

                TrafficLightData trafficLightData = new TrafficLightData(false);
                trafficLightData.setHum(hum);
                trafficLightData.setIaq(iaq);
                trafficLightData.setTemp(temp);
                trafficLightData.setPress(press);
                trafficLightData.setTimestamp(new Date().getTime());
                return trafficLightData;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

}
