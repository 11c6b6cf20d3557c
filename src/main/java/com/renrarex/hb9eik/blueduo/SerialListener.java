/*
 * Callback contract for a serial link: connect, connect failure, I/O failure and received bytes.
 */
package com.renrarex.hb9eik.blueduo;

public interface SerialListener {

    void onSerialConnect();

    void onSerialConnectError(Exception exc);

    void onSerialIoError(Exception exc);

    void onSerialRead(byte[] bArr);
}
