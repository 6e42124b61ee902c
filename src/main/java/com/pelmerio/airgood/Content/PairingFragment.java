/*
 * Makes sure a PiDeviceSmartLight is connected, then opens the screen chosen by entryPoint. The
 * continue button calls connect: if the device is already connected it goes on at once, otherwise
 * it connects, and the callback moves to the UI thread, dismisses the wait dialog, and either goes
 * on or shows a pairing error. object carries data for the next screen: a JSONObject for update
 * and a TrafficLight for history; it is not read for the other entry points.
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
import com.pelmerio.airgood.Logging.LoggingHistoryFragment;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.Dialog.DialogPleaseWait;
import com.pelmerio.airgood.Util.Dialog.ErrorDialog;
import com.pelmerio.airgood.Util.Fota.TrafficLightUpdateFragment;
import com.pelmerio.pironexdeviceapi.Constants.ACTION_STATE;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import org.json.JSONObject;

public class PairingFragment extends Fragment {

    /**
     * Chooses which fragment continueToNext opens after a successful connection.
     */
    enum EntryPoint {
        update,
        changeName,
        calibrate,
        history
    }

    private PiDeviceSmartLight piDeviceSmartLight;
    private View rootView;
    private EntryPoint entryPoint;
    /**
     * Its type must match entryPoint, because continueToNext casts it; a mismatch throws
     * ClassCastException.
     */
    private Object object;

    public static PairingFragment getNewInstance(PiDeviceSmartLight piDeviceSmartLight, EntryPoint entryPoint, Object object) {

        PairingFragment fragment = new PairingFragment();
        fragment.setData(piDeviceSmartLight, entryPoint, object);

        return fragment;

    }

    private void setData(PiDeviceSmartLight piDeviceSmartLight, EntryPoint entryPoint, Object object) {

        this.piDeviceSmartLight = piDeviceSmartLight;
        this.entryPoint = entryPoint;
        this.object = object;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bonding, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView.findViewById(R.id.continue_button).setOnClickListener(view1 -> connect());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the up arrow in the action bar; the host activity must be a BaseActivity.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void connect() {

        DialogPleaseWait dialogPleaseWait = new DialogPleaseWait(getContext());
        dialogPleaseWait.show();
        // The wait dialog is shown before this check and dismissed on both branches.
        if(piDeviceSmartLight.isConnected()) {
            //no need to connect anymore
            continueToNext();
            dialogPleaseWait.dismiss();
        } else {
            piDeviceSmartLight.connect((action_state, s) -> {
                // Does nothing if the fragment is no longer attached; otherwise the result is
                // handled on the UI thread.
                if(getActivity() == null)
                    return;
                getActivity().runOnUiThread(() -> {

                    dialogPleaseWait.dismiss();
                    // Both an OK state and a confirmed connection are needed to go on; anything
                    // else shows the pairing error.
                    if (action_state == ACTION_STATE.ACTION_STATE_OK) {
                        if (piDeviceSmartLight.isConnected()) {
                            continueToNext();
                        } else {
                            showError();
                        }
                    } else {
                        showError();
                    }
                });
            });
        }
    }

    private void continueToNext() {
        switch (entryPoint) {
            case calibrate:
                ((BaseActivity) getActivity()).showFragment(CalibrationInfoFragment.getNewInstance(piDeviceSmartLight));
                break;
            case update:
                ((BaseActivity) getActivity()).showFragment(TrafficLightUpdateFragment.getNewInstance(piDeviceSmartLight, (JSONObject) object));
                break;
            case history:
                ((BaseActivity) getActivity()).showFragment(LoggingHistoryFragment.getNewInstance((TrafficLight) object));
                break;
            case changeName:
                ((BaseActivity) getActivity()).showFragment(ChangeNameFragment.getNewInstance(piDeviceSmartLight));
                break;
            // Every current constant has its own case, so this branch only goes back.
            default:
                getActivity().onBackPressed();
        }
    }

    private void showError() {
        // Posts the dialog to the UI thread so it can be called from any thread, and does nothing
        // once the fragment is detached.
        if(getActivity() != null)
            getActivity().runOnUiThread(() -> new ErrorDialog(getContext(), getString(R.string.error_pairing_header), getString(R.string.error_pairing_text)).show());
    }
}
