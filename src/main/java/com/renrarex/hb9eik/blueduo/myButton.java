/*
 * Places one square Android button on an absolute grid of 15 columns by 8 rows and turns touches
 * on it into CAT command strings written to the app's output stream. onTouch picks a handler by
 * the button's label. Press handlers for level controls send a command, some flip bits or
 * characters in the state array from MainActivity, then place the shared slider view near the
 * button and hand the button's touch events to the slider; most matching release handlers send
 * closing commands, hide the slider and restore this object as listener. Keypad labels build a
 * frequency string held in MainActivity, which the MHz, KHz or Hz key scales, parses and applies
 * before disableNumbers swaps the keypad back for the normal buttons. Every command goes through
 * sendCmd, which skips a command equal to the one sent just before by any button.
 */
package com.renrarex.hb9eik.blueduo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class myButton implements View.OnTouchListener{
    /**
     * Grid size used to turn row and column into pixels; being static, every button shares one
     * grid.
     */
    private static int maxcol = 15;
    private static int maxrow = 8;
    private Button bt;
    private int height;
    private int left;
    private int resultSettings;
    private String name;
    private int top;
    private int width;
    private int textSize;
    /**
     * Owner of the shared state the handlers read and write: levels, frequency entry string and
     * labels, state array, slider, band list and output stream.
     */
    private MainActivity app;
    private plot slider = null;
    /**
     * Keypad and normal button lists, fetched from the app each time disableNumbers runs.
     */
    private ArrayList<myButton> normali;
    private ArrayList<myButton> numeri;

    /**
     * One copy for all buttons, so the repeat check in sendCmd compares against whatever any
     * button sent last.
     */
    private static String lastSentCatCmd = "";

    /**
     * Builds the button and adds it to the given layout at the cell for row and col; id and name
     * become the view id and label, and name later selects the touch handler.
     */
    myButton(Context context, AbsoluteLayout absoluteLayout, int screenHeight, int screenWidth, int id, String name, int row, int col, int textColor, MainActivity app, boolean clickable) {
        bt = new Button(context);
        bt.setBackgroundResource(R.drawable.bg_square);
        bt.setVisibility(Button.VISIBLE);

        bt.setId(id);
        bt.setText(name);

        // Each cell is the screen divided by the grid and shrunk to 95% to leave a gap; the
        // integer division comes first, e.g. width 800 gives 800/15 = 53, then 50 px, and col 3
        // gives left = 800*3/15 = 160.
        width = (int) (screenWidth / maxcol * 0.95);
        height = (int) (screenHeight / maxrow * 0.95);
        left = screenWidth * col / maxcol;
        top = screenHeight * row / maxrow;

        bt.setPadding(0, 0, 0, 0);
        bt.setIncludeFontPadding(false);
        // Text scales with screen width: 14 px at 800 px wide, 21 px at 1200.
        textSize = (screenWidth * 14) / 800;
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        bt.setTypeface(null, Typeface.BOLD);

        bt.setTextColor(textColor);

        this.app = app;
        this.name = name;

        absoluteLayout.addView(bt, new AbsoluteLayout.LayoutParams(width, height, left, top));
        absoluteLayout.refreshDrawableState();

        bt.setOnTouchListener(this);

        // An INVISIBLE button keeps its place in the layout but gets no touches until set VISIBLE,
        // which is how disableNumbers swaps the keypad and normal sets.
        if (clickable) {
            bt.setVisibility(Button.VISIBLE);
        } else {
            bt.setVisibility(Button.INVISIBLE);
        }
    }

    public void setVisibility(int i) {
        bt.setVisibility(i);
    }

    public Button getBt() {
        return bt;
    }

    public MainActivity getApp() {
        return app;
    }

    /**
     * Runs in two passes over the label: ACTION_UP calls the release handler of the slider
     * buttons, then only ACTION_DOWN goes on to the press handlers. Every path returns false, so
     * the event is not consumed here.
     */
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            // Only nine labels have release handlers; any other label ignores ACTION_UP.
            case MotionEvent.ACTION_UP:
                /* Which button was released */
                if (name.equals("NB")) {
                    this.NBup();
                    break;
                } else if (name.equals("NR")) {
                    this.NRup();
                    break;
                } else if (name.equals("AN")) {
                    this.ANup();
                    break;
                } else if (name.equals("AGC")) {
                    this.AGCup();
                    break;
                } else if (name.equals("MGC")) {
                    this.MGCup();
                    break;
                } else if (name.equals("Thr")) {
                    this.Thrup();
                    break;
                } else if (name.equals("RIT")) {
                    this.RITup();
                    break;
                } else if (name.equals("SQ")) {
                    this.SQup();
                    break;
                } else if (name.equals("BW")) {
                    this.BWup();
                }
                break;
            default:
                break;
        }

        // MOVE, CANCEL and UP all stop here; UP was already handled above.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        if (name.equals("NB")) {
            this.NBdown();
            return false;
        }
        if (name.equals("NR")) {
            this.NRdown();
            return false;
        }
        if (name.equals("AN")) {
            this.ANdown();
            return false;
        }
        if (name.equals("AGC")) {
            this.AGCdown();
            return false;
        }
        if (name.equals("MGC")) {
            this.MGCdown();
            return false;
        }
        if (name.equals("Thr")) {
            this.Thrdown();
            return false;
        }
        if (name.equals("RIT")) {
            this.RITdown();
            return false;
        }
        if (name.equals("SQ")) {
            this.SQdown();
            return false;
        }
        if (name.equals("BW")) {
            this.BWdown();
            return false;
        }
        if (name.equals("MUTE")) {
            this.MUTEdown();
            return false;
        }
        if (name.equals("CW-")) {
            this.CWMdown();
            return false;
        }
        if (name.equals("CW+")) {
            this.CWPdown();
            return false;
        }
        if (name.equals("LSB")) {
            this.LSBdown();
            return false;
        }
        if (name.equals("USB")) {
            this.USBdown();
            return false;
        }
        if (name.equals("AM")) {
            this.AMdown();
            return false;
        }
        if (name.equals("FM")) {
            this.FMdown();
            return false;
        }
        if (name.equals("PTT")) {
            this.PTTdown();
            return false;
        }
        if (name.equals("TUNE")) {
            this.TUNEdown();
            return false;
        }
        // Band keys pass their own label, which BANDset looks up in the app's band list.
        if (name.equals("160m")) {
            this.BANDset("160m");
            return false;
        }
        if (name.equals("80m")) {
            this.BANDset("80m");
            return false;
        }
        if (name.equals("40m")) {
            this.BANDset("40m");
            return false;
        }
        if (name.equals("30m")) {
            this.BANDset("30m");
            return false;
        }
        if (name.equals("20m")) {
            this.BANDset("20m");
            return false;
        }
        if (name.equals("17m")) {
            this.BANDset("17m");
            return false;
        }
        if (name.equals("15m")) {
            this.BANDset("15m");
            return false;
        }
        if (name.equals("12m")) {
            this.BANDset("12m");
            return false;
        }
        if (name.equals("10m")) {
            this.BANDset("10m");
            return false;
        }
        if (name.equals("6m")) {
            this.BANDset("6m");
            return false;
        }
        if (name.equals("2m")) {
            this.BANDset("2m");
            return false;
        }
        if (name.equals("Att")) {
            this.AttDown();
            return false;
        }
        if (name.equals("LP")) {
            this.LpDown();
            return false;
        }
        // The label is redrawn through the app's format, or left blank once no digits remain;
        // BigInteger lets long digit strings format without int overflow.
        if (name.equals("Del")) {
            /* Delete last char from new freq */
            if (app.getNewFreq().length() > 0) {
                app.setNewFreq(app.getNewFreq().substring(0, app.getNewFreq().length() - 1));
                app.getNewFreqLabel().setText("New Frequency: " + (app.getNewFreq().length() > 0 ? app.getFreqFormat().format(new BigInteger(app.getNewFreq())) : ""));
            }
            return false;
        }
        // Drops the entry and restores the normal buttons without changing the frequency.
        if (name.equals("Abort")) {
            this.disableNumbers();
            return false;
        }
        // Digits append to the entry string; pressing 7, 0, 7, 4 gives "7074", shown through the
        // app's frequency format.
        if (name.equals("1") || name.equals("2")
                || name.equals("3") || name.equals("4")
                || name.equals("5") || name.equals("6")
                || name.equals("7") || name.equals("8")
                || name.equals("9") || name.equals("0")) {
            app.setNewFreq(app.getNewFreq() + name);
            app.getNewFreqLabel().setText("New Frequency: " + app.getFreqFormat().format(new BigInteger(app.getNewFreq())));
            return false;
        }
        // Appends six zeros, so "14" becomes 14000000 Hz. Above 60000000 the to2m commands go out
        // first; moving from above that limit to below it sends from2m. A value past the int
        // range, such as "3000" MHz, throws NumberFormatException and is ignored, but the keypad
        // still closes.
        if (name.equals("MHz")) {
            try {
                int f = Integer.parseInt(app.getNewFreq() + "000000");
                if (f > 60000000) {
                    this.to2m();
                } else {
                    if (app.getFreq() > 60000000) {
                        this.from2m();
                    }
                }
                app.setFreq(f, null, null);
            } catch (NumberFormatException n) {
            }
            this.disableNumbers();
            return false;
        }
        // Appends three zeros, so "7074" becomes 7074000 Hz, with the same range checks as MHz.
        if (name.equals("KHz")) {
            try {
                int f = Integer.parseInt(app.getNewFreq() + "000");
                if (f > 60000000) {
                    this.to2m();
                } else {
                    if (app.getFreq() > 60000000) {
                        this.from2m();
                    }
                }
                app.setFreq(f, null, null);
            } catch (NumberFormatException n) {
            }
            this.disableNumbers();
            return false;
        }
        // Parses the digits as typed, with the same range checks and error handling.
        if (name.equals("Hz")) {
            try {
                int f = Integer.parseInt(app.getNewFreq());
                if (f > 60000000) {
                    this.to2m();
                } else {
                    if (app.getFreq() > 60000000) {
                        this.from2m();
                    }
                }
                app.setFreq(f, null, null);
            } catch (NumberFormatException n) {
            }
            this.disableNumbers();
            return false;
        }

        return false;
    }

    /**
     * Ends frequency entry: shows the current-frequency label in place of the entry label, clears
     * the entry string and swaps the keypad buttons for the normal ones. Abort and each unit key
     * call it whether or not parsing succeeded.
     */
    public void disableNumbers() {
        app.getNewFreqLabel().setVisibility(TextView.INVISIBLE);
        app.getFreqLabel().setVisibility(TextView.VISIBLE);
        numeri = app.getNumeri();
        normali = app.getNormali();
        app.setNewFreq("");
        for (int i = 0; i < numeri.size(); i++) {
            myButton b = numeri.get(i);
            b.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < normali.size(); i++) {
            myButton b = normali.get(i);
            b.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display an alert box with supplied title and message.
     *
     * @param title   of the alert box
     * @param message contents of the alert box
     */
    public void AlertBox(Context ctx, String title, String message) {
        // The OK listener does nothing itself; the dialog closes because a positive button
        // dismisses it by default.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message + "\n"
                        + "Press OK to dismiss.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .show();
    }

    /**
     * Handles the motion for the Noise Blanker.
     */
    void NBdown() {

        // A positive level sends 000; zero or a negative level sends its magnitude in three
        // digits, e.g. -5 gives NK0005;. GM026; goes out in the same write.
        int cat = app.getNb();
        String catCmd = "";
        if (cat > 0) {
            catCmd = "NK0000;";
        } else {
            catCmd = "NK0" + String.format("%03d", -cat) + ";";
        }
        catCmd += "GM026;";
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        // Flips the state byte between '0' and '2'; any value other than '0' becomes '0'.
        if (stato[21] == '0') {
            stato[21] = '2';
        } else {
            stato[21] = '0';
        }

        // The slider is 4/15 of the screen wide, 1/8 high and placed at 3/4 of the screen height.
        // It shifts left by the level's share of 11 steps: screen 800, left 160, width 50 and
        // level 5 give 160 + 25 - 5*213/11 = 89. Values below 5 are raised to 5.
        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 11;
        if (sliderLeft < 5) {
            sliderLeft = 5;
        }
        int sliderTop = app.getScreenHeight() * 12 / 16;


        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        // Hands the slider the level magnitude, 10, this button and a printf-style command
        // template; after the listener swap, the button's later touch events go to the slider
        // instead of onTouch.
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 10, this, "NK0%03d;", 0, null);
        this.bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles onMotion of the NB button.
     */
    void NBup() {

        // Sent as two writes, so sendCmd's repeat check compares each one on its own.
        sendCmd("GM020;");
        sendCmd("GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();

        this.bt.setOnTouchListener(this);

        this.bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the Noise Reducer.
     */
    void NRdown() {
        // Same pattern as NBdown, with NC commands, GM025; and a state byte that flips between '0'
        // and '1'.
        int cat = app.getNr();

        String catCmd = "";
        if (cat > 0) {
            catCmd = "NC0000;";
        } else {
            catCmd = "NC0" + String.format("%03d", -cat) + ";";
        }
        catCmd += "GM025;";
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        if (stato[20] == '0') {
            stato[20] = '1';
        } else {
            stato[20] = '0';
        }

        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 11;
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 10, this, "NC0%03d;", 0, null);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles onMotion of the NR button.
     */
    void NRup() {

        sendCmd("GM020;");
        sendCmd("GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();

        this.bt.setOnTouchListener(this);
        bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the AN button.
     */
    void ANdown() {
        // Same pattern as NBdown, with NO commands and GM027;.
        int cat = app.getAn();

        String catCmd = "";
        if (cat > 0) {
            catCmd = "NO0000;";
        } else {
            catCmd = "NO0" + String.format("%03d", -cat) + ";";
        }
        catCmd += "GM027;";
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        // Byte 26 is a bit field shared with RIT (1), LP (8) and Att (16); AN uses the bits of
        // value 2 and 4: if neither is set 2 is set, otherwise both are cleared.
        if ((stato[26] & 6) == 0) {
            stato[26] |= 2;
        } else {
            stato[26] &= ~6;
        }

        // Narrower slider, 1/15 of the screen, with offset divisor 3 and 2 passed to NewData.
        int sliderWidth = app.getScreenWidth() / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 3;
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();

        app.getSlider().NewData(((cat > 0) ? cat : -cat), 2, this, "NO0%03d;", 0, null);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles onMotion of the AN button.
     */
    void ANup() {
        // Both closing commands go in one write here, so the repeat check compares the joined
        // string.
        sendCmd("GM020;GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();

        this.bt.setOnTouchListener(this);

        bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the AGC.
     */
    void AGCdown() {
        // Sends GC0; and clears the state bit of value 4 in byte 18 that MGCdown sets, so the two
        // buttons share one flag.
        int cat = app.getAgc();
        String catCmd = "GC0;GM023;";
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        stato[18] &= ~(1 << 2);

        int sliderWidth = app.getScreenWidth() * 2 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 4;
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        // Labels for the three slider positions, passed with -1 in NewData's fifth argument
        // instead of 0.
        String[] texts = {"Slo", "Med", "Fst"};
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 3, this, "GS0%03d;", -1, texts);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles onMotion of the AGC button.
     */
    void AGCup() {
        sendCmd("GM020;GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();

        this.bt.setOnTouchListener(this);
        bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the Manual Gain.
     */
    void MGCdown() {

        // Sends GC1; and sets the byte 18 bit that AGCdown clears.
        int cat = app.getMgc();

        String catCmd = "GC1;GM024;";
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        stato[18] |= (1 << 2);

        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 11;
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 10, this, "GS1%03d;", 0, null);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles onMotion of the MGC button.
     */
    void MGCup() {
        sendCmd("GM020;GM000;");
        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();
        this.bt.setOnTouchListener(this);
        bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the Threshold.
     */
    void Thrdown() {
        // Sends GC0;GM028; without touching the state array; the slider uses a two-digit TH
        // template.
        int cat = app.getThr();

        String catCmd = "GC0;GM028;";
        sendCmd(catCmd);

        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 11;
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 10, this, "TH%02d;", 0, null);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();
    }


    /**
     * Handles onMotion of the Thr button.
     */
    void Thrup() {
        sendCmd("GM020;GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        app.getSl().refreshDrawableState();
        bt.refreshDrawableState();
    }

    /**
     * Handles the motion for the RIT.
     */
    void RITdown() {
        // Toggles the app's RIT value between 0 and 1, sends the matching RT command with GM063;
        // and shows no slider.
        String catCmd;

        if (app.getRit() > 0) {
            catCmd = "RT0;";
            app.setRit(0);
        } else {
            catCmd = "RT1;";
            app.setRit(1);
        }

        catCmd += "GM063;";
        sendCmd(catCmd);

        byte[] stato = app.getMyState();

        // The bit of value 1 in byte 26 is flipped on its own, apart from the app's RIT value;
        // clearing it zeroes bytes 32 to 36, setting it writes a fixed pattern there.
        if ((stato[26] & 1) == 1) {
            stato[26] &= ~1;
            stato[32] = '0';
            stato[33] = '0';
            stato[34] = '0';
            stato[35] = '0';
            stato[36] = '0';
        } else {
            stato[26] |= 1;
            stato[32] = '0';
            stato[33] = '0';
            stato[34] = '3';
            stato[35] = '>';
            stato[36] = '8';
        }

    }

    /**
     * Handles onMotion of the RIT button.
     */
    void RITup() {
        // Closes with GM060; instead of GM020;; no slider to hide, since RITdown never shows one.
        sendCmd("GM060;");
        sendCmd("GM000;");
    }

    /**
     * Handles the motion for the Squelch.
     */
    void SQdown() {
        // Builds the SQ command by the same sign rule as NBdown, but sends it only after the
        // slider is set up, with GM021; appended.
        int cat = app.getSq();

        String catCmd = "";
        if (cat > 0) {
            catCmd = "SQ0000;";
        } else {
            catCmd = "SQ0" + String.format("%03d", -cat) + ";";
        }

        /* Update button positve state */
        byte[] stato = app.getMyState();
        // Flips the state byte between '@' and 'E'; any other value becomes '@'.
        if (stato[17] == '@') {
            stato[17] = 'E';
        } else {
            stato[17] = '@';
        }
        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - ((cat > 0) ? cat : -cat) * sliderWidth / 11;
        int sliderTop = app.getScreenHeight() * 12 / 16;


        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        app.getSlider().NewData(((cat > 0) ? cat : -cat), 10, this, "SQ0%03d;", 0, null);
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();

        catCmd += "GM021;";
        sendCmd(catCmd);

    }

    /**
     * Handles onMotion of the SQ button.
     */
    void SQup() {

        sendCmd("GM020;");
        sendCmd("GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        this.bt.setOnTouchListener(this);
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles the motion for the Bandwidth.
     */
    void BWdown() {

        // Reads the current bandwidth step and the top step bwl; the offset is the step's share of
        // bwl+1 positions, multiplied before dividing: slider width 213, step 3 and bwl 7 give
        // 213*3/8 = 79.
        int cat = app.getBw();
        int bwl = app.getBwl();
        int bws = app.getBws();

        int sliderWidth = app.getScreenWidth() * 4 / 15;
        int sliderHeight = app.getScreenHeight() / 8;
        int sliderLeft = left + width / 2 - sliderWidth * cat / (1 + bwl);
        int sliderTop = app.getScreenHeight() * 12 / 16;

        app.getSl().setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        sliderWidth,
                        sliderHeight,
                        sliderLeft,
                        sliderTop
                ));

        app.getSl().setVisibility(View.VISIBLE);
        app.getSl().bringToFront();
        // The mode picks the RF template and labels; modes 4 and 6 share one list and pass 6, the
        // others pass -1. Modes outside 1 to 6 leave the slider's data unchanged.
        int mod = app.getMod();
        String texts0[] = {"2.5", "3.0", "3.5", "4.0", "4.5", "5.0", "5.5", "6.0"};
        // Labels only on even steps; odd steps are blank.
        String texts1[] = {"1.6", "", "1.8", "", "2.0", "", "2.2", "", "2.4", "", "2.6", "", "2.8", "", "3.0", "", "4.0", "", "6.0", "", "D6", ""};
        String texts3[] = {"&4", "&3", "&2", "&1", ".1", ".3", ".5", "1.0", "1.5", "2.6"};
        String texts4[] = {"Narrow", "Wide", "Data"};
        switch (mod) {
            case 1:
                app.getSlider().NewData(cat, bwl, this, "RF5%02d;", -1, texts0);
                break;
            case 2:
                app.getSlider().NewData(cat, bwl, this, "RF1%02d;", -1, texts1);
                break;
            case 3:
                app.getSlider().NewData(cat, bwl, this, "RF2%02d;", -1, texts1);
                break;
            case 4:
                app.getSlider().NewData(cat, bwl, this, "RF3%02d;", 6, texts3);
                break;
            case 5:
                app.getSlider().NewData(cat, bwl, this, "RF4%02d;", -1, texts4);
                break;
            case 6:
                app.getSlider().NewData(cat, bwl, this, "RF3%02d;", 6, texts3);
                break;
            default:
                break;
        }
        bt.setOnTouchListener(app.getSlider());
        app.getSl().refreshDrawableState();


        // Sent after the slider is ready; BWup later closes with GM020;GM000;.
        sendCmd("GM060;");

    }

    /**
     * Handles onMotion of the BW button.
     */
    void BWup() {

        sendCmd("GM020;GM000;");

        app.getSl().setVisibility(View.INVISIBLE);
        this.bt.setOnTouchListener(this);
        app.getSl().refreshDrawableState();
    }

    /**
     * Handles the motion for MUTE.
     */
    void MUTEdown() {

        // Same sign rule as NBdown for the volume: positive sends VM000;, otherwise the magnitude,
        // e.g. -40 gives VM040;.
        String catCmd;
        int cat = app.getVolume();
        if (cat > 0) {
            catCmd = "VM000;";
        } else {
            catCmd = "VM" + String.format("%03d", -cat) + ";";
        }
        sendCmd(catCmd);

        /* Update button positve state */
        byte[] stato = app.getMyState();
        // Toggles the bit of value 8 in byte 16 (0xf7 clears only that bit) and writes one of two
        // fixed values into byte 28.
        if ((stato[16] & 8) == 8) {
            stato[16] &= 0xf7;
            stato[28] = (byte) 0x80;
        } else {
            stato[16] |= 8;
            stato[28] = (byte) 0xb2;
        }
    }

    /**
     * Handles the motion for Attenuator.
     */
    void AttDown() {
        // Sends AT0; when getAtt is positive, else AT1;, and flips the bit of value 16 in byte 26.
        sendCmd((app.getAtt() > 0) ? "AT0;" : "AT1;");

        /* Update button positve state */
        byte[] stato = app.getMyState();
        if ((stato[26] & 16) == 16) {
            stato[26] &= ~16;
        } else {
            stato[26] |= 16;
        }
    }

    /**
     * Handles the motion for High power/Low Power.
     */
    void LpDown() {
        // Sends LP0; when getLp is positive, else LP1;, and flips the bit of value 8 in byte 26.
        sendCmd((app.getLp() > 0) ? "LP0;" : "LP1;");

        /* Update button positve state */
        byte[] stato = app.getMyState();
        if ((stato[26] & 8) == 8) {
            stato[26] &= ~8;
        } else {
            stato[26] |= 8;
        }
    }


    /**
     * Handles the motion for CW-.
     */
    void CWMdown() {
        // Each mode key sends its MD command and writes a whole fixed byte to index 15; all six of
        // these bytes have the bit of value 64 clear, so a mode change also clears the flag
        // TUNEdown sets there.
        sendCmd("MD7;");
        app.getMyState()[15] = (byte) 0x86;
    }

    /**
     * Handles the motion for CW+.
     */
    void CWPdown() {
        sendCmd("MD3;");
        app.getMyState()[15] = (byte) 0x84;
    }

    /**
     * Handles the motion for LSB.
     */
    void LSBdown() {
        sendCmd("MD1;");
        app.getMyState()[15] = (byte) 0x82;
    }

    /**
     * Handles the motion for USB.
     */
    void USBdown() {
        sendCmd("MD2;");
        app.getMyState()[15] = (byte) 0x83;
    }

    /**
     * Handles the motion for AM.
     */
    void AMdown() {
        sendCmd("MD5;");
        app.getMyState()[15] = (byte) 0x81;
    }

    /**
     * Handles the motion for FM.
     */
    void FMdown() {
        sendCmd("MD4;");
        app.getMyState()[15] = (byte) 0x85;
    }

    /**
     * Handles the motion for PTT.
     */
    void PTTdown() {
        // Sends RX; while the app reports PTT or tune above zero, else TX0;.
        if (app.getPtt() > 0 || app.getTune() > 0) {
            sendCmd("RX;");
        } else {
            sendCmd("TX0;");
        }

        // Two flags track transmit: the byte 15 bit of value 64 that TUNEdown sets and the byte 16
        // bit of value 1 that PTTdown sets. With both clear PTT sets its flag; if either is set,
        // both are cleared.
        byte[] stato = app.getMyState();
        /* TX in progress? */
        if ((stato[15] & (1 << 6)) != (1 << 6) && (stato[16] & 1) != 1) {
            stato[16] |= (1 << 0);
        } else {
            stato[16] &= ~(1 << 0);
            stato[15] &= ~(1 << 6);
        }
    }

    /**
     * Handles the motion for TUNE.
     */
    void TUNEdown() {
        // Mirrors PTTdown with TX2; and sets the byte 15 flag instead of the byte 16 one.
        if (app.getTune() > 0 || app.getPtt() > 0) {
            sendCmd("RX;");
        } else {
            sendCmd("TX2;");
        }

        byte[] stato = app.getMyState();
        /* TX in progress? */
        if ((stato[15] & (1 << 6)) != (1 << 6) && (stato[16] & 1) != 1) {
            stato[15] |= (1 << 6);
        } else {
            stato[16] &= ~(1 << 0);
            stato[15] &= ~(1 << 6);
        }
    }


    /**
     * Sent before switching to a frequency above 60000000 Hz; from2m sends the reverse pair when
     * leaving that range from the keypad.
     */
    void to2m() {
        sendCmd("TT1;LP0;");
    }

    void from2m() {
        sendCmd("TT0;LP1;");
    }

    /**
     * Finds the first band whose name equals the label; with no match nothing is sent. For 2m the
     * to2m commands go out before setFreq, which receives the band and this button.
     */
    void BANDset(String band2set) {

        List<band> bands = app.getBands();
        band match = null;
        int j;
        for (j = 0; j < bands.size(); j++) {
            band b = bands.get(j);
            if (band2set.equals(b.getName())) {
                match = b;
            }
            if (match != null) {
                break;
            }
        }
        if (match != null) {
            if (band2set.equals("2m")) {
                this.to2m();
            }
            app.setFreq(match.getFreq(), match, this);
        }
    }

    /* Sends a CAT command, skipping it when it repeats the last one sent */
    void sendCmd(String catCmd) {
        // The value is recorded before the stream check, so a command issued while there is no
        // stream still counts as the last one sent.
        try {
            if(catCmd != null && catCmd.equals(lastSentCatCmd)) {
                return;
            }
            lastSentCatCmd = catCmd;
            OutputStream out = app.getOutStream();
            // With no stream the command is not written and no error is shown.
            if (out != null) {
                out.write(catCmd.getBytes());
                out.flush();
            }
        } catch (IOException e) {
            // Write failures are shown in a dialog with the command and the exception text instead
            // of being thrown to the touch handler.
            AlertBox(app, "Error", "Serial cat send error" + "\n" + catCmd + "\n" + e.toString());
        }
    }
}
