package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The radio side of the tests: a bonded classic radio whose RFCOMM socket (Robolectric's shadow)
 * carries the radio's frames to the app and the app's CAT commands back; and a finger on the
 * app's views.
 */
final class Radio {
    /** The permissions the app asks for to reach the radio. */
    static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};

    final MainActivity app;
    private OutputStream toApp;
    private InputStream fromApp;

    Radio(MainActivity app) {
        this.app = app;
        // The repeat filter is shared by every button and outlives an activity in this JVM.
        ReflectionHelpers.setStaticField(myButton.class, "lastSentCatCmd", "");
    }

    /** Pairs a classic radio named as R.string.BlueDuo and starts the app, which connects to it. */
    static Radio classic() {
        grantBluetooth();
        bond("BlueDuo", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        Radio radio = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        BluetoothSocket socket = ReflectionHelpers.getField(radio.app, "mySocket");
        radio.toApp = shadowOf(socket).getInputStreamFeeder();
        radio.fromApp = shadowOf(socket).getOutputStreamSink();
        return radio;
    }

    static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
    }

    static BluetoothDevice bond(String name, int type) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * A status frame's payload as the demo radio sends it: VFO A, USB, volume 50, NR, NB, AN, Att
     * and squelch off, Lp on, AGC medium, pitch 600, RIT 0, -73 dBm.
     */
    static byte[] status(long hz) {
        byte[] p = {0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x83, 0x4E, 0x40, (byte) 0x82, 0x44, 0x30, 0x30,
                0x6F, 0x6F, 0x33, 0x6C, 0x48, (byte) 150, 50, '2', '5', '8', '0', '0', '0', '0', '0'};
        for (int i = 8; i > 0; i--, hz >>= 4) p[i] = (byte) (0x30 | (hz & 0xF));
        return p;
    }

    /** A frame: command, subcommand, the payload's length in four nibbles (least first), payload. */
    static byte[] frame(int cmd, char sub, byte[] payload) {
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) cmd;
        f[1] = (byte) sub;
        for (int i = 0; i < 4; i++) f[2 + i] = (byte) (0x30 | (payload.length >> (4 * i) & 0xF));
        System.arraycopy(payload, 0, f, 6, payload.length);
        return f;
    }

    void send(byte[]... bytes) throws IOException {
        for (byte[] b : bytes) toApp.write(b);
        toApp.flush();
    }

    /** Sends a status frame with this payload and waits until the label shows the text. */
    void sendStatus(byte[] payload, int label, String text) throws IOException {
        send(frame(1, '1', payload));
        awaitLabel(label, text);
    }

    /** The CAT commands the app wrote since the last call. */
    String commands() throws IOException {
        idle();
        byte[] b = new byte[fromApp.available()];
        int n = fromApp.read(b, 0, b.length);
        return new String(b, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
    }

    /**
     * Ends a test that reached demo mode, whose threads live on in this JVM: the demo's parser
     * gets an input whose read never returns, and once it waits there, what it posted runs now.
     * The demo radio then stops once its pipe is full, and nothing posts into the next test.
     */
    static void endDemo(MainActivity app) throws InterruptedException {
        CountDownLatch reading = new CountDownLatch(1);
        ReflectionHelpers.setField(ReflectionHelpers.getField(app, "myLoop"), "inS", new InputStream() {
            @Override
            public int read() {
                reading.countDown();
                for (;;) LockSupport.park();
            }
        });
        assertTrue("the demo's parser waits", reading.await(5, TimeUnit.SECONDS));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, for at most 5 s. */
    static void await(BooleanSupplier condition, String what) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    String label(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    int background(int id) {
        return ((ColorDrawable) app.findViewById(id).getBackground()).getColor();
    }

    void awaitLabel(int id, String text) {
        await(() -> label(id).equals(text), "label " + id + " = " + text);
        assertEquals(text, label(id));
    }

    /** The visible button with this text. */
    Button button(String text) {
        ViewGroup root = app.findViewById(R.id.first);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && v.getVisibility() == View.VISIBLE && text.contentEquals(((Button) v).getText())) {
                return (Button) v;
            }
        }
        throw new AssertionError("no visible button " + text);
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Draws the view as the display's next frame would. */
    static void draw(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the view: down and up at its centre. */
    static void tap(View v) {
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    /** Taps the view: down and up at this point. */
    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    void press(String... buttons) {
        for (String b : buttons) tap(button(b));
    }
}
