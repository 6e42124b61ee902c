/*
 * Shows a fixed calibration explanation layout and, on every resume, turns on the host activity's
 * up arrow so the user can go back.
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
import com.pelmerio.airgood.R;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

/**
 * Tells the user what the traffic light does while it calibrates its sensor.
 */
public class CalibrationInfoFragment extends Fragment {

    public static CalibrationInfoFragment getNewInstance(PiDeviceSmartLight piDeviceSmartLight) {
        return new CalibrationInfoFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_info, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A detached fragment has no activity and skips this; otherwise the host must be a
        // BaseActivity with a support action bar, or the cast or the call throws.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
