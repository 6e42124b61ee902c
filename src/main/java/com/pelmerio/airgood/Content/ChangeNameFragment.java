/*
 * Screen for renaming a smart light. It shows the device's current name, sends the edited name to
 * the device on save and, once the device reports the command sent, flags the traffic light list
 * for refresh and navigates back. The device is handed in through getNewInstance before the
 * fragment is shown and is disconnected every time the fragment stops.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.Dialog.ErrorDialog;
import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

public class ChangeNameFragment extends Fragment {

    private View rootView;
    private PiDeviceSmartLight piDeviceSmartLight;

    /**
     * Builds the fragment with the device stored directly in a field; the view setup reads that
     * device, so the fragment has to be created through this method.
     */
    public static ChangeNameFragment getNewInstance(PiDeviceSmartLight piDeviceSmartLight) {
        ChangeNameFragment changeNameFragment = new ChangeNameFragment();
        changeNameFragment.setData(piDeviceSmartLight);
        return changeNameFragment;
    }

    private void setData(PiDeviceSmartLight piDeviceSmartLight) {
        this.piDeviceSmartLight = piDeviceSmartLight;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_name, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((EditText) rootView.findViewById(R.id.name)).setText(piDeviceSmartLight.getName());

        rootView.findViewById(R.id.save).setOnClickListener(view1 -> setNewName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStop() {
        // Disconnects on every stop, including when the user leaves partway through; after that,
        // setNewName does nothing until the device is connected again.
        piDeviceSmartLight.disconnect();
        super.onStop();
    }

    private void setNewName() {
        String newName = ((EditText) rootView.findViewById(R.id.name)).getText().toString();
        // When the device is not connected, save does nothing at all: no command is sent and no
        // error is shown.
        if (piDeviceSmartLight.isConnected()) {
            // Navigation is posted to the UI thread because this callback is not assumed to run on
            // it. A screen the user already left is not navigated.
            piDeviceSmartLight.changeName(newName, (action_state, s) -> {
                FragmentActivity activity = getActivity();
                // On success, two back presses leave this screen and the one before it, and
                // shouldRefreshList is set first so the list reloads when it shows again.
                if (action_state == ACTION_STATE.ACTION_STATE_COMMAND_SEND) {
                    if (activity != null) activity.runOnUiThread(() -> {
                        TrafficLightListFragment.shouldRefreshList = true;
                        activity.onBackPressed();
                        activity.onBackPressed();
                    });
                    piDeviceSmartLight.disconnect();
                } else {
                    //show error
                    showError();
                    // Any other state shows the error dialog and goes back only one screen.
                    if (activity != null) activity.runOnUiThread(activity::onBackPressed);
                }
            });
        }
    }

    private void showError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // getContext is read inside the posted runnable, so the dialog uses whatever
                // context is attached when it runs.
                ErrorDialog errorDialog = new ErrorDialog(getContext(), getString(R.string.error_updating_name_title), getString(R.string.error_updating_name_text));
                errorDialog.show();
            });
        }
    }
}
