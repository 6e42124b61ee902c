/*
 * Shows live readings from a device as four line charts (IAQ, temperature, humidity, pressure) and
 * lets the user start or stop logging, clear the data, and export and share it. Readings reach
 * onLog, either from the logging callback or, in simulate mode, from a background thread. onLog
 * keeps a reading only if it changed or a second has passed, and redraws at most once per second.
 * refreshData sends each chart only the readings added since the last refresh, and the first
 * refresh builds each chart. Export writes the list through EasyHelper.createXls, shares the file,
 * and deletes it once the share activity returns.
 */
package com.pelmerio.airgood.Content;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.Manager.DeviceLoggingCallback;
import com.pelmerio.airgood.Model.DeviceFirmwareInfo;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.CustomChartBuilder;
import com.pelmerio.airgood.Util.CustomEntry;
import com.pelmerio.airgood.Util.CustomLineChart;
import com.pelmerio.airgood.Util.Dialog.ErrorDialog;
import com.pelmerio.airgood.Util.Dialog.PermissionDialog;
import com.pelmerio.airgood.Util.EasyHelper;
import com.pelmerio.airgood.Util.Interfaces.TrafficLightDataInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoggingFragment extends Fragment implements TrafficLightDataInterface {

    /**
     * Checked in onRequestPermissionsResult to resume the export after the storage permission
     * prompt.
     */
    private static final int PERMISSION_STORAGE_CODE = 0x1001;
    /**
     * Checked in onActivityResult to delete the exported file once the share activity returns.
     */
    private static final int REQUEST_FILE_SHARE = 0x1002;

    private View rootView;
    private CustomChartBuilder csIaq;
    private CustomChartBuilder csTemp;
    private CustomChartBuilder csHum;
    private CustomChartBuilder csPress;

    /**
     * Every reading kept by onLog since the last clear; lastDataIndex counts how many of them the
     * charts already hold, so refreshData sends only the rest.
     */
    private final ArrayList<TrafficLightData> trafficLightDataList = new ArrayList<>();
    private int lastDataIndex = 0;
    boolean simulate = false;
    TrafficLight trafficLight = null;
    File fileExport = null;
    DeviceLoggingCallback deviceLoggingCallback;
    /**
     * Time in milliseconds of the last chart refresh; it starts at 0, so the first reading is
     * always kept and drawn at once. The last* fields hold the previous kept reading for change
     * detection.
     */
    long lastRefresh = 0;
    int lastIaq = 0;
    int lastPress = 0;
    int lastHum = 0;
    int lastTemp = 0;
    private PermissionDialog permissionDialog;
    /**
     * Device mode: the charts are tagged with the device's Bluetooth address, and the device is
     * disconnected in onDestroy.
     */
    public static LoggingFragment getNewInstance(TrafficLight trafficLight) {
        LoggingFragment fragment = new LoggingFragment();
        fragment.setTrafficLight(trafficLight);
        return fragment;
    }

    /**
     * Simulate mode leaves trafficLight null, so the buttons are not wired and startLogging, which
     * dereferences trafficLight, is never reached.
     */
    public static LoggingFragment getNewInstance(boolean simulate) {
        LoggingFragment fragment = new LoggingFragment();
        fragment.setSimulate(simulate);
        return fragment;
    }

    public void setSimulate(boolean simulate) {
        this.simulate = simulate;
    }

    public void setTrafficLight(TrafficLight trafficLight) {
        this.trafficLight = trafficLight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_logging, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen stays on while logging; onDestroy clears the same flag.
        if(getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(!simulate)
            initOnClickListeners();
        else
            simulateData();
    }

    /**
     * About every 10 ms, posts a reading built with TrafficLightData(true) to onLog on the UI
     * thread, and skips it while the fragment has no activity; onLog then limits redraws to one
     * per second.
     */
    private void simulateData() {
        new Thread(() -> {
            while (true) {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> onLog(new TrafficLightData(true)));
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {}
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The device is disconnected through trafficLight; simulate mode has none.
        stopLogging();
        if (trafficLight != null)
            trafficLight.getPiDeviceSmartLight().disconnect();
        if(getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * The callback gets the file as an Object, so it is cast to File; only a file that exists is
     * stored in fileExport and shared. On failure deleteExportFile acts on fileExport, which still
     * holds any earlier export or null.
     */
    private void exportFile() {
        EasyHelper.createXls(getContext(), trafficLightDataList, (result, file) -> {
            if (result && file != null) {
                if(((File)file).exists()) {
                    fileExport = (File) file;
                    EasyHelper.shareFile(getActivity(), fileExport, REQUEST_FILE_SHARE);
                }
            }
            if(!result)
                deleteExportFile();
        });
    }

    private void initOnClickListeners() {
        rootView.findViewById(R.id.share_data).setOnClickListener(view -> {
            // Without storage permission, the export goes on in onRequestPermissionsResult after
            // the system prompt.
            if(EasyHelper.checkForStoragePermission(getContext())) {
                exportFile();
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.MANAGE_EXTERNAL_STORAGE
                }, PERMISSION_STORAGE_CODE);
            }
        });
        rootView.findViewById(R.id.delete_data).setOnClickListener(view -> clearData());
        rootView.findViewById(R.id.start_stop_logging).setOnClickListener(view -> {
            // The button's own label holds the logging state: while it reads the start text a tap
            // starts logging, otherwise a tap stops it.
            if(((Button)rootView.findViewById(R.id.start_stop_logging)).getText().toString().equals(getString(R.string.button_start)))
                startLogging();
            else
                stopLogging();
        });
    }

    /**
     * Resetting lastDataIndex to 0 and nulling each builder makes the next refresh rebuild every
     * chart, IAQ bands included, from the first new reading.
     */
    private void clearData() {
        trafficLightDataList.clear();
        lastDataIndex = 0;
        if(csIaq != null)
            csIaq.clearChart();
        csIaq = null;
        if(csTemp != null)
            csTemp.clearChart();
        csTemp = null;
        if(csHum != null)
            csHum.clearChart();
        csHum = null;
        if(csPress != null)
            csPress.clearChart();
        csPress = null;
    }

    /**
     * Requires trafficLight; the new DeviceLoggingCallback is given this fragment as the receiver
     * for onLog and the device's Bluetooth address.
     */
    private void startLogging() {
        ((Button)rootView.findViewById(R.id.start_stop_logging)).setText(getString(R.string.button_stop));
        rootView.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        deviceLoggingCallback = new DeviceLoggingCallback(this, trafficLight.getPiDeviceSmartLight().getBluetoothAddress());
    }

    /**
     * Only restores the start label and hides the progress bar.
     */
    private void stopLogging() {
        ((Button)rootView.findViewById(R.id.start_stop_logging)).setText(getString(R.string.button_start));
        rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * The chart is built on the first call after creation or a clear, and each call then adds the
     * given entries to it.
     */
    private void refreshIaqData(final List<Entry> data) {
        if(csIaq == null) {
            final List<CustomLineChart.YRange> yRanges = new ArrayList<>();
            final List<LimitLine> labels = new ArrayList<>();
            //check firmware version as we have new IAQ
            float greenStart;
            float moderateIaq;
            float yellowStart;
            float badIaq;
            // IAQ band limits depend on firmware. Version 1.7 or newer uses 150/155/200/205, older
            // versions and simulate mode use 90/100/150/200.
            if (trafficLight != null && trafficLight.getFirmwareInfo() != null && trafficLight.getFirmwareInfo().isNewerEqualThan(new DeviceFirmwareInfo("1.7"))) {
                greenStart = 150.0f;
                moderateIaq = 155.0f;
                yellowStart = 200.0f;
                badIaq = 205.0f;
            } else {
                greenStart = 90.0f;
                moderateIaq = 100.0f;
                yellowStart = 150.0f;
                badIaq = 200.0f;
            }
            // The limit lines are transparent, so only their text labels show, placed at the
            // moderate and bad thresholds.
            final LimitLine moderateLine = new LimitLine(moderateIaq, getString(R.string.moderate));
            moderateLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            moderateLine.setLineColor(getResources().getColor(R.color.transparent));
            moderateLine.setTextColor(getResources().getColor(R.color.colorYellowAlpha));
            labels.add(moderateLine);

            final LimitLine badLine = new LimitLine(badIaq, getString(R.string.bad));
            badLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

            badLine.setLineColor(getResources().getColor(R.color.transparent));
            badLine.setTextColor(getResources().getColor(R.color.colorRedAlpha));
            labels.add(badLine);

            // Two bands: greenStart to moderateIaq in green and yellow, and yellowStart to badIaq
            // in yellow and red; with firmware 1.7 or newer these are 150–155 and 200–205.
            yRanges.add(new CustomLineChart.YRange(getResources().getColor(R.color.colorGreenAlpha), getResources().getColor(R.color.colorYellowAlpha), greenStart, moderateIaq));
            yRanges.add(new CustomLineChart.YRange( getResources().getColor(R.color.colorYellowAlpha), getResources().getColor(R.color.colorRedAlpha), yellowStart, badIaq));

            csIaq = new CustomChartBuilder(((CustomLineChart) rootView.findViewById(R.id.chart_iaq)), data, trafficLight == null ? null : trafficLight.getPiDeviceSmartLight().getBluetoothAddress(), yRanges, labels);
            //set min Y to 0
            csIaq.refreshYRange(0.0f, null);
            csIaq.setViewPortOffsets(0.0f, EasyHelper.dpToPixel(getContext(), 20), 0.0f, 0.0f);
        }
        csIaq.addData(data);
    }

    private void refreshTempData(final List<Entry> data) {
        if(csTemp == null) {
            // In simulate mode the chart gets a null address because there is no trafficLight.
            csTemp = new CustomChartBuilder(((CustomLineChart) rootView.findViewById(R.id.chart_temp)), data, trafficLight == null ? null : trafficLight.getPiDeviceSmartLight().getBluetoothAddress());
            //set min Y to -20
            csTemp.refreshYRange(-20.0f, null);
            csTemp.setViewPortOffsets(0.0f, EasyHelper.dpToPixel(getContext(), 20), 0.0f, 0.0f);
        }
        csTemp.addData(data);
    }

    private void refreshHumData(final List<Entry> data) {
        if(csHum == null) {
            csHum = new CustomChartBuilder(((CustomLineChart) rootView.findViewById(R.id.chart_hum)), data, trafficLight == null ? null : trafficLight.getPiDeviceSmartLight().getBluetoothAddress());
            //set min Y to 0
            csHum.refreshYRange(0.0f, null);
            csHum.setViewPortOffsets(0.0f, EasyHelper.dpToPixel(getContext(), 20), 0.0f, 0.0f);
        }
        csHum.addData(data);
    }

    private void refreshAirPressure(final List<Entry> data) {
        if(csPress == null) {
            csPress = new CustomChartBuilder(((CustomLineChart) rootView.findViewById(R.id.chart_pressure)), data, trafficLight == null ? null : trafficLight.getPiDeviceSmartLight().getBluetoothAddress());
            //set min Y to 500
            csPress.refreshYRange(500.0f, null);
            csPress.setViewPortOffsets(0.0f, EasyHelper.dpToPixel(getContext(), 20), 0.0f, 0.0f);
        }
        csPress.addData(data);
    }

    /**
     * Entries are numbered by their index in trafficLightDataList, so each batch goes on where the
     * last ended. Example: with 5 stored readings and lastDataIndex 3, entries x=3 and x=4 are
     * built for all four charts, then lastDataIndex becomes 5.
     */
    private void refreshData() {
        if(trafficLightDataList.isEmpty())
            return;

        //get new data
        List<Entry> iaqDataSet = new ArrayList<>();
        List<Entry> tempDataSet = new ArrayList<>();
        List<Entry> humDataSet = new ArrayList<>();
        List<Entry> pressDataSet = new ArrayList<>();
        int i = lastDataIndex;
        for(TrafficLightData trafficLightData : trafficLightDataList.subList(lastDataIndex, trafficLightDataList.size())) {
            iaqDataSet.add(new CustomEntry(i, trafficLightData.getIaq(), trafficLightData.getTimestamp(), CustomEntry.EntryType.iaq));
            tempDataSet.add(new CustomEntry(i, trafficLightData.getTemp(), trafficLightData.getTimestamp(), CustomEntry.EntryType.temp));
            humDataSet.add(new CustomEntry(i, trafficLightData.getHum(), trafficLightData.getTimestamp(), CustomEntry.EntryType.hum));
            pressDataSet.add(new CustomEntry(i, trafficLightData.getPress(), trafficLightData.getTimestamp(), CustomEntry.EntryType.press));
            i++;
        }
        refreshIaqData(iaqDataSet);
        refreshTempData(tempDataSet);
        refreshHumData(humDataSet);
        refreshAirPressure(pressDataSet);
        lastDataIndex = trafficLightDataList.size();
    }

    @Override
    public void onLog(TrafficLightData trafficLightData) {
        if(System.currentTimeMillis() - lastRefresh > 1000 || lastIaq != trafficLightData.getIaq() || lastPress != trafficLightData.getPress() || lastHum != trafficLightData.getHum() || lastTemp != trafficLightData.getTemp()) {
            lastIaq = trafficLightData.getIaq();
            lastPress = trafficLightData.getPress();
            lastHum = trafficLightData.getHum();
            lastTemp = trafficLightData.getTemp();

            trafficLightDataList.add(trafficLightData);

            if(System.currentTimeMillis() - lastRefresh > 1000) {
                lastRefresh = System.currentTimeMillis();
                refreshData();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The file is deleted whatever resultCode the share returns.
        if(requestCode == REQUEST_FILE_SHARE) {
            deleteExportFile();
        }
    }

    /**
     * Deletes the exported file from the disk.
     */
    private void deleteExportFile() {
        // The result of delete is ignored, so a file that cannot be removed stays on disk without
        // notice.
        if(fileExport != null) {
            if(fileExport.exists()) {
                try {
                    fileExport.delete();
                } catch (Exception ex) {}
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == PERMISSION_STORAGE_CODE) {
            // Permission is checked again through EasyHelper rather than read from grantResults.
            if (EasyHelper.checkForStoragePermission(getContext())) {
                exportFile();
            } else {
                // The dialog's action only dismisses it, so the export is not retried.
                permissionDialog = new PermissionDialog(getContext(), R.string.permission_storage, () -> permissionDialog.dismiss());
                permissionDialog.show();
            }
        }
    }

    private void showCsvExportSuccess() {
        new ErrorDialog(getContext(), getString(R.string.csv_export_header), getString(R.string.csv_export)).show();
    }
}
