package com.renrarex.hb9eik.blueduo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as a user would: Bluetooth permission granted, no radio paired, so
 * it runs in demo mode. Lets the demo radio's frames reach the screen for a few seconds and prints
 * what the screen shows. Not a test: run it with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Launch {
    @Test
    public void run() throws Exception {
        Radio.grantBluetooth();
        Radio screen = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("[" + shadowOf(alert).getTitle() + "] " + shadowOf(alert).getMessage());
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Radio.idle();
        }
        for (int id : new int[]{2000, 2002, 2001, 2004, 2005, 2003, 2006, 2007, 2008, 2009, 2012, 2010, 2011, 3001}) {
            System.out.println(screen.label(id).replace('\n', ' '));
        }
    }
}
