/*
 * Turns a GATT connection into plain streams. connect creates a pipe, starts connectGatt and
 * blocks on the lock until the callback marks the link ready or ten seconds pass. Readiness means
 * services were discovered and notifications were enabled. Callbacks arrive on other threads and
 * report through fields guarded by lock, waking waiters with notifyAll. Notification bytes are
 * pushed into the pipe that getInputStream returns. Output is cut into 20-byte blocks, and each
 * block waits for its write confirmation before the next is sent.
 */
package es.lorlavan.paysys.ConnectionPinPad.bleconectivity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * GATT link with a Bluetooth Low Energy device: bytes are written to the first writable
 * characteristic in blocks of 20 and read from the notifications of the first notifying one.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeConnector extends AbstractConnector {

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * For example, 45 bytes go out as blocks of 20, 20 and 5.
     */
    private static final int BLOCK = 20;
    /**
     * Applies separately to connection readiness and to each block's write confirmation.
     */
    private static final long TIMEOUT_MS = 10000;

    /**
     * Guards connected, ready, writeDone and writeStatus; await waits on this same monitor.
     */
    private final Object lock = new Object();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean connected;
    private boolean ready;
    private boolean writeDone;
    private int writeStatus;
    /**
     * The callback writes notification bytes here, and readers take them from input, which buffers
     * up to 4096 bytes.
     */
    private PipedOutputStream notified;
    private PipedInputStream input;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (lock) {
                // Any state other than connected clears the flag; notifyAll wakes anything waiting
                // on the lock.
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                lock.notifyAll();
            }
            // Service discovery starts only once connected; its result arrives in
            // onServicesDiscovered.
            if (connected) {
                g.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Scans every service; the first writable characteristic (with or without response)
            // and the first notifying one are kept.
            BluetoothGattCharacteristic notify = null;
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
            }
            if (notify != null) {
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor d = notify.getDescriptor(CLIENT_CONFIG);
                if (d != null) {
                    d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // When the descriptor write starts, readiness is left to onDescriptorWrite, so
                    // this callback returns early.
                    if (g.writeDescriptor(d)) {
                        return;
                    }
                }
            }
            synchronized (lock) {
                // Reached when no notifying characteristic exists or the descriptor could not be
                // written; ready is then true only if both characteristics were found.
                ready = writeCharacteristic != null && notify != null;
                lock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            synchronized (lock) {
                // Readiness here depends only on having a writable characteristic, whatever status
                // the descriptor write reports.
                ready = writeCharacteristic != null;
                lock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            try {
                // flush wakes a reader blocked on the pipe. An IOException means the reading end
                // is gone, and the bytes are dropped.
                notified.write(c.getValue());
                notified.flush();
            } catch (IOException e) {
                // the reader has closed its end
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (lock) {
                // Records the outcome for writeBlock, which reset writeDone before sending and
                // waits on it now.
                writeStatus = status;
                writeDone = true;
                lock.notifyAll();
            }
        }
    };

    public BluetoothLeConnector(Context context, BluetoothDevice device) {
        super(context, device);
    }

    @Override
    public void connect() throws IOException {
        // The pipe exists before connectGatt, so notifications arriving during setup have
        // somewhere to go. Each connect replaces it.
        notified = new PipedOutputStream();
        input = new PipedInputStream(notified, 4096);
        // connectGatt runs while the lock is held, so callbacks block until await's wait releases
        // the lock; a ready signal cannot be missed before waiting starts.
        synchronized (lock) {
            gatt = device.connectGatt(context, false, callback);
            if (!await(() -> ready)) {
                // On timeout the half-open GATT is released before failing, so the caller has
                // nothing to clean up.
                close();
                throw new IOException("GATT connection with " + device.getAddress() + " not ready");
            }
        }
    }

    @Override
    public boolean isDeviceConnected() {
        // True only between a successful connect and close or a disconnect callback.
        return gatt != null && connected && ready;
    }

    @Override
    public void close() throws IOException {
        // disconnect then close releases the GATT. Setting the field to null makes later
        // writeBlock and getOutputStream calls throw.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        connected = false;
        ready = false;
        if (notified != null) {
            // Closing the writing end lets a reader drain what is buffered and then see end of
            // stream.
            notified.close();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (input == null) {
            throw new IOException("Not connected");
        }
        return input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (gatt == null) {
            throw new IOException("Not connected");
        }
        // Each call returns a new wrapper; all wrappers share writeBlock and its lock.
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // i steps by BLOCK from off and the last block ends at off + len. With off 0 and
                // len 45 the ranges are [0,20), [20,40) and [40,45).
                for (int i = off; i < off + len; i += BLOCK) {
                    writeBlock(Arrays.copyOfRange(b, i, Math.min(off + len, i + BLOCK)));
                }
            }
        };
    }

    private void writeBlock(byte[] block) throws IOException {
        // Holding the lock for the whole block keeps writes from different threads from
        // interleaving their confirmations.
        synchronized (lock) {
            if (gatt == null) {
                throw new IOException("Not connected");
            }
            // Cleared before sending so a confirmation left over from an earlier block is not
            // taken for this one.
            writeDone = false;
            writeCharacteristic.setValue(block);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                throw new IOException("GATT write refused");
            }
            if (!await(() -> writeDone)) {
                throw new IOException("GATT write not confirmed");
            }
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("GATT write failed with status " + writeStatus);
            }
        }
    }

    /** Waits on the lock, which the caller holds, until the condition holds or the timeout ends. */
    private boolean await(BooleanSupplier condition) {
        // Fixed deadline, so spurious or unrelated wake-ups do not extend the total wait.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            // The condition is rechecked after every wake because notifyAll fires for any state
            // change, not just this one.
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                // At least 1 ms, because wait(0) would wait with no time limit.
                lock.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through to report the condition as it stands.
            Thread.currentThread().interrupt();
        }
        return condition.getAsBoolean();
    }
}
