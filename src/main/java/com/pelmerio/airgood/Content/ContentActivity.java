/*
 * Hosts the device screens: on creation it sets up the device manager and opens the traffic light
 * list as the first back-stack entry, and it stops the traffic light scan when destroyed. Back
 * presses are first offered to a fragment implementing OnBackPressedListener before an entry is
 * popped.
 */
package com.pelmerio.airgood.Content;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelmerio.airgood.BaseActivity;
import com.pelmerio.airgood.Content.Listener.OnBackPressedListener;
import com.pelmerio.airgood.Manager.DeviceManager;

import java.util.List;

public class ContentActivity extends BaseActivity {

    private static final int LAST_FRAGMENT = 1;
    private boolean backPressSkipFragmentCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screens hold devices and their connections, which no saved state keeps, so a
        // recreated activity starts again from the list instead of restoring them.
        super.onCreate(null);
        DeviceManager.getInstance().initPiDeviceManager(this);

        showTrafficLightList();
    }

    /**
     * Shows the traffic light list as the first fragment.
     */
    private void showTrafficLightList() {
        showFragment(TrafficLightListFragment.getNewInstance());
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceManager.getInstance().stopTrafficLightScan();
    }

    @Override
    public void onBackPressed() {
        // With only the list left (count 1), back does nothing, so the back key never finishes
        // this activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > LAST_FRAGMENT) {
            if (!backPressSkipFragmentCheck) {
                // Set while fragments are asked, so if a listener calls back again, that nested
                // call skips the check and pops directly.
                backPressSkipFragmentCheck = true;
List<Fragment> fragments = getSupportFragmentManager().getFragments();
if( fragments != null) {
    for (Fragment fragment : fragments) {
        // The first listener fragment found takes the press, and nothing is popped here.
        if (fragment instanceof OnBackPressedListener) {
            ((OnBackPressedListener) fragment).onBackPressed();
            backPressSkipFragmentCheck = false;
            return;
        }
    }
}
                backPressSkipFragmentCheck = false;
            }
            super.onBackPressed();
        }
    }

    /**
     * Pops without asking listener fragments and without checking the back-stack count.
     */
    public void onSuperBackPressed(){
        super.onBackPressed();
    }
}
