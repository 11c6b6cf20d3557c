/*
 * Draws a two-bar meter over the top half of the view, on a yellow scale of twelve divisions with
 * a border. A green bar grows from the left edge by s twelfths of the width, and a red bar starts
 * at three quarters of the width. NewData stores both values and requests a redraw.
 */
package com.renrarex.hb9eik.blueduo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class plot extends View {
    private Paint paint;
    private int s,d,height,width;

    public plot(Context context, int h, int w){
        super(context);
        this.height=h;
        this.width=w;
        s=0;
        d=0;
        paint=new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStrokeWidth(1f);
        canvas.drawARGB(255,0,0,0);
        // Every pixel row of the top half is painted grey, then green and red over it, so both
        // bars fill the top half.
        for(int y=0;y<height/2;y++) {
            paint.setColor(Color.argb(255,133,133,133));
            canvas.drawLine(0,y,width,y,paint);
            paint.setColor(Color.GREEN);
            canvas.drawLine(0,y,s*(width)/12,y,paint);
            paint.setColor(Color.RED);
            // Clamping the field itself caps the red bar at 60*width/240, a quarter of the width,
            // so it ends at the right edge.
            if(d>60) d=60;
            canvas.drawLine(3*width/4,y,3*width/4+d*(width)/240,y,paint);
        }
        for(int x=0;x<12;x++) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12);
            paint.setColor(Color.YELLOW);
            // Odd divisions get longer ticks and a label: 1, 3, 5, 7, 9, then +40 at division 11.
            if(x%2==1) {
                canvas.drawLine(x * width / 12, 0, x * width / 12, (height / 2) + 4, paint);
                String txt="+";
                if(x<=9) {
                    txt = Integer.toString(x);
                } else {
                    txt+=Integer.toString(20*(x-9));
                }
                canvas.drawText(txt, x * width / 12, (height / 2) + 16, paint);
            } else {
                canvas.drawLine(x * width / 12, 0, x * width / 12, height / 2, paint);
            }
        }
        canvas.drawLine(0,0,width,0,paint);
        canvas.drawLine(0,(height/2)-1,width,(height/2)-1,paint);
        canvas.drawLine(width-1,0,width-1,(height/2)-1,paint);
    }

    public void NewData(int s, int d) {
        this.s=s;
        this.d=d;
        invalidate();
    }
}
