package com.pelmerio.airgood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerio.airgood.Content.ContentActivity;
import com.pelmerio.airgood.Content.TrafficLightInfoFragment;
import com.pelmerio.airgood.Util.Fota.TrafficLightUpdateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import standin.Air;
import standin.Light;
import standin.Portal;

/**
 * Job 8: the firmware update from the portal to the light, and its errors.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private final Light office = Light.airGood2("C0:11:22:33:44:02", "Office");
    private final byte[] image = new byte[500];
    private Portal portal;
    private ContentActivity screen;

    @Before
    public void setUp() throws Exception {
        Singletons.resetForUser();
        portal = new Portal();
        new Random(7).nextBytes(image);
        portal.addFirmware("2.0", "1.8.0", image);
        new Air(office);
        screen = Robolectric.buildActivity(ContentActivity.class).setup().get();
        Host.settle(2500);
        RecyclerView list = shown().requireView().findViewById(R.id.content);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.until(() -> screen.findViewById(R.id.update_available) != null && screen.findViewById(R.id.update_available).getVisibility() == View.VISIBLE);
        click(R.id.update_available);
        click(R.id.continue_button);
    }

    @After
    public void tearDown() {
        portal.close();
    }

    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void click(int id) {
        shown().requireView().findViewById(id).performClick();
        Host.settle(1000);
    }

    private String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void updateSendsThePortalsImageToTheLight() {
        assertTrue(shown() instanceof TrafficLightUpdateFragment);
        assertEquals("Office", text(R.id.name));
        assertEquals("HW: 2.0 FW: 1.7.0", text(R.id.version));
        assertEquals("1.8.0", text(R.id.new_version));
        TextView progress = shown().requireView().findViewById(R.id.progress_string);

        click(R.id.start_update);
        Host.until(() -> office.image != null && shown() instanceof TrafficLightInfoFragment);
        assertArrayEquals(image, office.image);
        assertEquals(List.of("update mode", "image stored"), office.events);
        assertEquals("100%", progress.getText().toString());
    }

    @Test
    public void aMissingFileOrPortalShowsTheErrorAndTheStartButtonAgain() throws Exception {
        Files.delete(portal.folder.resolve("2.0").resolve("1.8.0.bin"));
        click(R.id.start_update);
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.update_error_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.start_update).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        portal.close();
        click(R.id.start_update);
        Host.until(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.start_update).getVisibility());
        assertEquals(View.GONE, shown().requireView().findViewById(R.id.update_layout).getVisibility());
        assertEquals(List.of(), office.events);
    }
}
