/*
 * Tests the BLE link through Robolectric's Bluetooth shadows, both behind MainActivity and by
 * driving SerialSocket directly. pairRadio bonds an LE device and installs a GATT interceptor.
 * Every GATT the code opens then offers one service with a notify-only rx and a write-only tx, and
 * is kept in gatt for the test to act on. Tests play the radio by calling the shadow's connection
 * methods or the GATT callback directly. The direct tests record each listener call in events, in
 * order, and compare that list with the expected sequence.
 */
package com.renrarex.hb9eik.blueduo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The radio as a BLE serial device: Robolectric's GATT shadow with a notify and a write characteristic. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BleLinkTest {
    /**
     * rx can only notify and tx can only write, so the socket's discovery has to take rx for
     * reading and tx for writing.
     */
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
    /**
     * Atomic because the interceptor sets it on the app's thread while radioAnswers polls it from
     * its own thread.
     */
    private final AtomicReference<BluetoothGatt> gatt = new AtomicReference<>();
    private final List<String> events = new ArrayList<>();
    private BluetoothDevice device;

    @Before
    public void pairRadio() {
        Radio.grantBluetooth();
        device = Radio.bond("BlueDuo", BluetoothDevice.DEVICE_TYPE_LE);
        // This is the descriptor the socket writes to turn notifications on; without it the
        // connect fails.
        rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        // Runs for each GATT opened, so every reconnect gets the same service, and gatt always
        // holds the last GATT opened.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(rx);
            gatt.set(g);
        });
    }

    /**
     * The radio answers the app's GATT connection from its own thread, as Bluetooth does: once the
     * app holds its GATT and waits for the link on this thread.
     */
    private void radioAnswers(Consumer<BluetoothGatt> answer) {
        Thread app = Thread.currentThread();
        // The spin ends only when the GATT exists and the app's thread is blocked in a timed wait,
        // so the answer comes while the app is waiting.
        new Thread(() -> {
            while (gatt.get() == null || app.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
            answer.accept(gatt.get());
        }).start();
    }

    private void notifyApp(byte[] bytes) {
        // Set first because SerialSocket takes the data from characteristic.getValue().
        rx.setValue(bytes);
        shadowOf(gatt.get()).getGattCallback().onCharacteristicChanged(gatt.get(), rx, bytes);
    }

    private String written() {
        // Only the last piece written is seen, so after a split write this is the final piece.
        return new String(shadowOf(gatt.get()).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void statusFrameArrivesAsNotificationsAndButtonsWriteCommands() {
        radioAnswers(g -> shadowOf(g).notifyConnection(device.getAddress()));
        Radio radio = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The label is already set before any frame is sent.
        assertEquals(" ELAD", radio.label(2000));
        byte[] frame = Radio.frame(1, '1', Radio.status(3_690_000));
        // The frame goes out as 20-byte notifications, the default payload size, so the app has to
        // join the pieces before it can show the frequency.
        for (int i = 0; i < frame.length; i += 20) notifyApp(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        radio.awaitLabel(2002, "Frequency: 3,690,000 Hz");
        radio.press("AM");
        // AM maps to MD5, as in ButtonsTest, and the command fits in one piece.
        assertEquals("MD5;", written());
    }

    @Test
    public void aRefusedConnectionFallsBackToDemoMode() throws InterruptedException {
        // Status 133 with a disconnect comes before notifications are on, so the socket reports a
        // connect error and the app falls back to demo mode.
        radioAnswers(g -> shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED));
        Radio radio = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("ELAD DEMO", radio.label(2000));
        // The socket's fail closed the GATT it had opened.
        assertTrue(shadowOf(gatt.get()).isClosed());
        Radio.endDemo(radio.app);
    }

    @Test
    public void aLinkNotUpInTimeIsClosedForDemoMode() throws InterruptedException {
        // Nothing answers the connection here, so the app gives up and shows demo mode.
        Radio radio = new Radio(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("ELAD DEMO", radio.label(2000));
        assertTrue(shadowOf(gatt.get()).isClosed());
        // A connection that turns up after the GATT was closed must not mark the app connected.
        shadowOf(gatt.get()).notifyConnection(device.getAddress());
        assertFalse(ReflectionHelpers.getField(radio.app, "isConnected"));
        Radio.endDemo(radio.app);
    }

    private SerialSocket connect() throws IOException {
        SerialSocket socket = new SerialSocket(RuntimeEnvironment.getApplication(), device);
        socket.connect(new SerialListener() {
            public void onSerialConnect() { events.add("connect"); }
            public void onSerialConnectError(Exception e) { events.add("connect error"); }
            public void onSerialIoError(Exception e) { events.add("io error"); }
            public void onSerialRead(byte[] data) { events.add(new String(data, StandardCharsets.US_ASCII)); }
        });
        return socket;
    }

    @Test
    public void writesGoOutOnlyWhenConnectedInPiecesTheLinkTakes() throws IOException {
        SerialSocket socket = connect();
        try {
            // connected is still false, so write throws before anything is queued.
            socket.write(new byte[]{1});
            fail("written before the link was up");
        } catch (IOException expected) {
        }
        // The events assertion shows that discovery and the descriptor write have run through to
        // onSerialConnect by the time notifyConnection returns.
        shadowOf(gatt.get()).notifyConnection(device.getAddress());
        assertEquals(List.of("connect"), events);
        // These 26 bytes go out at payloadSize 20 as pieces of 20 and 6. The second piece, GM021;,
        // is the latest write only if the first write's completion has already sent it.
        byte[] command = "NK0000;GM026;SQ0000;GM021;".getBytes(StandardCharsets.US_ASCII);
        socket.write(command);
        assertEquals("GM021;", written());
        // MTU 100 raises payloadSize to 97, so the same 26 bytes go out as one piece.
        shadowOf(gatt.get()).getGattCallback().onMtuChanged(gatt.get(), 100, BluetoothGatt.GATT_SUCCESS);
        socket.write(command);
        assertArrayEquals(command, shadowOf(gatt.get()).getLatestWrittenBytes());
    }

    @Test
    public void linkErrorsReachTheListenerAndDisconnectStopsCallbacks() throws IOException {
        SerialSocket socket = connect();
        shadowOf(gatt.get()).notifyConnection(device.getAddress());
        notifyApp("RX".getBytes(StandardCharsets.US_ASCII));
        // The link was up, so losing it is reported as an I/O error, after the data already read.
        shadowOf(gatt.get()).notifyDisconnection(device.getAddress());
        assertEquals(List.of("connect", "RX", "io error"), events);
        assertTrue(shadowOf(gatt.get()).isClosed());

        events.clear();
        // Disconnecting before the link is up clears the listener, so the later connection reports
        // nothing.
        connect().disconnect();
        shadowOf(gatt.get()).notifyConnection(device.getAddress());
        assertTrue(events.isEmpty());

        // A service with only the write characteristic has no serial pair, so the connect fails
        // with a connect error and the GATT is closed.
        BluetoothGattService writeOnly = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeOnly.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(writeOnly);
            gatt.set(g);
        });
        connect();
        shadowOf(gatt.get()).notifyConnection(device.getAddress());
        assertEquals(List.of("connect error"), events);
        assertTrue(shadowOf(gatt.get()).isClosed());
    }
}
