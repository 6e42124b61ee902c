/*
 * Menu screen for one traffic light with two actions: live logging and logging history. The
 * TrafficLight is set by the factory method and used by both actions. Live logging opens
 * LoggingFragmentV2 with it. History opens PairingFragment with its device cast to
 * PiDeviceSmartLight and the history entry point. Leaving the screen stops DeviceManager's search
 * for a specific device.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.Logging.LoggingFragmentV2;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import org.json.JSONObject;

public class TrafficLightLoggingOptionsFragment extends Fragment implements View.OnClickListener {

    private View view;
    private TrafficLight trafficLight;

    private JSONObject jsonObject;

    /**
     * The TrafficLight is kept in a field through the private setter, not in the fragment's
     * arguments Bundle.
     */
    public static TrafficLightLoggingOptionsFragment getNewInstance(TrafficLight trafficLight) {
        TrafficLightLoggingOptionsFragment fragment = new TrafficLightLoggingOptionsFragment();

        fragment.setTrafficLight(trafficLight);

        return fragment;
    }

    private void setTrafficLight(TrafficLight trafficLight) {
        this.trafficLight = trafficLight;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because initView reads the buttons from it instead of from a parameter.
        view = inflater.inflate(R.layout.fragment_traffic_light_logging_options, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Depends on view from onCreateView, so it must run after that method, as onViewCreated
     * ensures.
     */
    private void initView(){
        view.findViewById(R.id.loggingNow).setOnClickListener(this);
        view.findViewById(R.id.loggingHistory).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; clicks from any other view id do nothing.
        switch (v.getId()) {
            case R.id.loggingHistory:
                openSensorHistoryView();
                break;
            case R.id.loggingNow:
                openSensorView();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Called on every stop, including when one of the two actions replaces this screen.
        DeviceManager.getInstance().stopFindingSpecificDevice();
    }

    private void openSensorView() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showFragment(LoggingFragmentV2.getNewInstance(trafficLight));
        }
    }

    private void openSensorHistoryView() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showFragment(PairingFragment.getNewInstance((PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight(), PairingFragment.EntryPoint.history, trafficLight));
        }
    }
}
