/*
 * Screen that lists nearby traffic lights and opens the info screen for a tapped one. Once the
 * view exists, it binds its views and then sets up the adapter. That setup checks Bluetooth
 * permission and state, and if both are granted it builds a TrafficLightAdapter, which starts a
 * scan and switches the header between the no-devices and normal text. Otherwise it shows a dialog
 * that can open the settings screen. onStop stops the scan and onStart rebuilds the adapter for a
 * kept view. Refreshes come from swipe, the loading menu item, or the static shouldRefreshList
 * flag checked in onResume.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.Content.Adapter.TrafficLightAdapter;
import com.pelmerio.airgood.Manager.DeviceManager;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.R;
import com.pelmerio.airgood.Util.PermissionHelper;

public class TrafficLightListFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private View v;

    /**
     * Static, so any code can ask the next resumed instance to refresh; onResume clears it before
     * refreshing, so one request gives one refresh.
     */
    public static boolean shouldRefreshList = false;

    /**
     * Set when onStop ends the scan, and cleared by a new view, which sets up its own adapter.
     */
    private boolean scanStopped = false;

    public static TrafficLightListFragment getNewInstance() {
        return new TrafficLightListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called and the loading item to appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onStart, so clearing the flag here keeps onStart from building
        // a second adapter right after the one built below.
        scanStopped = false;
        initView(view);
        // Uses the field v that initView just set, so initView must run first.
        initRecyclerView(v);
        setUpAdapter();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_loading, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((BaseActivity) getActivity()).hideToolbarTitle();
        }

        if (shouldRefreshList) {
            shouldRefreshList = false;
            refreshList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A view kept since onStop gets a new adapter, and with it a new scan.
        if (scanStopped) {
            scanStopped = false;
            setUpAdapter();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the scan every time the fragment leaves the screen; onStart restarts it through a
        // new adapter.
        DeviceManager.getInstance().stopTrafficLightScan();
        scanStopped = true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.loading) {
            item.setActionView(new ProgressBar(getContext()));
            // The no-argument Handler posts on the calling thread's looper; the spinner is removed
            // after 3000 ms, 1000 ms after refreshList's own 2000 ms step.
            new Handler().postDelayed(() -> item.setActionView(null), 3000);
            refreshList();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView(View v) {
        this.v = v;

        // The about link only works while the fragment is attached, since it needs the
        // BaseActivity to show the next fragment.
        v.findViewById(R.id.about_app).setOnClickListener(view -> {
            if (getActivity() != null) ((BaseActivity)getActivity()).showFragment(AboutAppFragment.getNewInstance());
        });

        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe);
        // Swipe-to-refresh uses the same refreshList path as the menu item and the static flag.
        swipeRefreshLayout.setOnRefreshListener(this::refreshList);
    }

    private void initRecyclerView(@NonNull View v) {
        recyclerView = v.findViewById(R.id.content);
        recyclerView.setNestedScrollingEnabled(false);
        // Fixed size lets RecyclerView skip relayout of the list itself when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setUpAdapter() {
        // The result arrives through a callback, and both permission and Bluetooth being on are
        // required before a scan-starting adapter is built.
        PermissionHelper.checkBluetooth(requireActivity(), (permissionGranted, isBluetoothOn) -> {
            if(permissionGranted && isBluetoothOn){
                adapter = new TrafficLightAdapter(this::openInfoView, isDummyDevice -> {
                    // true means the scan found nothing and the adapter shows its demo item, so
                    // the header says no devices were found.
                    if (isDummyDevice){
                        ((TextView) v.findViewById(R.id.header)).setText(getString(R.string.text_view_no_devices));
                    } else {
                        ((TextView) v.findViewById(R.id.header)).setText(getString(R.string.text_view_top));
                    }
                });
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                // Without permission or with Bluetooth off, no adapter is set, so the list keeps
                // whatever adapter it had before.
                PermissionHelper.showDialog(requireContext(), null, getString(R.string.error_bluetooth_connect),
                        getString(R.string.error_bluetooth_settingsButton), (dialog, which) -> {
                            if(which == PermissionHelper.OnDialogCloseListener.TYPE_POSITIVE){
                                // Only the positive button opens the settings screen. The other
                                // button just closes the dialog.
                                PermissionHelper.openSettingScreen(requireActivity());
                            }
                        });
            }
        });
    }

    /**
     * Asks the manager to refresh the scan. After 2000 ms it hides the swipe indicator and, while
     * the list is still shown, builds a fresh adapter, which registers a new scan callback.
     */
    private void refreshList() {
        DeviceManager.getInstance().refreshTrafficLightScan();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Reads the view kept in v, so this assumes the fragment's view was created
                    // before the delay ends.
                    SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.swipe);
                    swipeRefreshLayout.setRefreshing(false);
                    if (isAdded())
                        setUpAdapter();
                }, 2000);
    }

    /**
     * Passes the tapped TrafficLight, which may be the demo item, straight to the info fragment.
     */
    private void openInfoView(TrafficLight trafficLight) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showFragment(TrafficLightInfoFragment.getNewInstance(trafficLight));
        }
    }
}
