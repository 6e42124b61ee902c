/*
 * Shows a smart light's name and versions and, when the start button is tapped, downloads a
 * firmware image and flashes it over Bluetooth. The device and the server's update JSON come in
 * through getNewInstance, and initView turns that JSON into a download URL and a version label. A
 * tap goes to downloadFile, which wraps the bytes in a FotaFirmwareFile and hands off to
 * startFotaDeviceScan. That scan finds the light in update mode, selects it and calls
 * startFotaUpdate once. Progress and completion come back through updateControllerListener. Every
 * failure path ends in showError, which restores the start button.
 */
package com.pelmerio.airgood.Util.Fota;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.ble.BleException;
import com.melnobex.ble.UpdateControllerListener;
import com.melnobex.protocol.update.FotaController;
import com.melnobex.protocol.update.FotaFirmwareFile;
import com.melnobex.protocol.update.FotaOptions;
import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.DAO.FileDownloader;
import com.pelmerio.airgood.DAO.MainDao;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.Dialog.ErrorDialog;
import com.pelmerio.airgood.Util.EasyHelper;
import com.pelmerio.pironexdeviceapi.PiDeviceManager;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

public class TrafficLightUpdateFragment extends Fragment implements View.OnClickListener {

    /**
     * Set when an update is launched so that repeated peripheral-list callbacks start only one
     * update; cleared on failure and in onResume.
     */
    private boolean isUpdateStarted = false;
    private PiDeviceSmartLight piSmartLight;
    private JSONObject jsonObject;
    private View rootView;
    private String downloadUrl;
    private FotaFirmwareFile fotaFirmwareFile;
    private FotaController fotaController;
    /**
     * Static, so it is shared by all instances; each scan replaces it, and onDestroy stops
     * whichever manager was created last.
     */
    public static FotaPeripheralManager peripheralManager;

    /**
     * Create the fragment only through this factory, because initView reads piSmartLight and
     * jsonObject without a null check.
     */
    public static TrafficLightUpdateFragment getNewInstance(PiDeviceSmartLight piSmartLight, JSONObject jsonObject) {
        TrafficLightUpdateFragment smartLightUpdateFragment = new TrafficLightUpdateFragment();
        smartLightUpdateFragment.setTrafficLight(piSmartLight, jsonObject);
        return smartLightUpdateFragment;
    }

    private void setTrafficLight(PiDeviceSmartLight piSmartLight, JSONObject jsonObject) {
        this.piSmartLight = piSmartLight;
        this.jsonObject = jsonObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_traffic_light, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * The new-version label starts as "1.0" and is overwritten only when the JSON has
     * update_version.
     */
    private void initView(View view) {
        view.findViewById(R.id.start_update).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.name)).setText(piSmartLight.getName());
        ((TextView)view.findViewById(R.id.version)).setText("HW: " + piSmartLight.getHardwareVersion() + " FW: " + piSmartLight.getFirmwareVersion());
        ((TextView)view.findViewById(R.id.new_version)).setText("1.0");

        // Any JSON error is swallowed here, which leaves downloadUrl null and the labels as
        // already set.
        try {
            // downloadUrl is assigned only when update_available is present and true; otherwise it
            // stays null.
            if (jsonObject.has("update_available") && jsonObject.getBoolean("update_available")){
                // The path from update_url is appended to a fixed base, and the result is passed
                // through PiDeviceManager.portalUrl.
                downloadUrl = PiDeviceManager.portalUrl("https://vendor-portal.example/files/updates" + jsonObject.getString("update_url"));
            }

            if (jsonObject.has("update_version")) {
                ((TextView)view.findViewById(R.id.new_version)).setText(jsonObject.getString("update_version"));
            }
        }catch (Exception e){}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null){
            ((BaseActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity)getActivity()).hideToolbarTitle();
        }

        // Resetting the flag on resume lets a new update start after the user comes back to this
        // screen.
        isUpdateStarted = false;
    }

    @Override
    public void onDestroy() {
        // The search for the light in its update mode ends with the screen.
        if (peripheralManager != null)
            peripheralManager.stopScan();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The progress UI is shown first, so the start button is hidden before the download begins
        // and cannot be tapped again.
        setUpUpdateUi();
        downloadFile(downloadUrl);
    }

    /**
     * Asks the server through MainDao for firmware matching the light's hardware and firmware
     * versions, then downloads the URL the reply points to.
     */
    private void getUpdate(){
        setUpUpdateUi();
        MainDao mainDao = new MainDao((success, response) -> {
            // If the fragment is detached, the reply is dropped, because the UI work below needs
            // an activity.
            if (getActivity() == null){
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    if (success){
                        JSONObject obj = new JSONObject((String) response);
                        if (obj.has("update_available") && obj.getBoolean("update_available")){
                            String downloadUrl = PiDeviceManager.portalUrl("https://vendor-portal.example/files/updates" + obj.getString("update_url"));
                            downloadFile(downloadUrl);
                        } else {
                            showError();
                        }
                    } else {
                        showError();
                    }
                }catch (Exception e){}
            });
        });
        mainDao.getFirmwareFile(piSmartLight.getHardwareVersion(), piSmartLight.getFirmwareVersion());
    }


    /**
     * FileDownloader returns the image as a byte array, which is wrapped in a stream for
     * FotaFirmwareFile; a failed download or a failed parse both go to showError.
     */
    private void downloadFile(String downloadUrl) {
        FileDownloader fileDownloader = new FileDownloader(downloadUrl, (success, result) -> {
            if (success) {
                try{
                    fotaFirmwareFile = new FotaFirmwareFile(new ByteArrayInputStream((byte[]) result));
                    startFotaDeviceScan();
                }catch (Exception e){
                    showError();
                }
            } else {
                showError();
            }
        });
        fileDownloader.start();
    }

    /**
     * Puts the light into its update mode, ignoring that callback, then scans for the peripheral
     * it appears as.
     */
    private void startFotaDeviceScan() {
        piSmartLight.enableFotaMode((update, unsupported) -> {});
        // A new manager replaces the static one on every attempt, and the listener is registered
        // before startScan so no scan result is missed.
        peripheralManager = new FotaPeripheralManagerImpl(getContext());

        peripheralManager.addListener(new FotaPeripheralManagerListener() {
            @Override
            public void onBluetoothEnabled() {
                // A screen that is gone scans no more.
                if (isAdded())
                    peripheralManager.startScan();
            }

            @Override
            public void onBluetoothDisabled() {
                // Scanning stops while Bluetooth is off; onBluetoothEnabled restarts it.
                peripheralManager.stopScan();
            }

            @Override
            public void selectedChanged(FotaPeripheral currentFotaPeripheral) {
            }

            @Override
            public void selectedChanging(FotaPeripheral currentFotaPeripheral) {
            }

            @Override
            public void onPeripheralsListUpdated() {
                // Each update walks the whole list and compares each entry with the address that
                // EasyHelper.buildFotaBtAddress derives from the light's normal Bluetooth address.
                for (FotaPeripheral fotaPeripheral : peripheralManager.peripherals()) {
                    System.out.println(fotaPeripheral);
                    String address = EasyHelper.buildFotaBtAddress(piSmartLight.getBluetoothAddress());
                    if (fotaPeripheral.getAddress().equals(address)) {
                        peripheralManager.stopScan();
                        peripheralManager.setSelected(fotaPeripheral);
                        // The list can report the same match again before stopScan takes effect,
                        // so the flag lets only the first match start an update.
                        if (!isUpdateStarted){
                            isUpdateStarted = true;
                            startFotaUpdate();
                        }
                    }
                }
            }
        });

        peripheralManager.startScan();
    }

    /**
     * A new controller is made for each attempt, and the connection is established only when the
     * peripheral is Idle; in any other state it is used as it is.
     */
    private void startFotaUpdate(){
        FotaPeripheral currentFotaPeripheral = peripheralManager.getSelected();
        try {
            fotaController = new FotaController();

            if (currentFotaPeripheral.getFotaState() == FotaState.Idle) {
                currentFotaPeripheral.establish();
            }
            runUpdate(currentFotaPeripheral);
        } catch (Exception throwable) {
            isUpdateStarted = false;
            showError();
        }
    }

    /**
     * The progress listener is attached before update is called, so steps are reported from the
     * very start.
     */
    private void runUpdate(FotaPeripheral currentFotaPeripheral) {
        try {
            FotaOptions options = new FotaOptions();
            options.setFile(fotaFirmwareFile);
            fotaController.addListener(updateControllerListener);

            currentFotaPeripheral.update(fotaController, options);
        } catch (BleException throwable) {
            System.out.println(throwable.getResult());

            // Both catch branches clear the flag and reset the UI through showError.
            isUpdateStarted = false;
            showError();
        } catch (Exception th) {
            th.printStackTrace();
            isUpdateStarted = false;
            showError();
        }
    }

    /**
     * Uses rootView, so it must run on the UI thread after onCreateView.
     */
    private void setUpUpdateUi(){
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotate.setStartOffset(0);
        rotate.start();
        ((ImageView)rootView.findViewById(R.id.rotation)).startAnimation(rotate);
        rootView.findViewById(R.id.start_update).setVisibility(View.GONE);
        rootView.findViewById(R.id.update_layout).setVisibility(View.VISIBLE);
        ((ProgressBar)rootView.findViewById(R.id.progress_view)).setProgress(0);
        ((TextView)rootView.findViewById(R.id.progress_string)).setText("0%");
    }

    private void setUpProgress(int percentage){
        ((ProgressBar)rootView.findViewById(R.id.progress_view)).setProgress(percentage);
        ((TextView)rootView.findViewById(R.id.progress_string)).setText(String.valueOf(percentage) + "%");
    }

    /**
     * Work is posted to the UI thread, so this can be called from download or BLE callbacks on any
     * thread; it puts the screen back to its start state and shows an error dialog.
     */
    private void showError(){
        if (getActivity() != null){
            getActivity().runOnUiThread(() -> {
                rootView.findViewById(R.id.start_update).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.update_layout).setVisibility(View.GONE);
                ((ProgressBar)rootView.findViewById(R.id.progress_view)).setProgress(0);
                ((TextView)rootView.findViewById(R.id.progress_string)).setText("0%");
                ((ImageView)rootView.findViewById(R.id.rotation)).clearAnimation();

                ErrorDialog errorDialog = new ErrorDialog(getContext(), getString(R.string.update_error_header), getString(R.string.update_error_text));
                errorDialog.show();
            });
        }
    }

    private UpdateControllerListener updateControllerListener = new UpdateControllerListener() {
        @Override
        public void onProgressChanged(int done, int total, String step) {
            if (getActivity() == null){
                return;
            }

            getActivity().runOnUiThread(() -> {
                try {
                    // The value is an integer percentage, for example done 512 and total 2048 give
                    // 51200 / 2048 = 25. A total of 0 throws, and that exception is swallowed by
                    // the catch. Only the UpdateAppImage step moves the bar.
                    int progress = (done * 100) / total;
                    if (step.equals("UpdateAppImage")){
                        setUpProgress(progress);
                    }
                }catch (Exception e){}
            });

            System.out.println("Update Progress: " + done);
            System.out.println("Update Total: " + total);
            System.out.println("Update Step: " + step);
        }

        @Override
        public void onCompleted(int result) {
            System.out.println("Update completed: " + result);

            // Runs for every result code and before the activity check, so scanning stops and the
            // list is cleared even when the fragment is detached.
            peripheralManager.stopScan();
            peripheralManager.clearPeripherals();


            if (getActivity() == null){
                return;
            }

            getActivity().runOnUiThread(() -> {
                // Back is pressed twice, which takes the user back two steps instead of one.
                getActivity().onBackPressed();
                getActivity().onBackPressed();
            });

        }
    };
}
