/*
 * Screen that logs readings from one traffic light over Bluetooth and redraws four charts (air,
 * temperature, humidity and pressure) each time DeviceManager delivers data to logListener.
 * Whether logging is running is kept only in the text of the start/stop label, which the toggle,
 * the delete button and onStop read or set. A simulated tap on the toggle runs right after the
 * view is built. The interval field sets the refresh interval passed to DeviceManager whenever
 * logging next starts. Export writes the light's stored data to a file through EasyHelper and
 * shares it.
 */
package com.pelmerio.airgood.Logging;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.Manager.AppData.TrafficLightData;
import com.pelmerio.airgood.Manager.AppDataManager;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.EasyHelper;
import com.pelmerio.airgood.Util.Interfaces.ResponseListener;
import com.pelmerio.airgood.Util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LoggingFragmentV2 extends Fragment {

    /**
     * Request code handed to EasyHelper.shareFile for the export share.
     */
    private static final int REQUEST_FILE_SHARE = 0x1002;

    /**
     * Last exported file, kept so that a later failed export can delete it.
     */
    private File fileForExport;
    private TrafficLight trafficLight;
    /**
     * Refresh interval in seconds; textWatcher never lets it fall below 6.
     */
    private int interval = 6;
    private View v;

    /**
     * The light is stored on the instance, and its Bluetooth address is read each time logging
     * starts or data is exported.
     */
    public static LoggingFragmentV2 getNewInstance(TrafficLight trafficLight) {
        LoggingFragmentV2 fragment = new LoggingFragmentV2();

        fragment.setData(trafficLight);

        return fragment;
    }


    private void setData(TrafficLight trafficLight) {
        this.trafficLight = trafficLight;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept in v because every handler looks up its views through it.
        v = inflater.inflate(R.layout.fragment_logging_v2, container, false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() != null)
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();

        // Runs the toggle listener that initView has just set, so initView must come first.
        // Whether this starts or stops logging depends on the label text at this moment.
        v.findViewById(R.id.click_start_stop).callOnClick();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Undoes the keep-screen-on flag set in onViewCreated.
        if (getActivity() != null)
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Logging that onStop left running (Bluetooth or GPS off) ends with the screen.
        DeviceManager.getInstance().stopLoggingForTrafficLight();

        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Logging is only stopped when both Bluetooth and GPS are reported on, and the label then
        // shows start. Otherwise a dialog is shown, and the settings screen opens only for the
        // positive button.
        PermissionHelper.checkBluetooth(requireActivity(), (bluetoothEnabled, gpsEnabled) -> {
            if (!bluetoothEnabled || !gpsEnabled) {
                PermissionHelper.showDialog(
                        requireContext(),
                        null,
                        getString(R.string.error_bluetooth_connect),
                        getString(R.string.error_bluetooth_settingsButton),
                        (dialog, which) -> {
                            if (which == PermissionHelper.OnDialogCloseListener.TYPE_POSITIVE)
                                PermissionHelper.openSettingScreen(requireActivity());
                        }
                );
            } else {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                DeviceManager.getInstance().stopLoggingForTrafficLight();
                ((TextView) v.findViewById(R.id.text_view_start_stop)).setText(R.string.button_start);
                ((ImageView) v.findViewById(R.id.image_start_stop)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play));
            }
        });

        super.onStop();
    }

    private void initView() {
        // The label text is the running state. If it equals button_start, logging is off: the
        // label switches to stop with a pause icon, and logging starts with the current interval
        // in milliseconds and this light's address, sending readings to logListener. Otherwise the
        // label switches back and logging stops.
        v.findViewById(R.id.click_start_stop).setOnClickListener(l -> {
            if (((TextView) v.findViewById(R.id.text_view_start_stop)).getText().toString().equals(getString(R.string.button_start))) {
                ((TextView) v.findViewById(R.id.text_view_start_stop)).setText(getString(R.string.button_stop));
                ((ImageView) v.findViewById(R.id.image_start_stop)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_pause));

                DeviceManager.getInstance().startLoggingTrafficLight(
                        getRefreshInterval(),
                        trafficLight.getPiDeviceSmartLight().getBluetoothAddress(),
                        logListener
                );
            } else {
                ((TextView) v.findViewById(R.id.text_view_start_stop)).setText(getString(R.string.button_start));
                ((ImageView) v.findViewById(R.id.image_start_stop)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play));

                DeviceManager.getInstance().stopLoggingForTrafficLight();
            }
        });

        // Clears all stored values and saves, then restarts logging if the label shows it running.
        // Each chart gets an empty list, and CustomTempChart then returns before configuring itself.
        v.findViewById(R.id.click_delete).setOnClickListener(l -> {
            AppDataManager.getInstance().getAppData().clearValues();
            AppDataManager.getInstance().saveAppData();
            // Logging is stopped in every case and started again only when the label shows stop,
            // meaning it was running before the delete.
            DeviceManager.getInstance().stopLoggingForTrafficLight();
            if (((TextView) v.findViewById(R.id.text_view_start_stop)).getText().toString().equals(getString(R.string.button_stop)))
                DeviceManager.getInstance().startLoggingTrafficLight(
                    getRefreshInterval(),
                    trafficLight.getPiDeviceSmartLight().getBluetoothAddress(),
                    logListener
            );

            setUpCharts(new ArrayList<>());
        });

        // Exports the stored data for this light's address and shares the file only if it exists.
        // On failure, the file from an earlier export is deleted.
        v.findViewById(R.id.click_export).setOnClickListener(l -> EasyHelper.createXls(getContext(), AppDataManager.getInstance().getAppData().getTrafficLightData(trafficLight.getPiDeviceSmartLight().getBluetoothAddress()), (success, data) -> {
            // The result is cast to File only when success comes with non-null data.
            if (success && data != null) {
                File file = (File) data;

                if (file.exists()) {
                    fileForExport = file;

                    EasyHelper.shareFile(getActivity(), file, REQUEST_FILE_SHARE);
                }
            }

            if (!success && fileForExport != null && fileForExport.exists()) {
                try {
                    fileForExport.delete();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }));

        ((EditText) v.findViewById(R.id.interval)).addTextChangedListener(textWatcher);
    }

    /**
     * Treats each delivered result as the full list of readings to plot and rebuilds every chart
     * from it, whatever the success flag says.
     */
    private final ResponseListener logListener = (success, data) -> {
        List<TrafficLightData> trafficLightData = (List<TrafficLightData>) data;

        setUpCharts(trafficLightData);
    };

    /**
     * Returns without drawing when the fragment has no context, as after it is detached. Each call
     * throws away the previous charts and inflates new ones, so a highlighted point or hidden
     * average does not carry over. All four charts receive the same list.
     */
    private void setUpCharts(List<TrafficLightData> trafficLightData) {
        if (getContext() == null)
            return;

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        ((LinearLayout) v.findViewById(R.id.content)).removeAllViews();

        // Inflated without a parent and added to the content layout only after its setUpChart
        // call, so the chart is configured before it is attached.
        CustomAirChart customAirChart = (CustomAirChart) layoutInflater.inflate(R.layout.chart_air, null);
        customAirChart.setUpChart(trafficLightData);
        ((LinearLayout) v.findViewById(R.id.content)).addView(customAirChart);

        CustomTempChart customTempChart = (CustomTempChart) layoutInflater.inflate(R.layout.chart_temp, null);
        customTempChart.setUpChart(trafficLightData);
        ((LinearLayout) v.findViewById(R.id.content)).addView(customTempChart);

        CustomHumChart customHumChart = (CustomHumChart) layoutInflater.inflate(R.layout.chart_hum, null);
        customHumChart.setUpChart(trafficLightData);
        ((LinearLayout) v.findViewById(R.id.content)).addView(customHumChart);

        CustomPressChart customPressChart = (CustomPressChart) layoutInflater.inflate(R.layout.chart_press, null);
        customPressChart.setUpChart(trafficLightData);
        ((LinearLayout) v.findViewById(R.id.content)).addView(customPressChart);
    }

    /**
     * Turns the interval in seconds into milliseconds, so 10 becomes 10000, and 1000L keeps the
     * multiplication in long arithmetic. It is read only when logging starts, so editing the field
     * does not change a run already going.
     */
    private long getRefreshInterval() {
        long intervalMilis;

        try {
            intervalMilis = this.interval * 1000L;
        } catch (Exception ignored) {
            intervalMilis = 6000L;
        }

        return intervalMilis;
    }

    /**
     * Keeps interval in step with the field's text.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Empty text, non-numeric text or a number too large for an int lands in the catch
                // and sets interval to 6 without touching the field. A value below 6, say 3,
                // becomes 6 and the field is rewritten to "6". That setText fires this watcher
                // again, which parses 6 and stops there.
                interval = Integer.parseInt(((EditText) v.findViewById(R.id.interval)).getText().toString());

                if (interval < 6) {
                    interval = 6;

                    ((EditText) v.findViewById(R.id.interval)).setText("6");

                    Toast.makeText(getContext(), getString(R.string.min_interval), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
                interval = 6;
            }
        }
    };
}
