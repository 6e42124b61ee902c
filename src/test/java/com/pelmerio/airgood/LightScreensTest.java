package com.pelmerio.airgood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerio.airgood.Content.ContentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Air;
import standin.Light;
import standin.Portal;

/**
 * Job 2 on stand-in lights (rows, signal, air-state icon, refresh, about) and the readings and
 * update button of job 3.
 */
@RunWith(RobolectricTestRunner.class)
public class LightScreensTest {

    private final Light classic = new Light("C0:11:22:33:44:01", "piSmartLight");
    private final Light office = Light.airGood2("C0:11:22:33:44:02", "Office");
    private Portal portal;
    private ContentActivity screen;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Host.phone();
        Host.grant();
        portal = new Portal();
        office.co2 = 812;
        office.state = 3;
        office.rssi = -75;
        new Air(classic, office);
        screen = Robolectric.buildActivity(ContentActivity.class).setup().get();
        Host.settle(3500);
    }

    @After
    public void tearDown() {
        portal.close();
    }

    private View row(int position) {
        RecyclerView list = screen.getSupportFragmentManager().findFragmentById(R.id.content).requireView().findViewById(R.id.content);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int iconColour(int position) {
        return ((BitmapDrawable) ((ImageView) row(position).findViewById(R.id.icon_traffic_light)).getDrawable()).getBitmap().getPixel(24, 24);
    }

    private int colourOf(int drawable) {
        return ((BitmapDrawable) ContextCompat.getDrawable(screen, drawable)).getBitmap().getPixel(24, 24);
    }

    @Test
    public void listShowsTheLightsAndFollowsThem() {
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nAIR GOOD\nSignal strength: 80 %\nOffice\nSignal strength: 50 %\n"));
        assertEquals(colourOf(R.drawable.ic_ampel_green), iconColour(0));
        assertEquals(colourOf(R.drawable.ic_ampel_red), iconColour(1));

        office.state = 0;
        Host.settle(2000);
        assertEquals(colourOf(R.drawable.ic_ampel), iconColour(1));

        // refresh from the menu: a light gone off the air leaves the list
        classic.onAir = false;
        shadowOf(screen).clickMenuItem(R.id.loading);
        Host.settle(4000);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nOffice\n"));
        assertTrue(!Host.screen(screen).contains("AIR GOOD"));

        screen.findViewById(R.id.about_app).performClick();
        Host.settle(1000);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("AirGood\nVersion 1.4.1\n"));
    }

    @Test
    public void detailShowsTheReadingsAndTheUpdateButton() throws Exception {
        portal.addFirmware("2.0", "1.8.0", new byte[]{1, 2, 3});
        row(1).performClick();
        Host.until(() -> screen.findViewById(R.id.update_available) != null && screen.findViewById(R.id.update_available).getVisibility() == View.VISIBLE);
        String detail = Host.screen(screen);
        assertTrue(detail, detail.contains("Office\n"));
        assertTrue(detail, detail.contains("22 °C\n1.7.0 (2.0)\n80%\n45 %\nIAQ: 50, CO2: 812ppm\n"));
        assertTrue(detail, detail.contains("Bad\nThe air is bad. Open the windows now.\n"));
        TextView state = screen.findViewById(R.id.rate_air_quality);
        assertEquals(ContextCompat.getColor(screen, R.color.colorRed), state.getCurrentTextColor());

        screen.onBackPressed();
        Host.settle(2000);
        row(0).performClick();
        Host.until(() -> portal.checks == 2);
        Thread.sleep(300);
        Host.settle(100);
        detail = Host.screen(screen);
        assertTrue(detail, detail.contains("22 °C\n1.6.0 (1.0)\n45 %\nIAQ: 50\n"));
        assertTrue(detail, detail.contains("Good\nThe air is good.\n"));
        assertEquals(View.GONE, screen.findViewById(R.id.update_available).getVisibility());
    }
}
