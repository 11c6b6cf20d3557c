/*
 * With Bluetooth allowed but no radio bonded, MainActivity must warn, switch to demo mode and feed
 * the screen from the demo radio, whose frequency, mode and PTT colour follow button presses.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DemoModeTest {
    @Test
    public void withNoRadioTheDemoRadioFeedsTheScreenAndFollowsTheButtons() throws InterruptedException {
        Radio.grantBluetooth();
        Radio demo = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(warning).getTitle());
        assertTrue(shadowOf(warning).getMessage().toString().contains("Running in demo mode"));
        assertEquals("ELAD DEMO", demo.label(2000));
        demo.awaitLabel(2002, "Frequency: 14,072,000 Hz");
        assertEquals("USB", demo.label(2005));

        demo.press("LSB");
        // The mode label changes some time after the press, so the test waits for it instead of
        // reading it once.
        demo.awaitLabel(2005, "LSB");
        demo.press("PTT");
        Radio.await(() -> demo.background(2002) == Color.RED, "the PTT colour");
        Radio.endDemo(demo.app);
    }
}
