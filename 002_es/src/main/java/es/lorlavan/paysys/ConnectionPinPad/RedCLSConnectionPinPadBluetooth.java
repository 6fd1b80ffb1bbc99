/*
 * Manages a Bluetooth link to a pinpad and exchanges framed messages with it. It finds the
 * configured device by name, first among bonded devices and then through discovery, and opens it
 * with an LE or SPP connector. connectWithDevice runs a background task that connects and reports
 * the outcome through the pinpad interface. Once streams exist, one reader thread splits incoming
 * bytes into frames and puts them on messageQueue, which readStreamTimeOut drains and the send
 * methods use through waitForConfirmation to pace multi-block messages. closeConnection removes
 * the discovery receiver, its handler thread, the output stream and the connector, and is called
 * from several failure paths.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import es.lorlavan.paysys.ConnectionPinPad.bleconectivity.AbstractConnector;
import es.lorlavan.paysys.ConnectionPinPad.bleconectivity.BluetoothLeConnector;
import es.lorlavan.paysys.ConnectionPinPad.bleconectivity.BluetoothSppConnector;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * This class contains the methods needed to establish a connection with a Bluetooth terminal POS
 */

public class RedCLSConnectionPinPadBluetooth implements RedCLSConnectionPinPad{
    /**
     * Set on the main thread in ConnectTask.onPreExecute and read by the background connect step,
     * so it stays null until a connect attempt has begun.
     */
    BluetoothAdapter bluetoothAdapter;
    final RedCLSPinPadInterface pinPadInterface;
    final RedCLSConfigurationPinPadData configuration;
    /**
     * Receiver for discovery broadcasts. createDiscoveryReceiver replaces it, and it is
     * unregistered either by itself on a name match or by closeConnection.
     */
    BroadcastReceiver discoveryReceiver = null;
    /**
     * Connection flag set by the connect paths and cleared by closeConnection; connectWithDevice
     * skips a new attempt while it is true. It is separate from isDeviceConnected, which asks the
     * connector instead.
     */
    boolean connected = false;
    /**
     * Current LE or SPP connector, chosen per device in connectToDevice. The reader sets it to
     * null when it finds no input stream, which makes isDeviceConnected return false from then on.
     */
    AbstractConnector connector;
    /**
     * messageQueue used to fill each message, when it ok,
     * working with readThread (secondary thread, for reading inputStream)
     */
    final Queue<byte[]> messageQueue = new LinkedList<>();
    /**
     * Read only by the reader thread; when it is null the reader stops and marks itself finished.
     */
    InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Gate for startReadThread: true from the moment a reader is started until that reader ends on
     * an error or a missing stream, so a second reader is not started while one is running.
     */
    boolean readThreadRunning = false;
    /**
     * When a reader ends it stores a fresh, unstarted instance here; startReadThread creates and
     * starts its own instance regardless.
     */
    ReadThread readThread;
    /**
     * Handler thread that delivers discovery broadcasts, kept here so closeConnection can quit it.
     */
    HandlerThread discoveryThread;

    /**
     * 0 until a device is opened, then 1 for SPP and 2 for LE. sendMessage takes the BLE path only
     * for 2, so 0 and 1 both use the SPP logic.
     */
    int connectionType = 0;

    public void setIsConnected (boolean isConnected){
        connected = isConnected;
    }

    /**
     * Nothing is opened here; the link is only made later by connectWithDevice.
     */
    public RedCLSConnectionPinPadBluetooth(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData configuration) {

        this.pinPadInterface = pinPadInterface;
        this.configuration = configuration;

    }

    /**
     * This method creates the broadcast receiver in charge of detecting
     * any Android device that is available on the network in order to
     * determine if the device with which the connection is to be made is available
     *
     * @return BroadcastReceiver - DiscoveryReceiver
     */
    BroadcastReceiver createDiscoveryReceiver(){
        // An earlier receiver is unregistered before a new one replaces it, so repeated discovery
        // attempts do not leave several receivers registered.
        if (discoveryReceiver != null) {
            pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
        }
        discoveryReceiver = new BroadcastReceiver() {
            // Per-receiver flag, set once the named device is seen, so the discovery-finished
            // broadcast that follows does not report the pinpad as missing.
            boolean found = false; //just to verify if device found
            @SuppressLint("MissingPermission")
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts arrive on the discovery handler thread; holding lock keeps a found
                // event and the finished event from being handled at the same time.
                synchronized (lock){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // The match is an exact comparison with the configured name, and unnamed
                    // devices are skipped. The first match wins because the receiver unregisters
                    // itself right after.
                    if(device != null && device.getName() != null && device.getName().equals(configuration.getName())){
                        Logger.writeToFile("Se ha encontrado el dispositivo " + device.getName() + " con address: " + device.getAddress());
                        Log.i("redCLSConectionPinPad", "Se ha encontrado el Device con Address:"+device.getAddress());

                        found = true;
                        // Unregistering before connecting means later broadcasts of this search no
                        // longer reach this receiver, so the result below is handled once.
                        pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
                        //we connect here to the device
                        connected = connectToDevice(device);
                        if (connected){
                            Logger.writeToFile("Conexion pinpad bluetooth realizada");
                            pinPadInterface.conexionPinPadRealizada();
                        }else{
                            Log.i("RedCLSConnectionPinPadBluetooth", "No se ha podido conectar con el pinpad: " + device.getName() + "Address: " + device.getAddress());
                            Logger.writeToFile("Error conectando a " + device.getName() + " Address: " + device.getAddress());
                            pinPadInterface.pinPadNoEncontrado();
                        }


                    }

                } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                    // Reached only when discovery ended without a name match. It reports not found
                    // and closes everything, including the handler thread this callback runs on.
                    if(!found){
                        Log.i("RedCLSConnectionPinPadBluetooth","DISCOVERY_FINISHED - Pinpad no encontrado");
                        Logger.writeToFile("NO se ha encontrado el dispositivo " + configuration.getName());
                        pinPadInterface.pinPadNoEncontrado();
                        closeConnection();
                    }
                }
                }
            } //end onReceive
        };

        return discoveryReceiver;
    }

    /**
     * Monitor shared by the discovery receiver's callbacks.
     */
    final Boolean lock = true;

    /**
     * Method that will try to connect with the device passed by parameter
     *
     * @param device - to connect
     * @return boolean - true if the connection was successful
     */
    @SuppressLint("MissingPermission")
    boolean connectToDevice(BluetoothDevice device) {

        // Only devices reporting DEVICE_TYPE_LE get the LE connector; classic, dual-mode and
        // unknown types all go to SPP. The chosen type also decides which send path sendMessage
        // uses.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE){
            connector = new BluetoothLeConnector(pinPadInterface.getContext(), device);
            connectionType = 2;
        }else{
            connector = new BluetoothSppConnector(pinPadInterface.getContext(), device);
            connectionType = 1;
        }

        // Streams are taken and the reader started only after connect succeeds; a failure in any
        // of these steps lands in the catch below.
        try {
            connector.connect();
            Logger.writeToFile("Conectado a dispositivo: " + device.getName());
            generateStreams();
            return true;
        }catch (Exception e){
            // On failure the full stack trace is logged, the pinpad is reported as not found and
            // the connection is closed, so the caller gets false with resources released.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("Error conectado a dispositivo: " + device.getName()+": "+ sw);
            pinPadInterface.pinPadNoEncontrado();
            setIsConnected(false);
            closeConnection();
            return false;
        }

    }



    /**
     * This method checks if there is any device already paired
     * @param bluetoothAdapter
     * @return BluetoothDevice
     */
    BluetoothDevice findBondedDevice(BluetoothAdapter bluetoothAdapter, String deviceName){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = ActivityCompat.checkSelfPermission(pinPadInterface.getContext(),
                    "android.permission.BLUETOOTH_CONNECT");
        }

        // Only devices that are already paired are checked and no radio search happens here, which
        // is why ConnectTask tries this before starting discovery.
        Set<BluetoothDevice> deviceSet = bluetoothAdapter.getBondedDevices();

        // getName can be null for a bonded device, so it is checked before comparing.
        for(BluetoothDevice device : deviceSet){
            if(device.getName() != null && device.getName().equals(deviceName)){
                Log.i("RedCLSConnectionPinPadBluetooth", "Se ha encontrado vinculaci\u00f3n con el dispositivo: " + deviceName);
                return device;
            }
        }
        Log.i("RedCLSConnectionPinPadBluetooth", "No se ha encontrado vinculaci\u00f3n con el dispositivo: " + deviceName);
        return null; // return null if there is no paired device

    }

    /**
     * Starts a connect attempt and returns at once. The outcome arrives later through
     * conexionPinPadRealizada or pinPadNoEncontrado on the pinpad interface. Calls made while
     * connected is true do nothing.
     */
    @Override
    public void connectWithDevice() {
        Log.i("RedCLSConnectionPinPadBluetooth","Se inicia la conexi\u00f3n con el pinpad");
        // The task is reused only until it starts. AsyncTask runs only once, so a task that has
        // started is replaced by a new instance.
        if(!connected){
            synchronized (this) {
                //Long Term Task. Connect on background
                getConnectTask().execute();
            }
        }

    }
    /**
     * Background task that establishes the connection with the pinpad
     */
    private ConnectTask connectTask = null;

    /**
     * Asks the live connector rather than the connected flag, so it is false before the first
     * connect and after the reader has dropped the connector.
     */
    @Override
    public boolean isDeviceConnected(){
        return (connector != null && connector.isDeviceConnected());
    }

    /**
     * This link type is never reported as USB.
     */
    @Override
    public boolean isUsbConnected() {
        return false;
    }

    /**
     * Every step is guarded, so this can run more than once and from any failure path.
     * Unregistering a receiver that is no longer registered throws in Android, and that is only
     * logged. The output stream is closed before the connector, and the method always returns 0.
     */
    @Override
    public int closeConnection() {
        Log.i("RedCLSConnectionPinPadBluetooth","Cerrar conexi\u00f3n bluetooth");
        connected = false;
        try {
            if (pinPadInterface != null
                    && pinPadInterface.getContext() != null){
                pinPadInterface.getContext().unregisterReceiver(discoveryReceiver);
            }
        } catch (Exception e) {
            Log.w("redCLSConectionPinPad","Warning: "+e.getLocalizedMessage());
        }
        // Quitting the handler thread ends delivery of discovery callbacks; quitSafely still lets
        // messages that are already due run first.
        if (discoveryThread != null) {
            discoveryThread.quitSafely();
            discoveryThread = null;
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (connector != null) {
                connector.close();
            }
        } catch (Exception e) {
            Log.w(getClass().getName(),"CloseSocket:"+e.getLocalizedMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("Error al cerrar socket: "+ sw.toString());
        }
        return 0;
    }


    /**
     * Returns the oldest frame queued by the reader. When none is queued it waits at most
     * getTimeOutMsg milliseconds. If the reader is not running it is started first, and that
     * throws when the connector is not connected.
     */
    @Override
    public byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException {

        startReadThread();

        // All queue access happens under the queue's monitor. wait releases that monitor so the
        // reader can add a frame and notify.
        synchronized (messageQueue) {
            byte[] valorRetorno = messageQueue.poll();
            if (valorRetorno == null) {
                try {
                    // Any notify wakes this wait, including the one the reader sends when it
                    // stops, so the second poll below decides the result. A timeout value of 0
                    // makes wait unbounded.
                    messageQueue.wait(configuration.getTimeOutMsg());
                } catch (InterruptedException e) {
                    Log.e("RedCLSConectionPinPad","InterruptedException in readStreamTimeOut");
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, e.getMessage());
                }
            } else {
                Log.e("RedCLSConectionPinPad","valorRetorno no null ");
            }

            // If the queue is still empty after the wait, either time ran out or the reader
            // stopped, and both cases end in TimeoutException. For example, with a 3000 ms limit
            // and no frame, the call throws after about 3000 ms.
            if (valorRetorno == null) {
                valorRetorno = messageQueue.poll();
                if (valorRetorno == null) {
                    Logger.writeToFile("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ") ms en la lectura vencido.");
                    throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ") ms en la lectura vencido.");
                }

            } else {
                Log.i(getClass().getName(),"valorRetorno with Value before wait");
            }

            Log.d("MSG recibido",  RedCLSPupUtils.recuperaMsgSinCabeceras(valorRetorno));
            Logger.writeToFile("MSG recibido: " + RedCLSPupUtils.recuperaMsgSinCabeceras(valorRetorno));
            return valorRetorno;
        }
    }

    /**
     * Reader loop. Each pass of the outer loop builds one frame in bufferPP from carried-over
     * bytes and fresh reads, queues that frame, and keeps any bytes past its end for the next
     * pass. It runs until a read fails, the stream ends or the input stream is missing.
     */
    class ReadThread extends Thread{
        /**
         * Number of bytes held in bufferPP for the frame being assembled, including leftover bytes
         * carried in from the previous pass.
         */
        int totalBytes = 0;
        int bytesRead = 0;
        /**
         * Scratch buffer for a single read, while bufferPP accumulates the frame. Both are sized
         * by getSizeBufferPinPad and allocated again for each frame.
         */
        byte[] bufferPPAux = null;
        byte[] bufferPP = null;
        // bytes read after the end of the last frame: the start of the next one
        byte[] leftover = new byte[0];

        @Override
        public void run() {
            boolean hayMas;
            readThreadRunning = true;
            do {
                try {
                    // The new frame starts with the bytes left after the previous frame, copied to
                    // the front of a fresh bufferPP.
                    totalBytes = leftover.length;
                    bytesRead = 0;
                    int finMsg = 0;
                    int xx;

                    bufferPPAux = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    bufferPP = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    System.arraycopy(leftover, 0, bufferPP, 0, leftover.length);
                    // a frame already among the leftover bytes is taken before reading again
                    boolean scanLeftover = leftover.length > 0;
                    leftover = new byte[0];
                    hayMas = true;

                    do {
                        bytesRead = 0;
                        // On this pass bytesRead stays 0, so the copy below adds nothing and the
                        // scan runs on the carried-over bytes alone.
                        if (scanLeftover) {
                            scanLeftover = false;
                        } else if (inputStream != null) {
                            // bufferPPAux: full socket buffer, bytesRead: bytes extracted from it
                            bytesRead = inputStream.read(bufferPPAux);
                            // A negative count means the stream has ended; throwing sends control
                            // to the outer catch, which stops the reader.
                            if (bytesRead < 0) {
                                throw new IOException("Fin del stream de entrada");
                            }
                        } else {
                            // Without an input stream the reader stops. It clears its flag, drops
                            // the connector and wakes any readStreamTimeOut waiter, so that call
                            // fails with a timeout instead of waiting out the full limit.
                            hayMas = false;
                            finMsg = 1;
                            readThreadRunning = false;
                            connector = null;
                            readThread = new ReadThread();
                            synchronized (messageQueue) {
                                messageQueue.notify(); // Unlock the messageQueue
                            }
                        }

                        // If the accumulated bytes would exceed bufferPP, arraycopy throws before
                        // totalBytes grows and the connection is closed. The scan then runs over
                        // the bytes already held.
                        try {
                            Log.i("RedCLSConectionPinPadBluetooth",
                                "id:"+this.getId()+"-- Se han leido:"+bytesRead+" bytes");
                            System.arraycopy(bufferPPAux, 0, bufferPP, totalBytes, bytesRead);
                            totalBytes += bytesRead;
                        }catch(IndexOutOfBoundsException exception){
                            closeConnection();
                        }

                        // Look for an end marker: DLE ETX with its two CRC bytes, DLE ACK or DLE NAK
                        for (xx = 0; xx < totalBytes - 1; xx++) {
                            // An ETX marker counts only once its two CRC bytes have arrived (xx +
                            // 3 < totalBytes); otherwise the loop reads more. ACK and NAK need no
                            // trailing bytes. For example, with 16 2 'A' 'B' 16 3 c1 c2 and
                            // totalBytes 8, the marker is found at xx = 4.
                            if ((xx + 3 < totalBytes && bufferPP[xx] == 16 && bufferPP[xx + 1] == 3) || (bufferPP[xx] == 16 && bufferPP[xx + 1] == 6) || (bufferPP[xx] == 16 && bufferPP[xx + 1] == 21)) {

                                // Look for the header before the end marker: DLE STX, DLE ACK or DLE NAK
                                for (int ii = 0; ii <= xx; ii++) {
                                    // ACK and NAK match both searches, so a lone DLE ACK serves as
                                    // its own header and ends at the same xx. Bytes before the
                                    // first header are skipped, and the shifted-header log reports
                                    // how many.
                                    if ((bufferPP[ii] == 16 && bufferPP[ii + 1] == 2) || (bufferPP[ii] == 16 && bufferPP[ii + 1] == 6) || (bufferPP[ii] == 16 && bufferPP[ii + 1] == 21)) {
                                        Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera reconocida correctamente.");
                                        if (ii != 0){
                                            Log.i("RedCLSConnectionPinPadBluetooth", "Cabecera estaba desplazada " + ii + " posiciones");
                                        }
                                        Log.i("RedCLSConnectionPinPadBluetooth", "LeidoFinish == TRUE");
                                        // Bytes after the frame become leftover. For ETX they
                                        // start past the two CRC bytes (from xx + 4); for ACK or
                                        // NAK they start right after the marker (from xx + 2). In
                                        // the 8-byte example leftover is empty; had 16 6 followed,
                                        // it would hold those two bytes and be queued on the next
                                        // pass without a read.
                                        leftover = Arrays.copyOfRange(bufferPP, bufferPP[xx + 1] == 3 ? xx + 4 : xx + 2, totalBytes);
                                        synchronized (messageQueue) {
                                            byte[] buf = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // The queued copy runs from the header through index
                                            // xx + 3, capped at the buffer end, into a full-size
                                            // array. In the example that is indexes 0 to 7, all
                                            // eight bytes.
                                            System.arraycopy(bufferPP, ii, buf, 0, Math.min(xx + 2 + 2, bufferPP.length) - ii);
                                            byte[] valorRetorno = messageQueue.peek(); // lookup (not retrieving) object in the head of the queue
                                            // Only the head of the queue is compared, so a
                                            // repeated message is dropped only while its earlier
                                            // copy is still the next one to be read.
                                            if (valorRetorno != null){ // if the queue is not empty

                                                // The message id is read from buf, which starts at
                                                // the header found.
                                                if (RedCLSPupUtils.recuperaStringIdMsg(valorRetorno).equals(RedCLSPupUtils.recuperaStringIdMsg(buf))){ /* si el mensaje en cabeza de la cola o en el buffer es un reintento */
                                                    Log.w(getClass().getName(), "Se ha recibo un mensaje reintento que todav\u00eda est\u00e1 en la cola sin tratar, no se a\u00f1ade a la misma");
                                                }else{
                                                    Log.i(getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" + RedCLSPupUtils.recuperaStringIdMsg(valorRetorno) + ") se a\u00f1ade el mensaje: " + RedCLSPupUtils.recuperaStringIdMsg(buf));
                                                    messageQueue.add(buf);
                                                    messageQueue.notify();
                                                }
                                            }else{
                                                Log.i(getClass().getName(),"La cola est\u00e1 vacia - Se a\u00f1ade");
                                                messageQueue.add(buf);
                                                messageQueue.notify();
                                            }
                                            // finMsg ends the read loop for this frame. This break
                                            // leaves only the header scan; the break after it
                                            // leaves the marker scan.
                                            finMsg = 1;
                                            break;
                                        }// Fin synchronized
                                    }// Fin if ii xx

                                    // When the header scan reaches xx - 1 without finding a
                                    // header, the frame is given up. Its bytes and anything after
                                    // them are not carried over, because leftover was emptied at
                                    // the start of the pass.
                                    if (ii >= xx - 1) { // si llegamos casi al final del mensaje sin encontrar cabecera
                                        Log.d("RedCLSConnectionPinPadBluetooth", "No se ha encontrado la cabecera antes del fin del mensaje");
                                        finMsg = 1;
                                        break;
                                    }
                                }

                                break; // acabamos
                            }// Fin if de cabecera de fin
                        }// /fin for
                    } while (finMsg == 0);
                } catch (Exception e) {
                    // Any failure stops this reader, including end of stream and errors from the
                    // framing above. It clears its flag, leaves a fresh unstarted instance, wakes
                    // a waiting reader of the queue and reports the pinpad as not found.
                    Log.i("redCLSConectionPinPad","readStreamTimeOut:Error en la lectura del buffer de entrada");
                    hayMas = false;
                    readThreadRunning = false;
                    readThread = new ReadThread();
                    synchronized (messageQueue) {
                        messageQueue.notify();
                    }
                    pinPadInterface.pinPadNoEncontrado();
                }

            }while(hayMas);
        }
    }

    /**
     * The running flag is set here before the reader starts, so two calls made close together
     * start only one reader.
     */
    private synchronized void startReadThread() throws RedCLSProcesoErroneoException {

        if(!readThreadRunning){
            // A reader is started only on a connected connector. Otherwise the connection is
            // closed and error 1009 is thrown to the caller of readStreamTimeOut or
            // generateStreams.
            if (!isDeviceConnected()) {
                Logger.writeToFile("startReadThread: El dispositivo no est\u00e1 conectado");
                closeConnection();
                throw new RedCLSProcesoErroneoException(getClass().getName() + "- Socket not connected, imposible start readThread", 1009);
            } else {
                readThread = new ReadThread();
                readThreadRunning = true;
                readThread.start();
            }
        }

    }

    /**
     * Sends a message to the device
     * @param message - to send
     * @throws RedCLSProcesoErroneoException
     */
    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(message));

        Logger.writeToFile("MSG Enviado: "+RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        byte[] msgAux;

        // Connection type 2 (LE) uses sendMessageBLE; every other value uses the SPP logic below.
        // The id used in the logs is read from positions 2 to 5 of the framed message.
        if(connectionType == 2){
            sendMessageBLE(message);
        }else {
            boolean confirmation;
            int maxTransfer = configuration.getSizeBufferPinPad();
            String msgID = RedCLSPupUtils.recuperaStringPosiciones(message, 2, 5);
            int cont = 1;

            Log.i("RedCLSConectionPinPad", "Enviando...");

            // SPP path: a message larger than the pinpad buffer is split. After each block, a
            // confirmation must arrive before the rest is sent.
            if (message.length > maxTransfer) {
                // El mensaje es más grande que lo maximo que puede manejar el terminal
                byte[] paux;
                byte[] paux1;
                byte[] paux2;
                byte[] paux3;
                // Fragments are built from the message without its headers and framed again block
                // by block. The decision to split compares the whole framed message with the
                // pinpad buffer size.
                msgAux = RedCLSPupUtils.recuperaMsgSinCabeceras(message).getBytes();
                if (outputStream == null) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg fragment in outputStream");
                }

                // envio mensaje fraccionado:
                while (msgAux.length + RedCLSPupUtils.longitudCabecerasYCrc() > maxTransfer) {
                    paux = new byte[maxTransfer - RedCLSPupUtils.longitudCabecerasYCrc()];
                    System.arraycopy(msgAux, 0, paux, 0, paux.length);

                    // For the listed PUP versions the framing call takes an extra argument of 5;
                    // other versions use the two-argument form.
                    if (configuration.getPupVersion() == 184
                            || configuration.getPupVersion() == 185
                            || configuration.getPupVersion() == 186
                            || configuration.getPupVersion() == 187
                            || configuration.getPupVersion() == 190
                            || configuration.getPupVersion() == 191
                            || configuration.getPupVersion() == 202) {
                        paux1 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(
                                new String(paux), true, 5);
                    } else {
                        paux1 = RedCLSPupGenerationManager
                                .finalizacionMSGSinCabecera(new String(paux), true);
                    }

                    try {
                        outputStream.write(paux1);
                    } catch (IOException e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        Logger.writeToFile("Excepcion enviando mensaje: "+sw);
                        throw RedCLSErrorCodes.getExceptionFromCode(
                                1009,
                                "Exception writing msg fragment in outputStream");
                    }
                    Log.e("fragmento ENVIADO", RedCLSiTPVPCUtils.convertToHex(paux1));
                    cont++;

                    // The remainder is computed before waiting but becomes msgAux only after a
                    // positive confirmation. A negative confirmation or a timeout aborts with
                    // error 1009, and the rest of the message is not sent.
                    paux = new byte[msgAux.length + RedCLSPupUtils.longitudCabecerasYCrc()
                            - maxTransfer];
                    System.arraycopy(msgAux, maxTransfer - RedCLSPupUtils.longitudCabecerasYCrc(),
                            paux, 0, paux.length);

                    try {
                        confirmation = waitForConfirmation();
                        if (confirmation) {
                            msgAux = paux;
                            Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        } else {
                            Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes
                                    .getExceptionFromCode(
                                            1009,
                                            "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                        }
                    } catch (TimeoutException e) {
                        Logger.writeToFile("TimeOutException esperando bloque confirmación");
                        Log.e("RedCLSConectionPinPad",
                                "TimeOutException waiting for a confirmation block");
                        throw new RedCLSProcesoErroneoException(e, e.getMessage(),
                                1009);
                    }
                }

                // bloque final:
                paux3 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(
                        new String(msgAux), false);

                Log.e("fragmento final ENVIADO", RedCLSiTPVPCUtils.convertToHex(paux3));

                // The final block is written without waiting for a confirmation in this method.
                try {
                    outputStream.write(paux3);
                } catch (IOException e) {
                    Logger.writeToFile("Excepcion enviando resto mensaje");
                    throw RedCLSErrorCodes.getExceptionFromCode(
                            1009,
                            "Exception writing msg final fragment in outputStream");
                }
                Log.i("redCLSConectionPinPad", "Envio:" + msgID + " divido en " + cont
                        + " trozos.");
                Logger.writeToFile("Envia " + msgID + " dividido en " + cont + " fragmentos");

            } else {
                // MSG ENTERO
                Log.i("redCLSConectionPinPad", "Envio:" + msgID);
                // When outputStream is null nothing is written and no error is raised. On a write
                // failure the stream is closed and error 1009 is thrown; if closing also fails,
                // 1009 is thrown with a different text instead.
                try {
                    if (outputStream != null) {
                        outputStream.write(message);
                        outputStream.flush(); //Clears out this stream and forces any buffered bytes to be written out.
                    }
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Logger.writeToFile("Excepcion fin " + sw);

                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        throw RedCLSErrorCodes.getExceptionFromCode(
                                1009,
                                "Exception closing outputStream");
                    }

                    throw RedCLSErrorCodes.getExceptionFromCode(
                            1009,
                            "Exception writing msg 1 fragment in outputStream");
                }
            }
        }
    }


    /**
     * LE send path. A message larger than the pinpad buffer is cut into 20-byte payload blocks,
     * each framed and flushed with no wait in between, and a single confirmation is awaited after
     * the final block. For example, 45 payload bytes go out as 20, 20 and a final 5, with
     * numberBlock ending at 3.
     */
    @SuppressLint("MissingPermission")
    public void sendMessageBLE(byte[] message) throws RedCLSProcesoErroneoException {
        byte[] msgAux;
        byte[] paux;
        byte[] paux2;
        int maxTransfer = configuration.getSizeBufferPinPad();
        int blockSize = 20;
        int numberBlock = 0;
        String msgID = RedCLSPupUtils.recuperaStringPosiciones(message, 2, 5);
        Log.i("RedCLSConectionPinPad", "Enviando...");

        if (message.length > maxTransfer) {
            // El mensaje es más grande que lo maximo que puede manejar el terminal
            msgAux = RedCLSPupUtils.recuperaMsgSinCabeceras(message).getBytes();
            // envio mensaje fraccionado en bloques BLE:
            while(msgAux.length > blockSize){
                paux = new byte[blockSize];
                System.arraycopy(msgAux, 0, paux, 0, paux.length);
                msgAux = Arrays.copyOfRange(msgAux, paux.length, msgAux.length);

                if (configuration.getPupVersion() == 184
                        || configuration.getPupVersion() == 185
                        || configuration.getPupVersion() == 186
                        || configuration.getPupVersion() == 187
                        || configuration.getPupVersion() == 190
                        || configuration.getPupVersion() == 191
                        || configuration.getPupVersion() == 202) {
                    paux2 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera( new String(paux), true, 5);
                }else {
                    paux2 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera( new String(paux), true);
                }

                try {
                    outputStream.write(paux2);
                    outputStream.flush();
                } catch (IOException e) {
                    Logger.writeToFile("Excepcion enviando mensaje ");
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg fragment in outputStream");
                }
                numberBlock ++;
                Log.e("fragmento ENVIADO", RedCLSiTPVPCUtils.convertToHex(paux2));
            }
            // bloque final:
            if (configuration.getPupVersion() == 184
                    || configuration.getPupVersion() == 185
                    || configuration.getPupVersion() == 186
                    || configuration.getPupVersion() == 187
                    || configuration.getPupVersion() == 190
                    || configuration.getPupVersion() == 191
                    || configuration.getPupVersion() == 202) {
                paux2 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera( new String(msgAux),false, 5);
            }else{
                paux2 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera( new String(msgAux), false);
            }
            try {
                outputStream.write(paux2);
                outputStream.flush();
            } catch (IOException e) {
                Logger.writeToFile("Excepcion enviando mensaje");
                throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg final fragment in outputStream");
            }
            numberBlock++;
            Log.e("fragmento ENVIADO", RedCLSiTPVPCUtils.convertToHex(paux2));

            // A negative confirmation or a timeout after the last block fails the whole send with
            // error 1009.
            boolean confirmation;
            try {
                confirmation = waitForConfirmation();
                if(!confirmation) {
                    Log.e("RedCLSConectionPinPad", "Confirmacion negativa");
                    throw RedCLSErrorCodes.getExceptionFromCode( 1009, "RedCLSConectionPinPad: Se ha recibido una confirmación negativa al envío de un bloque que forma parte de un mensaje.");
                }
            }catch (TimeoutException e) {
                Logger.writeToFile("TimeOutException esperando bloque confirmación");
                Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                throw new RedCLSProcesoErroneoException(e, e.getMessage(), 1009);
            }
        } else {
            // MSG ENTERO
            Log.i("redCLSConectionPinPad", "Envio:" + msgID);
            // A message within the buffer size goes out unchanged in one write, with no
            // confirmation awaited; a null stream sends nothing.
            try {
                if(outputStream != null) {
                    outputStream.write(message);
                    //Clears out this stream and forces any buffered bytes to be written out.
                    outputStream.flush();
                }
            } catch (IOException e) {
                Logger.writeToFile("Exc.fin");
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    throw RedCLSErrorCodes.getExceptionFromCode( 1009,"Exception closing outputStream");
                }
                throw RedCLSErrorCodes.getExceptionFromCode(1009, "Exception writing msg 1 fragment in outputStream");
            }
        }
    }

    /**
     * Splits a text message into blocks and frames each one with DlSx, the block type and a
     * two-byte CRC before writing it. A confirmation is awaited after every block except the last.
     * The block count comes from numDLE, while the block length comes from the pinpad buffer size
     * of conexionPinPad.
     */
    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad conexionPinPad, String msg, int numDLE ) throws RedCLSProcesoErroneoException {

        int nuevoMax = (conexionPinPad.getConfigurationPinPad().getSizeBufferPinPad());
        int longitudCabeceras = 16;
        String msgAux;
        boolean confirmation;

        // For example, 100 characters with numDLE 66 give ceil(100 / 50) = 2 blocks, and with a
        // buffer size of 66 each block takes 50 characters. An empty message gives 0 blocks and
        // sends nothing.
        int numFracciones = (int) Math.ceil((double) ( msg.length()) / (numDLE - longitudCabeceras));
        for(int nMensajes = 0; nMensajes < numFracciones; nMensajes++){

            if (msg.length() > nuevoMax - longitudCabeceras) {
                msgAux = msg.substring(0, (nuevoMax - longitudCabeceras));
            } else {
                msgAux = msg;
            }

            // The consumed slice is removed, so the next pass starts at the following character.
            msg = msg.substring(msgAux.length());
            byte[] crc;
            String type;

            // The last block gets DlEx and all others get DlEb; the CRC below covers this marker
            // too.
            if(nMensajes == numFracciones-1) {
                type = RedCLSPupUtils.DlEx();
            } else {
                type = RedCLSPupUtils.DlEb();
            }

            // Duplicate DLE characters where needed before framing the block
            String payload = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(msgAux)).concat(type);

            // The CRC is computed over the payload characters, including the end marker but not
            // the DlSx start. It is stored high byte first, so 0x1A2B gives crc[0] = 0x1A and
            // crc[1] = 0x2B.
            int crcInt = RedCLSPupUtils.CRC16Telecarga(payload.toCharArray());
            crc = new byte[2];
            crc[1] = (byte) (crcInt & 0xFF); //LSB
            crc[0] = (byte) ((crcInt >> 8) & 0xFF); //MSB

            String rawSend = RedCLSPupUtils.DlSx().concat(payload);
            // ISO-8859-1 maps each char from 0 to 255 to one byte with the same value, so the
            // framed string becomes those byte values; the two CRC bytes are appended after them.
            byte[] rawSendByte = new byte[(rawSend.getBytes(StandardCharsets.ISO_8859_1).length) + (crc.length)];
            System.arraycopy(rawSend.getBytes(StandardCharsets.ISO_8859_1),0,rawSendByte,0,rawSend.getBytes(StandardCharsets.ISO_8859_1).length);
            System.arraycopy(crc,0,rawSendByte,rawSend.getBytes(StandardCharsets.ISO_8859_1).length,crc.length);

            try {
                outputStream.write(rawSendByte);
                // Only the final block is flushed, and no confirmation wait follows it; every
                // other block must be acknowledged before the next one is built. Errors thrown
                // inside are not IOExceptions, so they pass the outer catch unchanged.
                if(nMensajes == numFracciones-1) {
                    outputStream.flush();
                } else {
                    // Esperar ACK de terminal
                    try {
                        confirmation = waitForConfirmation();
                        if (confirmation) {
                            Log.i("RedCLSConectionPinPad","confirmacion = true");
                        } else {
                            Log.i("RedCLSConectionPinPad","Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                        }

                    } catch(TimeoutException timeout){
                        Log.e("RedCLSConectionPinPad","TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, timeout.getMessage());
                    }
                }
            }  catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode( 1009, "Exception writing msg in outputStream");
            }
        }

    }

    /**
     * Method that generates the streams (Input and Output) to read or write
     * bytes from peripheral
     * @throws RedCLSProcesoErroneoException
     */
    private void generateStreams() throws RedCLSProcesoErroneoException {
        // Both streams come from the connector, and the reader starts at once so replies are
        // queued from the first exchange. An IOException becomes error 1009, and a failure to
        // start the reader propagates as thrown by startReadThread.
        try {
            //from this moment we can send commands to the pinpad because of we have input and output
            inputStream = connector.getInputStream();
            outputStream = connector.getOutputStream();
            startReadThread();
        } catch (IOException e) {
            Log.e("redCLSConectionPinPad", "Error: Imposible obtener InputStream/OutputStream del socket.");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("generateStreams Error: Imposible obtener InputStream/OutputStream del socket "+sw);
            throw RedCLSErrorCodes.getExceptionFromCode( 1009, "Error: Imposible obtener InputStream/OutputStream del socket.");
        }
    }

    /**
     * This method perform the read method to check if there is any confirmation
     * to continue the message sending
     *
     * @return true if confirmation recived, false if not
     * @throws TimeoutException
     * @throws RedCLSProcesoErroneoException
     */
    private boolean waitForConfirmation() throws TimeoutException, RedCLSProcesoErroneoException {
        // Consumes the next queued frame and lets isConfirmation judge it; a TimeoutException from
        // the read passes straight to the sender.
        return RedCLSPupProcessingManager.isConfirmation(readStreamTimeOut());
    }

    /**
     * Returns the stored task if it has not started yet; otherwise it stores and returns a new
     * one.
     */
    private ConnectTask getConnectTask(){
        if(connectTask == null || connectTask.getStatus() != AsyncTask.Status.PENDING){
            connectTask = new ConnectTask();
        }
        return connectTask;
    }

    /**
     * Discards every queued frame under the queue monitor, so a later readStreamTimeOut waits for
     * a fresh frame. A reader that is mid-frame may still add the frame it is assembling.
     */
    @Override
    public void cleanQueue(){
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    /**
     * onPreExecute runs on the main thread and fetches the adapter, doInBackground does the search
     * and connect, and onPostExecute reports the outcome of the bonded path. Results of the
     * discovery path are reported by the receiver instead.
     */
    @SuppressLint("StaticFieldLeak")
    class ConnectTask extends AsyncTask<String, Float, Integer> {
        /**
         * True only when the bonded path was taken; it tells onConnectResult whether there is an
         * outcome to report.
         */
        boolean deviceFound = false;
        @Override
        protected void onPreExecute() {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        /**
         * Returns 0 in every case, so the result value carries no meaning. A connector that is
         * already connected ends the attempt without any callback.
         */
        @SuppressLint("MissingPermission")
        protected synchronized Integer connectInBackground(String... param) {

            if(isDeviceConnected()){
                return 0;
            }
            BluetoothDevice deviceFound = findBondedDevice(bluetoothAdapter, configuration.getName());

            if (deviceFound != null) { // device already paired
                Log.i("RedCLSConnectionPinPadBluetooth","Device found in bonded devices - NO discovery");
                Logger.writeToFile("Device found in bonded devices "+deviceFound.getName());
                this.deviceFound = true;
                // The bonded path connects synchronously on the task's background thread.
                connected = connectToDevice(deviceFound);
            } else {
                Log.i("RedCLSConnectionPinPadBluetooth","Device NOT found in bonded devices - START DISCOVERY"); // fall back
                Logger.writeToFile("Device: " +configuration.getName()+" NOT found in bonded devices - START DISCOVERY");
                // Discovery path: this method returns right after starting the search. The
                // receiver connects and reports when the device appears or when the search
                // finishes.
                discoveryReceiver = createDiscoveryReceiver();
                // Discovery callbacks run on this handler thread, off the main thread, and under
                // lock. The thread is quit in closeConnection.
                HandlerThread ht = new HandlerThread("Handler");
                ht.start();
                discoveryThread = ht;
                Looper looper = ht.getLooper();
                Handler handler = new Handler(looper);
                IntentFilter intentFilterFound =new IntentFilter(BluetoothDevice.ACTION_FOUND);
                IntentFilter intentFilterFisnish =new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                // No sender permission is required, so the system Bluetooth broadcasts reach the
                // receiver.
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, intentFilterFound, null, handler);
                pinPadInterface.getContext().registerReceiver(discoveryReceiver, intentFilterFisnish, null, handler);
                // If the search cannot start, the pinpad is reported as not found.
                if(!bluetoothAdapter.startDiscovery()){
                    Log.w(getClass().getName(),"startDiscovery return false");
                    pinPadInterface.pinPadNoEncontrado();
                }
            }
            return 0;
        }

        /**
         * Runs on the main thread after the background step. It reports only for the bonded path,
         * since the discovery path may still be searching at this point.
         */
        protected void onConnectResult(Integer result) {

            if(deviceFound){
                if (connected){
                    Logger.writeToFile("Conexion pinpad realizada al dispositivo: "+configuration.getName());
                    pinPadInterface.conexionPinPadRealizada();
                }
                else{
                    pinPadInterface.pinPadNoEncontrado();
                }
            }

        }
        @Override
        protected void onPostExecute(Integer result) {
            onConnectResult(result);
        }

        @SuppressLint("MissingPermission")
        protected Integer doInBackground(String ... param) {
            return connectInBackground(param);
        }
    }

    /**
     * Returns the configuration passed to the constructor; the reader reads its buffer size for
     * each frame.
     */
    @Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad(){
        return configuration;
    }
}
