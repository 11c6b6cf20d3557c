/*
 * Places a bold TextView on an absolute layout divided into an 80-column, 10-row grid, and reacts
 * to presses on two labels. The label created with the text " ELAD" opens a credits dialog.
 * "Freq." starts frequency entry on the shared MainActivity when getPtt() is at most zero: it
 * swaps the frequency labels, shows the digit buttons and hides the normal ones.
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
import android.widget.TextView;

import java.util.ArrayList;

public class myLabel implements View.OnTouchListener {
    private TextView tw;
    private int width, height, top, left;
    private String name;
    private static int maxcol=80,maxrow=10;
    private MainActivity app;
    private ArrayList<myButton> numeri, normali;

    /**
     * height and width are the size of the whole layout, not of the label; row, col and lng are
     * grid cells.
     */
    myLabel(Context context, AbsoluteLayout w, int height, int width, int id, String name, int row, int col, int lng, int textColor, int color, int gravity, int textSize, MainActivity app, Boolean visible) {
        tw = new TextView(context);
        tw.setId(id);
        tw.setText(name);
        // Font size scales with layout width against an 800-pixel reference: textSize 20 gives 30
        // px on an 800-wide layout and 15 px on a 400-wide one.
        tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 1.5f * width/800);
        tw.setTypeface(null, Typeface.BOLD);
        tw.setTextColor(textColor);
        tw.setGravity(gravity);
        tw.setPadding(2,0,2,0);
        tw.setBackgroundColor(color);
        // Multiplying before dividing keeps integer precision; with width 800, lng 10 and col 5
        // the label is 102 px wide at left 49, one pixel past each side of its cells.
        this.width = width * lng / maxcol + 2;
        this.height = height / maxrow;
        this.left = col * width / maxcol -1;
        this.top = row * height / maxrow;
        w.addView(tw, new AbsoluteLayout.LayoutParams(this.width, this.height, this.left, this.top));
        w.refreshDrawableState();
        this.app = app;
        // onTouch matches on this initial text, so later setText calls do not change what a press
        // does.
        this.name= name;
        this.tw.setOnTouchListener(this);
        if(visible) {
            tw.setVisibility(View.VISIBLE);
        } else {
            tw.setVisibility(View.INVISIBLE);
        }
    }

    public void setVisibility(int mode) {
        tw.setVisibility(mode);
    }

    public void setText(String s) {
        tw.setText(s);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if(name.equals(" ELAD")) {
                DataBox(app, "Credits", "BlueDUO build 45 2026-09-08\nDeveloped by N0CALL for Acme Radio\nwww.acmeradio.example\n");
            }
            if(name.equals("Freq.")) {
                if(app.getPtt()<=0) {
                    app.setNewFreq("");
                    app.getNewFreqLabel().setText("New frequency: ");
                    app.getFreqLabel().setVisibility(View.INVISIBLE);
                    app.getNewFreqLabel().setVisibility(View.VISIBLE);
                    numeri = app.getNumeri();
                    normali = app.getNormali();
                    for (int i = 0; i < numeri.size(); i++) {
                        numeri.get(i).setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < normali.size(); i++) {
                        normali.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
        // Returning false leaves the press unconsumed, so this listener gets no later events of
        // the gesture.
        return false;
    }

    public void DataBox(Context context, String title, String message)
    {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message + "\nPress OK to dismiss.").setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            // Nothing to do; the dialog closes itself
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();

    }
}
