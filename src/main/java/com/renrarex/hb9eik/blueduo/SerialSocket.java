/*
 * Turns a GATT connection into a byte link for a SerialListener. connect starts a chain of
 * callbacks: a successful connection starts service discovery, and discovery picks the
 * characteristics and writes the notification descriptor. Only the success of that descriptor
 * write sets connected and reports onSerialConnect, and a failure at any step goes through fail,
 * which closes the GATT and reports the error. Outgoing data waits in writeQueue and goes out one
 * piece per write completion, guarded by writePending. write, disconnect and the write-completion
 * callback share the object's lock.
 */
package com.renrarex.hb9eik.blueduo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link over Bluetooth LE (GATT). The serial service is the first one that has a
 * characteristic that notifies and one that takes writes. Notifications are turned on through the
 * client configuration descriptor 0x2902 before onSerialConnect is reported. Writes go out in
 * pieces of the payload size (20 bytes, or the agreed MTU less 3), one at a time. Callbacks arrive
 * on the Bluetooth threads and never wait for the main thread.
 */
public class SerialSocket {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    /**
     * Null before connect and after disconnect; each callback except onMtuChanged checks it first,
     * so nothing reaches a listener once disconnect has run.
     */
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic, writeCharacteristic;
    /**
     * Set only by the first successful notification descriptor write; write refuses data while it
     * is false, and fail reads it to choose between a connect error and an I/O error.
     */
    private boolean connected = false;
    /**
     * True while one characteristic write awaits its completion callback; writeNext is called
     * again only after that callback clears it.
     */
    private boolean writePending = false;
    /**
     * Bytes per write piece; a successful MTU change sets it to the MTU less 3, so 100 gives 97.
     * Data already split keeps its old pieces.
     */
    private int payloadSize = 20;
    private final ArrayDeque<byte[]> writeQueue = new ArrayDeque<>();

    SerialSocket(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    /**
     * Opens the GATT connection; the result comes to the listener.
     */
    void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        // autoConnect false asks for a direct connection, and TRANSPORT_LE keeps it on LE for
        // dual-mode devices.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) throw new IOException("GATT connection not opened");
    }

    /**
     * Closes the GATT; no callback reaches the listener afterwards.
     */
    synchronized void disconnect() {
        // Cleared first so that any callback arriving after this returns at its listener guard.
        listener = null;
        connected = false;
        writeQueue.clear();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // With the GATT gone, writeNext drops pieces and a second disconnect does nothing.
            gatt = null;
        }
    }

    /**
     * Queues the data in pieces of the payload size and sends the first one unless a write is in
     * flight.
     */
    synchronized void write(byte[] data) throws IOException {
        if (!connected) throw new IOException("Not connected");
        // For 45 bytes at payloadSize 20 this queues pieces of 20, 20 and 5 bytes; an empty array
        // queues nothing.
        for (int i = 0; i < data.length; i += payloadSize) {
            writeQueue.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + payloadSize)));
        }
        // With a write in flight the new pieces just wait; the completion callback sends them in
        // order.
        if (!writePending) writeNext();
    }

    private void writeNext() throws IOException {
        byte[] piece = writeQueue.poll();
        // An empty queue leaves writePending false, so the next write call starts sending again.
        if (piece == null || gatt == null) return;
        writePending = true;
        writeCharacteristic.setValue(piece);
        // A refused write drops the rest of the queue rather than send later pieces without this
        // one.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            writePending = false;
            writeQueue.clear();
            throw new IOException("Write not accepted");
        }
    }

    /**
     * Closes the link and reports the failure: a connect error before onSerialConnect, an I/O
     * error after it.
     */
    private void fail(Exception e) {
        // Read before disconnect, which clears both the listener and connected.
        SerialListener l = listener;
        boolean wasConnected = connected;
        disconnect();
        if (l == null) return;
        if (wasConnected) l.onSerialIoError(e);
        else l.onSerialConnectError(e);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (listener == null) return;
            // Discovery's result arrives in onServicesDiscovered; if discovery cannot start, the
            // link is closed.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) fail(new IOException("Service discovery not started"));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A disconnect, or any failing status, ends the link. Status 133 with
                // STATE_DISCONNECTED before notifications are on reaches the listener as
                // onSerialConnectError.
                fail(new IOException("Connection lost or refused, status " + status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (listener == null) return;
            // Services are tried in the order the GATT lists them, and the first that has both
            // kinds of characteristic wins.
            for (BluetoothGattService service : g.getServices()) {
                BluetoothGattCharacteristic read = null, write = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // One characteristic with both properties can serve as both read and write.
                    if (read == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) read = c;
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) write = c;
                }
                if (read != null && write != null) {
                    readCharacteristic = read;
                    writeCharacteristic = write;
                    break;
                }
            }
            // Both fields are set together, so checking the read one covers the write one.
            if (readCharacteristic == null) {
                fail(new IOException("No serial service found"));
                return;
            }
            BluetoothGattDescriptor config = readCharacteristic.getDescriptor(CLIENT_CONFIG);
            // Enabling notifications locally is not enough; the device sends them only after the
            // 0x2902 descriptor is written.
            if (config == null || !g.setCharacteristicNotification(readCharacteristic, true)) {
                fail(new IOException("Notifications not available"));
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result arrives in onDescriptorWrite, which finishes the connect.
            if (!g.writeDescriptor(config)) fail(new IOException("Notifications not turned on"));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            SerialListener l = listener;
            // Once connected, later descriptor writes report nothing.
            if (l == null || connected) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new IOException("Notifications not turned on, status " + status));
                return;
            }
            connected = true;
            l.onSerialConnect();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // A failed MTU change keeps the old piece size.
            if (status == BluetoothGatt.GATT_SUCCESS) payloadSize = mtu - 3;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            SerialListener l = listener;
            // Each notification is passed on as it arrives, so one frame sent as several
            // notifications reaches the listener in several onSerialRead calls.
            if (l != null) l.onSerialRead(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // This is the same lock that write and disconnect hold, so the queue and writePending
            // always change together.
            synchronized (SerialSocket.this) {
                if (listener == null) return;
                // Cleared before writeNext, which sets it again only if another piece goes out.
                writePending = false;
                try {
                    if (status != BluetoothGatt.GATT_SUCCESS) throw new IOException("Write failed, status " + status);
                    writeNext();
                } catch (IOException e) {
                    fail(e);
                }
            }
        }
    };
}
