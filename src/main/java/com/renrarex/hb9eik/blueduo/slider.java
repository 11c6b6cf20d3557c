/*
 * Draws a scale of d steps with a red marker at step s and lets the user drag that marker. The
 * last NewData overload called picks one of two modes. Mode 1 is a horizontal scale tied to a
 * myButton: dragging sends a formatted command for step s plus f. Mode 0 is a vertical scale tied
 * to a plot2d: dragging sets its level or delta to sign*s plus offset. On release the event goes
 * back to the button or plot.
 */
package com.renrarex.hb9eik.blueduo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class slider extends View implements View.OnTouchListener {
    private Paint paint;
    private int s,d,height,width,f,top,offset,mode,sign;
    private myButton bt;
    private plot2d pl;
    private String send, label[];

    public slider(Context context, int h, int w) {
        super(context);
        this.height = h;
        this.width = w;
        s = 0;
        d = 0;
        f=0;
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured sizes replace the h and w given to the constructor, so drawing and touch
        // mapping use the laid-out size.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(1f);
        canvas.drawARGB(255, 0, 0, 0);
        paint.setColor(Color.argb(255,0,0,133));
        for (int y = 0; y < height; y++) {
            canvas.drawLine(0, y, width, y, paint);
        }
        if(mode==1) {
            // Ticks sit at x*width/(d+1) for x from 0 to d+1; with width 500 and d 4 they fall at
            // 0, 100, ..., 500, and only the d inner ones get labels.
            for (int x = 0; x < d + 2; x++) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(12);
                paint.setColor(Color.YELLOW);
                canvas.drawLine(0, 0, 0, height - 1, paint);
                canvas.drawLine(width - 1, 0, width - 1, height - 1, paint);
                if (x == 0 || x == d + 1) {
                    canvas.drawLine(x * width / (d + 1), 0, x * width / (d + 1), height / 2, paint);
                } else {
                    canvas.drawLine(x * width / (d + 1), 0, x * width / (d + 1), (height / 2) + 4, paint);
                    String txt = Integer.toString(sign*x + offset);
                    // A label array replaces the number and needs at least d entries, since entry
                    // x-1 labels tick x.
                    if(label!=null) {
                        txt=label[x-1];
                    }
                    canvas.drawText(txt, x * width / (d + 1), (height / 2) + 16, paint);
                }
            }
            canvas.drawLine(0, (height / 2) - 1, width, (height / 2) - 1, paint);
            canvas.drawLine(0, 0, width, 0, paint);
            canvas.drawLine(0, height - 1, width, height - 1, paint);
            canvas.drawLine(width - 1, 0, width - 1, (height / 2) - 1, paint);
            if (s > 0) {
                paint.setColor(Color.RED);
                canvas.drawLine(s * width / (d + 1), 0, s * width / (d + 1), height - 1, paint);
            }
        } else { // plot2d
            for (int x = 0; x < d + 2; x++) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(12);
                paint.setColor(Color.YELLOW);
                canvas.drawLine(1, 0, 1, height - 1, paint);
                canvas.drawLine(width - 1, 0, width - 1, height - 1, paint);
                if (x == 0 || x == d + 1) {
                    canvas.drawLine(1, x * height / (d + 1), width, x * height / (d + 1), paint);
                } else {
                    canvas.drawLine(width/2, x * height / (d + 1), width, x * height / (d + 1), paint);
                    String txt = Integer.toString(sign*x + offset);
                    if(label!=null) {
                        txt=label[x-1];
                    }
                    canvas.drawText(txt, width/4, x * height / (d + 1) , paint);
                }
                canvas.drawLine(width/2-1, 0, width/2-1, height, paint);
                canvas.drawLine(1, 0, width, 0, paint);
                canvas.drawLine(1, height - 1, width, height - 1, paint);
                canvas.drawLine(width - 1, 0, width - 1, (height / 2) - 1, paint);
                if (s > 0) {
                    paint.setColor(Color.RED);
                    canvas.drawLine(width/2, s * height / (d + 1), width, s * height / (d + 1), paint);
                }
            }
        }
    }

    /**
     * f is added to the step before formatting send, and a null send moves the marker without
     * sending; sign resets to 1 but offset and top keep earlier values.
     */
    public void NewData(int s, int d, myButton bt, String send,int h, String lab[]) {
        this.s = s;
        this.d = d;
        this.f = h;
        this.bt=bt;
        this.pl=null;
        this.label=lab;
        this.send=send;
        mode=1;
        sign=1;
        invalidate();
    }

    /**
     * sign and off map step s to the plot value, and top is subtracted from touch y.
     */
    public void NewData(int s, int d, plot2d p, String send, int l, int sign, int off, int top) {
        this.s = s;
        this.d = d;
        this.bt=null;
        this.pl=p;
        this.label=null;
        this.send=send;
        mode=0;
        this.sign=sign;
        offset=off;
        this.top=top;
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x, y;
        int s = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down event makes the later move and up events of the gesture
                // arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if(mode==1) {
                    // Adding the button's left edge and subtracting the slider's moves x into
                    // slider coordinates; with slider width 500 and d 4, x 260 gives step 2.
                    x = event.getX() - bt.getApp().getSl().getLeft() + bt.getBt().getLeft();
                    s = (int) (x * (d + 1) / bt.getApp().getSl().getWidth());
                    // Only a finger above the button's top edge and inside steps 1..d is accepted;
                    // otherwise the previous step stands and nothing is sent.
                    if (event.getY() < 0 && s > 0 && s < d + 1) {
                        this.s = s;
                        if (send != null) bt.sendCmd(String.format(send, s + f));
                        invalidate();
                    }
                } else {
                    y = event.getY() - top;
                    // Vertical position in d+1 steps, kept to the labelled steps 1..d. plot2d
                    // receives sign*s+offset.
                    s = (int)(y * (d + 1) / height);
                    s = Math.max(1, Math.min(d, s));
                    this.s=s;
                    // With height 300 and d 5, y 130 gives step 2; with sign -1 and offset 10 the
                    // plot receives 8. Other send strings only redraw.
                    if(send.equals("level")) pl.level(sign*s+offset);
                    if(send.equals("delta")) pl.delta(sign*s+offset);
                    pl.invalidate();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The release goes to the button or plot, and then that object is set again as the
                // touch listener of its own view.
                if(bt!=null) {
                    event.setAction(MotionEvent.ACTION_UP);
                    bt.onTouch(bt.getApp().getSl(), event);
                    bt.getBt().setOnTouchListener(bt);
                    return false;
                } else if (pl!=null) {
                    event.setAction(MotionEvent.ACTION_UP);
                    pl.onTouch(pl, event);
                    pl.setOnTouchListener(pl);
                    return false;
                }
                return true;
        }
        return true;
    }
}
