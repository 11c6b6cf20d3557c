/*
 * Drives a landscape control screen for a radio reached over Bluetooth. onCreate places labels,
 * buttons, an S-meter and a spectrum plot, each sized as a fraction of the usable screen. onResume
 * then opens a classic RFCOMM link, a BLE link through SerialSocket, or a piped demo generator,
 * and sets myIn and myOut to match. One mLoopdati thread parses framed bytes from its input
 * stream, stores spectrum points and decoded radio state in activity fields, and posts runnables
 * through mHandler that redraw views found by numeric id. Commands go the other way as text
 * written to myOut, from setFreq and setAll here or from other classes through getOutStream.
 */
package com.renrarex.hb9eik.blueduo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    public static final String BUILD_DATE = "2026-09-08";
    public static final int BUILD_NUMBER = 45;
    private int screenHeight;
    private int screenWidth;
    private MainActivity app;
    /**
     * Built in onCreate at one eighth of the screen height and 4/15 of its width, added to the sl
     * container and handed out by getSlider.
     */
    private slider slider;
    private LinearLayout sl;
    /**
     * Read only by getResultSettings; nothing else in this class uses it.
     */
    private static final int RESULT_SETTINGS = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice  myDevice;
    private BluetoothSocket mySocket;
    private UUID myUuid;
    private TextView myText;
    private TextView txt_freq;
    private InputStream myIn;
    private Thread myLoop;
    private OutputStream myOut = null;

    // Ramo BLE
    private SerialSocket serialSocket;
    private PipedInputStream pipeInForBle;
    private PipedOutputStream pipeOutToBLE;
    /**
     * Set just before the BLE connect call and cleared by any of the listener callbacks; onResume
     * polls it for up to 4 seconds before deciding on demo mode.
     */
    private boolean isConnecting = false;

    /**
     * Command byte of the frame being parsed; the parser accepts only 0 or 1, and 255 stands until
     * the first frame arrives.
     */
    private char Cmd = 255;
    /**
     * Sub-command character taken from the first header byte; only '0' under command 0 and '1'
     * under command 1 lead to a payload being read.
     */
    private char SubCmd = 255;
    /**
     * Payload length built from four header nibbles; a value above rbuf's length sends the parser
     * back to WAIT_CMD instead of reading.
     */
    private int DataLength = 0;
    private int cnt = 0;
    /**
     * Parser state shared with mLoopdati, which reads and writes it on its own thread; the int
     * constants below are its only values.
     */
    private char SerialProcessStatus = WAIT_CMD;
    private static final int WAIT_CMD = 0;
    private static final int DECODE_CMD_0 = 1;
    private static final int DECODE_CMD = 3;
    private static final int TEST_CMD = 10;

    /**
     * All values are in Hz. tuningFrequencyRx is the value from the latest status frame, stored
     * into A or B by that frame's vfoSent bit, and tuningFrequency then follows whichever VFO
     * vfoUsed names.
     */
    private long tuningFrequency;
    private long tuningFrequencyA, tuningFrequencyB, tuningFrequencyRx;
    /**
     * Flags and levels unpacked from the status frame. mainVol, auxVol and sideVol hold -1 when
     * their bit is set and +1 otherwise, while ptt holds +1 when set and -1 otherwise.
     */
    private int vfoUsed,vfoSent,indVol, mainVol, auxVol, sideVol, sideTone, ptt, ptttune, tune, split, splitSA;
    private int modeA, modeB, modeRx, mode;
    private boolean isConnected = false;
    /**
     * Receive buffer allocated with 8096 bytes each time the parser thread starts; it holds the
     * five header bytes and then the payload of the current frame.
     */
    private byte[] rbuf;
    /**
     * Spectrum arrays: xvalues holds bin indexes 0..1023, set in onCreate, and yvalues the latest
     * levels. The same array objects are handed to plot2d, and the parser thread writes yvalues
     * elements directly.
     */
    private float[] xvalues = new float[1024];
    private float[] yvalues = new float[1024];
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * parser thread run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private static final int X_min=0, X_max=1024, Div=9;
    /**
     * Level range for the plot is -160..0 and matches the parser's byte-192 conversion; the second
     * pair is passed to plot2d as maxyz and minyz.
     */
    private static final int Y_min=-160, Y_max=0, Y_min_z=-130, Y_max_z=-50;
    private NumberFormat freqFormat  =  new DecimalFormat("###,###,###");
    private NumberFormat ritFormat  =  new DecimalFormat("###,###");
    private Context context;
    private myLabel eladLabel;
    private myLabel freqLabel;
    private myLabel newFreqLabel;
    private ArrayList<myButton> normali, numeri;
    private ArrayList<band> bands;
    private String newFreq="";
    /**
     * A 37-byte frame image: setFreq writes frequency nibbles into indexes 6..14, and the demo
     * thread fills all of it and streams it after every spectrum frame.
     */
    private byte[] myState = new byte[37];
    /**
     * Defaults used whenever the sign rule below would leave a setting at 0. A negative default
     * shows as Off in the UI and a positive one as an active level.
     */
    private static final int initVolume=50;
    private static final int initLp=-1;
    private static final int initSquelch=-5;
    private static final int initAtt=-1;
    private static final int initNr=-2;
    private static final int initNb=-2;
    private static final int initAn=-1;
    private static final int initRit=-1;
    private static final int initVolumeSide=50;
    private static final int initVolumeAux=50;

    /**
     * Settings keep a sign rule: a positive value is the active level, and a negative value is the
     * last level kept while the feature is reported off. For example, NR 3 that the radio then
     * reports as 0 becomes -3.
     */
    private int volume = initVolume;
    private int squelch = initSquelch;
    private int nr = initNr;
    private int nb = initNb;
    private int an = initAn;
    private int rit = initRit;
    private int lp = initLp;
    private int att = initAtt;
    private int attR=0;
    private int volumeRx=50;
    private int volumeAux=50;
    private int volumeSide=50;
    /**
     * freq holds the latest decoded tuning frequency and oldfreq the one before it; when they
     * differ, the status UI update runs setBand and setAll. ritFreq holds the signed RIT offset in
     * Hz.
     */
    private long freq = 0, oldfreq = 0,ritFreq=0;
    private int pitch;
    private char[] ritStr;
    /**
     * Signal level in dBm after the parser's offset: the raw byte minus 223, plus 10 or 12 per
     * attenuator step depending on duoType.
     */
    private int rssi;
    private int agc,agcAlvl,agcAuto,agcMlvl,agcThr;

    private int cwMute,phMute;
    /**
     * Bandwidth indexes into the label arrays below, stored as the raw bit field plus one. Index
     * 0, the blank entry, is therefore seen only before a status frame has carried these fields.
     */
    private int CWbw,AMbw,FMbw,LSBbw,USBbw;
    /**
     * getBwl returns each array's length minus one, which is the count of non-blank labels, so a
     * label added here needs a matching change there.
     */
    private String[] bwCW = {" " , "2600 Hz", "1500 Hz", "1000 Hz", "500 Hz", "300 Hz", "100 Hz" , "100a","100b","100c","100d"};
    private String[] bwAM = {" " , "2500 Hz", "3000 Hz", "3500 Hz", "4000 Hz", "4500 Hz", "5000 Hz" , "5500 Hz","6000 Hz"};
    private String[] bwFM = {" " , "Nar", "Wide" ,"Data"};
    private String[] bwSSB = {" " , "1600 Hz", "1700 Hz", "1800 Hz", "1900 Hz", "2000 Hz", "2100 Hz", "2200 Hz", "2300 Hz", "2400 Hz", "2500 Hz", "2600 Hz", "2700 Hz", "2800 Hz" , "2900 Hz","3000 Hz","3100 Hz","4000 Hz","5000 Hz","6000 Hz","D300","D600","D1000"};
    /**
     * Bit 6 of the first status byte; it picks 12 instead of 10 per attenuator step in the RSSI
     * offset.
     */
    private int duoType;
    private InputStream myFakeIn;
    private OutputStream myFakeOut = null;
    /**
     * Demo generator thread, started by onResume only when no link comes up.
     */
    private Thread myFakeLoop;
    /**
     * Pending band and its button, recorded by setNewBand or setFreq. The status UI update applies
     * them through setAll on the next frequency change, and setAll clears them.
     */
    private band newBand=null;
    private myButton bandButton=null;

    /**
     * Builds the whole screen from the display metrics. No Bluetooth link is opened here; that
     * happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the orientation fixed, every size below is a fraction of the landscape width and
        // height measured in this method.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_main);

        final AbsoluteLayout rootLayout = findViewById(R.id.first);

        // Posted to the layout so it runs after the view is attached, when getRootWindowInsets can
        // return non-null insets.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                // Altezza status bar e navigation bar (valori calcolati ma non usati)
                @SuppressLint("DiscouragedApi") int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;

                // Rileva navigation bar
                int navH = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    WindowInsets insets = MainActivity.this.getWindow().getDecorView().getRootWindowInsets();
                    if (insets != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // On Android 11+ the navigation bar inset is read from the right edge
                            // first and from the bottom only if the right edge gives 0.
                            navH = insets.getInsets(WindowInsets.Type.navigationBars()).right;
                            if(navH == 0) navH = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                        }
                    }
                }
                // Falls back to the system dimension resource when the insets gave 0 or could not
                // be read.
                if (navH == 0) {
                    @SuppressLint("DiscouragedApi") int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                    navH = navigationBarId > 0 ? getResources().getDimensionPixelSize(navigationBarId) : 0;
                }
            }
        });

        // Runs on the main looper 250 ms after creation.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                rootLayout.setBackgroundColor(Color.BLACK);
            }
        }, 250);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //se api >= 23 (marshmallow)
            // Android 12+ asks for the split scan and connect permissions and older versions for
            // the legacy pair; both lists also include fine location.
            final String[] params = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                    : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
            // The whole set is requested once, as soon as any entry is missing; the result arrives
            // in onRequestPermissionsResult with code 100.
            for (String param : params) {
                if (ApiPermissionHelper.checkPermission(this, param) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ApiPermissionHelper.requestPermissions(this, params, 100);
                    break;
                }
            }
        }

        // These are raw display pixels; the status bar height and twice the navigation bar height
        // are taken off below.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        
        @SuppressLint("DiscouragedApi") int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusHeight = 0;
        if (statusBarId > 0) {
            statusHeight = getResources().getDimensionPixelSize(statusBarId);
            // Toglie la barra di stato dall'altezza disponibile
            screenHeight -= statusHeight;
        }
            
        @SuppressLint("DiscouragedApi") int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (navigationBarId > 0) navigationBarHeight = getResources().getDimensionPixelSize(navigationBarId);
        // Width loses twice the bar height to match the equal left and right padding set on the
        // root layout below, so fractional sizes fit inside that padding. For example, 2400 px
        // with a 48 px bar leaves 2304 px.
        screenWidth -= navigationBarHeight * 2;
        
        context = getApplicationContext();
        myText=findViewById(R.id.myText);
        // The status text spans the full width and sits in the second tenth of the height.
        myText.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenHeight/10, 0, screenHeight/10));
        myText.refreshDrawableState();
        final AbsoluteLayout al = findViewById(R.id.first);
        al.setPadding(navigationBarHeight, statusHeight, navigationBarHeight, 0);
        app=this;
        // setBand scans this list in order and uses the first entry whose start..end range
        // contains the frequency, so among overlapping entries the earlier one wins.
        bands=new ArrayList<>(11);
        bands.add(new band(1800000, 2000000,1910000,2,"160m"));
        bands.add(new band(3500000, 3900000,3690000,2,"80m"));
        bands.add(new band(7000000, 7200000,7090000,2,"40m"));
        bands.add(new band(10100000,10150000,10116000,2,"30m"));
        bands.add(new band(14000000,14350000,14285000,3,"20m"));
        bands.add(new band(18068000,18168000,18130000,3,"17m"));
        bands.add(new band(21000000,21450000,21285000,3,"15m"));
        bands.add(new band(24890000,24990000,24950000,3,"12m"));
        bands.add(new band(28000000,29700000,28360000,3,"10m"));
        bands.add(new band(50000000,52000000,50110000,3,"6m"));
        bands.add(new band(144000000,146000000,144200000,3,"2m"));
        bands.add(new band(88000000,108000000,88100000,5,"FM"));
        // Every band starts with the same NB, NR, AN and squelch defaults. setBand later stores
        // the live values into the band that held the previous frequency.
        for(int i=0;i<bands.size();i++){
            band b=bands.get(i);
            b.setNb(initNb);
            b.setNr(initNr);
            b.setAn(initAn);
            b.setSq(initSquelch);
        }
        // The status UI update finds 2000-2012 and 3001 with findViewById and casts them to
        // TextView, so these ids must stay in step with the parser.
        eladLabel=new myLabel(context,al, screenHeight,screenWidth,2000," ELAD",0,0, 20,Color.WHITE,Color.BLUE,19,16,this,true);
        freqLabel=new myLabel(context,al, screenHeight,screenWidth,2002,"Freq.",0,20, 40,Color.WHITE,Color.BLUE,17,16,this,true);
        // Created at the same position as freqLabel, with the final flag false like every numeri
        // button.
        newFreqLabel=new myLabel(context,al, screenHeight,screenWidth,2102,"New Freq",0,20, 40,Color.WHITE,Color.BLUE,17,16,this,false);
        new myLabel(context,al,screenHeight,screenWidth,2001,"Rit. ",0,60,20,Color.WHITE,Color.BLUE,21,14,this,true);
        new myLabel(context,al, screenHeight,screenWidth,2004,"Vol",1, 0,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al, screenHeight,screenWidth,2005,"Mod",1, 7,4,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al, screenHeight,screenWidth,2003,"BW ",1, 11,11,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al,screenHeight, screenWidth,2006,"NR ",1, 22,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al,screenHeight, screenWidth,2007,"NB ",1, 29,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al,screenHeight, screenWidth,2008,"AN ",1, 36,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al,screenHeight, screenWidth,2009,"Att ",1, 43,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al,screenHeight, screenWidth,2012,"Lp ",1, 50,7,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al, screenHeight,screenWidth,2010,"AGC ",1, 57,12,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al, screenHeight,screenWidth,2011,"Sq ",1, 69,11,Color.WHITE,Color.BLACK,16,12,this,true);
        new myLabel(context,al, screenHeight,screenWidth,3001,"",2, 72,8,Color.WHITE,Color.BLACK,16,10,this,true);
        // Buttons added to normali share grid cells with the numeri keypad built below; row 3
        // column 11, for example, holds both PTT and '1'. The buttons in column 14 and most of row
        // 7 are not added to either list.
        normali=new ArrayList<>(15);
        normali.add(new myButton(context, al,screenHeight,screenWidth,1001,"PTT",3,11,Color.RED,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1002,"TUNE",3,12,0xff004400,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1003,"CW-",3,13,Color.BLACK,this,true));
        new myButton(context, al,screenHeight,screenWidth,1004,"CW+",3,14,Color.BLACK,this,true);
        normali.add(new myButton(context, al,screenHeight,screenWidth,1005,"6m",4,11,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1006,"2m",4,12,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1007,"MUTE",4,13,Color.BLACK,this,true));
        new myButton(context, al,screenHeight,screenWidth,1008,"LSB",4,14,Color.BLACK,this,true);
        normali.add(new myButton(context, al,screenHeight,screenWidth,1009,"15m",5,11,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1010,"12m",5,12,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1011,"10m",5,13,Color.BLACK,this,true));
        new myButton(context, al,screenHeight,screenWidth,1012,"USB",5,14,Color.BLACK,this,true);
        normali.add(new myButton(context, al,screenHeight,screenWidth,1013,"30m",6,11,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1014,"20m",6,12,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1015,"17m",6,13,Color.BLACK,this,true));
        new myButton(context, al,screenHeight,screenWidth,1061,"AM",6,14,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1024,"LP",7,0,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1022,"Att",7,1,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1022,"NR",7,4,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1023,"NB",7,3,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1024,"AN",7,2,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1025,"MGC",7,5,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1025,"AGC",7,6,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1025,"Thr",7,7,Color.BLACK,this,true);
        new myButton(context, al,screenHeight,screenWidth,1026,"RIT",7,8,Color.BLACK, this,true);
        new myButton(context, al,screenHeight,screenWidth,1027,"SQ",7,9,Color.BLACK, this,true);
        new myButton(context, al,screenHeight,screenWidth,1028,"BW",7,10,Color.BLACK, this,true);
        normali.add(new myButton(context, al,screenHeight,screenWidth,1017,"160m",7,11,Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1018, "80m", 7,12, Color.BLACK,this,true));
        normali.add(new myButton(context, al,screenHeight,screenWidth,1029,"40m",7,13,Color.BLACK,this,true));
        new myButton(context, al,screenHeight,screenWidth,1020,"FM",7,14,Color.BLACK,this,true);

        // The keypad uses ids 1101-1112, and the MHz, KHz and Hz keys reuse 1101-1103; both lists
        // are reached through getNormali and getNumeri.
        numeri=new ArrayList<>(15);
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1101,"1",3,11,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1102,"2",3,12,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1103,"3",3,13,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1104,"4",4,11,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1105,"5",4,12,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1106,"6",4,13,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1107,"7",5,11,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1108,"8",5,12,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1109,"9",5,13,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1110,"Abort",6,11,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1111,"0",6,12,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1112,"Del",6,13,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1101,"MHz",7,11,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1102,"KHz",7,12,Color.BLUE,this,false));
        numeri.add(new myButton(context, al,screenHeight,screenWidth,1103,"Hz",7,13,Color.BLUE,this,false));

        LinearLayout sm=findViewById(R.id.smeter);
        // S-meter box: 2/14 of the width by 2/16 of the height, at 45/60 of the width across, with
        // its top at 7/32 of the height, level with the graph top.
        sm.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth*2/14, screenHeight*2/16, screenWidth*45/60, screenHeight*7/32));
        sm.refreshDrawableState();
        // Registered as id 300 so the status UI update can find it; NewData takes the S-unit and
        // the dB-over-S9 values, here 0 and 0.
        plot sp=new plot(this,screenHeight*2/16,screenWidth*2/14);
        sp.setId(300);
        sm.addView(sp);
        sp.NewData(0,0);

        LinearLayout mainContainer = findViewById(R.id.graphcontainer);
        // Graph area: 11/15 of the width and 21/32 of the height, starting 7/32 down. On a 1080 px
        // high screen that is a top of 236 px and a height of 708 px.
        int WrkW=screenWidth*11/15;
        int WrkH=screenHeight*21/32;
        int graphTop=screenHeight*7/32;
        // The plot keeps the same xvalues and yvalues arrays the parser fills, and is found again
        // as id 200 for each spectrum frame.
        final plot2d graphView = new plot2d (this, xvalues, yvalues, 1,WrkH,WrkW);
        for (int i = 0; i < X_max; i++) {
            xvalues[i] = (float) i;
        }
        graphView.waterfallActive=1;
        graphView.minx=X_min;
        graphView.maxx=X_max;
        graphView.maxy=Y_max;
        graphView.miny=Y_min;
        graphView.maxyz=Y_max_z;
        graphView.minyz=Y_min_z;
        graphView.screenWidth=screenWidth;
        graphView.dx=Div;
        graphView.setOnTouchListener(graphView);
        graphView.setId(200);
        mainContainer.setLayoutParams(new AbsoluteLayout.LayoutParams(WrkW,WrkH,0,graphTop));
        mainContainer.refreshDrawableState();
        mainContainer.addView(graphView);
        graphView.setApp(app);
        graphView.setMyTop(graphTop);
        graphView.NewData(xvalues,yvalues);
        sl=findViewById(R.id.slider);
        sl.setVisibility(View.VISIBLE);
        slider = new slider(app, screenHeight/8, screenWidth*4/15);
        slider.setOnTouchListener(slider);
        slider.setId(666);
        sl.addView(slider);
        slider.NewData(-1, 10, null, null, 0, null);
        sl.refreshDrawableState();

        // With no adapter the alert is shown but creation continues; onResume then uses an empty
        // bonded set and ends in demo mode.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) AlertBox("Fatal Error", " - Device does not support Bluetooth");
        myText.setText("Started"+Integer.toString(screenHeight)+"-"+Integer.toString(screenWidth));
    }


    // Copia i dati letti da pipeInForBle verso il serialSocket
    private void avviaThreadInvio(final PipedInputStream pipeInForBle) {
        // Each call starts a new thread that blocks on the pipe. It ends at end of stream or on an
        // exception, and drops data while serialSocket is null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[512];
                int len;
                try {
                    // Arrays.copyOf trims to the bytes actually read, so the socket never gets
                    // stale bytes left from an earlier, longer read.
                    while ((len = pipeInForBle.read(buf)) != -1) {
                        if (serialSocket != null) serialSocket.write(Arrays.copyOf(buf, len));
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /**
     * Runs on every return to the foreground. It checks permission, tries a classic RFCOMM link,
     * then a BLE link to a bonded device, and falls back to demo mode. Once a link or the demo
     * runs, a later return keeps it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Permesso BT controllato anche qui: tornando dalle Impostazioni il sistema
        // chiama onResume() ma non onCreate().
        String btPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT
                : Manifest.permission.ACCESS_FINE_LOCATION;
        // On Android 12+ the check is BLUETOOTH_CONNECT, before that fine location. The request
        // uses code 1, which onRequestPermissionsResult does not examine, so the next resume runs
        // this check again.
        if (ApiPermissionHelper.checkPermission(this, btPermission)
                != PackageManager.PERMISSION_GRANTED) {
            // Se serve una spiegazione avvisa e chiude l'app, altrimenti richiede il permesso.
            if (ApiPermissionHelper.shouldShowRationale(this, btPermission)) {
                // The dialog cannot be cancelled, and its only button finishes the activity.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Permissions Not Found")
                        .setMessage("Without Permissions BT cannot work.\nSee App Permissions in App Management")
                        .setCancelable(false)
                        .setPositiveButton("Close",
                                (dialog, which) -> finish());
                alert.show();
            } else {
                ApiPermissionHelper.requestPermissions(this, new String[]{btPermission}, 1);
            }
            return;
        }
        // myLoop is set whenever a parser thread starts, whether classic, BLE or demo, so a later
        // resume returns here and keeps the running link.
        if (myLoop != null) return;

        String errMsg = "";

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Azzeriamo lo stato prima di cercare il dispositivo
        Set<BluetoothDevice> pairedDevices;
        // A missing adapter gives an empty set, which skips both device searches and leads to demo
        // mode.
        pairedDevices = mBluetoothAdapter != null ? mBluetoothAdapter.getBondedDevices() : Collections.<BluetoothDevice>emptySet();
        isConnected = false;
        isConnecting = false;
        myDevice = null;
        myText.append(" - Paired");
        if (pairedDevices.size() > 0) {
            // 1) Cerca devices bonded with a name = "BlueDuo" RAMO CLASSICO
            myText.append(" - Search");
            // myText is hidden as soon as bonded devices exist, although the later steps still
            // append to it.
            myText.setVisibility(View.INVISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                Log.d("BlueDuoPairing", "Paired: name=" + device.getName() + " type=" + device.getType() + " address=" + device.getAddress());
                // The name must equal the BlueDuo string resource exactly. Devices paired as
                // LE-only are skipped here and left to the BLE search below.
                if(getString(R.string.BlueDuo).equals(device.getName())) {
                    // scegli il ramo in base al TIPO di accoppiamento
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        continue; // ramo BLE: vedi sotto
                    }
                    Log.d("BlueDuoPairing", "-> ramo CLASSICO scelto per " + device.getName());
                    myText.append(" - Discovered");
                    myDevice = device;
                    try {
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //SerialPort
                        // The insecure variant does not require an authenticated or encrypted link
                        // for the RFCOMM socket.
                        mySocket = myDevice.createInsecureRfcommSocketToServiceRecord(uuid);
                        myText.append(" - Socket created"); //serial
                    } catch (IOException e) {
                        // Each failure ends the search at this first matching device and keeps its
                        // text for the demo-mode alert.
                        errMsg = "Socket creation error"+'\n'+e.toString()+'\n';
                        break;
                    }
                    // Discovery is cancelled before connecting because an active scan slows the
                    // RFCOMM connection.
                    mBluetoothAdapter.cancelDiscovery();
                    myText.append(" - Discovery cancelled");
                    try {
                        mySocket.connect();
                        myText.append(" - Connected");
                    } catch (IOException e) {
                        errMsg = "Connect error"+'\n'+e.toString()+'\n';
                        break;
                    }
                    try {
                        myIn = mySocket.getInputStream();
                        myText.append(" - GetInputStream");
                    } catch (IOException e) {
                        errMsg = "GetInputStream error"+'\n'+e.toString()+'\n';
                        break;
                    }
                    try {
                        myOut = mySocket.getOutputStream();
                        myText.append(" - GetOutputStream");
                    } catch (IOException e) {
                        errMsg = "GetOutputStream error"+'\n'+e.toString()+'\n';
                        break;
                    }
                    // The parser reads the socket streams directly, and isConnected turns true
                    // only after the thread has started.
                    myLoop = new mLoopdati(myIn, myOut);
                    myText.append(" - StartingLoop");
                    myLoop.start();
                    isConnected = true;
                    break;
                }
            }
        }

        // A classic socket whose connect or streams failed is closed before the BLE and demo paths.
        if (!isConnected && mySocket != null) {
            try { mySocket.close(); } catch (IOException ignored) { }
        }

        // --- RAMO BLE: cerca tra i dispositivi accoppiati uno BLE o con nome noto ---
        if (!isConnected) {
            // Takes the first bonded device that is LE-only or whose name has one of the listed
            // markers. A classic device that failed above can match again here and is then tried
            // over SerialSocket.
            for (BluetoothDevice d : pairedDevices) {
                // Unnamed devices are skipped, which also keeps toUpperCase from being called on a
                // null name.
                if (d.getName() == null) continue;
                boolean isLe = (d.getType() == BluetoothDevice.DEVICE_TYPE_LE);
                String name = d.getName().toUpperCase();
                // Only the BLUEDUO test ignores case; HC-05 and ELAD are matched against the name
                // as given.
                if (isLe || name.contains("BLUEDUO") || d.getName().contains("HC-05") || d.getName().contains("ELAD")) {
                    Log.d("BlueDuoPairing", "-> ramo BLE scelto per " + d.getName());
                    myDevice = d;
                    break;
                }
            }

            // Se non trovato nessun dispositivo bondato, non fare scansione BLE: fallback demo
            if (myDevice == null) Log.d("BlueDuoPairing", "-> nessun dispositivo accoppiato riconosciuto (ne' classico ne' BLE)");

            // If nothing matched in this loop, myDevice can still hold the device picked by the
            // classic branch, and the BLE connect is then tried on it.
            if (myDevice != null) {
                try {
                    isConnecting = true;
                    // Each BLE notification becomes one array in this queue through onSerialRead,
                    // and the stream below reads across array boundaries.
                    final BlockingQueue<byte[]> blockQueue = new LinkedBlockingQueue<>();

                    // Lettura: attende sulla coda i pacchetti ricevuti dal BLE
                    myIn = new InputStream() {
                        // The block being read and the position inside it; both persist between
                        // calls.
                        private byte[] currentBlock = null;
                        private int blockIndex = 0;

                        @Override
                        public int read() throws IOException {
                            // Loops because poll returns null on a 500 ms timeout. The wait ends
                            // with a byte or with an exception once isConnected is false.
                            while (currentBlock == null || blockIndex >= currentBlock.length) {
                                if (!MainActivity.this.isConnected) {
                                    throw new IOException("Disconnected");
                                }
                                try {
                                    currentBlock = blockQueue.poll(500, TimeUnit.MILLISECONDS);
                                    blockIndex = 0;
                                } catch (InterruptedException e) {
                                    throw new IOException("Interrupted", e);
                                }
                            }
                            // Masked to 0..255; otherwise a 0xFF byte would come back as -1, the
                            // end-of-stream value.
                            return currentBlock[blockIndex++] & 0xFF;
                        }

                        @Override
                        public int available() {
                            // Adds the bytes left in the current block to the number of queued
                            // blocks, not their byte total.
                            int count = (currentBlock != null) ? (currentBlock.length - blockIndex) : 0;
                            return count + blockQueue.size();
                        }

                        @Override
                        public int read(byte[] b, int off, int len) throws IOException {
                            if (b == null) {
                                throw new NullPointerException();
                            } else if (off < 0 || len < 0 || len > b.length - off) {
                                throw new IndexOutOfBoundsException();
                            } else if (len == 0) {
                                return 0;
                            }

                            if (currentBlock == null || blockIndex >= currentBlock.length) {
                                if (!MainActivity.this.isConnected) {
                                    throw new IOException("Disconnected");
                                }
                                try {
                                    currentBlock = blockQueue.poll(500, TimeUnit.MILLISECONDS);
                                    blockIndex = 0;
                                } catch (InterruptedException e) {
                                    throw new IOException("Interrupted", e);
                                }
                                if (currentBlock == null) {
                                    return 0;
                                }
                            }

                            int copyLen = Math.min(len, currentBlock.length - blockIndex);
                            System.arraycopy(currentBlock, blockIndex, b, off, copyLen);
                            blockIndex += copyLen;

                            // A drained block is dropped so the next call polls the queue.
                            if (blockIndex >= currentBlock.length) {
                                currentBlock = null;
                            }
                            return copyLen;
                        }
                    };

                    // Scrittura: manda i byte su BLE tramite serialSocket
                    myOut = new OutputStream() {
                        // Each write call is sent to the socket as one copied array, and bytes are
                        // dropped while serialSocket is null.
                        @Override
                        public void write(int b) throws IOException {
                            if (serialSocket != null) serialSocket.write(new byte[]{(byte) b});
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            if (serialSocket != null)
                                serialSocket.write(Arrays.copyOfRange(b, off, off + len));
                        }
                    };
                    Log.d("BlueDuoPairing", "Prima di new SerialSocket()");
                    // Built with the application context; the outcome of connect is reported only
                    // through the listener below.
                    serialSocket = new SerialSocket(getApplicationContext(), myDevice);
                    Log.d("BlueDuoPairing", "SerialSocket creato, chiamo connect()");
                    serialSocket.connect(new SerialListener() {
                        @Override
                        public void onSerialConnect() {
                            // Adds a second stream layer: a relay thread copies myIn into rxQueue,
                            // and blockIn feeds the parser with blocking takes, so the parser
                            // never sees the 0-length timeout reads of myIn.
                            try {
                                // Clearing isConnecting ends the wait loop in onResume.
                                isConnected = true;
                                isConnecting = false;
                                final LinkedBlockingQueue<byte[]> rxQueue = new LinkedBlockingQueue<>();
                                InputStream blockIn = new InputStream() {
                                    private byte[] currentChunk = null;
                                    private int chunkIndex = 0;

                                    @Override
                                    public int read() throws IOException {
                                        byte[] b = new byte[1];
                                        int res = read(b, 0, 1);
                                        return res < 0 ? -1 : (b[0] & 0xff);
                                    }

                                    @Override
                                    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                                        // A zero-length request returns at once. Otherwise take
                                        // blocks until a chunk arrives, and an interrupt restores
                                        // the interrupt flag and reports end of stream.
                                        if (byteCount == 0) return 0;
                                        while (currentChunk == null || chunkIndex >= currentChunk.length) {
                                            try {
                                                currentChunk = rxQueue.take();
                                                chunkIndex = 0;
                                            } catch (InterruptedException e) {
                                                Thread.currentThread().interrupt();
                                                return -1;
                                            }
                                        }
                                        int available = currentChunk.length - chunkIndex;
                                        int toCopy = Math.min(byteCount, available);
                                        System.arraycopy(currentChunk, chunkIndex, buffer, byteOffset, toCopy);
                                        chunkIndex += toCopy;
                                        return toCopy;
                                    }
                                };

                                // Thread che copia i dati da myIn alla coda rxQueue
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        byte[] buf = new byte[512];
                                        int len;
                                        try {
                                            // myIn is the activity field, read again on every
                                            // pass, so the relay follows any later reassignment.
                                            // It stops when that stream throws, reports end of
                                            // stream, or the thread is interrupted.
                                            while (!Thread.currentThread().isInterrupted()) {
                                                len = myIn.read(buf);
                                                if (len > 0) {
                                                    // A fresh array is needed because buf is reused by
                                                    // the next read.
                                                    byte[] chunk = new byte[len];
                                                    System.arraycopy(buf, 0, chunk, 0, len);
                                                    rxQueue.put(chunk);
                                                } else if (len < 0) {
                                                    break;
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }).start();

                                // The parser gets blockIn and the write-through myOut. myLoop is
                                // set here, on the listener's thread, not in onResume.
                                myLoop = new mLoopdati(blockIn, myOut);
                                myLoop.start();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onSerialConnectError(Exception e) {
                            // Clears both flags. During onResume's wait this ends the wait, and
                            // onResume falls through to demo mode.
                            isConnected = false;
                            isConnecting = false;
                        }

                        @Override
                        public void onSerialRead(byte[] data) {
                            // Null or empty arrays are dropped. offer does not block here because
                            // the queue was created without a capacity limit.
                            if (data != null && data.length > 0) blockQueue.offer(data);
                        }

                        @Override
                        public void onSerialIoError(Exception e) {
                            // After a link was up, a false isConnected makes the queue-backed myIn
                            // throw Disconnected once its current block is used up.
                            isConnected = false;
                            isConnecting = false;
                        }
                    });

                } catch (Exception ex) {
                    // Any exception during setup disconnects a socket that was already created and
                    // resets both flags, which leads to demo mode.
                    Log.e("BlueDuoPairing", "Eccezione durante la connessione BLE", ex);
                    if (serialSocket != null) serialSocket.disconnect();
                    isConnected = false;
                    isConnecting = false;
                }
            }
        }

        // Waits on the calling thread in 50 ms steps for up to 4 s, until a listener callback
        // clears isConnecting; an interrupt ends the wait early.
        if (isConnecting) {
            long start = System.currentTimeMillis();
            while (isConnecting && (System.currentTimeMillis() - start) < 4000) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }

        if (!isConnected) {
            // A BLE link still coming up is closed, so a late connect starts no second parser.
            if (serialSocket != null) serialSocket.disconnect();
            // The alert does not block; its OK handler also sets isConnected false.
            AlertBox("Warning", "No devices found o no bluetooth activated\n"+errMsg+"Running in demo mode");
            eladLabel.setText("ELAD DEMO");
            // The fields become stubs: myIn returns -1 after 100 ms, so a relay thread still
            // reading the field ends, and myOut discards whatever setFreq, setAll or getOutStream
            // users write.
            myIn = new InputStream() {
                @Override
                public int read() throws IOException
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    return -1;
                }
            };
            myOut = new OutputStream() {
                @Override
                public void write(int b) throws IOException
                {
                    // nop
                }

                @Override
                public void write(byte[] b, int o, int len) throws IOException
                {

                }
            };
            // The generator writes into out1, which the parser reads as in2. Parser writes go to
            // out2 and arrive at in1, which the generator never reads.
            PipedOutputStream out1 = new PipedOutputStream();
            PipedOutputStream out2 = new PipedOutputStream();
            PipedInputStream in1 = null;
            PipedInputStream in2 = null;
            try {
                // Pipes connect when they are constructed; if that throws, neither thread starts.
                in1 = new PipedInputStream(out2);
                in2 = new PipedInputStream(out1);
                myFakeLoop = new mFakeLoopdati(in1, out1);
                myFakeLoop.start();
                myLoop = new mLoopdati(in2, out2);
                myLoop.start();
            } catch (IOException ex) {
            }

        }
    }

    @Override
    public void onStop() {
        // Interrupts the parser only while a link is up, then ends the whole process with
        // System.exit. Leaving the foreground therefore closes the app, and super.onStop is not
        // reached.
        if(isConnected) myLoop.interrupt();
        System.exit(0);
        super.onStop();
    }

    /**
     * Parser thread: a state machine on SerialProcessStatus that reads a command byte, a five-byte
     * header holding the sub-command and four length nibbles, and then the payload, and handles
     * spectrum (0, '0') and status (1, '1') frames.
     */
    private class mLoopdati extends Thread {
        private InputStream inS;
        private OutputStream outS;

        public mLoopdati (InputStream i , OutputStream o){
            myText.append(" - InitLoop");
            this.inS=i;
            this.outS=o;
        }

        @Override
        public void run() {
            int ret = 0;
            int i = 0;
            byte[] b= new byte[1];
            char[] fs;
            char[] freqs;
            int fsize = 4;
            // rbuf is a field, replaced each time a parser thread starts; its 8096 bytes set the
            // largest accepted DataLength.
            rbuf = new byte[8096];
            int fft;
            // All view changes go through mHandler because this method runs off the main thread.
            mHandler.post(() -> myText.append(" - LoopStarted"));

            // The loop has no exit; between passes its progress is kept in the activity fields
            // SerialProcessStatus, Cmd, SubCmd and DataLength.
            while(true) {
                switch (SerialProcessStatus) {
                    case WAIT_CMD:
                        ret=0;
                        try {
                            // A read that throws or returns 0 or -1 keeps WAIT_CMD and polls
                            // again. Bytes other than 0 and 1 are skipped, which resynchronises on
                            // the next command byte.
                            ret = inS.read(b, 0, 1);
                        } catch (IOException e) {
                        }
                        if(ret>0) {
                            if ((b[0] == 0) || (b[0] == 1)) {
                                Cmd = (char) b[0];
                                SerialProcessStatus = DECODE_CMD_0;
                            }
                        }
                        break;
                    case DECODE_CMD_0:
                        i = 0;
                        // Collects exactly five header bytes across partial reads; an IOException
                        // drops back to WAIT_CMD.
                        while (i < 5) {
                            try {
                                ret = inS.read(rbuf, i, (5 - i));
                                i += ret;
                                continue;
                            } catch (IOException e) {
                            }
                            SerialProcessStatus = WAIT_CMD;
                            break;
                        }

                        if (SerialProcessStatus != WAIT_CMD) {
                            // OR with 0x30 and then subtracting 48 turns bytes 0x00-0x0F and
                            // 0x30-0x3F into nibbles 0-15. rbuf[4] is the most significant, so
                            // rbuf[1..4] = '0','1','0','0' gives 0x0010 = 16.
                            fs = new char[]{(char) (rbuf[4] | 0x30), (char) (rbuf[3] | 0x30),
                                    (char) (rbuf[2] | 0x30), (char) (rbuf[1] | 0x30)};
                            DataLength = 0;
                            DataLength |= fs[0] - 48;
                            for (i = 1; i < fsize; i++) {
                                DataLength = DataLength << 4;
                                DataLength |= fs[i] - 48;
                            }
                            SubCmd = (char) rbuf[0];
                            // A rejected length returns to WAIT_CMD without consuming the payload,
                            // whose bytes are then scanned for the next command byte.
                            if (DataLength < 0 || DataLength > rbuf.length) SerialProcessStatus = WAIT_CMD;
                            else SerialProcessStatus = DECODE_CMD;
                        }
                        break;

                case DECODE_CMD:
                    // Only the (0, '0') and (1, '1') pairs read a payload; any other pair falls to
                    // the reset at the end without reading it.
                    switch(Cmd){
                        case 0:
                            switch(SubCmd){
                                case '0':
                                    i = 0;
                                    // Reads the payload across partial reads in the same way as
                                    // the header.
                                    while (i < DataLength) {
                                        try {
                                            ret = inS.read(rbuf, i, (DataLength - i));
                                            i += ret;
                                            continue;
                                        } catch (IOException e) {
                                        }
                                        SerialProcessStatus = WAIT_CMD;
                                        break;
                                    }
                                    if (SerialProcessStatus != WAIT_CMD) {
                                        // Bins beyond the 1024 entries of yvalues are ignored.
                                        // Each unsigned byte becomes byte-192, so 32 gives -160
                                        // and 192 gives 0.
                                        for (i=0;i<DataLength && i<yvalues.length;i++){
                                            fft=rbuf[i]&0xff;
                                            yvalues[i]=(float)(fft-192.0);   //Max 0, Noise -160
                                        }

                                        // The runnable reads tuningFrequency, ritFreq, pitch and
                                        // mode when it runs, not when it is posted. CW+ is mode 4
                                        // and CW- is mode 6.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                plot2d sp = findViewById(200);
                                                sp.putTuningFrequency(tuningFrequency);
                                                sp.putRit(ritFreq);
                                                sp.putPitch(pitch,mode==4,mode==6);
                                                sp.NewData(xvalues, yvalues);
                                                sp.refreshDrawableState();
                                                sp.setApp(app);
                                            }
                                        });
                                        SerialProcessStatus = WAIT_CMD;
                                    }
                                    break;
                            }
                            break;
                        case 1:
                            switch (SubCmd){
                                case '1':
                                    i = 0;
                                    while (i < DataLength) {
                                        try {
                                            ret = inS.read(rbuf, i, (DataLength - i));
                                            i += ret;
                                            continue;
                                        } catch (IOException e) {
                                        }
                                        SerialProcessStatus = WAIT_CMD;
                                        break;
                                    }
                                    if (SerialProcessStatus != WAIT_CMD) {
                                        // First status byte: bit 6 is duoType, bit 5 the VFO in
                                        // use, and bit 4 the VFO this frame's frequency belongs
                                        // to.
                                        duoType= (rbuf[0]&0x40)>>6;
                                        vfoUsed=(rbuf[0]&0x20)>>5;
                                        vfoSent=(rbuf[0]&0x10)>>4;
                                        // Eight hex nibbles, most significant first, behind a
                                        // fixed leading '0'. For example, 14,285,000 Hz is
                                        // 0x00D9F8C8 and arrives as
                                        // '0','0','=','9','?','8','<','8', since 0x30|0xD is '='.
                                        freqs = new char[]{'0',(char) (rbuf[1] | 0x30),
                                                (char) (rbuf[2] | 0x30), (char) (rbuf[3] | 0x30),
                                                (char) (rbuf[4] | 0x30), (char) (rbuf[5] | 0x30),
                                                (char) (rbuf[6] | 0x30), (char) (rbuf[7] | 0x30),
                                                (char) (rbuf[8] | 0x30)};
                                        tuningFrequencyRx = 0;
                                        tuningFrequencyRx |= freqs[0] - 48;
                                        for (i = 1; i<9; i++ ) {
                                            tuningFrequencyRx = tuningFrequencyRx << 4;
                                            tuningFrequencyRx |= freqs[i] - 48;
                                        }
                                        if(vfoSent==0) tuningFrequencyA=tuningFrequencyRx;
                                        else tuningFrequencyB=tuningFrequencyRx;
                                        if(vfoUsed==0) tuningFrequency=tuningFrequencyA;
                                        else tuningFrequency=tuningFrequencyB;
                                        final String mFreq="Frequency: "+freqFormat.format(tuningFrequency)+" Hz";
                                        oldfreq=freq;
                                        freq=tuningFrequency;
                                        // Each later byte is applied only when the payload reaches
                                        // it and its marker bits match, here bit 7 set. A short
                                        // frame leaves the earlier values in place.
                                        if(DataLength>9 && (rbuf[9]&0x80)==0x80 ) {
                                            tune= (rbuf[9]&0x40)>>6;
                                            split= (rbuf[9]&0x20)>>5;
                                            splitSA= (rbuf[9]&0x10)>>4;
                                            // Mode codes 1 to 6 are labelled AM, LSB, USB, CW+, FM
                                            // and CW- by the status UI update.
                                            modeRx = (rbuf[9] & 0x0f);
                                            if(vfoSent==0) modeA=modeRx;
                                            else modeB=modeRx;
                                            if(vfoUsed==0) mode=modeA;
                                            else mode=modeB;
                                        }
                                        if(DataLength>10 && (rbuf[10]&0xc0)==0x40) {
                                            indVol=(rbuf[10]&0x30)>>4;
                                            mainVol=((rbuf[10]&0x08)>>3)>0?-1:1;
                                            auxVol=((rbuf[10]&0x04)>>2)>0?-1:1;
                                            sideVol=((rbuf[10]&0x02)>>1)>0?-1:1;
                                            ptt=((rbuf[10]&0x01))>0?1:-1;
                                        }
                                        if(DataLength>11 && (rbuf[11]&0xc0)==0x40) {
                                            i=(rbuf[11]&0x0f);
                                            // A reported 0 keeps the last level negated, so 5
                                            // becomes -5 and -5 stays -5; if that still gives 0,
                                            // the default -5 is used.
                                            squelch=i>0?i:(squelch<0?squelch:-squelch);
                                            if(squelch==0) squelch=initSquelch;
                                            ptttune= (rbuf[11]&0x10)>>4;
                                        }
                                        // Two bytes with separate markers: byte 12 needs bit 7 set
                                        // and byte 13 needs the 01 pattern in its top bits.
                                        if(DataLength>13 && (rbuf[12]&0x80)==0x80 &&
                                            (rbuf[13]&0xc0)==0x40){
                                            agcAuto=(rbuf[12]&0x4)>>2;
                                            i=(rbuf[12]&0x3);
                                            agcAlvl=i>0?i:
                                                    (agcAlvl<0?agcAlvl:-agcAlvl);
                                            int thr=((rbuf[12]>>3)&0xf);
                                            agcThr=thr>0?thr:
                                                    (agcThr<0?agcThr:-agcThr);
                                            cwMute=(rbuf[13]&0x20)>>5;
                                            phMute=(rbuf[13]&0x10)>>4;
                                            int mlvl=(rbuf[13]&0xf);
                                            agcMlvl=mlvl>0?mlvl:
                                                    (agcMlvl<0?agcMlvl:-agcMlvl);
                                            // agc is thr+1 with automatic AGC and mlvl+5 with
                                            // manual gain, using the raw fields; thr 3 gives 4,
                                            // and mlvl 2 gives 7.
                                            agc = agcAuto==0?(thr+1):(mlvl+5);
                                        }
                                        if(DataLength>14 && (rbuf[14]&0xf0)==0x30) {
                                            i = (rbuf[14] & 0x0f);
                                            nr = i>0?i:(nr<0?nr:-nr);
                                            if(nr==0) nr=initNr;
                                        }
                                        if(DataLength>15 && (rbuf[15]&0xf0)==0x30) {
                                            i=(rbuf[15]&0x0f);
                                            nb = i>0?i:(nb<0?nb:-nb);
                                            if(nb==0) nb=initNb;
                                        }
                                        // Each bandwidth index is its field plus one; an LSB field
                                        // of 8 gives index 9, which is bwSSB[9], "2400 Hz".
                                        if(DataLength>19 && (rbuf[16]&0xe0)==0x60 &&
                                                (rbuf[17]&0xe0)==0x60 &&
                                                (rbuf[18]&0xf0)==0x30 &&
                                                (rbuf[19]&0xe0)==0x60){
                                            LSBbw=(rbuf[16]&0x1f)+1;
                                            USBbw=(rbuf[17]&0x1f)+1;
                                            CWbw=(rbuf[18]&0xf)+1;
                                            AMbw=((rbuf[19]&0x1c)>>2)+1;
                                            FMbw=(rbuf[19]&0x3)+1;
                                        }
                                        if(DataLength>20 && (rbuf[20]&0xc0)==0x40){
                                            // attR keeps the raw 0..3 step count for the RSSI
                                            // offset, while att follows the sign rule.
                                            attR=(rbuf[20]&0x30)>>4;
                                            att=attR>0?attR:(att<0?att:-att);
                                            if(att==0) att=initAtt;
                                            i=(rbuf[20]&0x08)>>3;
                                            lp=i>0?i:(lp<0?lp:-lp);
                                            if(lp==0) lp=initLp;
                                            i=(rbuf[20]&0x06)>>1;
                                            an=i>0?i:(an<0?an:-an);
                                            if(an==0) an=initAn;
                                            rit=rbuf[20]&0x01;
                                        }
                                        if(DataLength>21) {
                                            rssi=(rbuf[21]&0xff);
                                            // Raw 150 with attR 1 on duoType 0 gives 150-223+10 =
                                            // -63 dBm.
                                            if(duoType==1) rssi=rssi-223+attR*12;
                                            else rssi=rssi-223+attR*10;
                                        }
                                        if(DataLength>22) {
                                            i = rbuf[22]&0x7f;
                                            // indVol picks which of the three volumes byte 22
                                            // updates; values 2 and 3 both go to the side volume.
                                            if (indVol == 0){
                                                volume = i > 0 ? i : (volume < 0 ? volume : -volume);
                                                if(volume==0) volume=initVolume;
                                            }
                                            else if (indVol==1){
                                                volumeAux = i > 0 ? i : (volumeAux < 0 ? volumeAux : -volumeAux);
                                                if(volumeAux==0) volumeAux=initVolumeAux;
                                            }
                                            else{
                                                volumeSide = i > 0 ? i : (volumeSide < 0 ? volumeSide : -volumeSide);
                                                if(volumeSide==0) volumeSide=initVolumeSide;
                                            }

                                        }
                                        // Pitch is three nibbles, most significant first:
                                        // '2','5','8' gives 0x258 = 600.
                                        if(DataLength>25){
                                            freqs = new char[]{(char) (rbuf[23] | 0x30),
                                                    (char) (rbuf[24] | 0x30), (char) (rbuf[25] | 0x30)};
                                            int p = freqs[0] - 48;
                                            for (i = 1; i<3; i++ ) {
                                                p = p << 4;
                                                p |= freqs[i] - 48;
                                            }
                                            pitch = p;
                                        }
                                        if(DataLength>30){
                                            ritStr=new char[]{(char) (rbuf[26] | 0x30),
                                                    (char) (rbuf[27] | 0x30),
                                                    (char) (rbuf[28] | 0x30),
                                                    (char) (rbuf[29] | 0x30),
                                                    (char) (rbuf[30] | 0x30),(char)0};
                                            // RIT offset is five nibbles read as a signed 20-bit
                                            // value, where a first nibble above 7 is made negative
                                            // by subtracting 16. Nibbles F,F,F,3,8 give -1, -1,
                                            // -1, -13 and then -200.
                                            long rf=ritStr[0]-48;
                                            if(rf>7) rf-=16;
                                            for (i = 1; i<5; i++ ) {
                                                rf = rf << 4;
                                                rf |= ritStr[i] - 48;
                                            }
                                            ritFreq=rf;
                                        }
                                        // mFreq is captured as a final string, so the frequency
                                        // label shows this frame's value. The other fields are
                                        // read when the runnable runs on the UI thread.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                String rs="Rit: "+ritFormat.format(ritFreq)+" Hz ";
                                                if(rit==0) rs="Rit off ";
                                                TextView t;
                                                // Header colour: red while ptt is +1, green while
                                                // tune is set, blue otherwise. PTT takes priority
                                                // over tune.
                                                if(ptt>0){
                                                    t=findViewById(2000);
                                                    t.setBackgroundColor(Color.RED);
                                                    t=findViewById(2001);
                                                    t.setText(rs);
                                                    t.setBackgroundColor(Color.RED);
                                                    t=findViewById(2002);
                                                    t.setText(mFreq);
                                                    t.setBackgroundColor(Color.RED);
                                                }
                                                else if (tune>0){
                                                    t=findViewById(2000);
                                                    t.setBackgroundColor(Color.GREEN);
                                                    t=findViewById(2001);
                                                    t.setText(rs);
                                                    t.setBackgroundColor(Color.GREEN);
                                                    t=findViewById(2002);
                                                    t.setText(mFreq);
                                                    t.setBackgroundColor(Color.GREEN);
                                                }
                                                else {
                                                    t=findViewById(2000);
                                                    t.setBackgroundColor(Color.BLUE);
                                                    t=findViewById(2001);
                                                    t.setText(rs);
                                                    t.setBackgroundColor(Color.BLUE);
                                                    t=findViewById(2002);
                                                    t.setText(mFreq);
                                                    t.setBackgroundColor(Color.BLUE);
                                                }
                                                t=findViewById(2004);
                                                if (volume>0) t.setText("Vol "+Integer.toString(volume));
                                                else t.setText("MUTE");
                                                String bw;
                                                t=findViewById(2005);
                                                // Each mode code selects its label and its bandwidth
                                                // table; mode 0, before any status frame, shows an
                                                // empty BW.
                                                switch (mode){
                                                    case 1:
                                                        t.setText("AM");
                                                        bw=bwAM[AMbw];
                                                        break;
                                                    case 2:
                                                        t.setText("LSB");
                                                        bw=bwSSB[LSBbw];
                                                        break;
                                                    case 3:
                                                        t.setText("USB");
                                                        bw=bwSSB[USBbw];
                                                        break;
                                                    case 4:
                                                        t.setText("CW+");
                                                        bw=bwCW[CWbw];
                                                        break;
                                                    case 5:
                                                        t.setText("FM");
                                                        bw=bwFM[FMbw];
                                                        break;
                                                    case 6:
                                                        t.setText("CW-");
                                                        bw=bwCW[CWbw];
                                                        break;
                                                    default:
                                                        bw="";
                                                        break;
                                                }
                                                t=findViewById(2003);
                                                t.setText("BW "+bw);
                                                t=findViewById(2006);
                                                if(nr>0) t.setText("NR "+Integer.toString(nr));
                                                else t.setText("NR Off");
                                                t=findViewById(2007);
                                                if(nb>0) t.setText("NB "+Integer.toString(nb));
                                                else t.setText("NB Off");
                                                t=findViewById(2008);
                                                if (an>0) t.setText("AN "+Integer.toString(an));
                                                else t.setText("AN Off");
                                                t=findViewById(2012);
                                                if(lp<0) t.setText("Lp Off");
                                                else t.setText("Lp On");
                                                t=findViewById(2009);
                                                if(att<0) t.setText("Att Off");
                                                else t.setText("Att On");
                                                t=findViewById(2010);
                                                // In automatic mode an agcAlvl outside 1..3 leaves
                                                // the previous text unchanged.
                                                if(agcAuto==0){
                                                    if(agcAlvl==1) t.setText("AGC Slo/"+Integer.toString(agcThr>0?agcThr:0));
                                                    else if(agcAlvl==2) t.setText("AGC Med/"+Integer.toString(agcThr>0?agcThr:0));
                                                    else if(agcAlvl==3) t.setText("AGC Fst/"+Integer.toString(agcThr>0?agcThr:0));
                                                }
                                                else if (agcMlvl>0) t.setText("Gain "+Integer.toString(agcMlvl));
                                                else t.setText("Gain Off");
                                                t=findViewById(2011);
                                                if(squelch>0) t.setText("Squelch "+Integer.toString(squelch));
                                                else t.setText("Squelch Off");

                                                // S-units are (rssi+127)/6 clamped to 0..9, and dB
                                                // over S9 is rssi+73. -63 dBm gives 64/6 = 10,
                                                // clamped to 9, plus 10, shown as "S9+10", while
                                                // -100 dBm gives "S4".
                                                int s=(rssi+127)/6;
                                                if(s<0) s=0;
                                                if(s>9) s=9;
                                                int s1=rssi+73;
                                                if (s1<0) s1=0;
                                                String st="";
                                                if(s1==0)st="S"+Integer.toString(s);
                                                else st="S"+Integer.toString(s)+"+"+Integer.toString(s1);
                                                plot sp=findViewById(300);
                                                sp.NewData(s,s1);
                                                sp.refreshDrawableState();
                                                t=findViewById(3001);
                                                t.setText(st+"\n"+Integer.toString(rssi)+" dBm");
                                                // On a frequency change, setBand stores the current
                                                // settings into the band of the old frequency. A
                                                // band picked earlier through setNewBand or setFreq
                                                // is then applied by setAll, which clears it.
                                                if(oldfreq!=freq) {
                                                    setBand(oldfreq,newBand);
                                                    if(newBand!=null) setAll(newBand,bandButton);
                                                }
                                            }
                                        });
                                        SerialProcessStatus = WAIT_CMD;
                                    }
                                    break;
                                }
                            break;
                        }
                    // Every command ends here: an unhandled pair, a failed payload read or a
                    // finished frame all return to WAIT_CMD.
                    SerialProcessStatus = WAIT_CMD;
                    break;

                }
            }
        }
    }

    public slider getSlider(){
        return this.slider;
    }

    public LinearLayout getSl() {
        return sl;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Returns the live array, which the demo thread and setFreq both write into.
     */
    public byte[] getMyState(){
        return myState;
    }

    /**
     * Returns whichever stream onResume set last: the socket, the BLE write-through or the demo
     * stub. It is null until a resume has passed the permission check.
     */
    public OutputStream getOutStream(){
        return myOut;
    }

    public NumberFormat getFreqFormat(){
        return freqFormat;
    }

    public myLabel getFreqLabel(){
        return freqLabel;
    }

    public myLabel getNewFreqLabel(){
        return newFreqLabel;
    }


    public List<band> getBands() {
        return bands;
    }

    public ArrayList<myButton> getNormali() {
        return normali;
    }

    public ArrayList<myButton> getNumeri() {
        return numeri;
    }

    public String getNewFreq(){
        return newFreq;
    }

    public int getAgcAuto(){return agcAuto; }

    /**
     * Returns the AGC speed level agcAlvl, not the combined agc value computed by the parser.
     */
    public int getAgc(){ return agcAlvl; }

    public int getMgc(){
        return agcMlvl;
    }

    public int getThr(){return agcThr;}


    public int getNb() {
        return nb;
    }

    /**
     * Setters store the given value under the sign rule. The parser replaces it with the next
     * status frame that carries the field.
     */
    public void setNb(int nb) {
        this.nb = nb;
    }

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public int getAn() {
        return an;
    }

    public void setAn(int an) {
        this.an = an;
    }

    public int getRit() {
        return rit;
    }

    public void setRit(int rit) {
        this.rit = rit;
    }

    public int getMod(){
        return mode;
    }

    /**
     * Uses the same 1 to 6 mode codes as the parser; getBw, getBwl and getBws switch on it.
     */
    public void setMod(int md){
        mode=md;
    }

    public int getSq() {
        return squelch;
    }

    public void setSq(int sq) {
        this.squelch = sq;
    }

    public int getVolume() { return volume; }

    public long getFreq() { return freq; }

    public int getAtt() { return att; }

    public void setNewFreq(String newFreq) {
        this.newFreq = newFreq;
    }

    public void setAtt(int att) {
        this.att = att;
    }

    public int getLp() {
        return lp;
    }

    public void setLp(int lp) {
        this.lp = lp;
    }

    /**
     * Recorded here and applied on the next frequency change by the status UI update, through
     * setAll.
     */
    public void setNewBand(band newBand, myButton bandButton){
        this.newBand=newBand;
        this.bandButton=bandButton;
    }

    /**
     * Sends a CAT command with the value zero-padded to 11 digits, so 14285000 becomes
     * "CF00014285000;". Only a pair where both arguments are non-null replaces the pending band.
     */
    public void setFreq(int i, band newBnd, myButton bndButton){
        if(newBnd!=null && bndButton!=null){
            this.newBand=newBnd;
            this.bandButton=bndButton;
        }
        String catCmd=String.format("CF%011d;",i);
        // Writes nine nibbles with the least significant at index 14. Index 6, where the frame's
        // first status byte sits, receives the ninth nibble, which is 0x30 for any positive int.
        for (int z=14;z>5;z--){
            myState[z]=(byte) (0x30|(i&0xf));
            i=i>>4;
        }
        try{
            // Nothing is sent while myOut is null; a write error is shown in an alert that
            // includes the command text.
            if(myOut!=null){
                myOut.write(catCmd.getBytes());
                myOut.flush();
            }
        }catch(IOException ex1){
            AlertBox("Error", "Serial cat send error\n"+catCmd+"\n"+ex1.toString());
        }

    }

    /**
     * Takes the first band whose range includes f and stores f with the current NR, NB, AN,
     * squelch and mode; a frequency outside every band changes nothing. When leaving 2m for a
     * different pending band, it calls from2m on the pending button.
     */
    void setBand(long f, band bandToWrite){
        band sb=null;
        band bn;
        for (int i=0;i<bands.size();i++){
            bn = bands.get(i);
            if (bn.getStart() <= f && bn.getEnd() >= f ) sb=bn;
            if(sb!=null ) break;
        }
        if(sb!=null){
            sb.setFreq((int)f);
            sb.setNr(nr);
            sb.setNb(nb);
            sb.setAn(an);
            sb.setSq(squelch);
            sb.setMod(mode);
            if(bandToWrite!=null && bandButton!=null){
                if("2m".equals(sb.getName()) && !"2m".equals(bandToWrite.getName())){
                    bandButton.from2m();
                }
            }
        }

    }

    /**
     * Returns the current mode's bandwidth index, or 0 for an unknown mode; CW+ and CW- share
     * CWbw.
     */
    int getBw(){
        switch (mode) {
            case 1:
                return AMbw;
            case 2:
                return LSBbw;
            case 3:
                return USBbw;
            case 4:
            case 6:
                return CWbw;
            case 5:
                return FMbw;
        }
        return 0;
    }

    /**
     * Returns the count of non-blank labels in the current mode's table, which is the array length
     * minus one.
     */
    int getBwl(){
        switch (mode){
            case 1:
                return 8;
            case 2:
            case 3:
                return 22;
            case 4:
            case 6:
                return 10;
            case 5:
                return 3;
        }
        return 0;
    }

    /**
     * Only the CW modes 4 and 6 return 7; every other mode returns 0.
     */
    int getBws(){
        switch (mode){
            case 1:
            case 2:
            case 3:
            case 5:
                return 0;
            case 4:
            case 6:
                return 7;
        }
        return 0;
    }

    /**
     * Each stored setting is negated before the matching button method is called. Mode codes map
     * to MD numbers as 1→5, 2→1, 3→2, 4→3, 5→4 and 6→7, and any other mode leaves str empty;
     * GM000; follows and the pending band is cleared.
     */
    public void setAll(band bnd,myButton btnd){
        setNr(-bnd.getNr());   //NR
        btnd.NRdown();
        setNb(-bnd.getNb());   //NB
        btnd.NBdown();
        setAn(-bnd.getAn());   //AN
        btnd.ANdown();
        setSq(-bnd.getSq());
        btnd.SQdown();
        btnd.SQup();
        setMod(bnd.getMod());
        String str="";
        switch (bnd.getMod()){
            case 1:
                str="MD5;";
                break;
            case 2:
                str="MD1;";
                break;
            case 3:
                str="MD2;";
                break;
            case 4:
                str="MD3;";
                break;
            case 5:
                str="MD4;";
                break;
            case 6:
                str="MD7;";
                break;
        }
        btnd.sendCmd(str);
        btnd.sendCmd("GM000;");
        setNewBand(null,null);
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getPtt() {
        return ptt;
    }

    public int getTune() {
        return tune;
    }

    /**
     * The dialog does not block. OK sets isConnected false, which makes the BLE queue stream throw
     * Disconnected on its next empty read.
     */
    public void AlertBox( String title, String message ){
        new AlertDialog.Builder(this)
                .setTitle( title )
                .setMessage( message + "\nPress OK to dismiss." )
                .setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1 ) {
                        isConnected=false;
                    }
                } )
                .show();
    }

    /**
     * Collects only the missing permissions and requests them with code 100. Before Android 12 the
     * Bluetooth pair is not checked, and the notification permission is checked only on Android
     * 13+.
     */
    private void checkAndRequestAllPermissions() {
        List<String> perms = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ApiPermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                perms.add(Manifest.permission.BLUETOOTH_SCAN);
            if (ApiPermissionHelper.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ApiPermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!perms.isEmpty()) {
            ApiPermissionHelper.requestPermissions(this, perms.toArray(new String[0]), 100);
        }
    }

    /**
     * Only code 100 is examined, and any refusal among the results shows the alert; an empty
     * result array counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) { // BT permissions
            boolean ok = true;
            for(int i=0;i<grantResults.length;i++) if (grantResults[i] != PackageManager.PERMISSION_GRANTED) ok = false;
            if (!ok) {
                AlertBox("Permissions Needed", "Without permissions you cannot link radio");
            }
        }
    }

    /**
     * Demo generator: after a 1 s start delay it writes, every 150 ms, a command-0 spectrum frame
     * and then the 37-byte myState image into the pipe the parser reads.
     */
    private class mFakeLoopdati extends Thread{
        private OutputStream outS;
        private InputStream inS;

        public mFakeLoopdati(InputStream i, OutputStream o){
            this.outS=o;
            this.inS=i;
        }

        @Override
        public void run(){
            int i,sleepTime;
            byte[] fake=new byte[1024+6];
            // Shares the activity's myState array, so a setFreq call made in demo mode shows up in
            // the next status frame.
            byte[] state=getMyState();
            sleepTime=150;

            // A fixed status image; only index 27 changes per cycle.
            state[0]=1;
            state[1]=49;
            state[2]=63;
            state[3]=49;
            state[4]=48;
            state[5]=48;
            state[6]=-128;
            state[7]=48;
            state[8]=48;
            state[9]=61;
            state[10]=54;
            state[11]=59;
            state[12]=56;
            state[13]=60;
            state[14]=48;
            state[15]=-125;
            state[16]=78;
            state[17]=64;
            state[18]=-126;
            state[19]=68;
            state[20]=48;
            state[21]=48;
            state[22]=111;
            state[23]=111;
            state[24]=51;
            state[25]=108;
            state[26]=72;
            state[27]=48;
            state[28]=-78;
            state[29]=50;
            state[30]=51;
            state[31]=58;
            state[32]=48;
            state[33]=48;
            state[34]=48;
            state[35]=48;
            state[36]=48;

            Random r=new Random();

            // If the startup sleep is interrupted, the first pass only sets cont, and generation
            // starts on the pass after.
            boolean cont = false;
            try {
                Thread.sleep(1000);
                cont = true;
            } catch (InterruptedException ex) {}
            while (true) {
                if(cont) {
                    try{
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException ex) {}
                    fake[0] = 0;
                    fake[1] = 48;
                    fake[2] = 48;
                    fake[3] = 48;
                    fake[4] = 52;
                    fake[5] = 48;
                    for (i = 0; i < 1024; i++) {
                        // Levels 80..89 come out of the parser as -112..-103.
                        fake[i + 6] = (byte) (80 + r.nextInt(10));
                    }
                    // Index 27 is the parser's rbuf[21], so each cycle carries a new raw RSSI of
                    // 100..109.
                    state[27] = (byte) (100 + r.nextInt(10));
                    try {
                        // Writes to a PipedOutputStream block while the pipe buffer is full, so
                        // the generator runs no faster than the parser reads.
                        this.outS.write(fake);
                        this.outS.write(state);
                        cont = true;
                    } catch (IOException ex) {
                        // After a write error the next pass only resets cont, and writing resumes
                        // on the pass after that; the loop has no end condition.
                        cont = false;
                    }
                }
                else cont=true;
            }
        }
    }
    public int getResultSettings(){
        return RESULT_SETTINGS;
    }




}
