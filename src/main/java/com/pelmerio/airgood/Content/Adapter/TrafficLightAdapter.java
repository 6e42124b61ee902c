/*
 * Shows scanned smart traffic lights as a list of cards in a RecyclerView. Constructing the
 * adapter starts a traffic-light scan through DeviceManager. Each scan result replaces the list
 * contents: found devices become real TrafficLight items, and an empty result becomes a single
 * demo item. Each result also tells the DummyListener whether the demo item is shown. Each
 * TrafficLightHolder fills its card with name, signal quality and an air-quality icon, registers a
 * device refresh callback that keeps the card current, and reports taps to the shared
 * TrafficLightListener.
 */
package com.pelmerio.airgood.Content.Adapter;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.EasyHelper;
import com.pelmerio.airgood.Util.Interfaces.DummyListener;
import com.pelmerio.airgood.Util.Interfaces.TrafficLightListener;
import com.pelmerio.airgood.misc.GlobalValues;
import com.pelmerio.pironexdeviceapi.PiDevice;
import com.pelmerio.pironexdeviceapi.PiDeviceSmartLight;

import java.util.ArrayList;
import java.util.List;

public class TrafficLightAdapter extends RecyclerView.Adapter<TrafficLightAdapter.TrafficLightHolder> {

    /**
     * Backing list for getItemCount and onBindViewHolder; each scan result clears and refills it
     * before notifyDataSetChanged.
     */
    private List<TrafficLight> trafficLights = new ArrayList<>();
    /**
     * Handed to every holder created in onCreateViewHolder, so all cards report taps to the same
     * listener.
     */
    private TrafficLightListener trafficLightListener;

    /**
     * Told after each scan result whether the list holds only the demo item.
     */
    private DummyListener dummyListener;

    @NonNull
    @Override
    public TrafficLightHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the card itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view_traffic_light, viewGroup, false);
        return new TrafficLightHolder(v, trafficLightListener);
    }

    @Override
    public void onBindViewHolder(@NonNull TrafficLightHolder trafficLightHolder, int pos) {
        // pos indexes trafficLights directly, so the list must not change between
        // notifyDataSetChanged and binding.
        trafficLightHolder.setUpPiSmartLight(trafficLights.get(pos));
    }

    @Override
    public int getItemCount() {
        return trafficLights.size();
    }

    /**
     * Each new adapter starts its own scan, so building an adapter again also means a new scan
     * callback.
     */
    public TrafficLightAdapter(TrafficLightListener trafficLightListener, DummyListener dummyListener) {
        this.trafficLightListener = trafficLightListener;
        this.dummyListener = dummyListener;
        DeviceManager.getInstance().startTrafficLightScan((status, o) -> {
            // Clearing first means every result replaces the list rather than adding to it.
            trafficLights.clear();
            List<PiDevice> devices = (List<PiDevice>) o;

            // Example: three devices give three non-demo items and three calls to
            // dummyDeviceShown(false); an empty result gives one demo item, so getItemCount
            // returns 1.
            if (devices.size() != 0) {
                for (PiDevice dev : devices) {
                    TrafficLight trafficLight = new TrafficLight();
                    trafficLight.setPiDeviceSmartLight(dev);
                    trafficLight.setIsDemoDevice(false);
                    trafficLights.add(trafficLight);
                    dummyListener.dummyDeviceShown(false);
                }
            } else {
                //Setup one Demo Device in List
                TrafficLight trafficLight = new TrafficLight();
                trafficLight.setIsDemoDevice(true);
                trafficLights.add(trafficLight);
                dummyListener.dummyDeviceShown(true);
            }

            // A full data-set change is needed because the whole list may have been replaced.
            notifyDataSetChanged();
        });
    }

    /**
     * Holds one card view and the TrafficLight last bound to it; a holder is reused for other
     * items, so trafficLight changes on every bind.
     */
    public static class TrafficLightHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View v;

        private TrafficLight trafficLight;

        private TrafficLightListener trafficLightListener;

        public TrafficLightHolder(@NonNull View v, TrafficLightListener trafficLightListener) {
            super(v);
            this.v = v;
            this.trafficLightListener = trafficLightListener;
        }

        //Setting of the main content containing Icon, accessible name and the signal strength
        private void setUpPiSmartLight(@NonNull TrafficLight trafficLight) {
            this.trafficLight = trafficLight;
            // The click listener is set again on each bind, and onClick reads the trafficLight
            // field, so a tap always reports the item last bound.
            v.findViewById(R.id.item).setOnClickListener(this);

            // Real devices read name, RSSI and air state from their PiDevice and get live updates;
            // the demo item has no PiDevice, so it uses its own name, a fixed signal value of 100
            // and the neutral icon.
            if (!trafficLight.isDemoDevice()) {
                ((TextView) v.findViewById(R.id.name)).setText(EasyHelper.buildName(trafficLight.getPiDeviceSmartLight().getName()));
                ((TextView) v.findViewById(R.id.rssi)).setText(v.getContext().getString(R.string.signal_strength, EasyHelper.getSignalQuality(trafficLight.getPiDeviceSmartLight().getRssi())));

                //Set TrafficLight icon dependent on the air quality state from the sensor data
                switch (((PiDeviceSmartLight) trafficLight.getPiDeviceSmartLight()).getPiDeviceSmartLightData().getAirQualityState()) {
                    // Only these four states change the icon; any other value leaves whatever
                    // drawable the card already shows.
                    case GlobalValues.AIR_STATE_UNKNOWN:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel));
                        break;
                    case GlobalValues.AIR_STATE_GOOD:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_green));
                        break;
                    case GlobalValues.AIR_STATE_MODERATE:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_yellow));
                        break;
                    case GlobalValues.AIR_STATE_BAD:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_red));
                        break;
                }

                // Registered only for real devices, after the first fill, so later refreshes
                // update the same views.
                setUpdateCallback();
            } else {
                ((TextView) v.findViewById(R.id.name)).setText(EasyHelper.buildName(trafficLight.getName()));
                ((TextView) v.findViewById(R.id.rssi)).setText(v.getContext().getString(R.string.signal_strength, 100));
                ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel));
            }
        }

        //Following updates of the main content in the device when a new device info is received
        private void setUpdateCallback() {
            // The refresh is posted to the main looper so the view changes run on the UI thread,
            // whatever thread delivers it. A row reused for another device ignores the old one.
            trafficLight.getPiDeviceSmartLight().setDeviceRefreshedCallback(piDevice -> new Handler(Looper.getMainLooper()).post(() -> {
                // Compares by reference, so only the exact PiDevice object now bound to this row
                // may update it.
                if (trafficLight.getPiDeviceSmartLight() != piDevice)
                    return;
                ((TextView) v.findViewById(R.id.name)).setText(EasyHelper.buildName(piDevice.getName()));
                ((TextView) v.findViewById(R.id.rssi)).setText(v.getContext().getString(R.string.signal_strength, EasyHelper.getSignalQuality(piDevice.getRssi())));
                //Set TrafficLight icon dependent on the air quality state from the sensor data
                switch (((PiDeviceSmartLight) piDevice).getPiDeviceSmartLightData().getAirQualityState()) {
                    // Same state-to-drawable mapping as in setUpPiSmartLight; change both together
                    // so a refresh shows the same icon as the first bind.
                    case GlobalValues.AIR_STATE_UNKNOWN:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel));
                        break;
                    case GlobalValues.AIR_STATE_GOOD:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_green));
                        break;
                    case GlobalValues.AIR_STATE_MODERATE:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_yellow));
                        break;
                    case GlobalValues.AIR_STATE_BAD:
                        ((ImageView) v.findViewById(R.id.icon_traffic_light)).setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_ampel_red));
                        break;
                }
            }));
        }

        @Override
        public void onClick(View v) {
            // Passes the model rather than a position, so the listener gets the item even if the
            // list was replaced after binding.
            trafficLightListener.onClick(trafficLight);
        }
    }
}
