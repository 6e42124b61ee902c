/*
 * Robolectric tests drive ContentActivity end to end against Light objects that Air puts on the
 * air, and a local Portal that serves firmware. setUp builds the portal and the on-air lights
 * before the activity, so its first scan already finds them. Every test then works through the
 * fragment in the activity's R.id.content container, reached via shown(). The tests let time pass
 * with Host.settle and Host.until, read the visible text with Host.screen, and compare images by
 * sampling one centre pixel. Changing a Light field such as state, co2 or onAir is how a test
 * changes what the app sees. The Light's events list and image show what the app sent it.
 */
package com.pelmerio.airgood;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelmerio.airgood.Content.ContentActivity;
import com.pelmerio.airgood.Content.TrafficLightInfoFragment;
import com.pelmerio.airgood.Model.TrafficLight;
import com.pelmerio.airgood.Util.Fota.TrafficLightUpdateFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import standin.Air;
import standin.Light;
import standin.Portal;

/**
 * The app's screens on stand-in lights: the list (job 2), the detail with its readings, states and
 * update button (3), legend (4), rename (5), live logging (6), history (7), the firmware update
 * from the portal (8) and the screens of job 9.
 */
@RunWith(RobolectricTestRunner.class)
public class LightScreensTest {

    /**
     * Row 0 of the list in every test. The edit screen shows this raw name, but the list and
     * detail screens show the name passed through EasyHelper.buildName. Its detail reads "1.6.0
     * (1.0)", and it has no CO2 reading.
     */
    private final Light classic = new Light("C0:11:22:33:44:01", "piSmartLight");
    /**
     * Row 1 of the list. Its detail reads "1.7.0 (2.0)", and the update screen reads "HW: 2.0 FW:
     * 1.7.0", so firmware added for hardware "2.0" reaches only this light. It has a CO2 reading
     * and four history charts.
     */
    private final Light office = Light.airGood2("C0:11:22:33:44:02", "Office");
    /**
     * A fresh portal for each test, closed in tearDown. Tests add firmware to it, read its checks
     * count, and delete files under its folder.
     */
    private Portal portal;
    private ActivityController<ContentActivity> controller;
    /**
     * Replaced after controller.recreate(), because the recreated activity is a new object.
     */
    private ContentActivity screen;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else, so the portal, lights and activity of this test are created
        // only after it.
        Singletons.resetForUser();
        portal = new Portal();
        new Air(classic, office);
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(ContentActivity.class).setup();
        screen = controller.get();
        // Gives the first scan time to fill the list before any test reads rows.
        Host.settle(3500);
    }

    @After
    public void tearDown() {
        portal.close();
    }

    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * The list fragment's RecyclerView also has the id R.id.content. The lookup is null for a row
     * that is not laid out, and that makes this helper throw.
     */
    private View row(int position) {
        RecyclerView list = shown().requireView().findViewById(R.id.content);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each click is followed by a settle, so the next screen is in place before the test reads it.
     */
    private void open(int position) {
        row(position).performClick();
        Host.settle(1000);
    }

    private void click(int id) {
        shown().requireView().findViewById(id).performClick();
        Host.settle(1000);
    }

    private String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }

    /**
     * Only a BitmapDrawable can be sampled here. Two drawables with the same centre colour count
     * as equal.
     */
    private int colour(Drawable drawable) {
        BitmapDrawable bitmap = (BitmapDrawable) drawable;
        return bitmap.getBitmap().getPixel(bitmap.getBitmap().getWidth() / 2, bitmap.getBitmap().getHeight() / 2);
    }

    private int imageColour(int id) {
        return colour(((ImageView) shown().requireView().findViewById(id)).getDrawable());
    }

    private int drawableColour(int drawable) {
        return colour(ContextCompat.getDrawable(screen, drawable));
    }

    private int iconColour(int position) {
        return colour(((ImageView) row(position).findViewById(R.id.icon_traffic_light)).getDrawable());
    }

    @Test
    public void listShowsTheLightsAndFollowsThem() {
        // State 3 gives the red icon, and RSSI -75 shows as "Signal strength: 50 %". The classic
        // light keeps its default values and shows 80 % with the green icon.
        office.state = 3;
        office.rssi = -75;
        Host.settle(2500);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nAIR GOOD\nSignal strength: 80 %\nOffice\nSignal strength: 50 %\n"));
        assertEquals(drawableColour(R.drawable.ic_ampel_green), iconColour(0));
        assertEquals(drawableColour(R.drawable.ic_ampel_red), iconColour(1));

        // State 0 gives the icon with no colour, the same state that later shows calibration on
        // the detail screen.
        office.state = 0;
        Host.settle(2000);
        assertEquals(drawableColour(R.drawable.ic_ampel), iconColour(1));

        // the list goes on following the lights after the app was in the background
        controller.pause().stop();
        // Pausing and stopping, then starting and resuming, must leave the list still updating,
        // which the yellow icon for state 2 proves.
        controller.start().resume();
        office.state = 2;
        Host.settle(2500);
        assertEquals(drawableColour(R.drawable.ic_ampel_yellow), iconColour(1));

        // refresh from the menu: a light gone off the air leaves the list
        classic.onAir = false;
        shadowOf(screen).clickMenuItem(R.id.loading);
        Host.settle(4000);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nOffice\n"));
        assertFalse(Host.screen(screen).contains("AIR GOOD"));

        // The about button lives in the activity's own views, not the fragment's, so it is found
        // on screen.
        screen.findViewById(R.id.about_app).performClick();
        Host.settle(1000);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("AirGood\nVersion 1.4.1\n"));

        // a refresh, and the app closed before it ends
        screen.onBackPressed();
        Host.settle(1000);
        shadowOf(screen).clickMenuItem(R.id.loading);
        controller.pause().stop().destroy();
        Host.settle(2500);
    }

    @Test
    public void aRowReusedForAnotherLightShowsOnlyThatLight() {
        // Six more lights make eight rows, enough that scrolling reuses row views.
        Light[] more = new Light[6];
        for (int i = 0; i < more.length; i++)
            more[i] = Light.airGood2("C0:11:22:33:45:0" + i, "Room " + i);
        new Air(more);
        Host.settle(3000);
        RecyclerView list = shown().requireView().findViewById(R.id.content);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The adapter's private list is read by reflection, so each bound row can be matched to
        // the light at its binding position.
        List<TrafficLight> lights = org.robolectric.util.ReflectionHelpers.getField(list.getAdapter(), "trafficLights");
        // Checks every visible row 60 times, 50 ms apart, while the scroll settles. A reused row
        // must always show the name of its own light after buildName, never the light it showed
        // before.
        for (int step = 0; step < 60; step++) {
            Host.settle(50);
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
                String name = lights.get(row.getBindingAdapterPosition()).getPiDeviceSmartLight().getName();
                assertEquals(com.pelmerio.airgood.Util.EasyHelper.buildName(name), ((TextView) row.itemView.findViewById(R.id.name)).getText().toString());
            }
        }
    }

    @Test
    public void aRecreatedScreenStartsAgainFromTheList() {
        open(0);
        click(R.id.edit);
        // Recreation happens on the screen that follows the continue button. The new activity must
        // open on the list, with both lights, and row 1 must still lead to the Office detail.
        click(R.id.continue_button);
        controller.recreate();
        screen = controller.get();
        Host.settle(3500);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nAIR GOOD\n"));
        open(1);
        assertEquals("Office", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void detailShowsTheReadingsAndTheUpdateButton() throws Exception {
        office.co2 = 812;
        office.state = 3;
        Host.settle(2500);
        // Firmware 1.8.0 for hardware 2.0 is newer than the office light's 1.7.0, so its detail
        // shows the update button.
        portal.addFirmware("2.0", "1.8.0", new byte[]{1, 2, 3});
        row(1).performClick();
        Host.until(() -> screen.findViewById(R.id.update_available) != null && screen.findViewById(R.id.update_available).getVisibility() == View.VISIBLE);
        String detail = Host.screen(screen);
        assertTrue(detail, detail.contains("Office\n"));
        // Each reading is on its own line: temperature, firmware with hardware in brackets, two
        // percentages, then IAQ with CO2 only for this light, here the 812 set above.
        assertTrue(detail, detail.contains("22 °C\n1.7.0 (2.0)\n80%\n45 %\nIAQ: 50, CO2: 812ppm\n"));
        assertTrue(detail, detail.contains("Bad\nThe air is bad. Open the windows now.\n"));
        assertEquals(ContextCompat.getColor(screen, R.color.colorRed), ((TextView) screen.findViewById(R.id.rate_air_quality)).getCurrentTextColor());

        screen.onBackPressed();
        Host.settle(2000);
        row(0).performClick();
        // checks == 2 means the portal was asked once for each detail opened. The classic light,
        // on hardware 1.0, gets no update button.
        Host.until(() -> portal.checks == 2 && Host.screen(screen).contains("Good\nThe air is good.\n"));
        detail = Host.screen(screen);
        assertTrue(detail, detail.contains("22 °C\n1.6.0 (1.0)\n45 %\nIAQ: 50\n"));
        assertTrue(detail, detail.contains("Good\nThe air is good.\n"));
        assertEquals(View.GONE, screen.findViewById(R.id.update_available).getVisibility());
    }

    @Test
    public void detailFollowsTheLightThroughEveryAirState() {
        open(1);
        // Columns: light state, label, text colour, image, background, advice.
        int[][] looks = {
                {1, R.string.good, R.color.colorGreen, R.drawable.img_airgood_green, R.drawable.bg_good, R.string.recommendation_good_air},
                {2, R.string.moderate, R.color.colorYellow, R.drawable.img_airgood_yellow, R.drawable.bg_middle, R.string.recommendation_middle_air},
                {3, R.string.bad, R.color.colorRed, R.drawable.img_airgood_red, R.drawable.bg_bad, R.string.recommendation_bad_air},
        };
        for (int[] look : looks) {
            office.state = look[0];
            // Humidity changes with each state, so the humidity text is proven to follow the
            // readings, for example state 2 shows "32 %".
            office.humidity = 30 + look[0];
            Host.settle(3000);
            assertEquals(screen.getString(look[1]), text(R.id.rate_air_quality));
            assertEquals(ContextCompat.getColor(screen, look[2]), ((TextView) shown().requireView().findViewById(R.id.rate_air_quality)).getCurrentTextColor());
            assertEquals(ContextCompat.getColor(screen, look[2]), ((TextView) shown().requireView().findViewById(R.id.rate_humidity)).getCurrentTextColor());
            assertEquals(drawableColour(look[3]), imageColour(R.id.image_rate_air_quality));
            assertEquals(drawableColour(look[4]), colour(shown().requireView().findViewById(R.id.background).getBackground()));
            assertEquals(screen.getString(look[5]), text(R.id.recommendation));
            assertEquals((30 + look[0]) + " %", text(R.id.rate_humidity));
            assertEquals(View.GONE, shown().requireView().findViewById(R.id.calibration).getVisibility());
        }

        // calibration: its card and advice, and the image cycles green, yellow, red
        office.state = 0;
        Host.settle(3000);
        assertEquals(screen.getString(R.string.calibration), text(R.id.rate_air_quality));
        assertEquals(screen.getString(R.string.calibration_text), text(R.id.recommendation));
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.calibration).getVisibility());
        assertEquals(View.INVISIBLE, shown().requireView().findViewById(R.id.air_quality).getVisibility());
        // Three samples 500 ms apart must all differ, so the calibration image moves on each half
        // second through three colours, one of them img_kalib_yellow2.
        int first = imageColour(R.id.image_rate_air_quality);
        Host.settle(500);
        int second = imageColour(R.id.image_rate_air_quality);
        Host.settle(500);
        int third = imageColour(R.id.image_rate_air_quality);
        assertEquals(3, java.util.Set.of(first, second, third).size());
        assertTrue(java.util.Set.of(first, second, third).contains(drawableColour(R.drawable.img_kalib_yellow2)));
    }

    @Test
    public void legendShowsTheBandsOfTheLightsFirmware() {
        // Row 1's firmware uses the bands 150 and 200. Row 0 below uses 100 for good.
        open(1);
        click(R.id.legend);
        assertEquals("IAQ below 150: the air is good.", text(R.id.good_description));
        assertEquals("IAQ from 150 to 200: the air is moderate, air the room soon.", text(R.id.moderate_description));
        // Two backs: legend to detail, then detail to list.
        screen.onBackPressed();
        screen.onBackPressed();
        Host.settle(2000);
        open(0);
        click(R.id.legend);
        assertEquals("IAQ below 100: the air is good.", text(R.id.good_description));
        assertEquals("IAQ above 200: the air is bad, air the room now.", text(R.id.bad_description));

        // the demo light, without a device, has the older bands
        screen.onBackPressed();
        screen.onBackPressed();
        // With both lights off the air, the refreshed list's row 0 is a light without a device,
        // and its legend shows moderate from 100 to 200.
        classic.onAir = false;
        office.onAir = false;
        shadowOf(screen).clickMenuItem(R.id.loading);
        Host.settle(4000);
        open(0);
        click(R.id.legend);
        assertEquals("IAQ from 100 to 200: the air is moderate, air the room soon.", text(R.id.moderate_description));
    }

    @Test
    public void renameShowsTheNewNameInTheRefreshedList() {
        open(0);
        click(R.id.edit);
        click(R.id.continue_button);
        // The edit field holds the raw name, not the name shown in the list.
        assertEquals("piSmartLight", text(R.id.name));
        ((TextView) shown().requireView().findViewById(R.id.name)).setText("Kitchen");
        click(R.id.save);
        // The light must have received exactly one event, the rename, and nothing else.
        assertEquals(List.of("rename Kitchen"), classic.events);
        assertEquals("Kitchen", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        screen.onBackPressed();
        Host.settle(4000);
        assertTrue(Host.screen(screen), Host.screen(screen).contains("Traffic lights nearby\nKitchen\n"));
        // After leaving the detail, the app must have dropped its connection to the light.
        assertFalse(classic.isConnected());
    }

    private int storedReadings() {
        // Reads the count through the AppDataManager singleton, so resetting that singleton tests
        // what was stored rather than what sits in memory.
        return com.pelmerio.airgood.Manager.AppDataManager.getInstance().getAppData().getTrafficLightData(office.address).size();
    }

    private int chartEntries(int chart) {
        android.view.ViewGroup charts = shown().requireView().findViewById(chart);
        com.github.mikephil.charting.charts.LineChart first = charts.getChildAt(0).findViewById(R.id.chart);
        // Counts only the first chart's first data set. The charts are expected to have the same
        // number of entries.
        return first.getData().getDataSetByIndex(0).getEntryCount();
    }

    @Test
    public void liveLoggingStoresChartsExportsAndDeletes() throws Exception {
        open(1);
        click(R.id.air_quality);
        click(R.id.loggingNow);
        assertEquals("Stop", text(R.id.text_view_start_stop));
        // 13 seconds of logging must give two or three readings. The range allows for the first
        // reading coming at once or only after one interval.
        Host.settle(13000);
        int readings = storedReadings();
        assertTrue("readings " + readings, readings >= 2 && readings <= 3);
        android.view.ViewGroup charts = shown().requireView().findViewById(R.id.content);
        assertEquals(4, charts.getChildCount());
        assertEquals(readings, chartEntries(R.id.content));

        // kept across a restart of the app
        org.robolectric.util.ReflectionHelpers.setStaticField(com.pelmerio.airgood.Manager.AppDataManager.class, "instance", null);
        assertEquals(readings, storedReadings());

        // stop: no more readings
        click(R.id.click_start_stop);
        assertEquals("Start", text(R.id.text_view_start_stop));
        Host.settle(7000);
        assertEquals(readings, storedReadings());

        // leaving the app while logging stops it too, and the button shows it
        click(R.id.click_start_stop);
        // Logging restarted just before this, so going to the background is what must stop it.
        controller.pause().stop();
        controller.start().resume();
        assertEquals("Start", text(R.id.text_view_start_stop));
        readings = storedReadings();

        // export: an .xls of this light's readings, offered to share
        click(R.id.click_export);
        android.content.Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri uri = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("com.pelmerio.airgood.fileprovider", uri.getAuthority());
        // The shared URI's last segment is the file name inside the cache folder.
        java.io.File file = new java.io.File(screen.getCacheDir(), uri.getLastPathSegment());
        try (org.apache.poi.hssf.usermodel.HSSFWorkbook book = new org.apache.poi.hssf.usermodel.HSSFWorkbook(new java.io.FileInputStream(file))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("DataExport");
            assertEquals("VOC", sheet.getRow(1).getCell(2).getStringCellValue());
            // Rows 0 and 1 are headers, and each reading takes one row from row 2 on, so the last
            // row number is readings + 1.
            assertEquals(readings + 1, sheet.getLastRowNum());
            assertEquals(50, (int) sheet.getRow(2).getCell(2).getNumericCellValue());
            assertEquals(1013, (int) sheet.getRow(2).getCell(5).getNumericCellValue());
        }

        // delete empties the log
        click(R.id.click_delete);
        // After delete, at most one reading may remain in the store, and the first chart must hold
        // exactly as many entries as the store does.
        assertTrue(storedReadings() <= 1);
        com.github.mikephil.charting.charts.LineChart first = charts.getChildAt(0).findViewById(R.id.chart);
        assertEquals(storedReadings(), first.getData() == null ? 0 : first.getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void intervalTakesSixSecondsAtLeast() {
        open(1);
        click(R.id.air_quality);
        click(R.id.loggingNow);
        TextView interval = shown().requireView().findViewById(R.id.interval);
        // Values under 6 are raised to 6 at once, with a toast that explains the minimum.
        interval.setText("3");
        assertEquals("6", interval.getText().toString());
        assertEquals(screen.getString(R.string.min_interval), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        interval.setText("10");
        assertEquals("10", interval.getText().toString());
        // the next start takes readings every 10 s (at 6 s there would be two more)
        click(R.id.click_start_stop);
        click(R.id.click_start_stop);
        int before = storedReadings();
        Host.settle(15000);
        assertEquals(before + 1, storedReadings());
    }

    private void openHistory(int position) {
        open(position);
        click(R.id.air_quality);
        click(R.id.loggingHistory);
        click(R.id.continue_button);
        // Waits until the history screen is shown and has built its charts, because the read from
        // the light takes time.
        Host.until(() -> shown() instanceof com.pelmerio.airgood.Logging.LoggingHistoryFragment
                && ((android.view.ViewGroup) shown().requireView().findViewById(R.id.chart_content)).getChildCount() > 0);
        Host.settle(100);
    }

    private int visibility(int id) {
        return shown().requireView().findViewById(id).getVisibility();
    }

    @Test
    public void historyPagesTheStoredLogByDayAndWeek() {
        // Seconds since midnight. Judging by the assertions, each log entry's first value counts
        // seconds back from now, and its last value is CO2.
        long secondsToday = (System.currentTimeMillis() - new com.pelmerio.airgood.Util.CustomDate().getStartOfDay().getTime()) / 1000;
        office.log.add(new int[]{(int) secondsToday / 3, 21, 40, 80, 700});
        office.log.add(new int[]{(int) secondsToday / 2, 22, 41, 90, 710});
        // This entry is one hour before midnight, so it falls on the previous day. The two above
        // fall today, which gives 2 entries today and 1 for yesterday.
        office.log.add(new int[]{(int) secondsToday + 3600, 19, 50, 250, 1500});
        openHistory(1);
        assertEquals(com.pelmerio.airgood.Util.CustomDate.getShortDate(new java.util.Date()), text(R.id.time_range));
        // AirGood2: IAQ, CO2, temperature and humidity charts
        android.view.ViewGroup charts = shown().requireView().findViewById(R.id.chart_content);
        assertEquals(4, charts.getChildCount());
        assertEquals(2, chartEntries(R.id.chart_content));
        // Today is the newest page, so there is no next-day button.
        assertEquals(View.GONE, visibility(R.id.plus));
        assertEquals(View.VISIBLE, visibility(R.id.minus));

        click(R.id.minus);
        assertEquals(1, chartEntries(R.id.chart_content));
        assertEquals(View.VISIBLE, visibility(R.id.plus));
        com.github.mikephil.charting.charts.LineChart co2 = charts.getChildAt(1).findViewById(R.id.chart);
        // The only reading of yesterday is the 1500 ppm entry.
        assertEquals(1500f, co2.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        // a single reading stands at the start of the time axis
        assertEquals(0f, co2.getData().getDataSetByIndex(0).getEntryForIndex(0).getX(), 0f);
        // back to today: each entry once, in the day and in the week
        click(R.id.plus);
        assertEquals(2, chartEntries(R.id.chart_content));

        click(R.id.week);
        assertTrue(text(R.id.time_range), text(R.id.time_range).startsWith("CW "));
        com.pelmerio.airgood.Util.CustomDate now = new com.pelmerio.airgood.Util.CustomDate();
        // The week includes yesterday's entry only when the week started before today. When today
        // is the first day of the week, just today's two entries remain.
        assertEquals(now.getStartOfWeek().getTime() < now.getStartOfDay().getTime() ? 3 : 2, chartEntries(R.id.chart_content));
    }

    @Test
    public void historyOfAClassicLightHasNoCo2AndEndsAtItsOperationTime() {
        // running since half the time from midnight: yesterday is out of reach
        classic.operationTime = (System.currentTimeMillis() - new com.pelmerio.airgood.Util.CustomDate().getStartOfDay().getTime()) / 2000;
        classic.log.add(new int[]{1, 21, 40, 80, 0});
        openHistory(0);
        android.view.ViewGroup charts = shown().requireView().findViewById(R.id.chart_content);
        // No CO2 chart for this light, so three charts instead of four.
        assertEquals(3, charts.getChildCount());
        assertEquals(View.GONE, visibility(R.id.minus));
        assertEquals(View.GONE, visibility(R.id.plus));
    }

    @Test
    public void aHistoryReadThatFailsShowsTheError() {
        openHistory(1);
        // The light stops answering, so the next page read fails and must end in an error dialog.
        office.hangUp();
        click(R.id.minus);
        assertEquals("Please try again", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void calibrationInfoAndTheOlderLoggingScreenOpen() {
        // The fragments are shown directly, without going through the list. The logging fragment
        // gets a TrafficLight built only from the office light's address.
        screen.showFragment(com.pelmerio.airgood.Content.CalibrationInfoFragment.getNewInstance(null));
        Host.settle(500);
        assertTrue(Host.screen(screen).contains(screen.getString(R.string.calibration_text)));

        TrafficLight light = new TrafficLight();
        light.setPiDeviceSmartLight(com.pelmerio.pironexdeviceapi.PiDevice.fromBluetoothAddress(office.address));
        screen.showFragment(com.pelmerio.airgood.Content.LoggingFragment.getNewInstance(light));
        Host.settle(500);
        assertEquals("Start", text(R.id.start_stop_logging));
        assertTrue(shown().requireView().findViewById(R.id.chart_iaq) instanceof com.pelmerio.airgood.Util.CustomLineChart);
        click(R.id.start_stop_logging);
        assertEquals("Stop", text(R.id.start_stop_logging));

        // simulate mode: generated readings, without a light
        screen.showFragment(com.pelmerio.airgood.Content.LoggingFragment.getNewInstance(true));
        Host.settle(1500);
        assertTrue(((com.pelmerio.airgood.Util.CustomLineChart) shown().requireView().findViewById(R.id.chart_iaq)).getData().getDataSetByIndex(0).getEntryCount() > 0);
        screen.onBackPressed();
        Host.settle(500);
    }

    @Test
    public void pairingThatFailsShowsTheError() {
        open(0);
        click(R.id.edit);
        // Bluetooth is switched off only after the edit screen opens, so the pairing started by
        // continue fails and the continue button stays on screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.continue_button);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.error_pairing_text), message.getText().toString());
        assertNotEquals(null, shown().requireView().findViewById(R.id.continue_button));
    }

    /**
     * Filled in openUpdate from seed 7, so every run sends the same 500 bytes.
     */
    private final byte[] image = new byte[500];

    /** Opens the update screen of the AirGood2 light, with a newer firmware on the portal. */
    private void openUpdate() throws Exception {
        new Random(7).nextBytes(image);
        // The file ends up as folder/2.0/1.8.0.bin on the portal, the path the missing-file test
        // deletes.
        portal.addFirmware("2.0", "1.8.0", image);
        row(1).performClick();
        Host.until(() -> screen.findViewById(R.id.update_available) != null && screen.findViewById(R.id.update_available).getVisibility() == View.VISIBLE);
        click(R.id.update_available);
        click(R.id.continue_button);
    }

    private void bluetooth(boolean on) {
        // The shadow only changes what the adapter reports. The broadcast is what tells the app's
        // receivers that the state changed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Host.settle(0);
    }

    @Test
    public void updateSendsThePortalsImageToTheLight() throws Exception {
        openUpdate();
        assertTrue(shown() instanceof TrafficLightUpdateFragment);
        assertEquals("Office", text(R.id.name));
        assertEquals("HW: 2.0 FW: 1.7.0", text(R.id.version));
        assertEquals("1.8.0", text(R.id.new_version));
        TextView progress = shown().requireView().findViewById(R.id.progress_string);

        // Bluetooth is off as the update starts, is switched on, off and on again: the light in
        // its update mode is found once it is on
        bluetooth(false);
        click(R.id.start_update);
        Host.until(() -> office.events.contains("update mode"));
        bluetooth(true);
        bluetooth(false);
        Host.settle(2000);
        // Two seconds with Bluetooth off must pass without any image arriving at the light.
        assertNull(office.image);
        bluetooth(true);
        // On success, the whole image reaches the light and the app returns to the detail screen.
        Host.until(() -> office.image != null && shown() instanceof TrafficLightInfoFragment);
        assertArrayEquals(image, office.image);
        // The light must have seen exactly these two events, in this order.
        assertEquals(List.of("update mode", "image stored"), office.events);
        assertEquals("100%", progress.getText().toString());
    }

    @Test
    public void leavingTheUpdateScreenBeforeTheLightIsFoundEndsTheUpdate() throws Exception {
        openUpdate();
        bluetooth(false);
        click(R.id.start_update);
        Host.until(() -> office.events.contains("update mode"));
        // Leaving before the light in update mode is found must stop the search, so turning
        // Bluetooth on later sends nothing.
        screen.onBackPressed();
        Host.settle(1000);
        bluetooth(true);
        Host.settle(3000);
        assertNull(office.image);
    }

    @Test
    public void aMissingFileOrPortalShowsTheErrorAndTheStartButtonAgain() throws Exception {
        openUpdate();
        // Without the image file, the download fails and must show the update error, with the
        // start button shown again.
        Files.delete(portal.folder.resolve("2.0").resolve("1.8.0.bin"));
        click(R.id.start_update);
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.update_error_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.start_update).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // With the portal closed too, the start button must come back, the progress layout must be
        // hidden, and the light must never have been asked to enter update mode.
        portal.close();
        click(R.id.start_update);
        Host.until(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, shown().requireView().findViewById(R.id.start_update).getVisibility());
        assertEquals(View.GONE, shown().requireView().findViewById(R.id.update_layout).getVisibility());
        assertEquals(List.of(), office.events);
    }
}
