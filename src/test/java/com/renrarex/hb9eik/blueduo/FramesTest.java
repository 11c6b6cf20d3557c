/*
 * Feeds raw frames to the app over a link from Radio.classic() and checks what the screen shows.
 * It covers the spectrum trace and waterfall, every status label, the parser's handling of length
 * nibbles, tags, short, unknown and oversized frames, and updates for each VFO. Status payloads
 * come from Radio.status with single bytes changed, and the inline comments give the meaning each
 * test relies on.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The radio's spectrum and status frames, over the classic link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FramesTest {
    private Radio radio;

    @Before
    public void connect() {
        radio = Radio.classic();
    }

    @Test
    public void spectrumFrameFillsTheTraceAndAddsAWaterfallRow() throws Exception {
        // Every bin is 100 except one peak of 192 in the middle. Each expected trace value equals
        // its byte minus the largest byte: 100 − 192 = −92 and 192 − 192 = 0.
        byte[] spectrum = new byte[1024];
        Arrays.fill(spectrum, (byte) 100);
        spectrum[512] = (byte) 192;
        radio.send(Radio.frame(0, '0', spectrum), Radio.frame(1, '1', Radio.status(14_000_000)));
        // Waiting for the following status frame ensures the spectrum frame before it has been
        // handled.
        radio.awaitLabel(2002, "Frequency: 14,000,000 Hz");
        plot2d plot = radio.app.findViewById(200);
        float[] trace = ReflectionHelpers.getField(plot, "yvalues");
        assertEquals(-92f, trace[0], 0f);
        assertEquals(0f, trace[512], 0f);

        // The plot is drawn before colors is read, since the test expects the new row there only
        // after drawing.
        Radio.draw(plot);
        int[] waterfall = ReflectionHelpers.getField(plot, "colors");
        assertEquals(0xFFFFFFFF, waterfall[512 - 85]);            // far above the mean: white
        assertEquals(0xFF000066, waterfall[0]);                   // 1 dB under the row's mean: dark blue
    }

    @Test
    public void statusFrameSetsEveryLabel() throws Exception {
        byte[] p = Radio.status(14_250_000);
        p[9] = (byte) 0x82;       // LSB
        p[10] = 0x41;             // PTT
        p[11] = 0x43;             // squelch 3
        p[12] = (byte) 0xAB;      // AGC fast, threshold 5
        p[14] = 0x33;             // NR 3
        p[15] = 0x34;             // NB 4
        p[16] = 0x67;             // LSB bandwidth 2300 Hz
        p[20] = 0x53;             // Att step 1, Lp off, AN 1, RIT on
        p[22] = 30;               // volume
        p[28] = '1';              // RIT +500 Hz
        p[29] = '?';
        p[30] = '4';
        radio.sendStatus(p, 2002, "Frequency: 14,250,000 Hz");
        // PTT turns both the frequency label and the top label red.
        assertEquals(Color.RED, radio.background(2002));
        assertEquals(Color.RED, radio.background(2000));
        assertEquals("Rit: 500 Hz ", radio.label(2001));
        assertEquals("Vol 30", radio.label(2004));
        assertEquals("LSB", radio.label(2005));
        assertEquals("BW 2300 Hz", radio.label(2003));
        assertEquals("NR 3", radio.label(2006));
        assertEquals("NB 4", radio.label(2007));
        assertEquals("AN 1", radio.label(2008));
        assertEquals("Att On", radio.label(2009));
        assertEquals("Lp Off", radio.label(2012));
        assertEquals("AGC Fst/5", radio.label(2010));
        assertEquals("Squelch 3", radio.label(2011));
        // One attenuator step with the default reading gives S9+10 at −63 dBm, 10 dB over the S9
        // at −73 dBm that ClassicLinkTest expects without it.
        assertEquals("S9+10\n-63 dBm", radio.label(3001));
    }

    @Test
    public void lengthNibbleAndTagRulesDecideWhatAFrameChanges() throws Exception {
        byte[] p = Radio.status(7_000_000);
        p[9] = (byte) 0x82;
        byte[] raw = Radio.frame(1, '1', p);
        // The frame must still be read after its nibbles lose their tag, as the LSB label shows.
        raw[2] &= 0x0F;                                            // nibbles count without their '0' tag
        raw[3] &= 0x0F;
        radio.send(raw);
        radio.awaitLabel(2005, "LSB");

        p = Radio.status(7_100_000);
        // Without the tag the mode stays LSB, while the S-meter byte in the same frame still
        // applies.
        p[9] = 0x01;                                               // AM, but without the 0x80 tag
        p[21] = (byte) 170;
        radio.sendStatus(p, 2002, "Frequency: 7,100,000 Hz");
        assertEquals("LSB", radio.label(2005));
        assertEquals("S9+20\n-53 dBm", radio.label(3001));

        // A nine-byte payload changes only the frequency; the mode and S-meter keep their last
        // values.
        radio.sendStatus(Arrays.copyOf(Radio.status(7_200_000), 9), 2002, "Frequency: 7,200,000 Hz");  // frequency only
        assertEquals("LSB", radio.label(2005));
        assertEquals("S9+20\n-53 dBm", radio.label(3001));
    }

    @Test
    public void theParserSkipsNoiseUnknownAndOversizedFramesToTheNextGoodOne() throws Exception {
        byte[] unknown = new byte[40];
        Arrays.fill(unknown, (byte) 'A');
        byte[] oversized = {1, '1', '?', '?', '?', '?'};             // 65535 bytes, more than the buffer
        // Noise bytes, two unknown frames and one declaring 65535 bytes all come before the good
        // frame, which must still set the label.
        radio.send(new byte[]{0x55, 0x7F, '1'}, Radio.frame(1, '2', unknown), Radio.frame(0, '1', unknown),
                oversized, Radio.frame(1, '1', Radio.status(10_116_000)));
        radio.awaitLabel(2002, "Frequency: 10,116,000 Hz");
        assertEquals("USB", radio.label(2005));
    }

    @Test
    public void eachFrameUpdatesItsOwnVfoAndTheLabelFollowsTheVfoInUse() throws Exception {
        radio.sendStatus(Radio.status(21_000_000), 2002, "Frequency: 21,000,000 Hz");
        byte[] b = Radio.status(21_300_000);
        b[0] = 0x10;                                                // VFO B, while A is in use
        b[22] = 20;
        radio.sendStatus(b, 2004, "Vol 20");
        // A frame for VFO B while A is in use updates the volume but leaves the frequency label on
        // A.
        assertEquals("Frequency: 21,000,000 Hz", radio.label(2002));
        b[0] = 0x30;                                                // VFO B, now in use
        radio.sendStatus(b, 2002, "Frequency: 21,300,000 Hz");
    }

    @Test
    public void aZeroLevelTurnsItOffAndKeepsItForTheNextSwitchOn() throws Exception {
        byte[] p = Radio.status(3_600_000);
        p[11] = 0x44;
        radio.sendStatus(p, 2011, "Squelch 4");
        p[11] = 0x40;
        p[22] = 0;
        // Squelch 0 shows Off and volume 0 shows MUTE. The SQ press then restores the last level,
        // 4, and MUTE restores the volume of 50.
        radio.sendStatus(p, 2011, "Squelch Off");
        assertEquals("MUTE", radio.label(2004));
        radio.press("SQ", "MUTE");
        assertEquals("SQ0004;GM021;GM020;GM000;VM050;", radio.commands());
    }

    @Test
    public void ritOffsetsAreSignedAndTheSmeterCountsTwelveDbAttenuatorSteps() throws Exception {
        byte[] p = Radio.status(1_910_000);
        p[0] = 0x40;                                                // 12 dB attenuator steps
        p[20] = 0x69;                                               // Att step 2, Lp on, RIT on
        p[21] = (byte) 150;
        p[26] = '?';                                                // F,F,F,9,C: -100 Hz
        p[27] = '?';
        p[28] = '?';
        p[29] = '9';
        p[30] = '<';
        // The offset must come out negative, and the label keeps its trailing space.
        radio.sendStatus(p, 2001, "Rit: -100 Hz ");
        // The expected −49 dBm is 24 dB above −73 dBm, which is two 12 dB steps.
        assertEquals("S9+24\n-49 dBm", radio.label(3001));
    }
}
