/*
 * Checks the CAT command strings that presses, slides and keypad entries produce, over a link from
 * Radio.classic(). Tests feed status frames with sendStatus to set the state the app sees, act
 * through the UI, and then compare commands(). Each comparison covers only the commands sent since
 * the previous one. Byte edits to Radio.status frames follow the layout that FramesTest annotates.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The CAT commands of the buttons, sliders and keypad, over the classic link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ButtonsTest {
    private Radio radio;

    @Before
    public void connect() {
        radio = Radio.classic();
    }

    private void keypad(String... keys) {
        Radio.tap(radio.app.findViewById(2002));
        radio.press(keys);
    }

    @Test
    public void bandButtonsTuneAndEachBandKeepsItsSettings() throws Exception {
        // 40m is left with LSB and NR 3 reported, so the band has them saved when 20m is pressed.
        byte[] on40m = Radio.status(7_090_000);
        on40m[9] = (byte) 0x82;
        on40m[14] = 0x33;
        radio.sendStatus(on40m, 2006, "NR 3");
        radio.press("20m");
        // Pressing a band only tunes; the band's own settings follow once the radio reports the
        // new frequency.
        assertEquals("CF00014285000;", radio.commands());
        byte[] tuned = Radio.status(14_285_000);
        tuned[9] = (byte) 0x82;
        tuned[14] = 0x33;
        radio.sendStatus(tuned, 2002, "Frequency: 14,285,000 Hz");
        // These are 20m's own settings, with MD2 for USB, not the LSB and NR 3 the radio just
        // reported.
        assertEquals("NC0000;GM025;NK0000;GM026;NO0000;GM027;SQ0000;GM021;GM020;GM000;MD2;GM000;", radio.commands());

        // NR Off reported while on 20m is kept for 20m and leaves 40m untouched.
        radio.sendStatus(Radio.status(14_285_000), 2006, "NR Off");
        radio.press("40m");
        assertEquals("CF00007090000;", radio.commands());
        radio.sendStatus(Radio.status(7_090_000), 2002, "Frequency: 7,090,000 Hz");
        // Back on 40m, NC0003 and MD1 restore the NR 3 and LSB it had when it was left.
        assertEquals("NC0003;GM025;NK0000;GM026;NO0000;GM027;SQ0000;GM021;GM020;GM000;MD1;GM000;", radio.commands());

        radio.press("2m");
        // 2m sends TT1;LP0; before the frequency, as a keypad entry of 144 MHz does.
        assertEquals("TT1;LP0;CF00144200000;", radio.commands());
    }

    @Test
    public void theKeypadSendsTheEnteredFrequency() throws Exception {
        // 7, 0, 5, 0, 5 and then Del leave 7050, and KHz sends 7,050,000 Hz as eleven digits.
        keypad("7", "0", "5", "0", "5", "Del");
        assertEquals("New Frequency: 7,050", radio.label(2102));
        radio.press("KHz");
        assertEquals("CF00007050000;", radio.commands());
        assertEquals(View.VISIBLE, radio.app.findViewById(2002).getVisibility());
        assertEquals(View.VISIBLE, radio.button("PTT").getVisibility());

        // Abort drops the entry without a command and brings the PTT button back.
        keypad("1", "Abort");
        assertEquals("", radio.commands());
        assertEquals(View.VISIBLE, radio.button("PTT").getVisibility());

        byte[] transmitting = Radio.status(7_050_000);
        // Byte 10 at 0x41 reports PTT; while the radio transmits, a tap on the frequency does not
        // open the keypad.
        transmitting[10] = 0x41;
        radio.sendStatus(transmitting, 2002, "Frequency: 7,050,000 Hz");
        Radio.tap(radio.app.findViewById(2002));
        assertEquals(View.INVISIBLE, radio.app.findViewById(2102).getVisibility());
    }

    @Test
    public void theKeypadSwitchesAt60MHzAndDropsEmptyOrOverlongEntries() throws Exception {
        // 144 MHz is above the 60 MHz switch and 50 MHz is below it, so each entry first sends the
        // TT and LP for its side.
        keypad("1", "4", "4", "MHz");
        assertEquals("TT1;LP0;CF00144000000;", radio.commands());
        radio.sendStatus(Radio.status(144_000_000), 2002, "Frequency: 144,000,000 Hz");
        keypad("5", "0", "MHz");
        assertEquals("TT0;LP1;CF00050000000;", radio.commands());
        // An empty entry, 9999 MHz and a ten-digit Hz entry all send nothing and leave PTT
        // showing.
        keypad("Hz");
        keypad("9", "9", "9", "9", "MHz");
        keypad("9", "9", "9", "9", "9", "9", "9", "9", "9", "9", "Del", "0", "Hz");
        assertEquals("", radio.commands());
        assertEquals(View.VISIBLE, radio.button("PTT").getVisibility());
    }

    @Test
    public void modeButtonsSendTheirModes() throws Exception {
        // Eight presses give seven commands; the second CW- in a row adds none.
        radio.press("LSB", "USB", "AM", "FM", "CW+", "CW-", "CW-", "USB");
        assertEquals("MD1;MD2;MD5;MD4;MD3;MD7;MD2;", radio.commands());
    }

    @Test
    public void pttAndTuneTransmitAndEndTransmission() throws Exception {
        radio.press("PTT", "TUNE");
        // PTT sends TX0 and TUNE sends TX2; once the radio reports transmitting, PTT sends RX
        // instead.
        assertEquals("TX0;TX2;", radio.commands());
        byte[] transmitting = Radio.status(7_050_000);
        transmitting[10] = 0x41;
        radio.sendStatus(transmitting, 2002, "Frequency: 7,050,000 Hz");
        radio.press("PTT");
        assertEquals("RX;", radio.commands());
    }

    @Test
    public void muteSwitchesTheVolumeOffAndBack() throws Exception {
        radio.sendStatus(Radio.status(7_050_000), 2004, "Vol 50");
        radio.press("MUTE");
        // Mute sends VM000, and after the radio reports volume 0 the next press restores the 50
        // shown before.
        assertEquals("VM000;", radio.commands());
        byte[] muted = Radio.status(7_050_000);
        muted[22] = 0;
        radio.sendStatus(muted, 2004, "MUTE");
        radio.press("MUTE");
        assertEquals("VM050;", radio.commands());
    }

    @Test
    public void attAndLpToggle() throws Exception {
        radio.sendStatus(Radio.status(7_050_000), 2012, "Lp On");
        radio.press("Att", "LP");
        // Each toggle sends the opposite of the reported state: Lp on and Att off first, then Att
        // on and Lp off.
        assertEquals("AT1;LP0;", radio.commands());
        byte[] att = Radio.status(7_050_000);
        att[20] = 0x50;
        radio.sendStatus(att, 2009, "Att On");
        radio.press("Att", "LP");
        assertEquals("AT0;LP1;", radio.commands());
    }

    /** Presses the button, drags the finger up onto its slider to the step, and lifts it there. */
    private void slide(String name, int step, int steps) {
        Button b = radio.button(name);
        Radio.touch(b, MotionEvent.ACTION_DOWN, b.getWidth() / 2f, b.getHeight() / 2f);
        View sl = radio.app.getSl();
        assertEquals(View.VISIBLE, sl.getVisibility());
        // This is the centre of slot step out of steps equal slots across the slider, shifted into
        // the button's coordinates because the events go to the button. Step 5 of 11 lands half
        // the slider's width from its left edge.
        float x = (step + 0.5f) * sl.getWidth() / steps + sl.getLeft() - b.getLeft();
        Radio.touch(b, MotionEvent.ACTION_MOVE, x, -10);
        Radio.touch(b, MotionEvent.ACTION_UP, x, -10);
        assertEquals(View.INVISIBLE, sl.getVisibility());
    }

    @Test
    public void levelSliderSendsSwitchLevelAndRelease() throws Exception {
        slide("NB", 5, 11);
        // A slide sends the switch, level 5 and the release; a plain press sends the switch and
        // the release without a level.
        assertEquals("NK0002;GM026;NK0005;GM020;GM000;", radio.commands());
        radio.press("NB");
        assertEquals("NK0002;GM026;GM020;GM000;", radio.commands());
    }

    @Test
    public void bandwidthSliderSendsTheModesSteps() throws Exception {
        radio.sendStatus(Radio.status(7_050_000), 2005, "USB");
        // In USB, step 3 of 23 gives RF202, between the switch and release commands.
        slide("BW", 3, 23);
        assertEquals("GM060;RF202;GM020;GM000;", radio.commands());
    }

    @Test
    public void ritSwitchesOnAndOff() throws Exception {
        radio.press("RIT");
        // Each press flips RIT and sends the same three GM commands after it.
        assertEquals("RT1;GM063;GM060;GM000;", radio.commands());
        radio.press("RIT");
        assertEquals("RT0;GM063;GM060;GM000;", radio.commands());
    }
}
