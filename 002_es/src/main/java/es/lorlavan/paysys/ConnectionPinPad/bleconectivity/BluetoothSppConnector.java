/*
 * Connects to a classic Bluetooth device over an RFCOMM socket on the Serial Port Profile service
 * and exposes that socket's own streams. Once close has run, the stream getters throw until
 * connect is called again.
 */
package es.lorlavan.paysys.ConnectionPinPad.bleconectivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Serial Port Profile (RFCOMM) link with a classic Bluetooth device.
 */
@SuppressLint("MissingPermission")
public class BluetoothSppConnector extends AbstractConnector {

    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;

    public BluetoothSppConnector(Context context, BluetoothDevice device) {
        super(context, device);
    }

    @Override
    public void connect() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Any discovery in progress is cancelled before connecting; this step is skipped when
            // the device has no adapter.
            adapter.cancelDiscovery();
        }
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // Blocks until connected or throws IOException. The socket field is already set by then,
        // so isDeviceConnected asks the socket itself.
        socket.connect();
    }

    @Override
    public boolean isDeviceConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (socket == null) {
            throw new IOException("Not connected");
        }
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (socket == null) {
            throw new IOException("Not connected");
        }
        return socket.getOutputStream();
    }
}
