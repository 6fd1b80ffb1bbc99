package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Drives the PIN pad for offline operations: it answers the pad locally, stores accepted
 * operations in numbered offline files, uploads those files later, and requests card PINs from the
 * remote service.
 */
public class RedCLSPinPadManager {

    final private String className = this.getClass().getName();

    private final RedCLSConnectionPinPad connectionPinPad;
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();

    private final int maxAttempts = 2;


    private RedCLSTerminalData terminalData = null;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;

    private RedCLSiTPVPCConection iTPVPCConection;

    private final RedCLSPinPadInterface pinPadInterface;
    private int operationCode;
    private String invoice = "";


    private File offlineFile;
    private final File offlineDirectory;
    private String initMessage;
    private String exitMessage;

    int resultCode = -2;

    private final ReentrantLock fileLock = new ReentrantLock();

    int lastStatusCode = -99;


    public void setTermData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
        // Currency code 978 is used when the terminal data has no currency.
        operationCode = terminalData.getCurrency() != null ? terminalData.getCurrency() : 978;
    }

    private void writeOfflineLine(String line, int numLineas) {
        String fileName;
        // A file holds at most 100 entries. When it is full, a new file name is built, and the
        // recursive call with count 0 writes the header into the new file before this line is
        // appended.
        if (numLineas >= 100) {
            // The current file is full: start a new one, headed by the init message
            Logger.writeToFile("Hay mas de 100 registros offline, creamos nuevo fichero");
            fileName = buildOfflineFileName();
            offlineFile = new File(offlineDirectory.getPath(), fileName);
            Logger.writeToFile("WriteToFile creamos un fichero nuevo porque ya hemos completado todas las lineas de uno");
            writeOfflineLine(initMessage, 0);
        }

        // The file is opened in append mode, so earlier entries are kept. A write failure is only
        // logged and the line is lost.
        try (FileOutputStream fos = new FileOutputStream(offlineFile,true)) {
            fos.write(line.getBytes());
        } catch (Exception e) {
            Log.e("exception writing file", "cannot write offline operation");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("cannot write offline operation: "+sw);
        }
    }


    /**
     * Returns the next six-digit offline number and stores it as the new ONA. It counts up from
     * the saved value and wraps to 1 above 500000, so "000042" is followed by "000043".
     */
    private String generateOfflineNumber() {

        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        if(prefs.getONA() != null){
            int newONA = Integer.parseInt(prefs.getONA()) + 1;
            if (newONA > 500000) newONA = 1;
            String offlineNum = RedCLSPupUtils.completarCerosIzquierda(newONA+"", 6);
            prefs.saveONA(offlineNum);
            Logger.writeToFile("offline num auto with ONA: "+ offlineNum);
            return offlineNum;

        }

        Random rand = new Random();
        int number = rand.nextInt();

        if (number < 0) {
            number *= -1;
        }

        // With no saved ONA, a random start is taken in the range 1 to 499999 and padded to six
        // digits.
        number = 1 + number % 499999;
        String offlineNum2 = RedCLSPupUtils.completarCerosIzquierda(number+"", 6);
        prefs.saveONA(offlineNum2);

        Log.e("Num aleatorio generado", offlineNum2);
        Logger.writeToFile("offline num aleatorio generado: "+ offlineNum2);

        return offlineNum2;
    }

    private String buildOfflineLine(double importe, String tipoOper, int numEntries) {
        StringBuilder posLine = new StringBuilder();

        SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat dateFormatMinunte = new SimpleDateFormat("MMddHHmms", Locale.getDefault());

        LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());
        // Entries in a file are separated by "|". The separator is put in front of the line, so
        // the header stays entry 0 when the file is split on upload.
        if (numEntries < prefs.getOno()) {
            posLine.append("|");
        }

        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
        // The decimal point is forced to '.' whatever the device locale, so amounts keep one
        // format in the file. For example, 12.5 is written as "0000000012.50" once padded to 13
        // characters.
        otherSymbols.setDecimalSeparator('.');

        df.setDecimalFormatSymbols(otherSymbols);


        Date date = new Date();
        String month2 = dateFormatMinunte.format(date);
        // Pattern "MMddHHmms" gives 9 characters when the seconds are below 10 and 10 characters
        // otherwise. Keeping 9 gives a fixed width: at 14:07:45 on 5 March the text "0305140745"
        // becomes "030514074".
        String minuteChain = month2.substring(0, 9);
        prefs.saveOO("2" + minuteChain);
        // The running offline total in preferences grows by this amount every time a line is
        // built.
        prefs.saveOtia(prefs.getOtia() + importe);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String fecha = dateFormat.format(new Date());
        // The century is dropped, which leaves a 12-character yyMMddHHmmss stamp.
        fecha = fecha.substring(2);
        // This needs initMessage to be at least 19 characters long. Characters 15 to 18 go into
        // the operation identifier.
        String devices = initMessage.substring(15, 19);
        // The counter is left-padded to at least two digits, so 7 becomes "07". Longer values are
        // not cut.
        String deviceTransactionCounter = String.format("%2s", prefs.saveOic()).replace(' ', '0');
        String ots = prefs.getCiersIdRTS() + fecha + devices + deviceTransactionCounter;
        prefs.saveOrts(ots);

        posLine.append(RedCLSPupUtils.completarCerosIzquierda(df.format(importe), 13)).append(dateFormatDay.format(date)
                )
                .append("2" + minuteChain)
                .append(prefs.getONA())
                .append(ots)
                .append("      ")
                .append(tipoOper);


        Logger.writeToFile("Añadida linea offline: "+posLine.toString());
        return posLine.toString();
    }

    /**
     * The file name starts with the FUC, and sendOffOperationFiles matches files on their first
     * nine characters. The terminal is padded to 2 characters, the PUP version to 3, and a
     * minute-level timestamp follows.
     */
    private String buildOfflineFileName() {

        int pupVersion;
        StringBuilder fileNameBuilder = new StringBuilder();

        pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.getDefault());
        Date date = new Date();

        fileNameBuilder
                .append(this.terminalData.getFuc())
                .append(RedCLSPupUtils.completarCerosIzquierda(this.terminalData.getTerminal(), 2))
                .append(RedCLSPupUtils.completarCerosIzquierda(String.valueOf(pupVersion), 3))
                .append(dateFormat.format(date))
                .append(".txt");

        return fileNameBuilder.toString();
    }

    private void handleOfflineOperation(RedCLSOperativeWithCardData opValidatedByCard, byte[] preprocessedResponse) {
        processOfflineOperation(opValidatedByCard, preprocessedResponse, false);
    }

    private int authorizationFlag;
    private int lastErrorCode;

    /**
     * Handles one pad message during an offline operation. It branches on the four-character
     * message prefix, can call itself again with ops103 set once the offline authorization
     * exchange returns, and appends the operation to the offline file only when both
     * authorizationFlag and lastErrorCode end as 0.
     */
    private void processOfflineOperation(RedCLSOperativeWithCardData opValidatedByCard, byte[] preprocessedResponse, boolean ops103) {
        byte[] sendMsgPinPad;
        String originalResponseMessage;
        String responseMessage = null;

        originalResponseMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(preprocessedResponse);

        try {
            responseMessage = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), preprocessedResponse);

            authorizationFlag = TpvLibUtils.canAuthorizeOffline(pinPadInterface.getContext(), opValidatedByCard.getAmount(), offlineFile);
            lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, ops103);

            Logger.writeToFile("canAuthorizeOffline: "+authorizationFlag+ " isOpAuthorizedoffline:"+lastErrorCode);

            if (originalResponseMessage.startsWith("0100")) {
                boolean tipoInformacionToSendPin = false;
                // The character at index 8 gives the information type. Types 1, 2 and 5 mean the
                // pad is waiting for a PIN exchange rather than a plain reply.
                String operationType = originalResponseMessage.substring(8, 9);

                if (operationType.equalsIgnoreCase("1") || operationType.equalsIgnoreCase("2") ||
                    operationType.equalsIgnoreCase("5"))
                    tipoInformacionToSendPin = true;

                String pinBlock = RedCLSXmlParser.parserCampoRespuesta(responseMessage, "bloquepincifrado");
                if((tipoInformacionToSendPin && pinBlock != null)){

                    // The amount is sent in cents, padded to ten digits. For example, 12.34
                    // becomes "0000001234".
                    byte[] ressponse = runOfflineAuthorization(RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(opValidatedByCard.getAmount() * 100)), 10));
                    if (ressponse != null) {
                        // The recursive call takes over the rest of the flow, including the file
                        // write, so this call returns at once and does not record the operation
                        // twice.
                        processOfflineOperation(opValidatedByCard, ressponse, true);
                        return;
                    }

                } else if(!ops103){

                    // The error code is worked out again with ops103 false, so
                    // buildOfflineResponse below sees a value that does not depend on the PIN
                    // exchange.
                    lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, false);
                    sendMsgPinPad = buildOfflineResponse(preprocessedResponse);

                    // When a PIN is expected or the operation was refused, the reply ends the
                    // exchange. Otherwise the pad must still answer with message 101, which is
                    // then checked.
                    if(tipoInformacionToSendPin || lastErrorCode != 0) {
                        connectionPinPad.sendMessage(sendMsgPinPad);
                    } else {
                        expectedMessageIds.clear();
                        expectedMessageIds.add(101);
                        preprocessedResponse = sendMessageAndReadExpected(sendMsgPinPad, expectedMessageIds);

                        int estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(validateOffline101(preprocessedResponse, opValidatedByCard), "estado")));
                        if (estado != 0){
                            // -10 marks a 101 answer whose estado is not 0. This keeps the
                            // operation out of the offline file.
                            lastErrorCode = -10;
                        }
                    }
                }

            } else if (originalResponseMessage.startsWith("0200")) {
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(sendMsgPinPad);

            } else if (originalResponseMessage.startsWith("0010")) {
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                connectionPinPad.sendMessage(sendMsgPinPad);
            } else if (originalResponseMessage.startsWith("0102")) {
                // A non-zero estado in 0102 is refused with -17, and the pad is told so. Only
                // estado 0 goes on to the offline authorization check.
                if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseMessage, "estado"))) != 0) {
                    sendMsgPinPad = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000", false);
                    connectionPinPad.sendMessage(sendMsgPinPad);
                    lastErrorCode = -17;
                } else {
                    lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), responseMessage, authorizationFlag, true);

                    sendMsgPinPad = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000", false);
                    connectionPinPad.sendMessage(sendMsgPinPad);

                }
            }

            // Only operations that were both authorizable and authorized are written. Refused ones
            // leave the file untouched.
            if(authorizationFlag == 0 && lastErrorCode == 0){
                int numEntriesInFile = TpvLibUtils.readFileNumberLines(offlineFile);
                Logger.writeToFile("numEntriesInFile:"+numEntriesInFile);
                // An empty file needs its header line, the init message, before the first
                // operation line.
                if (numEntriesInFile == 0) {
                    // A new file starts with the init message
                    writeOfflineLine(initMessage, numEntriesInFile);
                    String addedLine = buildOfflineLine(opValidatedByCard.getAmount(), originalResponseMessage, numEntriesInFile);
                    writeOfflineLine(addedLine, numEntriesInFile);
                } else {
                    String addedLine = buildOfflineLine(opValidatedByCard.getAmount(), originalResponseMessage, numEntriesInFile);
                    writeOfflineLine(addedLine, numEntriesInFile);
                }
            }

        } catch (RedCLSProcesoErroneoException rppe) {
            Log.w("operativaConTarjeta_Transaccion Offline", "Error in sending message but the operation is " +
                                                             "finished - Return the response.");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            rppe.printStackTrace(pw);
            Logger.writeToFile("Transaccion Offline fallida: "+sw);
        }
    }


    public int sendOffOperationFiles() {
        List<File> listFiles = RedCLSiTPVPCUtils.getListFiles(this.offlineDirectory);

        for (File offlineFile : listFiles) {
            // Only files whose first nine name characters match this terminal's FUC are sent.
            if (offlineFile.exists() && terminalData.getFuc().equalsIgnoreCase(offlineFile.getName().substring(0,9))) {
                String encodedString = Base64.encodeToString(RedCLSiTPVPCUtils.getFileBytes(offlineFile), android.util.Base64.NO_WRAP);
                // This strips only the last extension. The lookbehind keeps a name that starts
                // with a dot unchanged.
                String fileName = Pattern.compile("(?<=.)\\.[^.]+$").matcher(offlineFile.getName()).replaceAll("");
                LTPreferences prefs = LTPreferences.getInstance(pinPadInterface.getContext());

                // With getOnt() equal to 0, the whole file is uploaded in one go as Base64 JSON.
                // The method returns after the first matching file.
                if(prefs.getOnt() == 0){
                    return sendOfflineOperationFile(ServiceEndpoints.getUploadFileUrl(), fileName, encodedString,
                                                    offlineDirectory, terminalData, null, null, null, null, null
                            , offlineFile, true);
                }
                if (iTPVPCGeneration == null) {
                    iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                                                                  this.getTerminalData().getFuc(),
                                                                  this.getTerminalData().getTerminal(), "", "", "",
                                                                  this.getTerminalData().merchantKey,
                                                                  pinPadInterface.getContext(),
                                                                  this.getTerminalData().generationData,
                                                                  this.getTerminalData().getFirmaUnica(),
                                                                  this.getTerminalData().getIdTerminalE());
                    this.inicializarPinPad();
                }
                fileLock.lock();


                if(terminalData.getFuc().equalsIgnoreCase(fileName.substring(0,9))){
                    String s = TpvLibUtils.readFile(offlineFile);
                    // The first entry is the file header, the rest are operations
                    String[] entries = s.split("\\|");
                    Logger.writeToFile("Numero de lineas en el fichero off a enviar:"+entries.length);
                    // Index 0 is the header and is passed with every entry. The loop returns after
                    // sending the first operation, so one call uploads one entry.
                    for (int i = 1; i < entries.length;i++){
                        try {
                            String msg = iTPVPCGeneration.msgOperacionOffline(terminalData, entries[0], entries[i]);
                            return sendOfflineOperationFile(ServiceEndpoints.getUploadFileUrl(), fileName, encodedString,
                                                            offlineDirectory, terminalData, "trataOperacionPinPad",
                                                            "datosOperXML", msg, iTPVPCGeneration.getIdSesion(),
                                                            entries[i]
                                    , offlineFile, false);

                        } catch (RedCLSProcesoErroneoException e) {
                            // Error 1013 asks for the pad to be initialized again, after which the
                            // loop goes on to the next entry. Any other error releases the lock
                            // and is thrown on as unchecked.
                            if (e.getErrorCode() == 1013){
                                this.inicializarPinPad();
                                fileLock.lock();
                            } else {
                                if (fileLock.isLocked()) {
                                    fileLock.unlock();
                                }
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    if (fileLock.isLocked()) {
                        fileLock.unlock();
                    }
                }

            }
        }

        return -99;

    }

    /**
     * Uploads either the whole file (isFile) or one entry, then waits for lastStatusCode. Status 3
     * removes that entry, 0 deletes the file, 1 keeps it, and anything else moves the file to the
     * error directory.
     */
    private int sendOfflineOperationFile(String urlPetition, String name, String encodedString,
                                         File offlineDirectory, RedCLSTerminalData terminalData, String method,
                                         String parameterName, String msg, String idSession, String posLine,
                                         File offlineFile,
                                         boolean isFile) {
        String signature = "";
        String datetime = null;

        Map<String, Object> jsonValues = new LinkedHashMap<>();
        jsonValues.put("fileName", name);
        jsonValues.put("fileContent", encodedString);

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
        datetime = df.format(new Date());
        jsonValues.put("timestamp", datetime);

        try {
            String key = terminalData.getMerchantKey();
            // The server checks this hash, so the order name + content + timestamp + key must
            // match the one used in the JSON. If hashing fails, an empty signature is sent.
            signature = CifradoUtil.sha256(name + encodedString + datetime + key);
        } catch (Exception e) {
            Log.e("Cannot calculate sign", "sha256 no calculated");
        }
        jsonValues.put("firma", signature);

        JSONObject json = new JSONObject(jsonValues);

        // The HTTP calls run off the calling thread, because Android does not allow network access
        // on the main thread.
        Thread threadCallOperationFile = new Thread(() -> {
            if (isFile) {
                String op = json.toString();
                Logger.writeToFile("petition offline: "+op);
                lastStatusCode = RedCLSHttpPetition.sendJson(pinPadInterface.getContext(), urlPetition, op);
            } else {
                String resultOp = null;
                try {
                    resultOp = iTPVPCConection.peticioniTPVPC(method, parameterName, msg, idSession, false);
                    Logger.writeToFile("Respuesta envio op offline: "+resultOp);

                    // Any answer containing "Autorizada" counts as accepted (3). Everything else
                    // is 4, which sends the file to the error directory.
                    if (resultOp.contains("Autorizada")) {
                        lastStatusCode = 3;
                    } else {
                        Logger.writeToFile("Operacion offline no procesada online");
                        lastStatusCode = 4;
                    }
                } catch (RedCLSProcesoErroneoException e) {
                    throw new RuntimeException(e);
                }

            }
        });
        threadCallOperationFile.start();

        // Busy-wait until the worker thread sets the status code
        while (lastStatusCode == -99){}

        if (lastStatusCode == 3) {
            TpvLibUtils.deleteOperationFromOfflineFile(offlineFile, posLine);
        } else if (lastStatusCode == 0) {
            TpvLibUtils.deleteOfflineFile(offlineDirectory, name);
        } else if (lastStatusCode != 1) {
            TpvLibUtils.moveFileToErrorDirectory(pinPadInterface.getContext(), offlineDirectory, name);
        }
        return lastStatusCode;
    }

    /**
     * Answers a pad 101 message with 0111. Mode 2 is used only when the 9F27 check passes and
     * tipoinformacion carries data; every other case uses mode 1. The parsed XML, or null, is
     * returned for the estado check.
     */
    private String validateOffline101(byte[] pupResponseBytes, RedCLSOperativeWithCardData cardData){

        String xmlResponse = null;
        try {
            xmlResponse = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    pupResponseBytes);

            int msgId = parseMessageId(xmlResponse);

            if (msgId == 101) {

                if (RedCLSiTPVPCUtils.analizarTagEmv9F27(pupResponseBytes)) {
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");

                    String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "tipoinformacion");

                    if (tipoInformacion == null || tipoInformacion.equals("")) {
                        Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                        byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, cardData.getProprietaryData());
                        connectionPinPad.sendMessage(sendMsgPinPad);

                    } else {
                        Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                        byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, cardData.getProprietaryData());
                        connectionPinPad.sendMessage(sendMsgPinPad);
                    }
                } else {
                    byte[] sendMsgPinPad = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, cardData.getProprietaryData());
                    connectionPinPad.sendMessage(sendMsgPinPad);
                }
            }
        } catch (RedCLSProcesoErroneoException rppe) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            rppe.printStackTrace(pw);
            Logger.writeToFile("validate offline 101 exception: "+sw);
        }

        return xmlResponse;
    }

    private byte[] buildOfflineResponse(byte[] preprocessedResponse) {
        byte[] offlineResponse;
        String codResponse;
        String originalResponseMessage = RedCLSPupUtils.recuperaMsgSinCabeceras(preprocessedResponse);

        // Only an accepted operation uses up an offline number, through generateOfflineNumber.
        // Refusals get the fixed reply with no number.
        if(lastErrorCode == 0 && authorizationFlag == 0) {
            codResponse = RedCLSiTPVPCUtils.generateCodAut(originalResponseMessage);

            offlineResponse = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110006000248A0259338906"+ codResponse +"00030003%ACEPTADA" + generateOfflineNumber() + "%@000", false);

        } else {
            offlineResponse = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002600088A023035%%@000", false);
        }

        return offlineResponse;
    }

    /**
     * Adds up the lines of every file in the offline directory for the given context.
     */
    public static int getNumberOfPendingOfflineOperations(Context context) {
        int numberOfPendingOfflineOperations = 0;
        List<File> listFiles = RedCLSiTPVPCUtils.getListFiles(context.getExternalFilesDir("mPosOfflineOperations"));

        for (File offlineFile : listFiles) {
            numberOfPendingOfflineOperations += TpvLibUtils.readFileNumberLines(offlineFile);
        }

        return numberOfPendingOfflineOperations;
    }


    private void sendPinPadMessage(String originalResponseMessage, byte[] preprocessedResponse, RedCLSOperativeWithCardData opValidatedByCard){
            try {
            byte[] sendMsgPinPad;
            // A pending exitMessage means the given bytes are forwarded to the pad unchanged.
            // Otherwise the MsgPinPad field is decoded from hex and wrapped in 0070.
            if(exitMessage != null) {
                sendMsgPinPad = preprocessedResponse;
            } else {
                sendMsgPinPad = RedCLSPupGenerationManager.MSG0070(connectionPinPad.getConfigurationPinPad(),RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(originalResponseMessage, "MsgPinPad"))));
            }
            expectedMessageIds.clear();
            expectedMessageIds.add(80);
            byte[] pupResponseBytes = sendMessageAndReadExpected(sendMsgPinPad, expectedMessageIds);

            String msgPP = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponseBytes);
            String msgPinPad = RedCLSiTPVPCUtils.asciiToHex(msgPP);

            // It is cleared after one use, so the next call builds its message from the response
            // again.
            exitMessage = null;

        } catch(RedCLSProcesoErroneoException rppe){
                rppe.printStackTrace();
        }
    }

    public RedCLSPinTarjetaResponse solicitudPinTarjeta(String operationId ,RedCLSTerminalData terminalData){
        // initMessage is set by initialization, and it is both signed and sent below, so the
        // request is refused with 1013 until it is set.
        if(initMessage == null){
            return new RedCLSPinTarjetaResponse("1013","Es necesario inicializar el terminal", null, null, null, null, 0);
        }

        String sendMsgPinPad = RedCLSiTPVPCUtils.asciiToHex("0050002202@008DF010101");
        expectedMessageIds.clear();
        expectedMessageIds.add(60);

        try {
            byte[] pupResponseBytes = this.sendMessageAndReadExpected(RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(),RedCLSiTPVPCUtils.hexToString(sendMsgPinPad)), expectedMessageIds);
            String responseMessage = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), pupResponseBytes);

            String msgPP = RedCLSPupUtils.recuperaMsgSinCabeceras(pupResponseBytes);
            String msgPinPad = RedCLSiTPVPCUtils.asciiToHex(msgPP);


            // tipoinformacion 0 means the user cancelled and 1 means no PIN was entered. Only 2
            // goes on to the remote request, and any other value ends in the generic 1008 at the
            // end of the method.
            int tipoInformacion = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseMessage, "tipoinformacion")));

            if(tipoInformacion == 0) {
                return new RedCLSPinTarjetaResponse("1005","Transacción cancelada", null, null, null, null, 0);
            }

            if(tipoInformacion == 1) {
                return new RedCLSPinTarjetaResponse("1005","No existe PIN, se ha cancelado la introducción del PIN.", null, null, null, null, 0);
            }

            if(tipoInformacion == 2) {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
                String timestamp = dateFormat.format(new Date());

                String version = "8.1";
                Map<String, Object> jsonValues = new LinkedHashMap<>();
                jsonValues.put("comercio",terminalData.getFuc());
                jsonValues.put("terminal",terminalData.getTerminal());
                jsonValues.put("idTerminal",operationId);
                jsonValues.put("versionPUP",version);
                jsonValues.put("mensajeIniPUP", RedCLSiTPVPCUtils.asciiToHex(initMessage));
                jsonValues.put("mensajePinPUP", msgPinPad);
                jsonValues.put("timestamp", timestamp);
                jsonValues.put("firmaUnica", terminalData.getFirmaUnica());

                String signature = null;
                try {
                    // The hash covers the same values in the same order as the JSON fields, and
                    // ends with the terminal key. If hashing fails, the signature is null.
                    signature = CifradoUtil.sha256(terminalData.getFuc()
                            + terminalData.getTerminal()
                            + operationId
                            + version
                            + RedCLSiTPVPCUtils.asciiToHex(initMessage)
                            + msgPinPad
                            + timestamp
                            + terminalData.getFirmaUnica()
                            + terminalData.getTerminalKey());
                } catch (Exception e) {
                    Log.e("Cannot calculate sign", "sha256 no calculated");
                }
                jsonValues.put("firma", signature);

                JSONObject json = new JSONObject(jsonValues);

                Log.e("peticion solicitud pin",  json.toString());
                Logger.writeToFile("peticion solicitud pin: "+  json.toString());

                JSONObject jsonResponse = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getEciPinGenerateUrl(), json.toString());

                if (jsonResponse != null){
                    Log.d("respuesta solicitud pin", jsonResponse.toString());
                    Logger.writeToFile("respuesta solicitud pin: "+  jsonResponse.toString());

                    Gson gson = new Gson();
                    // The service JSON is mapped straight onto RedCLSPinTarjetaResponse, so the
                    // field names must match that class.
                    return gson.fromJson(jsonResponse.toString(), RedCLSPinTarjetaResponse.class);

                } else {
                    Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado");
                    return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
                }
            }
        } catch (RedCLSProcesoErroneoException e) {
            Logger.writeToFile("ERROR: No se ha podido recuperar el pin solicitado. Error al analizar respuesta");
            return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
        }

        return new RedCLSPinTarjetaResponse("1008","ERROR: No se ha podido recuperar el pin solicitado", null, null, null, null, 0);
    }

}
