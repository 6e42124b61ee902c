/*
 * The start of the program under Robolectric, as a phone's launcher starts it: the user's grants,
 * Bluetooth and GPS on, two stand-in lights on the air, the portal stand-in running, MainActivity
 * (the splash) launched; then it prints what the screen shows once it settles. Run by the
 * README's start command; the test run leaves it out.
 */
package com.pelmerio.airgood;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Air;
import standin.Light;
import standin.Portal;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host.phone();
        Host.grant();
        Light office = Light.airGood2("C0:11:22:33:44:02", "AirGood Office");
        office.state = 2;
        office.iaq = 160;
        new Air(new Light("C0:11:22:33:44:01", "piSmartLight"), office);
        Portal portal = new Portal();
        portal.addFirmware("2.0", "1.8.0", new byte[64]);
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(1500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(nextClass, next).setup().get();
        Host.settle(3000);
        System.out.println("---- screen ----\n" + Host.screen(screen) + "----------------");
        portal.close();
    }
}
