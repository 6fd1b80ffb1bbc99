/*
 * Drives a PIN pad over USB on Android. connectWithDevice picks an attached device that is either
 * COMM class or per-interface class with vendor id 4554, 12216 or 3238, then either asks the
 * system for permission or claims an interface with a bulk IN and a bulk OUT endpoint. Devices
 * with vendor id 12216 or 3238 are also driven through a UsbSerialPort at 115200 baud, 8N1.
 * sendMessage and readStreamTimeOut then exchange frames over bulk transfers or that port,
 * choosing by the selected device's vendor id, so connectWithDevice must have set device before
 * either is called. Long messages go out as buffer-sized blocks, each confirmed by the pinpad
 * before the next is sent. Two broadcast receivers finish the permission flow and close the shared
 * connection when a device is detached.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Clase con la implementación de una conexión tipo USB para el PINPAD
 * @see RedCLSConnectionPinPadUsb#RedCLSConnectionPinPadUsb
 */
public class RedCLSConnectionPinPadUsb implements RedCLSConnectionPinPad {

    /**
     * Static, so every instance shares one connection. claimDeviceInterface replaces it,
     * closeConnection closes it, isDeviceConnected tests it, and the serial port is opened on it.
     */
    public static UsbDeviceConnection connection = null;
    /**
     * Bulk endpoints chosen by claimDeviceInterface. readStreamTimeOut reads from epIN and
     * sendMessage writes to epOUT when the serial port is not in use.
     */
    private UsbEndpoint epIN = null;
    private UsbEndpoint epOUT = null;
    final RedCLSPinPadInterface pinPadInterface;
    private final RedCLSConfigurationPinPadData configuration;

    BroadcastReceiver permissionReceiver = null;
    BroadcastReceiver detachReceiver = null;

    /**
     * Device picked by connectWithDevice. Its vendor id decides in sendMessage and
     * readStreamTimeOut whether bulk transfers or the serial port is used.
     */
    private UsbDevice device;

    /**
     * Set either in connectWithDevice or lazily by openSerialPort, and read or written only when
     * the device's vendor id is 12216 or 3238.
     */
    private UsbSerialPort port;
    /**
     * The device whose permission was last requested. The permission receiver checks this device,
     * not one taken from the reply intent.
     */
    private UsbDevice permissionDevice;


    /**
     * Constructor de la clase con la implementación de una conexion USB contra el PINPAD
     *
     * @param pinPadInterface interface con los métodos implementados para errores y success de la conexión
     * @param configuration   datos de configuración del dispositivo para conexion y datos
     */
    public RedCLSConnectionPinPadUsb(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData configuration) {
        this.pinPadInterface = pinPadInterface;
        this.configuration = configuration;

        // Handles the reply to the PendingIntent sent by requestUsbPermission. Without permission
        // it reports pinPadNoEncontrado. With an open connection it reports success. Otherwise it
        // runs connectWithDevice again, which now finds permission and claims the interface. In
        // every case it unregisters itself.
        permissionReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if ("es.lorlavan.paysys.USB_PERMISSION".equals(intent.getAction())) {

                    synchronized (this) {
                        Log.d("mPOSLOG_permissionUsbReceiver", "Permiso autorizado para la comunicación USB");
                            Log.d("mPOSLOG_permissionUsbReceiver", "Permiso autorizado para la comunicación USB");

                            // Permission is rechecked through UsbManager.hasPermission on the
                            // stored device rather than read from the intent extras.
                            if (!((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(permissionDevice)) {
                                pinPadInterface.pinPadNoEncontrado();
                            } else if (isDeviceConnected()) {
                                // Notifica la conexion cuando se autoriza el acceso
                                Log.d("mPOSLOG_isDeviceConnected()", "conexion pinpad realizada");
                                pinPadInterface.conexionPinPadRealizada();

                            } else {
                                Log.d("mPOSLOG_isDeviceConnected()", "pinpadNoEncontrado");
                                connectWithDevice();
                            }
                            // Because the receiver removes itself here, each requestUsbPermission
                            // call registers it again. closeConnection also tolerates it being
                            // already gone.
                            pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
                        }

                }
            }
        };

        // On a detach broadcast, closes the shared connection and unregisters itself.
        detachReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                try {
                    // Checks the device's string form against a pattern matching the UsbDevice
                    // toString layout. Any exception is only logged and handling goes on,
                    // including the one thrown when the intent carries no device, since toString
                    // is then called on null.
                    TpvLibUtils.validate(device.toString(), "UsbDevice\\[mName=(\\S)*,mVendorID=(\\S)*,mProductID=(\\S)*,mClass=(\\S)*,mSubclass=(\\S)*,mProtocol=(\\S)*,mManufacturerName=(\\S)*,mProductName=(\\S)*,mVersion=(\\S)*,mSerialNumber=(\\S)*,mConfigurations=\\[([^\\t\\x0B\\f\\r\\]])*]{1}");
                }catch (Exception e){
                    Log.w("RedCLSConnectionPinPadUsb", "No se ha podido validar el dispositivo");
                }

                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    synchronized (this) {
                        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                            Log.i("RedCLSConnectionPinPadUsb", "Device disconnected");
                            closeConnection();
                            pinPadInterface.getContext().unregisterReceiver(detachReceiver);
                        }
                    }
                }
            }
        };


    }

    /**
     * Closes any previous connection, then walks the interfaces until it finds one with both a
     * bulk OUT and a bulk IN endpoint; it opens the device and force-claims that interface. It
     * returns false on a successful claim and true otherwise. When it returns true, connection is
     * null. If an interface has several bulk endpoints in one direction, the last one seen is
     * kept.
     */
    private boolean claimDeviceInterface(UsbManager manager, UsbDevice dev) {
        if (connection != null) {
            connection.close();
        }
        connection = null;
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            // Reset for each interface so that endpoints from two different interfaces are never
            // paired.
            epIN = null;
            epOUT = null;
            UsbInterface usbInterface = dev.getInterface(i);
            int numEndPoints = usbInterface.getEndpointCount();

            for (int e = 0; e < numEndPoints; e++) {
                if (usbInterface.getEndpoint(e).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbInterface.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_OUT) {
                        epOUT = usbInterface.getEndpoint(e);
                    } else if (usbInterface.getEndpoint(e).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = usbInterface.getEndpoint(e);
                    }
                }
            }
            if (epIN != null && epOUT != null) {
                connection = manager.openDevice(dev);

                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    // Here false means the claim succeeded; callers treat true as failure.
                    return false;
                }
                if (connection == null) {
                    Log.d("mPOSLOG_connectioNull", "No se ha podido abrir el dispositivo a pesar de tener epIn y epOut");
                } else {
                    Log.d("mPOSLOG_claimInterface", "No se ha podido realizar el acceso exclusivo al dispositivo");
                    connection.close();
                    connection = null;
                }
                // Only the first interface with a bulk pair is tried. If opening or claiming it
                // fails, the search ends instead of moving on to later interfaces.
                return true;
            }
        }
        return true;
    }

    /**
     * Because claimDeviceInterface returns false on success, this method returns true only when a
     * COMM class device already has permission and its interface was claimed. It returns false when
     * the device list is empty, none is COMM class, permission is missing, or the claim fails.
     */
    @Override
    public boolean isUsbConnected() {
        final UsbManager manager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
        final HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Log.d("mPOSLOG_isUsbConnected", "num ispositivos conectados: " + deviceList.size());
        Logger.writeToFile("Dispositivos usb conectados: " + deviceList.size());

        UsbDevice dev2 = null;
        // An empty device list means no pinpad, without any further check.
        if (deviceList.size() < 1) {
            return false;
        }
        Iterator<UsbDevice> it = deviceList.values().iterator();
        while (it.hasNext()) {
            final UsbDevice dev = it.next();
            Log.d("mPOSLOG_dispositivo detectado", getDeviceName() + " - " +dev.getDeviceClass());

            // Only the first COMM class device in map iteration order is considered. Per-interface
            // devices that connectWithDevice accepts are not looked at here.
            if (dev.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                Log.d("mPOSLOG_dispositivo tipoUSB", getDeviceName() + "");
                dev2 = dev;
                break;
            }
        }
        if (dev2 != null && dev2.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
            // Because && short-circuits, claimDeviceInterface runs only when permission exists. A
            // successful check closes and reopens the device, replacing the shared connection.
            if (manager.hasPermission(dev2) && !claimDeviceInterface(manager, dev2)) {
                return true;
            }
        }else
            return false;

        return false;
    }

    /**
     * Selects a device and then either connects to it or starts a permission request. Every
     * failure path ends in pinPadNoEncontrado. Success is reported by connectUsbDevice, or, after
     * permission is granted, by the permission receiver through a second call to this method.
     */
    @Override
    public void connectWithDevice() {
        try {
            final UsbManager manager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
            final HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Log.d("mPOSLOG_connectWithDevice", "num dispositivos disponibles: " + deviceList.size());

            if (deviceList.size() >= 1) {
                final Iterator<UsbDevice> it = deviceList.values().iterator();
                device = null;
                while (it.hasNext()) {
                    // If no device matches, the loop ends with device set to the last entry
                    // iterated, and the checks below decide what happens to it.
                    device = it.next();
                    if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM ||
                            ( device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) && device.getVendorId() == 4554 ||
                            ( device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE)&& device.getVendorId() == 12216 ||
                            ( device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE)&& device.getVendorId() == 3238){
                        Log.d("mPOSLOG_dispositivoCfwriteToFileonnect", getDeviceName() + " - " +device.getDeviceClass());
                        break;
                    }

                }
                // Permission is tested before the class, so any device without permission goes to
                // requestUsbPermission, whatever its class.
                if (manager.hasPermission(device)) {
                    if (device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                        connectUsbDevice(manager, device);

                    } else if (device != null && device.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE){

                        // connectUsbDevice runs once for each COMM class interface found. It
                        // claims the first interface that has a bulk IN/OUT pair, which need not
                        // be this one.
                        for(int i = 0; i < device.getInterfaceCount(); i++) {
                            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM){
                                connectUsbDevice(manager, device);
                                if(device.getVendorId() == 12216 || device.getVendorId() == 3238){

                                    // Uses the first driver the default prober finds among all
                                    // attached devices and opens that driver's first port on the
                                    // shared connection. An empty driver or port list throws
                                    // IndexOutOfBoundsException, which the catch below turns into
                                    // pinPadNoEncontrado.
                                    UsbSerialDriver driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager).get(0);

                                    port = driver.getPorts().get(0); // Most devices have just one port (port 0)
                                    port.open(connection);
                                    // 115200 baud, 8 data bits, 1 stop bit, no parity;
                                    // openSerialPort uses the same settings.
                                    port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
                                }
                            }

                        }

                    } else {
                        // Reached for a device with permission whose class is neither COMM nor
                        // per-interface.
                        Logger.writeToFile("error: "+device.getDeviceId() + " : pinPadNoEncontrado");
                        pinPadInterface.pinPadNoEncontrado();
                    }
                } else {
                    requestUsbPermission(manager, device);
                }
            } else {
                Log.d("mPOSLOG_pinpadNoEncontrado", "No PinPad detected for connection");
                Logger.writeToFile("No PinPad detected for connection");

                pinPadInterface.pinPadNoEncontrado();
            }
        } catch (NoClassDefFoundError | IOException | IndexOutOfBoundsException ex) {
            Log.d("mPOSLOG_CannotConnectUSB", "error connecting USB");

            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            Logger.writeToFile("Exception connecting USB: " + exceptionAsString);
            pinPadInterface.pinPadNoEncontrado();
        }
    }

    /**
     * Claims the device and reports the outcome through isDeviceConnected. When
     * claimDeviceInterface returns true it has already left connection null, so isDeviceConnected
     * is false and pinPadNoEncontrado follows.
     */
    private void connectUsbDevice(UsbManager manager, UsbDevice device) {
        if (claimDeviceInterface(manager, device) && connection != null) {
            connection.close();
        }
        if (isDeviceConnected()) {
            Log.d("mPOSLOG_connectWithUsbDevice", device.getDeviceId() + " : conexionPinPadRealizada");
            pinPadInterface.conexionPinPadRealizada();
        } else {
            Log.d("mPOSLOG_connectWithUsbDevice", device.getDeviceId() + " : pinPadNoEncontrado");
            Logger.writeToFile("connectWithUsbDevice: " +device.getDeviceId() + " : pinPadNoEncontrado");
            pinPadInterface.pinPadNoEncontrado();
        }
    }

    // Habilita el receiver para poder enviar un intent una vez se autorizado al ususario por parte del SO.
    private void requestUsbPermission(UsbManager manager, UsbDevice device) {
        final IntentFilter permissionFilter = new IntentFilter();
        permissionFilter.addAction("es.lorlavan.paysys.USB_PERMISSION");
        try {
            // Stored before the receiver is registered, so the reply is checked against this same
            // device.
            permissionDevice = device;
            pinPadInterface.getContext().registerReceiver(permissionReceiver, permissionFilter);
            // Request code 0 with FLAG_IMMUTABLE. The system delivers the user's answer as a
            // broadcast with the custom action, which the filter above matches.
            final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(pinPadInterface.getContext(), 0, new Intent("es.lorlavan.paysys.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, mPermissionIntent);
        } catch (Exception e) {
            Log.w("InterruptedException", e.getMessage() + "");
            pinPadInterface.pinPadNoEncontrado();
        }
    }

    /**
     * Returns 0 after closing an open connection and -1 when none was open. The serial port field
     * is not touched here. The permission receiver is unregistered as well, in case a request is
     * still pending.
     */
    @Override
    public int closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
            try{
                pinPadInterface.getContext().unregisterReceiver(permissionReceiver);
            }catch (IllegalArgumentException e){
                // already gone: it unregisters itself once permission is granted, and a device
                // that had permission never registers it
            }
            return 0;
        }
        return -1;
    }

    /**
     * Reads from epIN or from the serial port, chosen by the device's vendor id. Each read asks
     * for the configured buffer size minus the header and CRC length. For example, with a buffer
     * of 100 and 10 bytes of headers and CRC, each read asks for at most 90 bytes, and chunks are
     * joined until one contains the end-of-block marker.
     */
    @Override
    public byte[] readStreamTimeOut() throws TimeoutException {
        // The result accumulates across reads until a chunk contains the end-of-block marker; only
        // the bytes each read returns are kept, so unfilled buffer space never reaches the caller.
        byte[] msgCompletoUnionFragmentos = new byte[0];
        String strMsgCompletoUnionFragmentos;
        boolean primerBloqueObtenido = false;

        if(device.getVendorId()!=12216 && device.getVendorId()!=3238) {
            while (!primerBloqueObtenido) {
                int size = this.configuration.getSizeBufferPinPad();
                byte[] bufBytes = new byte[size - RedCLSPupUtils.longitudCabecerasYCrc()];
                // The bytes read are kept as they are (a CRC byte may be 0 or above 0x7F); a
                // transfer that times out or fails ends the read with a TimeoutException.
                int leidos = connection.bulkTransfer(epIN, bufBytes, bufBytes.length, this.configuration.getTimeOutUser());
                if (leidos < 0) {
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                }
                bufBytes = Arrays.copyOf(bufBytes, leidos);

                // The marker must sit at a position above 0. A chunk where it is found at position
                // 0 is appended, and reading continues.
                if (RedCLSPupUtils.posicionCaracteresFinDeBloque(bufBytes) > 0) {
                    // The chunk that completes a message on the first read is kept as it is rather
                    // than copied into a new array.
                    if (msgCompletoUnionFragmentos != null && msgCompletoUnionFragmentos.length == 0) {
                        msgCompletoUnionFragmentos = bufBytes;
                    } else {
                        msgCompletoUnionFragmentos = ArrayUtils.addAll(msgCompletoUnionFragmentos, bufBytes);
                    }
                    primerBloqueObtenido = true;
                } else {
                    msgCompletoUnionFragmentos = ArrayUtils.addAll(msgCompletoUnionFragmentos, bufBytes);
                }
            }
        } else {
            // An IOException from the port ends the read and returns what has been collected so
            // far, possibly nothing, without logging it.
            try {
                while (!primerBloqueObtenido) {
                    int size = this.configuration.getSizeBufferPinPad();
                    byte[] bufBytes = new byte[size - RedCLSPupUtils.longitudCabecerasYCrc()];
                    int leidos = port.read(bufBytes, this.configuration.getTimeOutUser());
                    // the serial port reads nothing only when the time runs out
                    if (leidos == 0) {
                        throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                    }
                    bufBytes = Arrays.copyOf(bufBytes, leidos);

                    if (RedCLSPupUtils.posicionCaracteresFinDeBloque(bufBytes) > 0) {
                        if (msgCompletoUnionFragmentos != null && msgCompletoUnionFragmentos.length == 0) {
                            msgCompletoUnionFragmentos = bufBytes;
                        } else {
                            msgCompletoUnionFragmentos = ArrayUtils.addAll(msgCompletoUnionFragmentos, bufBytes);
                        }
                        primerBloqueObtenido = true;
                    } else {
                        msgCompletoUnionFragmentos = ArrayUtils.addAll(msgCompletoUnionFragmentos, bufBytes);
                    }
                }
            } catch (IOException e) {
                return msgCompletoUnionFragmentos;
            }
        }
        // Both logs strip the headers first, so they show only the message body.
        Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(msgCompletoUnionFragmentos));
        Logger.writeToFile("MSG recibido: " +  RedCLSPupUtils.recuperaMsgSinCabeceras(msgCompletoUnionFragmentos));
        return msgCompletoUnionFragmentos;
    }

    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad redCLSConectionPinPadUsb, String justMessage, int tamanoBufferPinPad) {
        /* NO SOPORTADO */
    }

    /**
     * Messages that fit the buffer are written as they are. Longer ones lose their headers and go
     * out as blocks of buffer minus headers and CRC bytes; each block is framed with true and must
     * be confirmed, and the rest is framed with false. For example, with a buffer of 100, 10 bytes
     * of headers and CRC and 200 payload bytes: two 90-byte blocks are sent and confirmed, the
     * last 20 bytes follow, and numTrozo ends at 3.
     */
    @Override
    public void sendMessage(byte[] mensajeMSG) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(mensajeMSG));
        Logger.writeToFile("MSG Enviado: " + RedCLSPupUtils.recuperaMsgSinCabeceras(mensajeMSG));
        int numTrozo = 1;
        // The first five positions are taken as the operation code, which appears only in the
        // final log line.
        String codigoMetodo = RedCLSPupUtils.recuperaStringPosiciones(mensajeMSG, 0, 5);
        Log.i("RedCLSConectionPinPad", "Enviando...");
        if (mensajeMSG.length > this.configuration.getSizeBufferPinPad()) {

            String justMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(mensajeMSG);
            // The split counts bytes in the platform default charset, and each block is turned
            // back into a String with the same charset before framing.
            byte[] justMessageBytes = justMessage.getBytes();

            while ((justMessageBytes.length + RedCLSPupUtils.longitudCabecerasYCrc() > this.configuration.getSizeBufferPinPad())) {
                //seccion de mensaje que llega hasta el tamaño maximo del buffer del pinpad
                byte[] subString = new byte[this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(justMessageBytes, 0, subString, 0, subString.length);

                final byte[] mensajeMSGTrama = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(subString), true);

                if(this.device.getVendorId()!=12216 && this.device.getVendorId()!=3238) {
                    if (connection.bulkTransfer(epOUT, mensajeMSGTrama, mensajeMSGTrama.length, this.configuration.getTimeOutUser()) < 0) {
                        throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
                    }
                }else{
                    try {
                        openSerialPort();

                        Logger.writeToFile("Port: "+port+""+"----");
                        Logger.writeToFile("Fragment: "+mensajeMSGTrama+"");
                        Logger.writeToFile( "ConfigPinpad timeput: "+ configuration.getTimeOutUser()+"");

                        port.write(mensajeMSGTrama, this.configuration.getTimeOutUser());
                    }catch (IOException | IndexOutOfBoundsException e){
                        throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                    }
                }
                numTrozo++;
                // What remains after the block just sent: the payload length minus (buffer size
                // minus header and CRC length).
                final byte[] justMessageBytes1 = new byte[justMessageBytes.length - this.configuration.getSizeBufferPinPad() + RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(justMessageBytes, this.configuration.getSizeBufferPinPad() - RedCLSPupUtils.longitudCabecerasYCrc(), justMessageBytes1, 0, justMessageBytes1.length);

                try {
                    // The remainder replaces the payload only after a positive confirmation. A
                    // negative confirmation or a read timeout aborts the send with error code
                    // 1009.
                    boolean confirmacion = isConfirmationReceived();
                    if (confirmacion) {
                        justMessageBytes = justMessageBytes1;
                        Log.i("RedCLSConectionPinPad", "confirmacion = true");
                    } else {
                        Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw new RedCLSProcesoErroneoException("RedCLSConectionPinPad: " +
                                "Se ha recibo una confirmación negativa al envio de un bloque que " +
                                "forma parte de un mensaje.", 1009);
                    }

                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
                }
            }

            // The last piece, at most buffer minus headers and CRC bytes, is framed with false and
            // sent without waiting for a confirmation.
            final byte[] mensajeMSGTrama2 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(justMessageBytes), false);

            if(this.device.getVendorId()!=12216 && this.device.getVendorId()!=3238) {
                if (connection.bulkTransfer(epOUT, mensajeMSGTrama2, mensajeMSGTrama2.length, this.configuration.getTimeOutUser()) < 0) {
                    throw new RedCLSProcesoErroneoException("Problem writing msg in destination device", 1009);
                }
            }else{
                try {
                    openSerialPort();
                    Logger.writeToFile("Port2: "+port+""+"----");
                    Logger.writeToFile("mensaje: "+mensajeMSGTrama2);
                    Logger.writeToFile( "ConfigPinpad timeput2: "+ configuration.getTimeOutUser());
                    port.write(mensajeMSGTrama2, this.configuration.getTimeOutUser());
                }catch (IOException | IndexOutOfBoundsException e){
                    throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                }
            }


            Log.d("mPOSLOG_redCLSConectionPinPad", "Envio:" + codigoMetodo + " divido en " + (numTrozo) + " trozos.");

        } else {
            // In the single-frame path a null connection is reported as code 1009, "Device not
            // connected". The serial branch also depends on connection, because openSerialPort
            // opens the port on it.
            if (connection != null) {
                if(this.device.getVendorId()!=12216 && this.device.getVendorId()!=3238) {
                    if (connection.bulkTransfer(epOUT, mensajeMSG, mensajeMSG.length, this.configuration.getTimeOutUser()) < 0) {

                        throw RedCLSErrorCodes.getExceptionFromCode(1009,"Problem writing msg in destination device");
                    }
                }else{
                    try {
                        openSerialPort();
                        port.write(mensajeMSG, this.configuration.getTimeOutUser());
                    }catch (IOException | IndexOutOfBoundsException e){
                        throw new RedCLSProcesoErroneoException(e.getMessage(), 1009);
                    }
                }

            } else {
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Device not connected");
            }
        }
    }

    /**
     * Opens the port only when none exists yet, with the same driver choice, port and settings as
     * connectWithDevice. An empty driver or port list throws IndexOutOfBoundsException, which the
     * senders turn into code 1009.
     */
    private void openSerialPort() throws IOException {
        if(port == null){
            Logger.writeToFile("Port es null, lo inicializamos antes de enviar mensaje");
            final UsbManager manager = (UsbManager) pinPadInterface.getContext().getSystemService(Context.USB_SERVICE);
            UsbSerialDriver driver = UsbSerialProber.getDefaultProber().findAllDrivers(manager).get(0);
            port = driver.getPorts().get(0); // Most devices have just one port (port 0)
            port.open(connection);
            port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
        }
    }


    /**
     * Lee una cadena de bytes enviada desde el dispositivo, la trata e interpreta la confirmación si existe
     * en el buffer.
     *
     * @return true si el pinpad ha confirmado el último bloque enviado, false en caso contrario
     */
    private boolean isConfirmationReceived() throws TimeoutException, RedCLSProcesoErroneoException {

        // Uses the same timeout as any other response, so a pinpad that stays silent surfaces in
        // sendMessage as a TimeoutException.
        final byte[] msgCompletoUnionFragmentos = readStreamTimeOut();

        RedCLSPupUtils.recuperaStringPosiciones(msgCompletoUnionFragmentos, 0, 5);

        return RedCLSPupProcessingManager.isConfirmation(msgCompletoUnionFragmentos);

    }

    /**
     * Comprueba si hay conexión disponible con PinPad
     *
     * @return Devuelve true si hay comunicación USB con el PINPAD
     */
    @Override
    public boolean isDeviceConnected() {
        // Counts as connected only while the shared connection exists and has a valid file
        // descriptor; closeConnection sets it to null.
        if (connection != null) {
            return connection.getFileDescriptor() != -1;
        }
        return false;
    }

    /**
     * Devuelve el nombre del dispositivo al que esta conectado
     * @return Devuelve el nombre del dispositivo al que esta conectado
     */
    private String getDeviceName() {
        // Returns the configured name, not the USB device's own name, and null when there is no
        // connection. Log lines written before connecting therefore show null.
        return isDeviceConnected() ? this.configuration.getName() : null;
    }

    /**
     * Obtiene la configuración de la conexión
     *
     * @return Objeto de configuración para la conexión del dispositivo
     */
    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
        return configuration;
    }


    @Override
    public void cleanQueue() {
        Log.d("CreanQueue", "cleanqueue");
    }
}
