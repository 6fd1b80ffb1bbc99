/*
 * Base for Bluetooth links: it holds the Android context and the target device given at
 * construction. Subclasses open the link in connect, report its state, expose its input and output
 * streams and shut it down in close.
 */
package es.lorlavan.paysys.ConnectionPinPad.bleconectivity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte stream link with a Bluetooth device.
 */
public abstract class AbstractConnector {

    protected final Context context;
    protected final BluetoothDevice device;

    protected AbstractConnector(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    public abstract void connect() throws IOException;

    public abstract boolean isDeviceConnected();

    public abstract void close() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;
}
