/*
 * Starts the splash activity under Robolectric in two ways. Without location permission, it shows
 * an explanation dialog whose positive button requests permissions. With permissions granted and
 * GPS on, it starts ContentActivity and finishes; the content list then shows one demo row, and
 * that row opens a detail screen. setUp resets the singletons and sets up a phone but grants
 * nothing, so each test chooses the permission state itself.
 */
package com.pelmerio.airgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerio.airgood.Content.ContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 1 (start) and the demo row of job 2.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Singletons.reset();
        Host.phone();
    }

    @Test
    public void withoutLocationPermissionTheExplanationShowsAndAsks() {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is looked up only after Host.settle has let the splash run its pending work.
        Host.settle(1500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.permission_location), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(0);
        // Index 1 of the requested permissions is checked, so coarse location must be the second
        // permission in the request.
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void withPermissionsAndGpsTheListOpensWithItsDemoRow() {
        // The grant comes before the activity is built, so the splash already finds the
        // permissions given.
        Host.grant();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(1500);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // ContentActivity is built from the very intent the splash started, as the system would
        // build it.
        ContentActivity content = Robolectric.buildActivity(ContentActivity.class, next).setup().get();
        Host.settle(3000);
        // The list has the id R.id.content and sits inside the fragment that is placed at
        // R.id.content.
        RecyclerView list = content.getSupportFragmentManager().findFragmentById(R.id.content).requireView().findViewById(R.id.content);
        assertEquals(1, list.getAdapter().getItemCount());
        String screen = Host.screen(content);
        // The whole screen text is passed as the assertion message, so a failure prints what was
        // shown.
        assertTrue(screen, screen.contains("No traffic light found nearby. Try the demo:\nAirGood Demo\nSignal strength: 100 %\n"));

        // Row 0 is the only row, the demo device, and clicking it opens the detail screen checked
        // below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.settle(1000);
        screen = Host.screen(content);
        assertTrue(screen, screen.contains("AirGood Demo\n"));
        assertTrue(screen, screen.contains("21 °C\n1.0.0 (1.0.0)\n"));
    }
}
