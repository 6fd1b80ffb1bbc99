/*
 * Drives a RedCLSPinPadManager through connection, initialisation and closing over Bluetooth SPP,
 * Bluetooth GATT and USB, with Robolectric shadows in the role of radio and cable. All three links
 * meet in the static socket cable, opened in setUp to a fresh PinPadStandIn. Pump threads copy
 * bytes between that socket and the Bluetooth socket or the GATT notifications, while the UsbCable
 * and GattCable shadows write to it and read from it directly. Each test waits on the App's found
 * and notFound counts, set through the manager's callback, before asserting. tearDown closes the
 * socket and clears the USB link's static connection.
 */
package es.lorlavan.paysys.Operative.Managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadUsb;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import standin.pinpad.PinPadStandIn;

/**
 * Connects and initialises the pinpad stand-in over the Bluetooth (SPP and GATT) and USB links,
 * as an app does through the manager. Robolectric's Bluetooth and USB shadows are the radio and
 * the cable: their bytes go to a TCP connection with the pinpad stand-in and back.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = {RedCLSPinPadLinksTest.UsbCable.class, RedCLSPinPadLinksTest.GattCable.class})
public class RedCLSPinPadLinksTest {

    // Both the name the manager is configured to look for and the bonded device's name; a bonded
    // device under another name leaves the manager searching.
    static final String NAME = "PINPAD-STANDIN";
    // The Bluetooth standard's client characteristic configuration descriptor UUID, attached to
    // the notifying characteristic in the GATT test.
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The pinpad's end: a TCP connection with the stand-in. */
    static Socket cable;

    private PinPadStandIn pinpad;
    // Receives the manager's callbacks; its found and notFound counts are what awaitCallback waits
    // on.
    private RedCLSPinPadManagerTest.App app;

    @BeforeClass
    public static void startServices() throws IOException {
        // Services come from RedCLSPinPadManagerTest and are started once per class; the pinpad
        // and the cable are created for each test.
        RedCLSPinPadManagerTest.startServices();
    }

    @AfterClass
    public static void stopServices() {
        RedCLSPinPadManagerTest.stopServices();
    }

    @Before
    public void setUp() throws IOException {
        RedCLSConfigurationLibrary.setiEntorno(0);
        // the library's default buffer size; its 2010 ends in a CRC with bytes 0x00 and above 0x7F
        pinpad = new PinPadStandIn(0, 4096);
        // Opened before the manager exists, so every shadow and pump finds the pinpad's end ready.
        cable = new Socket("127.0.0.1", pinpad.getPort());
        Application context = RuntimeEnvironment.getApplication();
        // Bluetooth connect and scan permissions for the app, plus the broadcast permission
        // granted alongside them.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                "permission.ALLOW_BROADCAST");
        app = new RedCLSPinPadManagerTest.App(context);
    }

    @After
    public void tearDown() throws IOException {
        // the USB link keeps its device connection in a static; a new app process starts without one
        RedCLSConnectionPinPadUsb.connection = null;
        // The socket closes before the pinpad, which makes any pump thread still reading it fail
        // and stop.
        cable.close();
        pinpad.close();
    }

    // physicalConnection 0 is Bluetooth and 1 is USB in these tests; the terminal comes from
    // RedCLSPinPadManagerTest.
    private RedCLSPinPadManager manager(int physicalConnection) {
        RedCLSConfigurationPinPadData config = new RedCLSConfigurationPinPadData();
        config.setPhysicalConnection(physicalConnection);
        config.setName(NAME);
        config.setPupVersion(186);
        config.setTimeOutUser(5000);
        return new RedCLSPinPadManager(app, config, RedCLSPinPadManagerTest.terminal());
    }

    private void connect(RedCLSPinPadManager manager) throws InterruptedException {
        manager.connectWithPinPad();
        // connectWithPinPad answers later through the callback, so the test must wait before
        // asserting.
        awaitCallback();
    }

    private void awaitCallback() throws InterruptedException {
        // Idles the main looper every 20 ms until one callback has arrived or 15 s have passed; on
        // timeout it returns quietly, and the caller's assertions fail instead.
        long end = System.currentTimeMillis() + 15000;
        while (app.found + app.notFound == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void assertInitialised(RedCLSPinPadManager manager, int connectionType) throws Exception {
        // Exactly one found callback, so the pinpad was not reported twice.
        assertEquals(1, app.found);
        assertTrue(manager.isPinPadConnected());
        RedCLSInitPinPadResponse response = manager.inicializarPinPad();
        assertEquals(0, response.getStatus());
        assertEquals("PPS00000001", response.getNumeroSerie());
        // Callers pass 3 for both Bluetooth links and 2 for USB.
        assertEquals(connectionType, response.getTipoConexion());
        // The pinpad received parameter version 002 during initialisation.
        assertEquals("002", pinpad.getParamVersion());
        // Closing answers 0 and leaves the manager disconnected.
        assertEquals("0", manager.cerrarConexiones().getResponse());
        assertFalse(manager.isPinPadConnected());
    }

    /** A device the adapter is bonded with, of the given type. */
    private static BluetoothDevice bonded(String name, int type) {
        // Every test uses the same fixed address; the bonded set is replaced by this one device,
        // so bonds from earlier tests do not remain.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** Copies bytes from one stream to another on a daemon thread until either ends. */
    private static void pump(InputStream from, Consumer<byte[]> to, int block) {
        // Each read of up to block bytes is copied to its exact length before being handed on,
        // because buf is reused; a read of -1 at end of stream, or any exception from a closed
        // end, stops the loop.
        Thread t = new Thread(() -> {
            byte[] buf = new byte[block];
            try {
                for (int n; (n = from.read(buf)) > 0; ) {
                    to.accept(Arrays.copyOf(buf, n));
                }
            } catch (IOException | RuntimeException e) {
                // one end was closed
            }
        }, "pinpad-cable");
        // Daemon, so a pump still blocked in read does not keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static Consumer<byte[]> into(OutputStream out) {
        // Flushes after each chunk so the other end sees the bytes at once; an IOException becomes
        // unchecked and ends the pump through its RuntimeException catch.
        return b -> {
            try {
                out.write(b);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    @Test
    public void bluetoothFindsTheBondedPinPadByNameAndInitialisesItOverSpp() throws Exception {
        assertInitialisedOverSpp();
    }

    @Test
    public void bluetoothSppSendsAMessageLongerThanThePinPadBufferInBlocks() throws Exception {
        // Replaces the default pinpad with one whose buffer is 96 bytes, reopening the cable to
        // its new port before anything connects.
        cable.close();
        pinpad.close();
        pinpad = new PinPadStandIn(0, 96);
        cable = new Socket("127.0.0.1", pinpad.getPort());
        assertInitialisedOverSpp();
        // More than one block shows the long message was split to fit the buffer.
        assertTrue(pinpad.getBlocks() > 1);
    }

    private void assertInitialisedOverSpp() throws Exception {
        assertInitialised(connectedOverSpp(), 3);
    }

    private RedCLSPinPadManager connectedOverSpp() throws Exception {
        BluetoothDevice device = bonded(NAME, BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // Robolectric hands every caller of a device the same RFCOMM socket
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Two pumps of 256-byte blocks join the RFCOMM socket's shadow streams to the cable in
        // both directions.
        pump(cable.getInputStream(), into(shadowOf(socket).getInputStreamFeeder()), 256);
        pump(shadowOf(socket).getOutputStreamSink(), into(cable.getOutputStream()), 256);
        RedCLSPinPadManager manager = manager(0);
        connect(manager);
        // The manager connected this very socket.
        assertTrue(socket.isConnected());
        return manager;
    }

    @Test
    public void bluetoothSppReadsAnswersThatArriveJoinedOrSplit() throws Exception {
        RedCLSPinPadManager manager = connectedOverSpp();
        // Answers now arrive joined; the sale that follows still reads its authorisation.
        pinpad.setJoined(true);
        assertEquals(0, manager.inicializarPinPad().getStatus());
        assertEquals("AUTORIZADA", manager.operativaConTarjeta(new RedCLSOperativeWithCardData(25.00, "F-8")).getTransactionData().getResult());
    }

    @Test
    public void bluetoothLowEnergyPinPadInitialisesOverGatt() throws Exception {
        BluetoothDevice device = bonded(NAME, BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // A primary service with a writable rx characteristic and a notifying tx
            // characteristic; the UUIDs are random.
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(service);
            try {
                // the pinpad's answers arrive as notifications of at most 20 bytes
                pump(cable.getInputStream(), b -> {
                    // Each chunk becomes tx's value and is delivered through the gatt callback as
                    // a characteristic change.
                    tx.setValue(b);
                    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
                }, 20);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Connection is reported only after the service and the pump are in place, so both
            // exist when the manager starts using the link.
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        RedCLSPinPadManager manager = manager(0);
        connect(manager);
        assertInitialised(manager, 3);
    }

    @Test
    public void bluetoothWithoutABondedPinPadSearchesAndReportsNotFound() throws Exception {
        // The only bonded device is named OTHER, so the manager falls back to discovery.
        bonded("OTHER", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        RedCLSPinPadManager manager = manager(0);
        manager.connectWithPinPad();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for discovery to start, idling the main looper meanwhile.
        while (!BluetoothAdapter.getDefaultAdapter().isDiscovering() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Ends discovery by hand, since no device will be found; the manager must then report
        // notFound.
        app.getContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        awaitCallback();
        assertEquals(0, app.found);
        assertEquals(1, app.notFound);
        assertFalse(manager.isPinPadConnected());
    }

    private void assertInitialisedOverUsb(int vendorId) throws Exception {
        UsbManager usb = (UsbManager) app.getContext().getSystemService(Context.USB_SERVICE);
        // Adds the device with permission already granted.
        shadowOf(usb).addOrUpdateUsbDevice(cdcDevice(vendorId), true);
        RedCLSPinPadManager manager = manager(1);
        connect(manager);
        assertInitialised(manager, 2);
    }

    @Test
    public void usbFindsThePinPadAndInitialisesItOverUsbSerial() throws Exception {
        // The two USB tests differ only in the vendor ID; in both, bytes travel through UsbCable's
        // bulk transfers.
        assertInitialisedOverUsb(12216);
    }

    @Test
    public void usbPinPadOfAnotherVendorInitialisesOverBulkTransfers() throws Exception {
        assertInitialisedOverUsb(4554);
    }

    // The timeout bounds the wait on a pinpad that never answers.
    @Test(timeout = 60000)
    public void usbPinPadThatStopsAnsweringGivesItsError() throws Exception {
        UsbManager usb = (UsbManager) app.getContext().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(cdcDevice(4554), true);
        RedCLSPinPadManager manager = manager(1);
        connect(manager);
        // The fault is set after connecting, so only initialisation meets the silence and ends
        // with 1009.
        pinpad.setFault(PinPadStandIn.Fault.SILENT);
        assertEquals(1009, manager.inicializarPinPad().getStatus());
    }

    @Test
    public void usbWithNoDeviceReportsNotFound() throws Exception {
        // No USB device was added, so the search reports notFound.
        RedCLSPinPadManager manager = manager(1);
        connect(manager);
        assertEquals(1, app.notFound);
        assertFalse(manager.isPinPadConnected());
    }

    /** A CDC-ACM device: a control interface and a data interface with two bulk endpoints. */
    static UsbDevice cdcDevice(int vendorId) {
        // The control interface is of the communications class, with one interrupt endpoint, 0x83.
        UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Bulk endpoint 0x81 is IN and 0x02 is OUT, each 64 bytes; the direction bit of the
        // address is what getDirection reads in UsbCable.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "StandIn", "PinPad", "1.0", new UsbConfiguration[]{configuration}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Bulk transfers on the device's endpoints: OUT goes to the pinpad, IN reads what it answers. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbCable extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                // OUT writes the whole range to the pinpad and reports every byte as sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    cable.getOutputStream().write(buffer, offset, length);
                    return length;
                }
                // IN waits at most the transfer's timeout; a timeout of 0 waits indefinitely, as
                // setSoTimeout defines it.
                cable.setSoTimeout(timeout);
                return cable.getInputStream().read(buffer, offset, length);
            } catch (SocketTimeoutException e) {
                return -1;
            } catch (IOException e) {
                return -1;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset starts at 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /** A characteristic written by the phone reaches the pinpad. */
    @Implements(BluetoothGatt.class)
    public static class GattCable extends ShadowBluetoothGatt {
        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            try {
                // The value goes to the pinpad before the shadow's own write runs, and that
                // write's result is returned.
                cable.getOutputStream().write(characteristic.getValue());
            } catch (IOException e) {
                // A failed write to the cable reports the characteristic write as failed.
                return false;
            }
            return super.writeCharacteristic(characteristic);
        }
    }
}
