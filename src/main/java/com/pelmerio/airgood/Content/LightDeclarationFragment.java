/*
 * Legend screen explaining the bad, moderate and good air levels a traffic light shows, with
 * thresholds chosen from the device's firmware version. The light comes in through getNewInstance
 * and the constructor. onResume turns on the up arrow and switches the toolbar to its title icon.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.Model.DeviceFirmwareInfo;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;

public class LightDeclarationFragment extends Fragment {

    TrafficLight trafficLight;
    public static LightDeclarationFragment getNewInstance(TrafficLight trafficLight) {
         return new LightDeclarationFragment(trafficLight);
    }


    LightDeclarationFragment(TrafficLight trafficLight){
        this.trafficLight = trafficLight;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_light_declaration2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The numbers fill placeholders in the string resources. With firmware 1.7.0 or newer, the
        // good text gets 150 and the moderate range 150 to 200. With older or unknown firmware, or
        // no light, these become 100 and 100 to 200. The bad text gets 200 in both cases.
        if( trafficLight != null && trafficLight.getFirmwareInfo() != null && trafficLight.getFirmwareInfo().isNewerEqualThan(new DeviceFirmwareInfo("1.7.0"))){
            ((TextView) view.findViewById(R.id.bad_description)).setText(getString(R.string.bad_air_text, "200"));
            ((TextView) view.findViewById(R.id.moderate_description)).setText(getString(R.string.moderate_air_text, "150","200"));
            ((TextView) view.findViewById(R.id.good_description)).setText(getString(R.string.good_air_text, "150"));
        }else{
            ((TextView) view.findViewById(R.id.bad_description)).setText(getString(R.string.bad_air_text, "200"));
            ((TextView) view.findViewById(R.id.moderate_description)).setText(getString(R.string.moderate_air_text, "100","200"));
            ((TextView) view.findViewById(R.id.good_description)).setText(getString(R.string.good_air_text, "100"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((BaseActivity) getActivity()).hideToolbarTitle();
        }
    }
}
