/*
 * Tests MainActivity with a bonded classic-type device. It checks that a status frame reaches the
 * labels and a button sends its command, that a pause and resume keep the same link objects, and
 * that a socket failure becomes the demo-mode warning with the exception in its text.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ClassicLinkTest {
    @Test
    public void statusFrameReachesLabelsAndButtonsSendCommands() throws Exception {
        Radio radio = Radio.classic();
        radio.sendStatus(Radio.status(7_090_000), 2002, "Frequency: 7,090,000 Hz");
        assertEquals("USB", radio.label(2005));
        // The default test status reads S9 at −73 dBm, the base that FramesTest's changed readings
        // compare against.
        assertEquals("S9\n-73 dBm", radio.label(3001));
        radio.press("LSB");
        assertEquals("MD1;", radio.commands());
    }

    @Test
    public void aReturnToTheAppKeepsItsLink() {
        Radio.grantBluetooth();
        Radio.bond("BlueDuo", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Private fields are read by reflection; assertSame then shows that resume reused these
        // objects instead of opening a new link.
        Object socket = ReflectionHelpers.getField(controller.get(), "mySocket");
        Object parser = ReflectionHelpers.getField(controller.get(), "myLoop");
        controller.pause().resume();
        assertSame(socket, ReflectionHelpers.getField(controller.get(), "mySocket"));
        assertSame(parser, ReflectionHelpers.getField(controller.get(), "myLoop"));
    }

    @Test
    public void aSocketErrorIsShownInTheDemoWarning() throws InterruptedException {
        Radio.grantBluetooth();
        Radio.bond("BlueDuo", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // With the adapter off, creating the socket fails, and its IOException text ends up in the
        // warning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        String warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(warning, warning.contains("Socket creation error\njava.io.IOException"));
        assertTrue(warning, warning.endsWith("Running in demo mode\nPress OK to dismiss."));
        assertEquals("ELAD DEMO", new Radio(app).label(2000));
        Radio.endDemo(app);
    }
}
