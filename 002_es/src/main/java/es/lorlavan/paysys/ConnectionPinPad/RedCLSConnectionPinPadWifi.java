/*
 * Connects to a PIN pad over a TCP socket and exchanges framed messages with it. ConnectTask opens
 * the socket in the background and reports the outcome through the pin-pad interface.
 * readStreamTimeOut starts a single ReadThread on first use; that thread splits incoming bytes
 * into frames and hands them over through the shared messageQueue, whose monitor serves both as
 * the lock and as the wake-up signal. Sending writes a message whole when it fits the configured
 * pin-pad buffer, otherwise in blocks, each but the last awaiting a confirmation frame that
 * arrives through that same queue. connectWithDevice must succeed before reading, since the read
 * thread refuses to start on an unconnected socket.
 */
package es.lorlavan.paysys.ConnectionPinPad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

public class RedCLSConnectionPinPadWifi implements RedCLSConnectionPinPad {
    public final static String TAG = RedCLSConnectionPinPadWifi.class.getName();
    final RedCLSPinPadInterface pinPadInterface;

    /**
     * Null whenever no connection is open: a failed connect and a successful closeConnection both
     * reset it, and isDeviceConnected relies on that because Socket.isConnected stays true after a
     * connected socket is closed.
     */
    Socket socket=null;
    /**
     * A Thread object can be started only once, so when the read loop stops it replaces this field
     * with a fresh ReadThread for the next startReadThread call.
     */
    ReadThread readThread;
    InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Frames assembled by ReadThread, oldest first; every access, wait and notify on it happens
     * while holding its own monitor.
     */
    final Queue<byte[]> messageQueue=new LinkedList<>();

    /**
     * Set when the reader is started and cleared when it stops, so startReadThread never starts a
     * second reader while one is running.
     */
    boolean readThreadActive = false;
    @SuppressLint("StaticFieldLeak")
    class ConnectTask extends AsyncTask<Void, Void, Void> {


        /**
         * Runs off the main thread; any IOException, including the 5000 ms connect timeout, leaves
         * socket null so onPostExecute reports the pad as not found.
         */
        protected Void doInBackground(Void... voids) {
            try {
                openSocket(configuration.getAddrDestination(), configuration.getDestPort());
            } catch (IOException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("OpenSocketFailed cannot connect socket wifi: "+errors);
                socket=null;
            }
            return null;
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        /**
         * Runs on the main thread after doInBackground and turns the socket state into exactly one
         * callback: connected or not found.
         */
        protected void onPostExecute(Void aVoid) {
            if(isDeviceConnected()){
                Logger.writeToFile("conexionPinPadRealizada");
                pinPadInterface.conexionPinPadRealizada();
            }else{
                Logger.writeToFile("pinPadNoEncontrado");
                pinPadInterface.pinPadNoEncontrado();
            }
            super.onPostExecute(aVoid);
        }
    }
    /**
     * Supplies the address, port, buffer size, read timeout and PUP version used throughout the
     * class.
     */
    final RedCLSConfigurationPinPadData configuration;

    public RedCLSConnectionPinPadWifi(RedCLSPinPadInterface pinPadInterface, RedCLSConfigurationPinPadData configurationPinPadData) {
        this.pinPadInterface = pinPadInterface;
        this.readThread = new ReadThread();
        this.configuration = configurationPinPadData;
    }

	@Override
    public void connectWithDevice(){
	    // Returns at once; the result arrives later through the pinPadInterface callbacks.
	    new ConnectTask().execute();
	}

    void openSocket(String address, int dest_port) throws IOException {
        Logger.writeToFile("abrimos socket ip: "+address+" puerto:"+dest_port);
        try{
            //Primero comprobamos que la ip sea correcta
            if(address.equals("localhost")){
                address = "127.0.0.1";
            }
            String regexIp="^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
            TpvLibUtils.validate(address, regexIp);

            InetSocketAddress socketAddress= new InetSocketAddress(address, dest_port);
            socket = new Socket();
            // Waits up to 5000 ms for the connection; the streams are taken only after it
            // succeeds.
            socket.connect(socketAddress,5000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }catch (SocketTimeoutException e){
            Log.w("Timeout", "Timed out waiting for the socket.");
            Logger.writeToFile("Timeout esperando conexión con el socket.");
            // Rethrown so the IOException handler in ConnectTask nulls the socket.
            throw e;
        }
    }
	
	@Override
    public int closeConnection() {
        // Closes input, then flushes and closes output, then the socket; a read blocked in
        // ReadThread then fails and the thread takes its error path. Any exception returns -1 and
        // leaves socket set, while success nulls it and returns 0.
        try {
            if(inputStream !=null){
            	inputStream.close();
            	}
            if(outputStream !=null){
                outputStream.flush();
            	outputStream.close();
            	}
            if (socket!=null){
            	socket.close();
            	
            	}
        } catch (Exception e) {
            Log.w(getClass().getName(), "CloseSocket:"+e.getLocalizedMessage());
            Logger.writeToFile("CloseSocket:"+e.getLocalizedMessage());
            return -1;
        }
        socket=null;
        return 0;
    }

	@Override
    public byte[] readStreamTimeOut() throws TimeoutException, RedCLSProcesoErroneoException {
	    // Starts the reader on first use, so reading before a connection exists throws error 1009.
	    startReadThread();
		byte[] leido;
        synchronized (messageQueue) {
            //Buscamos si hay algún mensaje a procesar en la cola de mensajes recibidos
            leido = messageQueue.poll();

            if (leido == null) {//Si no hay mensaje
                //esperamos unos segundos a que se añada un mensaje en la cola
                try {
                    // Waits up to getTimeOutUser milliseconds (0 waits until notified); both a new
                    // frame and a failing read thread notify, and the latter leaves the queue
                    // empty, so a reader failure surfaces here as a TimeoutException.
                    messageQueue.wait(configuration.getTimeOutUser());
                    leido = messageQueue.poll();
                    if (leido == null) {//Si no se ha añadido nada lanzamos un TIMEOUTEXCEPTION
                        Logger.writeToFile("no se recibe mensaje respuesta, devolvemos timeoutexception: " + configuration.getTimeOutUser() + " ms en la lectura vencido.");
                        throw new TimeoutException("readStreamTimeOut: TimeOut (" + configuration.getTimeOutUser() + ")ms en la lectura vencido.");
                    }
                } catch (InterruptedException e) {
                    Log.w("RedCLSConectionPinPad", "InterruptedException in readStreamTimeOut");
                    Logger.writeToFile("RedCLSConectionPinPad : InterruptedException in readStreamTimeOut");
                    // Interruption maps to error 1008 rather than to a timeout.
                    throw RedCLSErrorCodes.getExceptionFromCode(1008, e.getMessage());
                }
            }
            Log.d("MSG recibido", RedCLSPupUtils.recuperaMsgSinCabeceras(leido));
            Logger.writeToFile("MSG recibido: " + RedCLSPupUtils.recuperaMsgSinCabeceras(leido));
            return leido;
        }
	}
	
			
	/**
	 * The connection check comes before the thread is started, so a reader is never started
	 * against a missing socket.
	 */
	private void startReadThread() throws RedCLSProcesoErroneoException {
	    if(!readThreadActive){
	        if(!isDeviceConnected()){
	            Logger.writeToFile("Socket not connected, imposible start readThread");
	            throw RedCLSErrorCodes.getExceptionFromCode(1009,"Socket not connected, imposible start readThread");
            }
	        readThreadActive = true;
	        readThread.start();
        }
    }

    @Override
    public void sendMessage(byte[] message) throws RedCLSProcesoErroneoException {
        Log.d("MSG Enviado", RedCLSPupUtils.recuperaMsgSinCabeceras(message));
        // The string taken by recuperaStringPosiciones(message, 2, 5) is the subtype compared with
        // "3000" on the block path and logged on the whole-message path.
        String int_pos_SubTipoMensaje = RedCLSPupUtils.recuperaStringPosiciones(message,2,5);
        // Messages larger than the configured pin-pad buffer are re-framed: the headers are
        // stripped and the body is sent in blocks, each finalised with its own headers and CRC.
        if(message.length>configuration.getSizeBufferPinPad()){
            byte[] bufferAux = RedCLSPupUtils.recuperaMsgSinCabeceras(message).getBytes();
            if (outputStream == null) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg fragment in outputStream");
            }
            //Calculamos en cuantos mensajes necesitamos partirlo
            while(bufferAux.length+RedCLSPupUtils.longitudCabecerasYCrc()>configuration.getSizeBufferPinPad()){
                byte[] addMSG = new byte[configuration.getSizeBufferPinPad()-RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(bufferAux,0,addMSG,0,addMSG.length);
                byte[] bufferAux2;
                // For these PUP versions with subtype "3000" the block is finalised with the extra
                // argument 5, otherwise with the two-argument form; the true flag marks a block
                // that is followed by more.
                if(((configuration.getPupVersion()==0xB8 || configuration.getPupVersion()==0xB9 || configuration.getPupVersion()==0xBA || configuration.getPupVersion()==0xBB) || (configuration.getPupVersion()==0xBE || configuration.getPupVersion()==0xBF || configuration.getPupVersion()==0xCA))
                        && int_pos_SubTipoMensaje.equals("3000")){
                    bufferAux2= RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(addMSG),true,5);
                }else{
                    bufferAux2= RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(addMSG),true);
                }

                try {
                    outputStream.write(bufferAux2);
                } catch (IOException e) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg fragment in outputStream");
                }
                //Actualizamos el buffer para enviar el siguiente o los siguientes mensajes
                byte [] bufferAux3 = new byte[bufferAux.length-configuration.getSizeBufferPinPad()+ RedCLSPupUtils.longitudCabecerasYCrc()];
                System.arraycopy(bufferAux,configuration.getSizeBufferPinPad()-RedCLSPupUtils.longitudCabecerasYCrc(),bufferAux3,0,bufferAux3.length);
                boolean confirmacion;
                try {
                    //Esperamos la confirmación del envío con éxito del mensaje
                    confirmacion = waitForConfirmation();
                    if (confirmacion) {
                        bufferAux = bufferAux3;
                        Log.d("RedCLSConectionPinPad", "confirmacion = true");
                    } else {
                        Log.d("RedCLSConectionPinPad", "Confirmacion negativa");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009, "RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");
                    }
                } catch (TimeoutException e) {
                    Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                    Logger.writeToFile("TimeOutException waiting for a confirmation block");
                    throw new RedCLSProcesoErroneoException(e, e.getMessage(),1009);
                }
            }

            // The remaining tail now fits and is finalised with false as the last block; no
            // confirmation is awaited for it.
            byte[] bufferAux3 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera(new String(bufferAux),false);

            try {
                outputStream.write(bufferAux3);
            } catch (IOException e) {
                throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg final fragment in outputStream");
            }
        }else {

            Log.i("redCLSConectionPinPad", "Envio:" + int_pos_SubTipoMensaje);

            try {
                // Small messages go out whole and are flushed; a write failure closes the output
                // stream and reports error 1009.
                if(outputStream!=null) {
                    outputStream.write(message);
                    outputStream.flush();
                }

                Logger.writeToFile("MSG enviado:"+RedCLSPupUtils.recuperaMsgSinCabeceras(message));
            }catch (Exception e){

                try {
                    outputStream.close();
                } catch (IOException e1) {
                    throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception closing outputStream");
                }
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("Exception writing msg 1 fragment in outputStream: "+errors);
                throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg 1 fragment in outputStream");
            }
        }
	}

    /**
     * Confirmations come through the same queue as all other frames, so this consumes whichever
     * frame is next and judges it with isConfirmation.
     */
    private boolean waitForConfirmation() throws TimeoutException, RedCLSProcesoErroneoException {
        byte [] leido = readStreamTimeOut();
        Log.e("respuesta DLACK", RedCLSiTPVPCUtils.bytetoHex(leido));
        return RedCLSPupProcessingManager.isConfirmation(leido);
    }

	@TargetApi(14)
    @Override
    public boolean isDeviceConnected() {
        // Socket.isConnected stays true after close, so this depends on socket being nulled by
        // closeConnection or by a failed connect.
        return socket != null && socket.isConnected();
    }
	
	@Override
    public RedCLSConfigurationPinPadData getConfigurationPinPad() {
		return configuration;
	}

    @Override
    public void cleanQueue() {
        // Drops frames that were received but not yet read, under the same lock the reader uses.
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }

    @Override
    public boolean isUsbConnected() {
        // A Wi-Fi connection never reports a USB link.
        return false;
    }

    @Override
    public void sendMessageFractionated(RedCLSConnectionPinPad connection, String msg, int maxMsgToSend) throws RedCLSProcesoErroneoException {
        // Fragments are cut to the connection's buffer size less 16 reserved for framing, while
        // their count comes from maxMsgToSend less the same 16.
        int sizeToWrite = connection.getConfigurationPinPad().getSizeBufferPinPad();

        int headerSendTime = 16;

        // For a 1000-character msg and a maxMsgToSend of 500, 1000 / 484 = 2.07 rounds up to 3
        // fragments; with a buffer size of 500 as well, they take 484, 484 and 32 characters.
        int numFarg = (int) Math.ceil((double) msg.length() / (maxMsgToSend - headerSendTime));
        for (int i = 0; i < numFarg; i++) {
            String msgSend;
            if(msg.length()>sizeToWrite-headerSendTime)
                msgSend = msg.substring(0, sizeToWrite-headerSendTime);
            else {
                msgSend=msg;
            }
            msg=msg.substring(msgSend.length());

            // Each fragment is passed through duplicateDLEChar and then hexToString to become
            // frame text; the last fragment gets the DlEx end marker and every other fragment gets
            // DlEb.
            String textoSinCabeceras = RedCLSiTPVPCUtils.hexToString(RedCLSiTPVPCUtils.duplicateDLEChar(msgSend));
            if(i == numFarg - 1){ //El último fragmento
                textoSinCabeceras=textoSinCabeceras.concat(RedCLSPupUtils.DlEx());
            }else {
                textoSinCabeceras=textoSinCabeceras.concat(RedCLSPupUtils.DlEb());
            }
            // The CRC covers the text and its end marker but not the DlSx start prefix added
            // afterwards.
            int crc16int = RedCLSPupUtils.CRC16Telecarga(textoSinCabeceras.toCharArray());
            byte[] crc = new byte[2];
            // Stored high byte first: 0x1A2B becomes 0x1A, 0x2B.
            crc[1] = (byte) (crc16int & 0x0ff);
            crc[0] = (byte) ((crc16int >> 8) & 0x0ff);
            textoSinCabeceras=RedCLSPupUtils.DlSx().concat(textoSinCabeceras);

            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the written bytes match the
            // chars the CRC was computed on, followed by the two CRC bytes.
            byte[] leido2 = new byte[textoSinCabeceras.getBytes(StandardCharsets.ISO_8859_1).length + 2];
            System.arraycopy(textoSinCabeceras.getBytes(StandardCharsets.ISO_8859_1), 0, leido2, 0, textoSinCabeceras.getBytes(StandardCharsets.ISO_8859_1).length);
            System.arraycopy(crc, 0, leido2, textoSinCabeceras.getBytes(StandardCharsets.ISO_8859_1).length, crc.length);
            try {
                android.util.Log.e("Fragmento enviado con len: " + leido2.length, RedCLSiTPVPCUtils.bytetoHex(leido2));
                outputStream.write(leido2);
            // Only the last fragment is flushed and left unconfirmed; every earlier one waits for
            // a positive confirmation or fails with error 1009.
            if (i == numFarg - 1) {
                outputStream.flush();
            } else {
                    try {
                        boolean confirmacion = waitForConfirmation();
                        if (confirmacion) {
                            Log.i("RedCLSConectionPinPad", "confirmacion = true");
                        } else {
                            Log.i("RedCLSConectionPinPad", "Confirmacion negativa");
                            throw RedCLSErrorCodes.getExceptionFromCode(1009,"RedCLSConectionPinPad: Se ha recibo una confirmación negativa al envio de un bloque que forma parte de un mensaje.");

                        }
                    } catch (TimeoutException e) {
                        Log.e("RedCLSConectionPinPad", "TimeOutException waiting for a confirmation block");
                        throw RedCLSErrorCodes.getExceptionFromCode(1009,e.getMessage());

                    }
                }
            } catch (IOException e){
                throw RedCLSErrorCodes.getExceptionFromCode(1009,"Exception writing msg in outputStream");
            }
        }
    }

    /**
     * The only reader of the socket: each outer pass assembles one frame, queues it and carries
     * any bytes past its end into the next pass.
     */
    class ReadThread extends Thread{

        int bytesReceived=0	;
        int lastReadCount=0;
        byte[] readBuffer=null;
        byte[] messageBuffer=null;
        // bytes read after the end of the last frame: the start of the next one
        byte[] leftover = new byte[0];
        /**
         * Cleared when the stream is missing or a read fails, which ends the outer loop; every new
         * pass sets it back to true.
         */
        private Boolean running = true;

        @Override
        public void run() {
            readThreadActive = true;
            // La lectura del Socket siempre ser realizada en este hilo
            do {
                try {
                    // Each pass restarts with the carried-over bytes already counted, in fresh
                    // buffers of the configured pin-pad size.
                    bytesReceived=leftover.length;
                    lastReadCount=0;
                    boolean LeidoFinish=false;
                    readBuffer= new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    messageBuffer = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                    System.arraycopy(leftover, 0, messageBuffer, 0, leftover.length);
                    // a frame already among the leftover bytes is taken before reading again
                    boolean scanLeftover = leftover.length > 0;
                    leftover = new byte[0];
                    running=true;
                    do {
                        lastReadCount=0;
                        if (scanLeftover) {
                            scanLeftover = false;
                        } else if(inputStream !=null){
                            // Blocks until data arrives; end of stream becomes an IOException so
                            // the catch block stops the thread.
                            lastReadCount = inputStream.read(readBuffer);
                            if (lastReadCount < 0) {
                                throw new IOException("Fin del stream de entrada");
                            }
                        }
                        else{
                            // Without a stream the thread shuts down, resets socket and the shared
                            // reader state, and wakes a waiting reader so it times out.
                            LeidoFinish=true;
                            running=false;
                            socket = null;
                            readThread = new ReadThread();
                            readThreadActive = false;
                            synchronized (messageQueue){
                                messageQueue.notify();
                            }
                        }
                        Log.i("ConectionPinPadWifi","id:"+getId()+"-- Se han leido:"+lastReadCount+" bytes");
                        // Bytes that do not fit are dropped: with a 512-byte buffer holding 500, a
                        // 40-byte read copies 12 and discards 28, and a full buffer discards the
                        // whole read.
                        if (lastReadCount >0 && bytesReceived < messageBuffer.length) {
                            lastReadCount = Math.min(lastReadCount, messageBuffer.length - bytesReceived);
                            System.arraycopy(readBuffer,0,messageBuffer,bytesReceived,lastReadCount);
                        } else if (lastReadCount > 0) {
                            lastReadCount = 0;
                        }
                        bytesReceived+=lastReadCount;

                        // A frame end is DLE (0x10) followed by 0x03 and its two CRC bytes, or by
                        // 0x06 or 0x15. For the first end found, the start is searched from the
                        // beginning as DLE followed by 0x02, 0x06 or 0x15, which tolerates leading
                        // noise before the start.
                        for (int pos=0; pos < bytesReceived-1; pos++)
                            if ((pos + 3 < bytesReceived && messageBuffer[pos]==RedCLSPupUtils.DLE && messageBuffer[pos + 1]==RedCLSPupUtils.ETX)
                                    || (messageBuffer[pos]==RedCLSPupUtils.DLE && messageBuffer[pos + 1]==RedCLSPupUtils.ACK)
                                    || (messageBuffer[pos]==RedCLSPupUtils.DLE && messageBuffer[pos + 1]==RedCLSPupUtils.NAK)){//caracteres DLE NACK confirmacion recibida mal
                                // ACK and NAK count both as start and as end, so a two-byte DLE
                                // ACK frame is its own start and end.
                                for (int pos2=0; pos2 <= pos; pos2++)
                                    if ((messageBuffer[pos2]==RedCLSPupUtils.DLE && messageBuffer[pos2 + 1]==RedCLSPupUtils.STX) || (messageBuffer[pos2]==RedCLSPupUtils.DLE && messageBuffer[pos2 + 1]==RedCLSPupUtils.ACK)
                                            || (messageBuffer[pos2]==RedCLSPupUtils.DLE && messageBuffer[pos2 + 1]==RedCLSPupUtils.NAK)) {
                                        Log.i(TAG,"Cabecera reconocida correctamente.");
                                        if (pos2 != 0)
                                            Log.i(TAG,"Cabecera estaba desplazada " + pos2 + " posiciones");
                                        LeidoFinish = true;
                                        Log.i(TAG,"LeidoFinish == TRUE");
                                        // Bytes after the frame carry over: with 20 received and
                                        // DLE ETX at 10, the frame ends at 13 and bytes 14 to 19
                                        // become leftover; for ACK or NAK the frame ends at pos +
                                        // 1.
                                        leftover = Arrays.copyOfRange(messageBuffer, messageBuffer[pos + 1] == RedCLSPupUtils.ETX ? pos + 4 : pos + 2, bytesReceived);
                                        synchronized (messageQueue) {
                                            byte[] leido = new byte[getConfigurationPinPad().getSizeBufferPinPad()];
                                            // The copy runs from the start through pos + 3, which
                                            // for ACK and NAK frames includes two bytes past the
                                            // end; queued arrays are always the full buffer size,
                                            // with zeros after the copied bytes.
                                            System.arraycopy(messageBuffer, pos2, leido, 0, Math.min(pos+2+2, messageBuffer.length)-pos2);
                                            byte[] head;
                                            // Only the queue head is compared: a frame whose id
                                            // equals the head's is treated as a retry and dropped,
                                            // otherwise it is appended and one waiter is woken.
                                            if((head = messageQueue.peek()) != null){
                                                if(RedCLSPupUtils.recuperaStringIdMsg(head).equals(
                                                        RedCLSPupUtils.recuperaStringIdMsg(leido))) {
                                                    Log.w(getClass().getName(), "Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma");
                                                    Logger.writeToFile("Se ha recibo un mensaje reintento que todavía está en la cola sin tratar, no se añade a la misma: " + RedCLSPupUtils.recuperaStringIdMsg(head));
                                                }else{
                                                    Log.i(getClass().getName(), "Existe un mensaje en la cabeza de la cola sin procesar(" +
                                                            RedCLSPupUtils.recuperaStringIdMsg(head) + ") se añade el mensaje: " +
                                                            RedCLSPupUtils.recuperaStringIdMsg(messageBuffer));
                                                    Logger.writeToFile("Existe un mensaje en la cabeza de la cola sin procesar(" +
                                                            RedCLSPupUtils.recuperaStringIdMsg(head) + ") se añade el mensaje: " +
                                                            RedCLSPupUtils.recuperaStringIdMsg(messageBuffer));
                                                    messageQueue.add(leido);
                                                    messageQueue.notify();
                                                }
                                            }else{
                                                Log.i(getClass().getName(),"La cola está vacia - Se añade");
                                                messageQueue.add(leido);
                                                messageQueue.notify();
                                            }
                                        }
                                        break;
                                    }else if(pos2 >= pos -1){
                                        Log.d(TAG,"No se ha encontrado la cabecera antes del fin del mensaje");
                                        Logger.writeToFile("No se ha encontrado la cabecera antes del fin del mensaje");
                                        LeidoFinish = true;
                                        break;
                                    }
                                // Only the first frame end in the buffer is handled per pass;
                                // later frames are reached through leftover.
                                break;
                            }
                        // A full buffer without a frame end discards its contents and starts a new
                        // pass.
                        if (!LeidoFinish && bytesReceived >= messageBuffer.length) {
                            Log.d(TAG,"Buffer de lectura lleno sin encontrar el fin del mensaje");
                            Logger.writeToFile("Buffer de lectura lleno sin encontrar el fin del mensaje");
                            LeidoFinish = true;
                        }
                    } while (!LeidoFinish);
                }catch (Exception e){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String errorToWrite = errors.toString();
                    Log.i("redCLSConectionPinPad", "readStreamTimeOut:Error en la lectura del buffer de entrada");
                    // Any failure stops this thread, installs a fresh ReadThread so the next read
                    // can start one, wakes a waiting reader and reports the pad as not found.
                    running=false;
                    readThread = new ReadThread();
                    readThreadActive = false;
                    synchronized (messageQueue){
                        messageQueue.notify();
                    }
                    pinPadInterface.pinPadNoEncontrado();
                }
            } while (running);
        }

    }
}
