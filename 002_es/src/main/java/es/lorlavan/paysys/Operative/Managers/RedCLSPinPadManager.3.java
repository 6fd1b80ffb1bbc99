package es.lorlavan.paysys.Operative.Managers;
import android.os.Build;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class RedCLSPinPadManager {

    private final String className = getClass().getName();

    /** Gestor de conexion con P.P. */
    private final RedCLSConnectionPinPad connectionPinPad;

    private RedCLSiTPVPCGeneration iTPVPCGeneration;

    private RedCLSiTPVPCConection iTPVPCConection;
    /** Gestor de la capa de aplicación */
    private final RedCLSPinPadInterface pinPadInterface;

    /**
     * Id's de mensajes que debe esperar de la PinPad.
     */
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();

    private final int maxAttempts = 2;

    private RedCLSTerminalData terminalData = null;

    /** Operación a realizar e incluida en el TPV PC */
    private int operationCode;

    private String arc = null;

    private RedCLSDccSelectionData dccSelection = null;
    /** Texto de factura */
    private String invoice = "";
    /** Indica si puede operar sin conexión */
    private boolean canOperateOffline;

    private String lastInitResponseText;

    private int lastErrorCode;

    private int authorizationFlag;

    private final ReentrantLock fileLock = new ReentrantLock();


    /**
     * Parse response from initialization and fill response
     *
     * @param type no se usa
     * @param xml  raw response
     */
    private RedCLSInitPinPadResponse buildInitResponse(String type, String xml) {

        RedCLSInitPinPadResponse r = new RedCLSInitPinPadResponse(Integer.toString(0));
        //Inicialización correcta por parte de pinpad
        r.setStatus(0);

        r.setPinPadManufacturer(RedCLSXmlParser.parserCampoRespuesta(xml, "fabricante"));

        // Si no hay información del fabricante se usa la marca
        r.setDeviceManufacturer((Build.MANUFACTURER.equalsIgnoreCase("unknown") ? Build.BRAND : Build.MANUFACTURER));
        r.setPinPadModel(RedCLSXmlParser.parserCampoRespuesta(xml, "modelo"));
        String deviceName = Build.MODEL;
        // Device models of 25 characters or more are cut to their first 24. A 30-character model
        // becomes 24 characters, while a 24-character model is kept whole.
        if (deviceName.length() >= 25) {
            deviceName = deviceName.substring(0, 24);
        }
        r.setDeviceModel(deviceName);
        r.setPinPadSerialNumber(RedCLSXmlParser.parserCampoRespuesta(xml, "numserie"));

        r.setPinPadSoftwareVersion(RedCLSXmlParser.parserCampoRespuesta(xml, "versionsoft"));
        r.setSdkVersion(RedCLSConfigurationLibrary.getVerSdk());

        String clavePublicaStr = RedCLSXmlParser.parserCampoRespuesta(xml, "clavepublica");
        // A missing key field and the value "000" both count as no public key loaded (0). Any
        // other value counts as loaded (1).
        r.setPublicKeyLoaded(clavePublicaStr == null || clavePublicaStr.equals("000") ? 0 : 1);

        // Maps the physical connection setting to the reported connection type: 0 gives 3, 1 gives
        // 2, 2 gives 4, and any other value gives -1.
        switch (connectionPinPad.getConfigurationPinPad().getPhysicalConnection()) {
            case 0:
                r.setConnectionType(3);
                break;
            case 1:
                r.setConnectionType(2);
                break;
            case 2:
                r.setConnectionType(4);
                break;
            default:
                r.setConnectionType(-1);
                break;
        }

        //Obtenemos los datos de los cajones
        String cajonesStr = RedCLSXmlParser.parserCampoRespuesta(xml, "cajones");
        // A missing "cajones" field means zero drawers and the list stays unset. A non-numeric
        // value makes parseInt throw NumberFormatException, which is not a
        // RedCLSProcesoErroneoException.
        int numCajones = cajonesStr != null ? Integer.parseInt(Objects.requireNonNull(cajonesStr)) : 0;
        if (numCajones > 0) {
            List<RedCLSInitPinPadResponse.Cajon> cajones = new ArrayList<>();
            // Each drawer's fields carry the drawer index as a suffix, so drawer 0 reads
            // "numcajon0", "VCCdelaCI0" and so on. A missing "numcajonN" fails in requireNonNull.
            for (int i = 0; i < numCajones; i++) {
                RedCLSInitPinPadResponse.Cajon c = new RedCLSInitPinPadResponse().new Cajon();
                c.setNumCajon(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "numcajon".concat(Integer.toString(i))))));
                c.setVersionCI(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "versionCI".concat(Integer.toString(i))));
                c.setVersionCajon(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "versionCI".concat(Integer.toString(i))));
                c.setVccCI(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCI".concat(Integer.toString(i))));
                c.setVccCA(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCA".concat(Integer.toString(i))));
                c.setVccCTC(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdelaCTC".concat(Integer.toString(i))));
                c.setVccClavePin(RedCLSXmlParser.parserCampoRespuesta(xml,
                        "VCCdeClavePin".concat(Integer.toString(i))));
                if ((RedCLSXmlParser.parserCampoRespuesta(xml, "indiceCPin") != null) && (RedCLSiTPVPCUtils.isNumeric(RedCLSXmlParser.parserCampoRespuesta(xml, "indiceCPin")))) {
                    c.setIndiceCPin(Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(xml,
                            "indiceCPin".concat(Integer.toString(i)))));
                }
                // TipoCA is 0 when the drawer has a CA value and 1 when it has none.
                c.setTipoCA(c.getValorCA() != null ? 0 : 1);
                cajones.add(c);
            }
            r.setCajones(cajones);
        }

        LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());
        canOperateOffline = ltp.getOE();
        // Any hold on the file lock is released before offline operations are sent, so the lock is
        // free again after every initialization.
        if (fileLock.isLocked()) {
            fileLock.unlock();
        }
        if (canOperateOffline) {
            int result = sendOffOperationFiles();
            Logger.writeToFile("Resultado envio operaciones off: " + result);
        }
        return r;
    }

    /**
     * Contiene las llamadas necesarias para la carga de parámetros.
     *
     * @param cajonXml xml completo del cajón al que hay que cargar datos.
     * @throws RedCLSProcesoErroneoException error
     */
    private void loadParameters(String cajonXml) throws RedCLSProcesoErroneoException {
        // Obtenemos el campo MsgPinPad del cajón
        byte[] sendMessage = RedCLSPupGenerationManager.MSG3000(connectionPinPad.getConfigurationPinPad(),
                RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(cajonXml, "MsgPinPad"))));
        //Guardamos  el 03
        LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());
        // The generated message is saved in preferences before it is sent, so it is stored even if
        // the exchange then fails.
        ltp.saveO3(sendMessage);

        expectedMessageIds.clear();
        expectedMessageIds.add(3010);
        byte[] rawResponse = sendMessageAndReadExpected(sendMessage, expectedMessageIds);
        String procXml = RedCLSPupProcessingManager.responseProcess(
                connectionPinPad.getConfigurationPinPad(),
                rawResponse);
        // Solo se comprueba la respuesta si es un 3010

        if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "id")))
                == 3010) {
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "datosActualizados")))
                    != 1) {
                throw RedCLSErrorCodes.getExceptionFromCode(1016,
                        "Error en la carga de parámetros");
            }
        }
    }

    /**
     * Realiza la petición a la TPVPC.
     *
     * @param tipoMetodo String
     * @param pem        String
     * @param pvd        String
     * @param dir        String
     * @return Respuesta XML
     * @throws RedCLSProcesoErroneoException error
     * @see #sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir, boolean online)
     */
    private String sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir) throws RedCLSProcesoErroneoException {
        return sendTpvpcRequest(tipoMetodo, pem, pvd, dir, true);
    }

    /**
     * Realiza la petición a la TPVPC.
     *
     * @param tipoMetodo String
     * @param pem        String
     * @param pvd        String
     * @param dir        String
     * @param online     boolean
     * @return String
     * @throws RedCLSProcesoErroneoException error
     */
    private String sendTpvpcRequest(String tipoMetodo, String pem, String pvd, String dir, boolean online) throws RedCLSProcesoErroneoException {
        String response = "";
        if (RedCLSiTPVPCUtils.isConnected(pinPadInterface.getContext())) {

            try {
                response = iTPVPCConection.peticioniTPVPC(tipoMetodo, pem, pvd, dir, online);
            } catch (RedCLSProcesoErroneoException p) {

                // Only error 1010 gets special handling. For "trataOperacionPinPad" the last
                // operation is cancelled and that result is thrown. For any other method the 1010
                // is swallowed and "" is returned, so callers must handle an empty response.
                if (p.getErrorCode() == 1010) {
                    if (!response.toLowerCase(Locale.ROOT).contains("denegada")) {
                        if (tipoMetodo.equalsIgnoreCase("trataOperacionPinPad")) {
                            throw cancelLastOperation();
                        }
                    } else {
                        throw p;
                    }
                } else {
                    throw p;
                }
            }
        } else {
            // With no network the request is never attempted and code 1004 is thrown.
            throw new RedCLSProcesoErroneoException("No existe conectividad.", 1004);
        }

        return response;
    }

    /**
     * Send message to get current status.
     *
     * @return 0 si el PinPad está en reposo, -1 en otro caso
     */
    private int checkIdleStatus() {
        // Old messages are dropped from the queue before the status request, so a stale reply
        // cannot be taken as the 2011.
        connectionPinPad.cleanQueue();
        try {
            // Siempre enviamos un payload vacío porque no se necesitan parámetros para este mensaje
            byte[] sendMsg = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(), "");
            try {
                // The 300 ms wait runs before every idle request. If the wait is interrupted,
                // checkIdleStatus gives up and reports -1.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
                return -1;
            }
            expectedMessageIds.clear();
            expectedMessageIds.add(2011);
            byte[] rawResponse = sendMessageAndReadExpected(sendMsg, expectedMessageIds);
            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);
            if (parseMessageId(procXml) == 2011) {
                return 0;
            } else {
                return -1;
            }

        } catch (RedCLSProcesoErroneoException p) {
            return -1;
        }
    }

    /**
     * Send message to get current status.
     */
    private void resetPinPadToIdle() throws RedCLSProcesoErroneoException {
        connectionPinPad.cleanQueue();
        // Siempre enviamos un payload vacío porque no se necesitan parámetros para este mensaje
        byte[] sendMsg = RedCLSPupGenerationManager.MSG2001(connectionPinPad.getConfigurationPinPad(), "");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Log.e(className, "Interrupted Exception in sleep (estadoReposo)");
        }
        expectedMessageIds.clear();
        expectedMessageIds.add(2011);
        byte[] rawResponse = sendMessageAndReadExpected(sendMsg, expectedMessageIds);
        String msgResponse = RedCLSPupProcessingManager.responseProcess(
                connectionPinPad.getConfigurationPinPad(),
                rawResponse);
        if (parseMessageId(msgResponse) != 2011) {
            throw RedCLSErrorCodes.getExceptionFromCode(1009,
                    "Mensaje recibido no esperado, se esperaba un 2011");
        }
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @return RedCLSOperativeWithCardResponse
     * @see #pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad)
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe) {
        return pagoConReferencia(sReferencia, importe, null);
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @param sPan        String
     * @return RedCLSOperativeWithCardResponse
     * @see #pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad)
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe, String sPan) {
        return pagoConReferencia(sReferencia, importe, sPan, null);
    }

    /**
     * Realiza el pago con referencia.
     *
     * @param sReferencia String
     * @param importe     double
     * @param sPan        String
     * @param sCaducidad  String
     * @return RedCLSOperativeWithCardResponse
     */
    public RedCLSOperativeWithCardResponse pagoConReferencia(String sReferencia, double importe, String sPan, String sCaducidad) {
        // The request generator is created on first use and kept, so later calls reuse the
        // terminal data read at that moment.
        if (iTPVPCGeneration == null) {
            iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                    getTerminalData().getFuc(),
                    getTerminalData().getTerminal(),
                    "",
                    "",
                    "",
                    getTerminalData().merchantKey,
                    pinPadInterface.getContext(),
                    getTerminalData().signatureConfig,
                    getTerminalData().getFirmaUnica(),
                    getTerminalData().getIdTerminalE());
        }

        DecimalFormat importeFormato = new DecimalFormat("0.00");
        // DecimalFormat follows the default locale, which may use a comma, and the request needs a
        // dot. For example, 12.5 formats as "12,50" and is sent as "12.50".
        String importeFinal = importeFormato.format(importe).replace(",", ".");

        String peticion = iTPVPCGeneration.msgPagoReferencia(sReferencia, importeFinal, operationCode + "", sPan, sCaducidad);

        Log.d("Peticion pagoref", peticion + "");

        Logger.writeToFile("peticion pago referencia: " + peticion);
        RedCLSProcesoErroneoException p;
        String respuesta;

        try {
            RedCLSiTPVPCConection tpvpc = new RedCLSiTPVPCConection(
                    ServiceEndpoints.getSoapPeticionUrl(),
                    "http://webservices.payments.example/", // namespace
                    terminalData);
            respuesta = tpvpc.peticionPagoReferencia(ServiceEndpoints.getSoapPeticionUrl(), peticion);

            Log.d("respuesta pagoref", respuesta + "");
            Logger.writeToFile("respuesta pago referencia: " + respuesta);
            String error = RedCLSXmlParser.parserCampoRespuesta(respuesta, "mensaje");

            p = new RedCLSProcesoErroneoException(error, 1008);

            // Any response containing "Error" anywhere is treated as a failure. It is returned
            // with code 1008 and the text of its "mensaje" field.
            if (respuesta.contains("Error")) {
                Logger.writeToFile("RedCLSOperativeWithCardResponse Error: " + new RedCLSOperativeWithCardResponse(p).toString());
                return new RedCLSOperativeWithCardResponse(p);
            } else {
                Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respuesta).toString());
                return new RedCLSOperativeWithCardResponse(respuesta);
            }
        } catch (RedCLSProcesoErroneoException rp) {
            Log.e(className, rp.getMessage());
            p = new RedCLSProcesoErroneoException("Pago con Referencia: No se ha podido realizar la operación", 1005);
            return new RedCLSOperativeWithCardResponse(p);
        }
    }

    public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData ventaConTarjeta) {
        return operativaConTarjeta(ventaConTarjeta, null);
    }

    /**
     * Operativa con tarjeta, para ello debe estar ya inicializado el PinPad.
     * Si todo acaba correctamente debera recibir un 1011, pero en determinados escenarios puede
     * recibir un 1010 la aplicación tiene que poder soportarlo.
     * Si se ha producido algún error o la operación ha ido mal, tiene que volver a dejar el PinPad
     * en estadoReposo antes de devolver una respuesta.
     * @param ventaConTarjeta operación requerida
     * @param aft datos AFT, puede ser null
     * @return Respuesta en función del resultado obtenido.
     */
    public RedCLSOperativeWithCardResponse operativaConTarjeta(RedCLSOperativeWithCardData ventaConTarjeta, AFTData aft) {

        String respuesta = null;
        RedCLSProcesoErroneoException p;

        // The ARC and DCC selection belong to a single operation, so they are cleared before each
        // sale. Otherwise a previous sale's DCC choice would change which response is built.
        this.invoice = ventaConTarjeta.getInvoice();
        // Reseteamos los parámetros.
        this.arc = "";
        this.dccSelection = null;


        // Initialization is attempted only when there is no generator yet and there is a
        // connection. Without a connection the sale goes ahead uninitialized.
        if (iTPVPCGeneration == null) {
            if (RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                inicializarPinPad();
            }
        }

        // Amounts at or above this limit are rejected with code 602 before any message is sent, so
        // the PinPad is never touched and no reset to idle is needed.
        if (ventaConTarjeta.getAmount() >= 1.2345678901E08) {
            return new RedCLSOperativeWithCardResponse(RedCLSErrorCodes.getExceptionFromCode(602, null));
        }

        try {
            byte[] aplicationMessage = RedCLSPupGenerationManager.MSG1000(connectionPinPad.getConfigurationPinPad(),
                    ventaConTarjeta.getAmount(),
                    ventaConTarjeta.getProprietaryData());

            // The PinPad may answer with either 1010 or 1011, and both are accepted.
            expectedMessageIds.clear();
            expectedMessageIds.add(1010);
            expectedMessageIds.add(1011);
            byte[] rawResponse = sendMessageAndReadExpected(aplicationMessage, expectedMessageIds);


            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);

            if (parseMessageId(procXml) != 1010 && parseMessageId(procXml) != 1011) {
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(procXml) + ") no esperado, se esperaba un 1010", 1009);
            }
            String estadoLectura = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "estadolectura"));

            if (RedCLSiTPVPCUtils.isNumeric(estadoLectura)) {
                // Only read state 0 carries on to the card operation. States 1, 2, 3 and 9 throw
                // 1009 and end in the catch below, which resets the PinPad. A non-numeric or
                // unlisted state leaves respuesta null and takes the "no response" path.
                switch (Integer.parseInt(estadoLectura)) {
                    // 0 CORRECTO
                    case 0:
                        try {
                            respuesta = runCardOperation(ventaConTarjeta, aft);
                        } catch (RedCLSProcesoErroneoException p1) {
                            // If the card operation fails, the PinPad is put back to idle first. A
                            // failed reset is only logged, so the original error is still the one
                            // returned.
                            try {
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException p2) {
                                Log.w(this.getClass().getName(), "Exception in estadoResposo, not critically");
                            }
                            return new RedCLSOperativeWithCardResponse(p1);
                        }


                        break;
                    case 1:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                    case 2:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                    case 3:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                    case 9:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                    default:
                        break;
                }
            }
            if (respuesta != null && respuesta.contains("Accion")) {
                String accion1099 = RedCLSXmlParser.parserCampoRespuesta(respuesta, "Accion");
                if (accion1099 != null) {
                    if (!accion1099.equals("")) {
                        if (RedCLSiTPVPCUtils.isNumeric(accion1099)) {
                            // Action 99 means a rejected operation. Code "TPV-PC0055" maps to
                            // 1055, "TPC0957" maps to 33, and any other code maps to 1008. The
                            // PinPad is reset before returning. A reset failure here is not
                            // caught, so it goes to the outer catch.
                            if (Integer.parseInt(accion1099) == 99) {

                                // Concatenating with "" turns a missing field into the text "null"
                                // instead of a null reference.
                                String descripcionResp = (RedCLSXmlParser.parserCampoRespuesta(respuesta, "Descripcion") + "");
                                String codigoDenegada = (RedCLSXmlParser.parserCampoRespuesta(respuesta, "Codigo") + "");

                                int codigo;

                                if (codigoDenegada.equalsIgnoreCase("TPV-PC0055")) {
                                    codigo = 1055;
                                } else if (codigoDenegada.equalsIgnoreCase("TPC0957")) {
                                    codigo = 33;
                                } else {
                                    codigo = 1008;
                                }
                                // Devolvemos el PinPad a estado de reposo
                                resetPinPadToIdle();
                                return new RedCLSOperativeWithCardResponse(new RedCLSProcesoErroneoException(descripcionResp, codigo));
                            }
                        }
                    }
                }
            }

            // An empty response is replaced by the text "1005" so that later parsing still has
            // something to work with.
            if (respuesta != null && respuesta.equals("")) {
                respuesta = Integer.toString(1005);
            }

            LTPreferences ltp = LTPreferences.getInstance(pinPadInterface.getContext());

            // With a DCC selection, any pending offline operations are sent first, but only when
            // offline mode is on and there is a connection.
            if (dccSelection != null) {
                if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    int result = sendOffOperationFiles();
                    Logger.writeToFile("Resultado envio operaciones off en venta: " + result);
                }
                return buildOperativeResponse(respuesta);
            } else {
                if (respuesta != null) {
                    if (parseMessageId(respuesta) > 0) {
                        return new RedCLSOperativeWithCardResponse(pinPadInterface.getContext(),
                                respuesta,
                                lastInitResponseText,
                                ventaConTarjeta.getAmount(),
                                terminalData,
                                lastErrorCode == 0 ? authorizationFlag : lastErrorCode);
                    } else {
                        // Only responses marked "ErrorProceso" reset the PinPad on this path.
                        if (respuesta.contains("ErrorProceso")) {
                            resetPinPadToIdle();
                        }
                        if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                            sendOffOperationFiles();
                        }
                        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respuesta).toString());
                        return new RedCLSOperativeWithCardResponse(respuesta);
                    }
                } else {
                    // Sin respuesta: se fuerza el estado de reposo del PinPad
                    try {
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException p2) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    if (ltp.getOE() && RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        sendOffOperationFiles();
                    }
                    p = new RedCLSProcesoErroneoException("Error respuesta operación", 1008);
                    return new RedCLSOperativeWithCardResponse(p);
                }
            }
        } catch (
                RedCLSProcesoErroneoException p1) {
            try {
                resetPinPadToIdle();
            } catch (RedCLSProcesoErroneoException p2) {
                Log.w(className, "Can't put PinPad down");
            }
            Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(p1).toString());
            return new RedCLSOperativeWithCardResponse(p1);

        }

    }

    /**
     * Realiza la devolución sin tarjeta original.
     *
     * @param importe double
     * @param inv     String
     * @return RedCLSRefundResponse
     */
    public RedCLSRefundResponse devolucionSinOriginal(double importe, String inv) {

        RedCLSProcesoErroneoException p;
        // A refund without the original needs prior initialization. Without it the call returns
        // code 1013 and nothing is sent to the PinPad.
        if (iTPVPCGeneration == null) {
            p = RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado");
            return new RedCLSRefundResponse(p);
        }

        try {

            byte[] sendMessage = RedCLSPupGenerationManager.MSG1001(
                    connectionPinPad.getConfigurationPinPad(),
                    1,
                    // El importe lo necesitamos en céntimos
                    Integer.toString((int) (importe * 100)),
                    "");

            expectedMessageIds.clear();
            expectedMessageIds.add(1011);
            byte[] rawResponse = sendMessageAndReadExpected(sendMessage, expectedMessageIds);

            String procXml = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(),
                    rawResponse);
            if (parseMessageId(procXml) == 1011) {


                String estadoLectura = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml, "estadolectura"));

                // A non-numeric read state is rejected with 1009 instead of being skipped as in
                // the sale.
                if (!RedCLSiTPVPCUtils.isNumeric(estadoLectura)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(procXml) + ") no esperado, se esperaba un 1010", 1009);
                }
                switch (Integer.parseInt(estadoLectura)) {
                    // 0 CORRECTO
                    case 0:

                        // A fresh list is used for the second read, so the card-data step waits
                        // for either 300 or 200.
                        expectedMessageIds = new ArrayList<>();
                        expectedMessageIds.clear();
                        expectedMessageIds.add(300);
                        expectedMessageIds.add(200);
                        byte[] rawResponse2 = readExpectedMessage(expectedMessageIds);

                        procXml = RedCLSPupProcessingManager.responseProcess(
                                connectionPinPad.getConfigurationPinPad(),
                                rawResponse2);
                        int idProcXml = parseMessageId(procXml);
                        if (idProcXml == 300) {

                            int resultado = 0;
                            // The "estado" field is read only for these PUP versions. For the
                            // others the result stays 0 and the refund goes ahead.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {

                                resultado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(procXml,
                                        "estado")));
                            }

                            // Result 1 (invalid card) and result 2 (cancelled) put the PinPad back
                            // to idle before returning.
                            if (resultado == 1) {
                                resetPinPadToIdle();
                                return new RedCLSRefundResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                            } else if (resultado == 2) {
                                resetPinPadToIdle();
                                return new RedCLSRefundResponse(new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005));
                            }


                            sendMessage = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(sendMessage);


                            int pupVersion = connectionPinPad.getConfigurationPinPad().getPupVersion();
                            // The PUP version is shortened for the track string: 184 to 191 become
                            // 18 and 202 becomes 20. For version 185 the track holds "0218" after
                            // the key.
                            if (pupVersion == 184 ||
                                    pupVersion == 185 ||
                                    pupVersion == 186 ||
                                    pupVersion == 187 ||
                                    pupVersion == 190 ||
                                    pupVersion == 191) {

                                pupVersion = 18;
                            } else if (pupVersion == 202) {
                                pupVersion = 20;
                            }

                            // Número de serie, fabricante, clave de pista, "02", versión PUP y mensaje en hexadecimal
                            String sTrack = RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "numserie") +
                                    RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "fabricante") +
                                    RedCLSXmlParser.parserCampoRespuesta(this.lastInitResponseText, "clavepista") +
                                    "02" + pupVersion + RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(rawResponse2));


                            RedCLSRefundManager devolucionSinOriginalManager = new RedCLSRefundManager();
                            RedCLSTransactionData tData = new RedCLSTransactionData();
                            tData.setAmount(importe);
                            tData.setInvoice(inv);


                            RedCLSRefundData rData = new RedCLSRefundData(terminalData, tData, sTrack);

                            RedCLSRefundResponse rr = RedCLSRefundManager.peticionDevolucionSinOriginal(pinPadInterface.getContext(), rData);

                            return rr;

                        } else if (idProcXml == 200) {
                            // The 200 message is answered before the refund is rejected, because
                            // manual entry is not allowed here.
                            sendMessage = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(sendMessage);
                            throw new RedCLSProcesoErroneoException("Actualmente no se permite la entrada manual para este tipo de operativa", 1009);
                        } else {
                            throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        }
                    case 1:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                    case 2:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
                    case 3:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009);
                    case 9:
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
                    default:
                        break;
                }

            }

        } catch (
                RedCLSProcesoErroneoException p1) {
            return new RedCLSRefundResponse(p1);
        }
        // This is reached when the reply is not a 1011 or the read state is not one of those
        // handled above.
        p = RedCLSErrorCodes.getExceptionFromCode(1008,
                "No se ha podido realizar la devolución");
        return new RedCLSRefundResponse(p);

    }


}
