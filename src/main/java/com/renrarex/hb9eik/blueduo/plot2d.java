/*
 * Draws a receiver display: a filled spectrum trace in the upper half and a scrolling waterfall
 * bitmap below it, both fed by NewData. Each onDraw maps samples to pixels with toPixel, paints
 * the grid, labels, marker and RIT line, then pushes one new colored waterfall row through
 * createColors and ConvertMeasColor. onTouch drives the zoom state held in expanding (0 normal, 1
 * choosing a window, 2 zoomed). It also opens the host activity's slider from the left margin and
 * turns a release over the waterfall into a frequency passed to app.setFreq, so setApp must be
 * called before any touch arrives. The frequency math assumes 1024 bins spanning 192 kHz, with bin
 * 512 at the tuning frequency and bins 85 to 939 (about 160 kHz) on screen.
 */
package com.renrarex.hb9eik.blueduo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class plot2d extends View implements View.OnTouchListener {

	
	private MainActivity app;
	
	private Paint paint;
	
	private float []xvalues, yvalues;
	/**
	 * minx and maxx are the shown bin window set by NewData; miny and maxy bound the normal
	 * vertical scale, while minyz and maxyz are used once expanding is nonzero.
	 */
	public float minx, maxx, miny, maxy, minyz, maxyz;
	public  float marginx, marginy;
	public float canvasHeight, canvasWidth;
	private int vectorLength;
	
	public int screenWidth;
	/**
	 * WIDTH is the bin count used to turn a bin offset into Hz (192000/WIDTH = 187.5 Hz per bin);
	 * STRIDE is the waterfall bitmap width, one pixel per shown bin.
	 */
	private final static int WIDTH = 1024;
	private final static int HEIGHT = 500; 
	private final static int STRIDE = 855; 
	private final static int THR_COLOR_LENGTH = 17; 

	/**
	 * Zoom state: 0 normal, 1 after a tap on the spectrum while the window is being chosen, 2
	 * after release when the view is magnified four times.
	 */
	private int expanding=0;
	/**
	 * Grid line indices that bound the zoom window; their sum drives the zoom centre offset
	 * ((preExp+postExp)/2 - 4) grid steps of 20 kHz.
	 */
	private int preExp=0;
	private int postExp=0;
	private int axes =1;
	public Bitmap mBitmap;
	private int  colors[];
	private int  colors2[];
	
	/**
	 * Color stops per channel: black, black, blue, white, white; ConvertMeasColor interpolates
	 * between stop i and i+1.
	 */
	float[] Thr_R_color = {0.0f,0.0f,0.0f,255.0f,255.0f};
    float[] Thr_G_color = {0.0f,0.0f,0.0f,255.0f,255.0f};
    float[] Thr_B_color = {0.0f,0.0f,255.0f,255.0f,255.0f} ;
    
    /**
     * Written by ConvertMeasColor and read at once by createColors, so the two calls must stay
     * paired.
     */
    private char r_val, g_val, b_val;
    
    /**
     * Integer mean of the last waterfall row, used to place the zoom vertical range.
     */
    private int valmed; 
    
	public int dx; // number of grid lines

	private Matrix matrix;
	
	/**
	 * Last touch position; an x of 0 means no active touch and hides the marker and label.
	 */
	private float m_downXValue = 0;
	
	private float m_downYValue = 0;
	
	private long tuningFrequency;
	
	private long ritFrequency;
	
	private int pitch, pitchPos, pitchIndex;
	
	public int waterfallActive;
	
	private int top;
	
	private String fr="";
	
	private OutputStream outS;
	
	public int x_mk=0;
	
	
	/**
	 * Sizes are derived from the view size, e.g. height 800 and width 1280 give marginy 10,
	 * marginx 51, canvasHeight 380 and canvasWidth 1280-117 = 1163.
	 */
	public plot2d(Context context, float [] x, float []y, int axes, int height, int width) {
		        super(context);
		        
		        marginy = height/80 ;
		        
		        marginx = width/25 ;
		        
		        canvasHeight = height/2 - 2*marginy;
		        
		        canvasWidth = width-(int)(2.3*marginx);
		        
		        // One int per waterfall pixel, canvasHeight rows of STRIDE; colors2 is scratch
		        // space for scrolling.
		        colors = new int[(int)canvasHeight*STRIDE];
		        
		        colors2 = new int[(int)canvasHeight*STRIDE];
		        
		        xvalues= x;
		        yvalues= y;
		    
		        this.axes= axes;
		        
		        vectorLength = x.length;
		        
		        paint = new Paint(); 
		                       
		        }
	public void setApp(MainActivity app)
	{
		this.app=app;
	}


	public void setMyTop(int y)
	{
		this.top=y;
	}

	
	/**
	 * Moves the bottom of the active vertical scale while keeping its span, acting on the zoom
	 * scale whenever expanding is nonzero.
	 */
	public void level(int bottom)
	
	{
		if (expanding==0){
			
			float range = maxy-miny;
			
			miny=bottom;
		
			maxy = miny+range;
		}
		else{
			float range = maxyz-minyz;
			
			minyz=bottom;
		
			maxyz=minyz+range;
		}
		
	}

	/**
	 * Sets the active vertical span to y*8 above the current bottom.
	 */
	public void delta(int y)
	
	{
		if (expanding==0)
			maxy = miny+y*8;
		else
			maxyz = minyz+y*8;
		
	}

	public void putTuningFrequency(long f)
	
	{
		tuningFrequency = f;
		
	}

	/**
	 * Subtracts the RIT offset from the stored tuning frequency, so it must follow
	 * putTuningFrequency; a second call without a new tuning value subtracts again.
	 */
	public void putRit(long f)
	
	{
		ritFrequency = f;
		tuningFrequency = tuningFrequency - f;
		
	}
	public void putPitch(int pitch, boolean nt, boolean up)
	
	{
		
		if (nt)
		 this.pitch=-pitch;
		else if(up)
			 this.pitch=pitch;
		else this.pitch=0;
		
		// Converts Hz to a bin shift across the 160 kHz view, e.g. pitch 700: 700*854/160000 =
		// 3.74, rounded to 4 bins.
		pitchPos = Math.round(this.pitch*(maxx-minx)/160000);
		pitchIndex = Math.round(this.pitch*WIDTH/STRIDE);
		
	}
	

	
	public boolean onTouch(View v, MotionEvent event) {
		
		       final int action = event.getAction();
		       
		   NumberFormat formatter = new DecimalFormat("###,###,###");     
		       
		    switch (action) {
		          
		   case MotionEvent.ACTION_MOVE :{
		      
			   
			   m_downXValue = event.getX();
		       m_downYValue = event.getY();
		             
		       if(m_downXValue < 2*marginx){m_downXValue=2*marginx;}
		       
		       if(m_downXValue > 2*marginx+canvasWidth){m_downXValue=2*marginx+canvasWidth;}
		          
		       // Zoom readout, rounded to 100 Hz: a quarter of 187.5 Hz per bin, offset from the
		       // zoom centre; with preExp 3 and postExp 5 the centre offset is 80000-80000 = 0.
		       if(expanding==2)
		    	fr = (formatter.format((int)((tuningFrequency+(long)(preExp+postExp)*10000)-80000+(toValueInt(canvasWidth, minx, maxx, m_downXValue-2*marginx)-512)*192000/WIDTH/4+50)/100*100)+" Hz");
		       else		          
			    fr = (formatter.format((int)(tuningFrequency+(toValueInt(canvasWidth, minx, maxx, m_downXValue-2*marginx)-512)*192000/WIDTH+250)/500*500)+" Hz");
			   
		       }
		               break;
		          
		   case MotionEvent.ACTION_UP :{
			   
			  
			   // Release hides the slider overlay and makes this view its own touch listener
			   // again.
			   app.getSl().setVisibility(View.INVISIBLE);
			   app.getSl().refreshDrawableState();
			   this.setOnTouchListener(this);
			   
             	
			   this.refreshDrawableState();
			   
			   
			   // A release below the spectrum area, over the waterfall, retunes; RIT is added back
			   // because putRit took it out of tuningFrequency.
			   if(m_downYValue>canvasHeight+marginy)
			   
			   {
					
				
				 if(expanding==2){
					 
					 int ff =((int)((tuningFrequency+ritFrequency+(long)(preExp+postExp)*10000)-80000+(toValueInt(canvasWidth, minx, maxx, m_downXValue-2*marginx)-512)*192000/WIDTH/4+50)/100);
					 
					 app.setFreq(ff*100, null, null);
					 
					 // Recentres the window indices so a later zoom starts on the new frequency.
					 preExp=3;
					 postExp=5;
					 
				 }
				 else
				 {	          
				 
				 int ff = ((int)(tuningFrequency+ritFrequency+(toValueInt(canvasWidth, minx, maxx, m_downXValue-2*marginx)-512)*192000/WIDTH+250)/500);
			
				 app.setFreq(ff*500, null, null);
				 
				 }
				 
		          	 
			     }
		          
		          // Clearing to 0 hides the marker and label on the next draw.
		          m_downXValue = 0;
		          m_downYValue = 0;
		          if(expanding==1){
		        	  
		        	  // Places the zoom scale around the row mean, e.g. valmed -97: (-102)/10
		        	  // truncates to -10, bottom -100, range -130 to -50.
		        	  int bottom = (valmed-5)/10*10;
			    	
			    	minyz = bottom-30;
			    	maxyz = bottom+50;
		          
			    	expanding++;
		          
		          }
		          
		    	  fr = "";
		          
		        }   
		          break;
		                    
		   case MotionEvent.ACTION_DOWN :
			   
			    // A press in the left margin below the spectrum opens the range slider beside the
			    // waterfall; the break skips the zoom toggle.
			    if(event.getX()<2*marginx && event.getY()>canvasHeight)
			    {  
			    	
			    	AbsoluteLayout.LayoutParams  layoutParams = 
			    			 new 
			    			AbsoluteLayout.LayoutParams(2*(int)marginx,
			    					  (int)canvasHeight,
			    					         0,
			    				   (int)this.marginy+(int)canvasHeight+this.top);
			    	
			    	app.getSl().setLayoutParams(layoutParams);
			    	
			    	app.getSl().setVisibility(View.VISIBLE);
			    	app.getSl().bringToFront();
			    	
			    	if(expanding==0)
			    	 app.getSlider().NewData((int)(maxy-miny)/40,5,this,"delta",0,5,0,(int)canvasHeight);
			    	else 
			    	 app.getSlider().NewData((int)(maxyz-minyz)/8,12,this,"delta",0,1,0,(int)canvasHeight);
			    	
			    	
			    	// Later touches go to the slider until ACTION_UP restores this listener.
			    	this.setOnTouchListener(app.getSlider());
				   
			    	app.getSl().refreshDrawableState();
	       
			    	break;
			       
    		  }
			   
			    // A press in the left margin beside the spectrum opens the level slider; a y
			    // exactly equal to canvasHeight matches neither branch.
			    if(event.getX()<2*marginx && event.getY()<canvasHeight)
			    {  
			    	
			    	AbsoluteLayout.LayoutParams  layoutParams = 
			    			 new 
				    			AbsoluteLayout.LayoutParams(2*(int)marginx,
				    					  (int)canvasHeight,
				    					         0,
				    				   (int)this.marginy+this.top);
				    	app.getSl().setLayoutParams(layoutParams);
			    	
			    	app.getSl().setVisibility(View.VISIBLE);
			    	app.getSl().bringToFront();

			    	if(expanding==0)
			    	 app.getSlider().NewData((int)(miny-40.0f)/-20,12,this,"level",0,-20,40,0);
			    	else
			    	 app.getSlider().NewData((int)(minyz-40.0f)/-20,12,this,"level",0,-20,40,0);
			    		
			    	
			    	this.setOnTouchListener(app.getSlider());
				   
			    	app.getSl().refreshDrawableState();
       
			    		break;
		      
		         }      
		   
			    m_downXValue = event.getX();
		        m_downYValue = event.getY();
		          
		        
		        if(m_downXValue < 2*marginx){m_downXValue=2*marginx;}
		        
		        // A press on the spectrum toggles zoom: 0 goes to 1, while 1 or 2 returns to 0.
		        if(m_downYValue <= canvasHeight+marginy)
		        {
		        
		          if(expanding==0)
		           
		        	  expanding=1;
		        		  
		          else
		        	  
		        	  expanding=0;
		        		  
		        }  
		             
		        if(m_downXValue < 2*marginx){m_downXValue=2*marginx;}
		       
		        if(m_downXValue > 2*marginx+canvasWidth){m_downXValue=2*marginx+canvasWidth;}
		          
		               
		          break;
		          
		   
		          }       //end switch
		          
		

		          return true;
		       
		          }
	@Override
	protected void onDraw(Canvas canvas) {
		
        // x axis - linear map
		int[] px = toPixel(canvasWidth,minx, maxx, xvalues); 
	    // y axis
	    int []py = toPixel(canvasHeight,miny, maxy, yvalues);
	    // Both scales are mapped each frame, since expanding decides later which one is drawn.
	    int []pyz = toPixel(canvasHeight,minyz, maxyz, yvalues);
	    // buffer for path
	    float []fbuffer = new float[2*vectorLength];
	    // background
	    canvas.drawARGB(255,0,0,0); // black
	    // blue gradient
	    paint.setStrokeWidth(1);
	    for (int i = 0; i <=  canvasHeight; i++)
	    {
	    	// Blue fades from 255 to 0 at about 64% of the height, e.g. canvasHeight 380 reaches 0
	    	// at row 243.
	    	int col = 255-i*400/(int)canvasHeight;
	    	if(col<1)col=0;
        	paint.setARGB(255, 0, 0, col);
	        canvas.drawLine(2*marginx, i+marginy, 2*marginx+canvasWidth, i+marginy, paint);
	   
	    }
	   
	    if(axes!=0){
	    paint.setColor(Color.WHITE); // white
	    paint.setTextAlign(Paint.Align.RIGHT);
	    paint.setTextSize(12*screenWidth/800);
	    for(int i=0; i<dx ; i++){
	    
	    	String y ;
	   	   
	    	   if(expanding==2)
	    		   	   
	    	    	  y =Integer.toString((int)((minyz + (i * (maxyz-minyz))/(dx-1))));
	    	   else
	    	    	  y =Integer.toString((int)((miny + (i * (maxy-miny))/(dx-1))));

	    	// Labels run bottom to top, dx of them spread over dx-1 intervals.
	    	canvas.drawText(y, 2*marginx-4, marginy+12*screenWidth/1600+canvasHeight-i*canvasHeight/(dx-1), paint);
	    }	
	    }
	    
	    
	    Path path = new Path();
	    path.setFillType(Path.FillType.EVEN_ODD);
	    path.moveTo(2*marginx, marginy+canvasHeight);
	    int p=0;
	    
	    int spect =0;
	        	    	    	  
	    for (int i = 0; i < vectorLength-1 ; i++)
	     {
	    	 // Shifts the sample read by the pitch offset so the trace follows the pitch setting.
	    	 spect = i+pitchPos; 
	    	 
	    	 if(expanding==2){
	        
	    		 
	    		 // In zoom the read starts preExp grid steps in, each step being (maxx-minx)/8
	    		 // bins.
	    		 spect = (int) (spect + (preExp*(maxx-minx)/8));
	    	 }
	    	 
	    	 // Zoom stretches x four times; points falling outside the plot are skipped, leaving
	    	 // only visible points in fbuffer.
	    	 float fx =2*marginx+((expanding==2)?(px[i]*4):px[i]);
	    	 
	    	 if(fx>=2*marginx && fx<= 2*marginx+canvasWidth)
	    	 {
	    		 
	    	  paint.setColor(0xFF4444FF);
	       
	    	  float y = (expanding==2)?(pyz[spect]):(py[spect]);
	    	  
	    	  float fy = marginy+canvasHeight - y+1;
	    	    	  
	    	  // Clamps y into the plot so out-of-scale values stick to the edges.
	    	  if(fy>marginy+canvasHeight)fy= marginy+canvasHeight;
	    	  
	    	  if(fy<marginy)fy= marginy;
	    	  
	    	  path.lineTo(fx, fy);
	    	  fbuffer[p++] = fx;
	    	  fbuffer[p++] = fy;
	    	}
	    }
    
	    // Closing along the bottom edge turns the trace into a filled area.
	    path.lineTo(2*marginx+canvasWidth, marginy+canvasHeight);
	    path.close();
	    canvas.drawPath(path, paint);
	    paint.setColor(Color.argb(255 , 133, 133, 133)); // grey lines
	    
	    // horizontal grid
	    for(int i=0; i<dx ; i++){
	     
	    canvas.drawLine(2*marginx, marginy+canvasHeight-i*canvasHeight/(dx-1), 2*marginx+canvasWidth, marginy+canvasHeight-i*canvasHeight/(dx-1), paint);
	    }
	    
	    // frequency grid
	    
	    boolean filtered = false;
	    
	    for(int i=0; i<dx; i++){
	    	     
	    	 paint.setColor(Color.argb(255, 133, 133, 133));
	    	      	 	    		    	 
		    // While choosing, the first grid line at or right of the touch seeds both window
		    // indices; the widening below runs after this loop.
		    if(!filtered && expanding==1)	{
		    	
		    	 if(2*marginx+(float)i*canvasWidth/(dx-1) >= m_downXValue)	
		    	 {
		    		 postExp=i;
		    		 
		    		 preExp=i;
		    		 
		    		 filtered=true;
		    	 }
		    	 
		    }
		    	 
		     		    
		    // The white centre line marks the tuning frequency outside zoom.
		    if(i==(dx-1)/2 && expanding!=2 ){
	        paint.setColor(Color.WHITE); // 
	        }
	    	
	    	canvas.drawLine(2*marginx+(float)i*canvasWidth/(dx-1), marginy, 2*marginx+(float)i*canvasWidth/(dx-1), marginy+canvasHeight, paint);
            
	    	 if(expanding==2){    
	        
	        if(i%2 == 1)
	        {
	        	
	        	paint.setColor(Color.WHITE); // 
	        
	         paint.setTextAlign(Paint.Align.CENTER);
		        paint.setTextSize(12*screenWidth/800);
		        // In zoom each grid step is 5 kHz, a quarter of the normal 20 kHz; labels go on
		        // odd lines only.
		        canvas.drawText(Integer.toString(((i-4)*5))+"kHz", 2*marginx+i*canvasWidth/(dx-1), marginy+canvasHeight-5, paint);
	        
	        }
	    	 }
	        else
	        {
		        if(i%2 == 1)
		        {
		        	
		        	paint.setColor(Color.WHITE); // 
		        
		         paint.setTextAlign(Paint.Align.CENTER);
			        paint.setTextSize(12*screenWidth/800);
			        canvas.drawText(Integer.toString(((i-4)*20))+"kHz", 2*marginx+i*canvasWidth/(dx-1), marginy+canvasHeight-5, paint);
		        
		        }	        	
	        }
	        
	    	
	    	
	    }
	    
	    if(ritFrequency!=0){
	    	   paint.setColor(Color.RED);
		       
	    	   if(expanding==2){
	    	    	  
	    		int center = 4;
    	    	  	// Draws RIT only inside the zoom window; the window centre is preExp+1 lines,
    	    	  	// i.e. (preExp-3)*20000 Hz from tuning, across 40 kHz.
    	    	  	if(ritFrequency>(preExp-center)*20000 && ritFrequency<(postExp-center)*20000)
    	            {
    	    		 
    	    		  canvas.drawLine(2*marginx+canvasWidth/2+(float)(ritFrequency-(preExp-3)*20000)*canvasWidth/40000, marginy, 2*marginx+canvasWidth/2+(float)(ritFrequency-(preExp-3)*20000)*canvasWidth/40000, marginy+canvasHeight, paint);
    	    		
    	            }
    	    	       		  
	    	    }
	            else	
	    	         	  
		    		 canvas.drawLine(2*marginx+canvasWidth/2+(float)(ritFrequency)*canvasWidth/160000, marginy, 2*marginx+canvasWidth/2+(float)ritFrequency*canvasWidth/160000, marginy+canvasHeight, paint);
	    }

	    if(expanding==1)
	    {
	    	preExp--;
	    	postExp++;
	    	if(preExp<0)
	    	{
	    	preExp=0;
	    	postExp=2;
	    	
	    	}
	    	else if(postExp>=dx-1)
	    	{
	    		preExp=dx-3;
    	        postExp=dx-1;
    	    	
	    	}
	    	    		
	    }
	    
	    if(expanding==2)
	    
	    {
	    	
	    	NumberFormat formatter = new DecimalFormat("###,###,###"); 
	    	   
		    paint.setColor(Color.WHITE); // 
		        
		         paint.setTextAlign(Paint.Align.CENTER);
			        paint.setTextSize(12*screenWidth/800);
			        // Shows the zoom window's centre frequency.
			        canvas.drawText(formatter.format(tuningFrequency+(((preExp+postExp)/2)-4)*20000)+" Hz", 2*marginx+canvasWidth/2, marginy+canvasHeight-5, paint);
		        
	    }
	    
	    	    
	    if(expanding==2)paint.setStrokeWidth(2);
	    else paint.setStrokeWidth(1);
	    paint.setColor(Color.WHITE);
	    paint.setStyle(Paint.Style.STROKE);
	    
	    // Strokes the visible points as an outline over the fill.
	    path.moveTo(fbuffer[0], fbuffer[1]);
	    
	    for (int i=2; i<p; i+=2)
	    {
	        
	    path.lineTo(fbuffer[i], fbuffer[i+1]);
	      
	    }
	        
	   canvas.drawPath(path, paint);
	   paint.setStyle(Paint.Style.FILL);
	   paint.setStrokeWidth(1);
	   
	   
	   // In zoom the waterfall start adds preExp grid steps and quadruples the pitch; each call
	   // scrolls one row, so every redraw adds a row.
	   if(expanding==2)
	    
	    createColors(yvalues,((pitch*4)+preExp*80000),4);
	   else
	    createColors(yvalues,pitch,1);
	    
	    
	    // The STRIDE-wide row buffer is scaled into a rectangle under the spectrum, the same width
	    // as the plot.
	    canvas.drawBitmap(Bitmap.createBitmap(colors, 0, STRIDE,STRIDE,(int)canvasHeight,
	            Bitmap.Config.ARGB_8888),null, 
	    		new Rect((int)(2*marginx),
	    				 (int)(marginy+canvasHeight+2),
	    				 (int)(2*marginx+canvasWidth),
	    				 (int)(marginy+2*canvasHeight+2)),paint);
   
	    
	    if(expanding!=1)
	    {
	    
	     // Marker is green for a press on the spectrum and red for one on the waterfall.
	     if(m_downXValue>0){     
	        
	       if(m_downYValue<=canvasHeight+marginy){
	           
	        paint.setColor(Color.GREEN); 	   
	        }
	         
	        else {
	          	  
	           paint.setColor(Color.RED); 
	        
	        }
	    
	        // Public bin index under the marker.
	        x_mk =(int) toValueInt(canvasWidth, minx, maxx, m_downXValue-2*marginx);
	        
	  	 
	         canvas.drawLine(m_downXValue, marginy, m_downXValue, marginy+canvasHeight, paint);
	         
	         canvas.drawLine(m_downXValue, marginy+canvasHeight, m_downXValue, marginy+2*canvasHeight, paint);
	                  
	     }
	    
	       paint.setColor(Color.YELLOW); 
	       
	    // Text grows rightward on the left half and leftward on the right half so it stays on
	    // screen.
	    if(m_downXValue<(canvasWidth/2+2*marginx))     
	    
	       paint.setTextAlign(Paint.Align.LEFT);
	    else
	      paint.setTextAlign(Paint.Align.RIGHT);
	    paint.setTextSize(18*screenWidth/800);
	    canvas.drawText(fr, m_downXValue, marginy+18*screenWidth/800, paint);
	    
	    }
	    
	    // Yellow box outlines the window chosen for zoom across both panels.
	    if(expanding==1){
	    	
	    	
	    	paint.setColor(Color.YELLOW); 
	    	canvas.drawLine(2*marginx+preExp*canvasWidth/(dx-1), 2*canvasHeight+marginy, 2*marginx+postExp*canvasWidth/(dx-1), marginy+2*canvasHeight, paint);
	    	canvas.drawLine(2*marginx+preExp*canvasWidth/(dx-1), marginy, 2*marginx+postExp*canvasWidth/(dx-1), marginy, paint);
	    	canvas.drawLine(2*marginx+preExp*canvasWidth/(dx-1), marginy, 2*marginx+preExp*canvasWidth/(dx-1), 2*canvasHeight+marginy, paint);
	    	canvas.drawLine(2*marginx+postExp*canvasWidth/(dx-1), marginy, 2*marginx+postExp*canvasWidth/(dx-1), 2*canvasHeight+marginy, paint);
	    	

	    }
	    
	    // Yellow frame and ZOOM tag show the magnified state.
	    if(expanding==2)
	    	
	    {
	    	
	    	paint.setColor(Color.YELLOW); 
	    	canvas.drawLine(marginx*2, 2*canvasHeight+marginy, canvasWidth+2*marginx, marginy+2*canvasHeight, paint);
	    	canvas.drawLine(marginx*2, marginy, canvasWidth+2*marginx, marginy, paint);
	    	canvas.drawLine(marginx*2, marginy, marginx*2, 2*canvasHeight+marginy, paint);
	    	canvas.drawLine(marginx*2+canvasWidth, marginy, marginx*2+canvasWidth, 2*canvasHeight+marginy, paint);

	    	paint.setTextAlign(Paint.Align.LEFT);
	        paint.setTextSize(20*screenWidth/800);
	        canvas.drawText("ZOOM", marginx*2+5, marginy+2*canvasHeight-5, paint);
	    
	    }
	            }
	/**
	 * Linear map to pixel offsets, truncated: (value-min)/(max-min)*height.
	 */
	private int[] toPixel(float height, float minh, float maxh, float[] meas) 
	        {
	        int []pixels = new int [meas.length];
	        double scale = (double)(maxh - minh);
	        for(int i=0; i< meas.length; i++) 
	                {
	            pixels[i] = (int)(((double)meas[i] - minh)
	                    / scale * height);
	
	            
	                }
	        return pixels;
	        }
	/**
	 * Maps a pixel offset to a bin, clamped to width-1, e.g. width 1163 and x 581.5 give 85 +
	 * 581.5*854/1163 = about 512.
	 */
	private float toValueInt(float width, float minw, float maxw, float x) 
{
		float val = 0;
		if (x>=width) x=width-1;
		// linear scale
		val = minw + x*(maxw - minw)/width;
		return val;
}
	/**
	 * Replaces the data arrays, fixes the shown bins to 85..939 and requests a redraw.
	 */
	public void NewData(float[] x, float[] y)

        {
                xvalues= x;
                yvalues= y;
                vectorLength = x.length;
                minx=85.0f;
                maxx=939.0f;

                invalidate();
                
        }
	/**
	 * Piecewise color relative to the row mean med: more than 15 above is white, 5 to 15 above
	 * goes blue to white, within 5 goes black to blue, and lower stays black. For example, med
	 * -100 and meas -92 give offset 3 of 10, so (76, 76, 255).
	 */
	private void ConvertMeasColor(float meas, int med)
    
    {
        
            int i=0;
            
            float offset= 0.0f;
            
            float range= 0.0f;
            
            if(meas>med+15){i=3;range=1.0f;offset=1.0f;}
            
            else if(meas>med+5){i=2;range=10.0f;offset=meas-med-5;}
            
            else if(meas>med-5){i=1;range=10.0f;offset=meas-med+5;}
            
            else {i=0;range=med+130;offset=meas+140;}
            
            	r_val=(char) ((Thr_R_color[i+1] - Thr_R_color[i])/range*offset+Thr_R_color[i]);
            
	        g_val=(char) ((Thr_G_color[i+1] - Thr_G_color[i])/range*offset+Thr_G_color[i]);
	    
	        b_val=(char) ((Thr_B_color[i+1] - Thr_B_color[i])/range*offset+Thr_B_color[i]);
    
    } 
	
	private void createColors(float []meas, int start, int inc)

    {
        
	// Shifts every row down one stride in colors2 and copies it back, freeing row 0 for new data.
	System.arraycopy(colors, 0, colors2, STRIDE, (colors.length - STRIDE));
	colors = colors2.clone();
    
    int m=0;
          
             
    for(int i=0; i<STRIDE/inc; i++)
                {
                // Sums the row's samples from the start bin plus 85, truncating to int at each
                // step; start*STRIDE/inc is integer math before the division by 160000.
                m = (int) (m + meas[(inc>1?Math.round((start*STRIDE/inc)/160000):Math.round((start*STRIDE)/160000))+i+85]);
                    
                } 
    
                m = m/(STRIDE/inc); //med
    
                
                for(int i=0; i<STRIDE/inc; i++)
                {

                 ConvertMeasColor(meas[(inc>1?Math.round((start*STRIDE/inc)/160000):Math.round((start*STRIDE)/160000))+i+85],m);

                 if(inc==1)
                 
                 colors[i] = 0xFF000000 | (r_val << 16) |(g_val << 8) | b_val; 
                 
                 else
                 
                	 for(int n=0; n<inc; n++)
                	 {
                 
                  // In zoom each sample fills inc adjacent pixels, and the bound check keeps
                  // writes inside row 0.
                  if(i*inc+n<STRIDE)colors[(i*inc+n)] = (r_val <<16) | 0xff000000 | (g_val << 8) |b_val; 
                  
                 }
                        
                }
                   valmed=m;

    } 
	 /**
	  * Shows a titled message; the OK handler is empty, so the button only dismisses the dialog.
	  */
	 public void AlertBox( String title, String message ){


     	new AlertDialog.Builder(getContext()) 
				    .setTitle( title )
				    .setMessage(message + "\nPress OK to exit.")
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        }
				     })
				     .show();
		}
}
