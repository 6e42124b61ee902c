/*
 * Shows one air-quality light's readings (humidity, temperature, IAQ and CO2, battery, firmware
 * and hardware version) with a colored rating, and sends taps on its areas to follow-up screens.
 * For a real device it first fills the views from the stored device object and asks the server
 * once whether a firmware update exists. It then listens through DeviceManager for new results for
 * the same Bluetooth address and repaints on each one. A watchdog, posted five seconds after each
 * start or result, restarts that listening when no result came in the last four seconds. Demo
 * devices skip Bluetooth and the server and get fixed values with a rating from getRandomValue().
 * A calibration rating starts a looping image animation, and the next non-calibration rating stops
 * it through the shared isCalibration flag.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.DAO.MainDao;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.EasyHelper;
import com.pelmerio.airgood.Util.PermissionHelper;
import com.pelmerio.airgood.misc.GlobalValues;
import com.pelmerio.pironexdeviceapi.PiDevice;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.util.Locale;

import org.json.JSONObject;

public class TrafficLightInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Variables
     */
    private long lastTsScanned = 0;
    /**
     * Main-thread handler that runs the calibration image loop. onDestroy removes the pending loop
     * step from this handler. The scan watchdog posts to a handler of its own instead.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending calibration loop step, or null when no loop is running. The loop sets it back to
     * null itself once isCalibration is false.
     */
    private Runnable runnable = null;
    /**
     * Index of the next calibration image, cycling 0, 1, 2. It is never reset when a loop ends, so
     * a restarted loop continues with the color after the last one shown.
     */
    private int cnt = 0;

    /**
     * The light on screen. Each Bluetooth result replaces it with a new non-demo wrapper around
     * the scanned device, so later taps pass the newest device object on.
     */
    private TrafficLight trafficLight;
    private PiDeviceSmartLight piDeviceSmartLight;

    /**
     * Server reply from getUpdate. It stays null until a reply parses as JSON, and openUpdateView
     * does nothing while it is null.
     */
    private JSONObject jsonObject;

    /**
     * Root view kept from onCreateView. Every fill method looks its widgets up here, so none of
     * them may run before the view is inflated.
     */
    private View view;

    /**
     * Constructor
     */
    public TrafficLightInfoFragment() {
    }

    /**
     * The light is stored straight on the new instance. It must not be null, because
     * onViewCreated, onResume and initView read it without a check.
     */
    public static TrafficLightInfoFragment getNewInstance(TrafficLight trafficLight) {
        TrafficLightInfoFragment trafficLightInfoFragment = new TrafficLightInfoFragment();
        trafficLightInfoFragment.setTrafficLight(trafficLight);
        return trafficLightInfoFragment;
    }

    private void setTrafficLight(TrafficLight trafficLight){
        this.trafficLight = trafficLight;
    }

    /**
     * Overrides
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates without attaching to the container, because the fragment machinery adds the
     * returned view itself. Keeps the root for all later lookups.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_traffic_light_info, container, false);
        return view;
    }

    /**
     * Wires the click listeners before any data is shown. For a real device the stored readings
     * appear at once, the update check is requested once, and then live refresh starts. A demo
     * device only gets the fixed demo values.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView();

        if (!trafficLight.isDemoDevice()) {
            setUpData(trafficLight.getPiDeviceSmartLight());
            getUpdate(trafficLight.getPiDeviceSmartLight());

            registerRefresh();
        } else {
            setUpDemoData(trafficLight);
        }
    }


    /**
     * Turns on the up arrow and sets the toolbar title again each time this fragment resumes. A
     * demo title comes from the light's name through buildName. A real title uses the device's own
     * name, which after any scan result is the newest scanned device.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if(trafficLight.isDemoDevice())
                ((BaseActivity) getActivity()).setToolbarTitle(EasyHelper.buildName(trafficLight.getName()));
            else{
                PiDeviceSmartLight lamp = (PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight();
                ((BaseActivity) getActivity()).setToolbarTitle(lamp.getName());
            }
        }
    }

    /**
     * A demo device wires only the legend. Edit, update, calibration and the reading areas are
     * tappable only for real devices, whose screens are handed the device object.
     */
    private void initView() {
        if (trafficLight.isDemoDevice()) {
            view.findViewById(R.id.legend).setOnClickListener(this);
        } else {
            view.findViewById(R.id.edit).setOnClickListener(this);
            view.findViewById(R.id.legend).setOnClickListener(this);
            view.findViewById(R.id.update_available).setOnClickListener(this);
            view.findViewById(R.id.air_quality).setOnClickListener(this);
            view.findViewById(R.id.humidity).setOnClickListener(this);
            view.findViewById(R.id.calibration).setOnClickListener(this);
        }
    }

    /**
     * Clears lastTsScanned first so that the watchdog posted on the next line treats the device as
     * not yet seen. Calls come from onViewCreated, from the watchdog itself and from the
     * Bluetooth-off dialog, and each call posts another watchdog.
     */
    private void registerRefresh() {
        lastTsScanned = 0; // set last scan timestamp to 0 first
        checkIfScanningIsActive(); // check if scanning for devices works

        PermissionHelper.checkBluetooth(requireActivity(), (isBLEPermissionGranted, isBluetoothEnabled) -> {
            if (isBLEPermissionGranted) {
                if(isBluetoothEnabled) {
                    // Handles each result for this address. Once the fragment is detached and
                    // getActivity() is null, results are dropped. Otherwise the timestamp is
                    // stored on the callback's thread before the repaint moves to the UI thread.
                    DeviceManager.getInstance().findSpecificPiSmartLight(trafficLight.getPiDeviceSmartLight().getBluetoothAddress(), (updated, piDevice) -> {
                        if (getActivity() == null) {
                            return;
                        }
                        lastTsScanned = System.currentTimeMillis(); // store last scan timestamp

                        getActivity().runOnUiThread(() -> {
                            // Repaints before the light is swapped, then wraps the scanned device
                            // as the new non-demo light. The watchdog is posted again for every
                            // result, so a steady stream of results keeps it from restarting the
                            // search.
                            setUpData((PiDevice)piDevice);
                            TrafficLight tmp = new TrafficLight();
                            tmp.setPiDeviceSmartLight((PiDevice)piDevice);
                            tmp.setIsDemoDevice(false);
                            trafficLight = tmp;
                            checkIfScanningIsActive();
                        });
                    });
                } else {
                    // Bluetooth is off, so no search starts. The user is asked to enable it, and
                    // the retry then rebuilds the whole permission and search chain.
                    PermissionHelper.showDialog(requireContext(), null, "Bluetooth is not activated, please turn on the Bluetooth.", "Continue", (dialog, which) -> {
                        // The scan is retried only when the dialog reports the positive button.
                        // The other button leaves the scan stopped.
                        if (which == PermissionHelper.OnDialogCloseListener.TYPE_POSITIVE) {
                            registerRefresh();
                        }
                    });
                }
            } else {
                // The Bluetooth permission is missing, so the positive button only opens the app
                // settings screen. No other retry is posted here apart from the watchdog that
                // registerRefresh already started.
                PermissionHelper.showDialog(requireContext(), null, getString(R.string.error_bluetooth_connect), getString(R.string.error_bluetooth_settingsButton), (dialog, which) -> {
                    if (which == PermissionHelper.OnDialogCloseListener.TYPE_POSITIVE) {
                        PermissionHelper.openSettingScreen(requireActivity());
                    }
                });
            }
        });
    }

    /**
     * After 5000 ms this restarts the search while the fragment is visible and either no result
     * has come yet or the last one is more than 4000 ms old. The zero case is also covered by the
     * age test, since now minus 0 is far above 4000. For example, a result at 10000 posts a check
     * for 15000. A later result at 13000 gives an age of 2000, so there is no restart. Without it
     * the age is 5000 and the search restarts. Once isVisible() is false, the chain of checks
     * ends.
     */
    private void checkIfScanningIsActive(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if(lastTsScanned == 0 && isVisible() || System.currentTimeMillis() - lastTsScanned > 4000 && isVisible()){
                registerRefresh();
            }
        }, 5000);
    }

    /**
     * Accepts any PiDevice but casts it to a smart light. When the device has no data block yet,
     * it returns and leaves every view as it was. Numbers are formatted in the default locale, so
     * humidity 45 shows as "45 %".
     */
    private void setUpData(PiDevice pi) {
        PiDeviceSmartLight device = (PiDeviceSmartLight) pi;
        PiDeviceSmartLight.PiDeviceSmartLightData data;

        if (device.getPiDeviceSmartLightData() == null)
            return;

        data = device.getPiDeviceSmartLightData();

        ((TextView) view.findViewById(R.id.rate_humidity)).setText(String.format(Locale.getDefault(), "%d %%", data.getHumidity()));
        ((TextView) view.findViewById(R.id.temp)).setText(String.format(Locale.getDefault(), "%d °C", data.getTemperature()));
        piDeviceSmartLight = (PiDeviceSmartLight)trafficLight.getPiDeviceSmartLight();

        // set air quality text
        String text = String.format(Locale.getDefault(), "IAQ: %d", data.getAirQuality());
        // CO2 is added only when non-negative. IAQ 50 with CO2 800 shows "IAQ: 50, CO2: 800ppm".
        // With CO2 -1 it shows only "IAQ: 50".
        if (data.getCo2Value() >= 0) {
            text = String.format(Locale.getDefault(), "IAQ: %d, CO2: %dppm", data.getAirQuality(), data.getCo2Value());
        }
        ((TextView) view.findViewById(R.id.air_quality_digit)).setText(text);
        ((TextView) view.findViewById(R.id.battery_percent)).setText(EasyHelper.parseBatteryVoltage(data.getBatteryVoltage()));
        // The trimmed battery text must parse as an integer to choose a drawable. Any failure
        // keeps the image that was already there.
        try {
            ((ImageView) view.findViewById(R.id.battery_image)).setImageDrawable(EasyHelper.getBatteryDrawableForState(getContext(),Integer.parseInt(EasyHelper.parseBatteryVoltageTrimmed(data.getBatteryVoltage()))));
        } catch (Exception e) {
            //No battery image
        }
        String swVersion = pi.getFirmwareVersion();
        String hwVersion = pi.getHardwareVersion();
        ((TextView) view.findViewById(R.id.sw_version)).setText(swVersion + " (" + hwVersion + ")");
        // A voltage of -1 hides both the battery text and the icon. Any other value shows both.
        if(data.getBatteryVoltage() != -1){
            view.findViewById(R.id.battery_percent).setVisibility(View.VISIBLE);
            view.findViewById(R.id.battery_image).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.battery_percent).setVisibility(View.GONE);
            view.findViewById(R.id.battery_image).setVisibility(View.GONE);
        }

        // Maps the rating to its visibility, colors, background and text. Calibration uses
        // INVISIBLE so the hidden areas keep their layout space. It sets no rating image, because
        // the loop paints one. A value matching no case changes nothing, not even isCalibration.
        switch (data.getAirQualityState()) {
            case GlobalValues.AIR_STATE_UNKNOWN:
                view.findViewById(R.id.calibration).setVisibility(View.VISIBLE);
                view.findViewById(R.id.humidity).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.calibration_text));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.calibration));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_middle));
                // The flag must be true before the loop's first step, which checks it 500 ms later
                // to decide whether to post itself again.
                isCalibration = true;
                animateCalibration();
                break;
            case GlobalValues.AIR_STATE_GOOD:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.good));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_green));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_good));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_good_air));
                // Clearing the flag does not remove the pending loop step. The loop ends at its
                // next step instead.
                isCalibration = false;
                break;
            case GlobalValues.AIR_STATE_MODERATE:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.moderate));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_yellow));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_middle));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_middle_air));
                isCalibration = false;
                break;
            case GlobalValues.AIR_STATE_BAD:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.bad));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_red));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_bad));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_bad_air));
                isCalibration = false;
                break;
            default:
                break;
        }
    }

    /**
     * Uses fixed texts and a rating from getRandomValue(), with a fixed reading per rating: 0,
     * 200, 1500 or 2500 ppm. There is no default case, so any other value leaves the rating views
     * as the layout defines them.
     */
    private void setUpDemoData(TrafficLight trafficLight){
        ((TextView) view.findViewById(R.id.rate_humidity)).setText("20 %");
        ((TextView) view.findViewById(R.id.temp)).setText("21 °C");
        ((TextView) view.findViewById(R.id.battery_percent)).setText("100 %");
        ((TextView) view.findViewById(R.id.sw_version)).setText("1.0.0" + " (" + "1.0.0" + ")");
        switch (trafficLight.getRandomValue()){
            case GlobalValues.AIR_STATE_UNKNOWN:
                view.findViewById(R.id.calibration).setVisibility(View.VISIBLE);
                view.findViewById(R.id.humidity).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.calibration_text));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.calibration));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_middle));
                isCalibration = true;
                ((TextView) view.findViewById(R.id.air_quality_digit)).setText("0 ppm");
                // Shares isCalibration and the loop with setUpData, so a demo calibration animates
                // the same way as a real one.
                animateCalibration();
                break;
            case GlobalValues.AIR_STATE_GOOD:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.good));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorGreen));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_green));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_good));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_good_air));
                isCalibration = false;
                ((TextView) view.findViewById(R.id.air_quality_digit)).setText("200 ppm");
                break;
            case GlobalValues.AIR_STATE_MODERATE:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.moderate));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorYellow));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_yellow));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_middle));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_middle_air));
                isCalibration = false;
                ((TextView) view.findViewById(R.id.air_quality_digit)).setText("1500 ppm");
                break;
            case GlobalValues.AIR_STATE_BAD:
                view.findViewById(R.id.calibration).setVisibility(View.GONE);
                view.findViewById(R.id.humidity).setVisibility(View.VISIBLE);
                view.findViewById(R.id.air_quality).setVisibility(View.VISIBLE);
                view.findViewById(R.id.recommendation).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.rate_air_quality)).setText(getString(R.string.bad));
                ((TextView) view.findViewById(R.id.rate_air_quality)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                ((TextView) view.findViewById(R.id.rate_humidity)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorRed));
                ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_airgood_red));
                view.findViewById(R.id.background).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_bad));
                ((TextView) view.findViewById(R.id.recommendation)).setText(getString(R.string.recommendation_bad_air));
                isCalibration = false;
                ((TextView) view.findViewById(R.id.air_quality_digit)).setText("2500 ppm");
                break;
        }
    }

    /**
     * Only views wired in initView reach this method. The calibration, air-quality and humidity
     * areas all open the same logging-options screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.calibration:
            case R.id.air_quality:
            case R.id.humidity:
                openTrafficLightLoggingOptionsView();
                break;
            case R.id.edit:
                openChangeName();
                break;
            case R.id.update_available:
                openUpdateView();
                break;
            case R.id.legend:
                openLegendView();
                break;
        }
    }

    /**
     * Removes the pending calibration step from the field handler so it does not run after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(handler != null && runnable != null)
            handler.removeCallbacks(runnable);
    }

    /**
     * Stops the DeviceManager search for this address so that no results arrive while the fragment
     * is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        DeviceManager.getInstance().stopFindingSpecificDevice();
    }

    /**
     * Written by every known rating case and read by the loop on each step to decide whether to
     * continue.
     */
    private boolean isCalibration = false;

    private void animateCalibration() {
        // This guard starts the image loop only once while it runs. When the loop stops, it clears
        // runnable, so a later calibration starts it again.
        if (runnable != null) {
            return;
        }
        // Each step paints the image for cnt, advances cnt, and posts itself again 500 ms later
        // while isCalibration holds, so one full green, yellow, red cycle takes 1500 ms.
        runnable = () -> {
            switch (cnt) {
                case 0:
                    ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_kalib_green2));
                    break;
                case 1:
                    ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_kalib_yellow2));
                    break;
                case 2:
                    ((ImageView) view.findViewById(R.id.image_rate_air_quality)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.img_kalib_red2));
                    break;
            }

            // Wraps after red. cnt 2 becomes -1 here and then 0 on the next line, so the step
            // after red is green again.
            if (cnt == 2)
                cnt = -1;

            cnt++;


            if (isCalibration) {
                handler.postDelayed(runnable, 500);
            } else {
                // Clearing runnable lets the guard above start a fresh loop the next time a
                // calibration rating arrives.
                runnable = null;
            }
        };
        handler.postDelayed(runnable, 500);
    }

    /**
     * Each open method does nothing once the fragment is detached. The legend screen gets the
     * current light, which may be a demo light.
     */
    private void openLegendView(){
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showFragment(LightDeclarationFragment.getNewInstance(trafficLight));
    }

    /**
     * Needs a parsed update reply. Until getUpdate has stored one, a tap on the update button is
     * ignored.
     */
    private void openUpdateView() {
        if (getActivity() != null && jsonObject != null)
            ((BaseActivity) getActivity()).showFragment(PairingFragment.getNewInstance((PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight(), PairingFragment.EntryPoint.update, jsonObject));
    }

    /**
     * Opens the pairing screen in name-change mode with the current device and no update data.
     */
    private void openChangeName() {
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showFragment(PairingFragment.getNewInstance((PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight(), PairingFragment.EntryPoint.changeName, null));
    }

    /**
     * Passes the current light, so the logging screen gets the newest scanned device object.
     */
    private void openTrafficLightLoggingOptionsView() {
        if (getActivity() != null)
            ((BaseActivity) getActivity()).showFragment(TrafficLightLoggingOptionsFragment.getNewInstance(trafficLight));
    }

    // API CALLS


    private void getUpdate(PiDevice piDeviceSmartLight) {
        // Runs once per view creation with the stored device's versions. The callback ignores the
        // success flag and parses the reply as JSON. A reply that is not a String or not valid
        // JSON is dropped in the catch, which leaves jsonObject unchanged. The update button is
        // only ever made visible here, when update_available is true, and is never hidden again.
        MainDao mainDao = new MainDao((success, response) -> {
            System.out.println(response);
            try {
                jsonObject = new JSONObject((String) response);
                if (jsonObject.has("update_available")) {
                    if (jsonObject.getBoolean("update_available")) {
                        view.findViewById(R.id.update_available).setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {

            }
        });
        // The callback is built before this request is sent, so the reply always has a handler.
        mainDao.getFirmwareFile(piDeviceSmartLight.getHardwareVersion(), piDeviceSmartLight.getFirmwareVersion());
    }


}
