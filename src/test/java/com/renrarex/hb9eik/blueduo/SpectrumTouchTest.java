/*
 * Drives the plot2d view with synthetic touches over a paired classic link and checks its
 * frequency readout, its level fields and the CAT commands sent to the radio. Every test starts
 * tuned to 14,072,000 Hz with one flat spectrum frame received. The helpers turn a spectrum bin
 * into an x pixel and pick the middle of each panel, and Radio.commands drains what the app wrote
 * since the previous call, so each assertion sees only the newest commands.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A finger on the spectrum (upper panel) and waterfall (lower panel), over the classic link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SpectrumTouchTest {
    private Radio radio;
    private plot2d plot;

    @Before
    public void tuneTo14072kHz() throws Exception {
        radio = Radio.classic();
        plot = radio.app.findViewById(200);
        byte[] spectrum = new byte[1024];
        Arrays.fill(spectrum, (byte) 100);
        byte[] marker = Radio.status(14_072_000);
        // This last status frame differs from the first only in volume, 50 becoming 40, so seeing
        // "Vol 40" proves all three frames, the spectrum included, were parsed before any touch.
        marker[22] = 40;
        radio.send(Radio.frame(1, '1', Radio.status(14_072_000)), Radio.frame(0, '0', spectrum), Radio.frame(1, '1', marker));
        radio.awaitLabel(2004, "Vol 40");
    }

    /** The x of a spectrum bin; bin 512 is the tuned frequency, each bin 187.5 Hz. */
    private float bin(int bin) {
        // The 854 bins from 85 to 939 span canvasWidth to the right of twice marginx; bin 528 is
        // 16 × 187.5 = 3000 Hz above 14,072,000, which is the 14,075,000 Hz the tests expect.
        return 2 * plot.marginx + plot.canvasWidth * (bin - 85) / 854f;
    }

    private float spectrumY() {
        return plot.marginy + plot.canvasHeight / 2;
    }

    private float waterfallY() {
        // The waterfall lies one full canvasHeight below the spectrum, so this y is the middle of
        // the lower panel.
        return plot.marginy + plot.canvasHeight * 1.5f;
    }

    @Test
    public void releaseOnTheWaterfallTunesTo500Hz() throws Exception {
        // The readout follows the finger as it moves from bin 600 to bin 528, but only the release
        // writes the CF command.
        Radio.touch(plot, MotionEvent.ACTION_DOWN, bin(600), waterfallY());
        Radio.touch(plot, MotionEvent.ACTION_MOVE, bin(528), waterfallY());
        assertEquals("14,075,000 Hz", ReflectionHelpers.getField(plot, "fr"));
        Radio.touch(plot, MotionEvent.ACTION_UP, bin(528), waterfallY());
        assertEquals("CF00014075000;", radio.commands());
    }

    @Test
    public void tappingTheSpectrumZoomsInAndOut() throws Exception {
        // Once the spectrum is zoomed, bin 528's x on the waterfall tunes only 800 Hz above the
        // centre, not 3000 Hz; the second spectrum tap restores the unzoomed mapping.
        Radio.touch(plot, MotionEvent.ACTION_DOWN, bin(512) - 1, spectrumY());
        Radio.draw(plot);
        Radio.touch(plot, MotionEvent.ACTION_UP, bin(512) - 1, spectrumY());
        assertEquals(-120f, plot.minyz, 0f);
        assertEquals(-40f, plot.maxyz, 0f);
        Radio.tap(plot, bin(528), waterfallY());
        assertEquals("CF00014072800;", radio.commands());

        Radio.tap(plot, bin(512), spectrumY());
        Radio.tap(plot, bin(528), waterfallY());
        assertEquals("CF00014075000;", radio.commands());
    }

    @Test
    public void theLeftMarginOpensTheLevelAndRangeSliders() throws Exception {
        View sl = radio.app.getSl();
        // The slider panel appears only after the main looper runs what the down posted, so the
        // visibility check must wait for idle.
        Radio.touch(plot, MotionEvent.ACTION_DOWN, plot.marginx, spectrumY());
        Radio.idle();
        assertEquals(View.VISIBLE, sl.getVisibility());
        float height = radio.app.getSlider().getHeight();
        Radio.touch(plot, MotionEvent.ACTION_MOVE, plot.marginx, 9.5f * height / 13);
        Radio.touch(plot, MotionEvent.ACTION_UP, plot.marginx, 9.5f * height / 13);
        assertEquals(View.INVISIBLE, sl.getVisibility());
        assertEquals(-140f, plot.miny, 0f);
        assertEquals(20f, plot.maxy, 0f);

        Radio.touch(plot, MotionEvent.ACTION_DOWN, plot.marginx, waterfallY());
        Radio.idle();
        assertEquals(View.VISIBLE, sl.getVisibility());
        Radio.touch(plot, MotionEvent.ACTION_MOVE, plot.marginx, plot.canvasHeight + 3.5f * height / 6);
        Radio.touch(plot, MotionEvent.ACTION_UP, plot.marginx, plot.canvasHeight + 3.5f * height / 6);
        assertEquals(-140f, plot.miny, 0f);
        assertEquals(-20f, plot.maxy, 0f);

        Radio.touch(plot, MotionEvent.ACTION_DOWN, plot.marginx, spectrumY());
        // None of these margin drags writes a CAT command.
        Radio.touch(plot, MotionEvent.ACTION_MOVE, plot.marginx, -height);
        Radio.touch(plot, MotionEvent.ACTION_UP, plot.marginx, -height);
        assertEquals(20f, plot.miny, 0f);
        assertEquals("", radio.commands());
    }
}
