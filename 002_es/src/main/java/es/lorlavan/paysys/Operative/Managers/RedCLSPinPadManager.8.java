package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPadBluetooth;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class RedCLSPinPadManager {

    private final String className = this.getClass().getName();
    private final RedCLSConnectionPinPad connectionPinPad;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private RedCLSiTPVPCConection iTPVPCConection;
    private final RedCLSPinPadInterface pinPadInterface;
    private ArrayList<Integer> msgExpected = new ArrayList<>();
    private final int maxNumberReties = 2;
    private RedCLSTerminalData mTerminalData = null;
    private int op;
    private RedCLSDccSelectionData letraDivisa = null;
    private String identifierRts = "";
    private String numPedido = "";
    private String estadoOperacion = "";
    private String resultadoOperacion = "";
    private String factura = "";
    private String msgFinPinPad;
    /**
     * -2 means not yet known. These fields are not reset here, so a value from an earlier close
     * stays until it is overwritten.
     */
    int estadoReposoValue = -2; //initially, the state is unknown
    int cierreConexionValue = -2; //initially, the state is unknown

    /**
     * Fills the DCC data from the iTPVPC response and, if requested, asks the
     * user to select the payment currency.
     *
     * @return "true" if the foreign currency was selected, "false" if the
     * original currency was selected, "" if no selection was requested
     */
    private String selectPaymentCurrency(String respiTPVPCFormasPago, boolean primeraVez) throws RedCLSProcesoErroneoException {
        // A new DCC data object replaces the previous one on every call. buildOperativeResponse
        // reads this field, so it must run after this method.
        letraDivisa = new RedCLSDccSelectionData();
        letraDivisa.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteOriginal"));
        // When the Original tag is absent, the plain Importe and Moneda fields supply the original
        // amount and currency.
        if (!respiTPVPCFormasPago.contains("ImporteOriginal")) {//puede o no encontrar el campo
            letraDivisa.setOriginalAmount(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "Importe"));
        }
        letraDivisa.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "MonedaOriginal"));
        if (!respiTPVPCFormasPago.contains("MonedaOriginal")) {//puede o no encontrar el campo
            letraDivisa.setOriginalCurrency(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "Moneda"));
        }
        if (!respiTPVPCFormasPago.contains("PorcentajeECB")) {
            letraDivisa.setPorcentajeECB(false);
        } else {
            letraDivisa.setPorcentajeECB(Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "PorcentajeECB")));
        }
        if (respiTPVPCFormasPago.contains("FechaValidezCambio")) {
            letraDivisa.setFechaValidezCambio(RedCLSXmlParser.parserCampoRespuesta(
                    respiTPVPCFormasPago, "FechaValidezCambio"));
        }
        letraDivisa.setCurrencyChangeAmount(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteDivisa"));
        letraDivisa.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "ImporteDivisa"));
        letraDivisa.setCurrencyChangeCode(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "CodigoDivisa"));
        letraDivisa.setCodISODivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "CodigoDivisa"));
        letraDivisa.setCurrencyChangeName(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "NombreDivisa"));
        letraDivisa.setCurrencyChangeSymbol(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "SimboloDivisa"));
        // The commission is read from either spelling of the tag, and the correctly spelled one
        // wins when both are present.
        if (respiTPVPCFormasPago.contains("PorcentajeComision")) {
            letraDivisa.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "PorcentajeComision"));
        } else {
            if (respiTPVPCFormasPago.contains("PocentajeComision")) {
                letraDivisa.setPercentageCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "PocentajeComision"));
            }
        }
        letraDivisa.setCurrencyRateWithCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaConComision"));
        letraDivisa.setCurrencyRateWithOutCommission(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaSinComision"));
        letraDivisa.setNameEntTermAct(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "NombreEntTermAct"));
        if (respiTPVPCFormasPago.contains("DecTasaDivisa")) {
            letraDivisa.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "DecTasaDivisa"));
        }
        letraDivisa.setBanco(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "Banco"));
        letraDivisa.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "DiferencialCambio"));
        letraDivisa.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPCFormasPago, "TasaDivisaSinComision"));

        String seleccionarDivisa = "";
        // The user is only asked on the first pass. Otherwise "" is returned and only the DCC data
        // is refreshed.
        if (primeraVez) {
            seleccionarDivisa = pinPadInterface.seleccionMonedaPagoDCC(letraDivisa);

            // The chosen code must equal either the foreign or the original currency code. No
            // selection, or any other value, throws error 1015.
            if (seleccionarDivisa != null) {
                if (seleccionarDivisa.equals(letraDivisa.getCurrencyChangeCode())) {
                    seleccionarDivisa = "true";
                } else if (seleccionarDivisa.equals(letraDivisa.getOriginalCurrency())) {
                    seleccionarDivisa = "false";
                } else {
                    throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": El valor de la moneda utilizada no es válido" + seleccionarDivisa, 1015);
                }
            } else {
                throw new RedCLSProcesoErroneoException(this.getClass().getName() + ": No ha seleccionado ninguna moneda, se cancela la operación: ", 1015);
            }
        }
        return seleccionarDivisa;
    }

    private String processPinPadSignature(String responseOper, RedCLSOperativeWithCardData operativeWithCardData) throws RedCLSProcesoErroneoException {
        String respPUP;
        String accion2 = RedCLSXmlParser.parserCampoRespuesta(responseOper, "Accion");
        String msgpinpad = RedCLSXmlParser.parserCampoRespuesta(responseOper, "MsgPinPad");

        // A signature step is run when Accion is "10" or MsgPinPad starts with the 0030 code,
        // either as plain text (4 characters) or as its hex form (8 characters). Anything else
        // skips straight to resetLastOperation and returns responseOper unchanged.
        if ((accion2 != null && accion2.equals("10")) || (msgpinpad != null && ((msgpinpad.length() > 4 && msgpinpad.substring(0, 4).equals("0030")) || (msgpinpad.length() > 9 && msgpinpad.substring(0, 8).equals("30303330"))))) {

            byte[] msgP = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                    connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msgpinpad));

            msgExpected.clear();
            msgExpected.add(40);

            byte[] response;
            response = sendMessageAndReadExpected(msgP, msgExpected);
            // 9.a Procesar mensaje 0040
            respPUP = RedCLSPupProcessingManager.responseProcess(
                    connectionPinPad.getConfigurationPinPad(), response);

            // 10. Generar la firma basándose en la longitud de la misma
            String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(respPUP, "longitudFirma");
            // The <PinPad> block of the original response is cut out so IdentificadorRTS is read
            // from that block only. If responseOper has no </PinPad>, the substring calls below
            // throw.
            int inicio = responseOper.indexOf("<PinPad>");
            String fin = "</PinPad>";
            int posicion = responseOper.indexOf(fin);
            String cadena;
            cadena = responseOper.substring(inicio, posicion + fin.length());
            // A length of "", "0000" or any value that parses to 0 counts as no signature, so the
            // else branch marks it as cancelled. A non-numeric length makes Integer.parseInt throw
            // NumberFormatException out of this method.
            if ((longitudFirma != null) && (!longitudFirma.equalsIgnoreCase("")
             && !longitudFirma.equals("0000")
             && !(Integer.parseInt(longitudFirma) == 0))) {
                String identificadorRTS = RedCLSXmlParser.parserCampoRespuesta(cadena, "IdentificadorRTS");
                String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(responseOper, "DatosAdicionales");
                String firma = RedCLSPupUtils.recuperaMsgSinCabeceras(response);

                // 11 y 12. Enviamos la firma generada; Recibimos la firma y el mensaje de final de pin-pad.
                String xmlFirma = iTPVPCGeneration.MSG_iTPVPC_0101_0040(
                        firma, identificadorRTS, operativeWithCardData,
                        operativeWithCardData.getTipoPago(), this.op, datosAdicionales, 10);
                String respiTPVPCFirma = sendTpvpcRequest("trataOperacionPinPad",
                        "datosOperXML", xmlFirma, iTPVPCGeneration.getIdSesion());

                // The FirmaPinpadRealizada flag is placed right after the closing </PinPad> of the
                // signature response, and that response then replaces responseOper.
                int pos = respiTPVPCFirma.indexOf(fin);
                cadena = respiTPVPCFirma.substring(0, pos + fin.length());
                cadena = cadena + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>";
                cadena = cadena + respiTPVPCFirma.substring(pos + fin.length());
                responseOper = cadena;

                if (msgFinPinPad != null) {
                    // 13. Enviamos el mensaje de fin al PinPad
                    byte[] msgFin = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                        connectionPinPad.getConfigurationPinPad(),
                        RedCLSiTPVPCUtils.hexToString(msgFinPinPad));
                    sendPinPadMessage(responseOper, msgFin, operativeWithCardData);
                }

            } else {

                if (msgFinPinPad != null) {
                    // 11a. Enviamos el mensaje de fin al PinPad
                    byte[] msgFin = RedCLSPupGenerationManager.MSGSWithoutHeaders(
                        connectionPinPad.getConfigurationPinPad(),
                        RedCLSiTPVPCUtils.hexToString(msgFinPinPad));
                    sendPinPadMessage(responseOper, msgFin, operativeWithCardData);
                }

                // posicion still points into the original responseOper. This stays valid because
                // the else branch never reassigns responseOper before this line.
                cadena = responseOper.substring(0, posicion + fin.length());
                cadena = cadena + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>";
                cadena = cadena + responseOper.substring(posicion + fin.length());
                responseOper = cadena;
            }

        }
        // The last-operation fields are cleared on every path, so a later retry failure cannot
        // cancel this operation again.
        resetLastOperation();
        return responseOper;

    }

    /**
     * If the last operation is successfully authorized, this method cancel the
     * operation.
     *
     * @return Result of operation.
     * @throws es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException
     */
    private RedCLSProcesoErroneoException cancelLastOperation() throws RedCLSProcesoErroneoException {
        // The 3 s pause gives the host time to record the operation before the query. An interrupt
        // only logs and the cancellation goes on.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            Log.w("Error general", "Error al anular la operación");

        }
        RedCLSDateQueryResponse queryResponse;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Only operations from the last 15 minutes are queried. For example, at 10:20 the range is
        // 10:05 to 10:20.
        cal.add(Calendar.MINUTE, -15);
        Date dateFrom = cal.getTime();

        RedCLSQueryData queryData = new RedCLSQueryData(mTerminalData, dateFrom, new Date());
        queryResponse = RedCLSQueryManager.peticionConsultaFecha(pinPadInterface.getContext(), queryData);
        if (queryResponse.getTransactionDataList() != null && queryResponse.getTransactionDataList().size() > 0) {
            // Only the first returned transaction is checked, and it must carry the same invoice
            // as factura.
            RedCLSTransactionData lastTransaction = queryResponse.getTransactionDataList().get(0);
            if (lastTransaction.getInvoice().equalsIgnoreCase(factura)) {
                // Cancelling needs both state "F" and result AUTORIZADA. Any other state or result
                // returns error 1008 without cancelling.
                if (!lastTransaction.getState().equalsIgnoreCase("F")
                        || !lastTransaction.getResult().equalsIgnoreCase("AUTORIZADA")) {
                    //last transaction don't need to cancel..
                    return RedCLSErrorCodes.getExceptionFromCode(1008,
                            "El numero de factura no coincide con la ultima operacion y no se puede anular");
                } else {
                    // The error is returned, not thrown, like every result of this method. Callers
                    // must check the returned value.
                    if (iTPVPCGeneration == null) {
                        return RedCLSErrorCodes.getExceptionFromCode(1013,
                                "operativaConTarjeta: No se ha realizado una inicilización antes de realizar la operativa");
                    }
                    String msgAnulacion = iTPVPCConection.msgAnulacion(4,
                            lastTransaction.getIdentifierRTS(), lastTransaction.getOrder(), mTerminalData);
                    Log.d("peticion anulacion", msgAnulacion + "");
                    //enviar peticion anulacion
                    RedCLSiTPVPCConection conexiontTPVPC = new RedCLSiTPVPCConection(ServiceEndpoints.getSoapWsdlUrl(),
                            "http://webservices.tpvpc.example/", mTerminalData);

                    try {
                        String responseCancellation = conexiontTPVPC.peticionAnulacion(ServiceEndpoints.getSoapWsdlUrl(), msgAnulacion);
                        Log.i("Operacion anulada", responseCancellation + "");

                        String resutadoAnul = RedCLSXmlParser.parserCampoRespuesta(responseCancellation, "resultado");
                        // Only an "Autorizada" result from the cancellation request counts as
                        // success, reported as 1005. Anything else gives 1008.
                        if (resutadoAnul != null && resutadoAnul.equalsIgnoreCase("Autorizada")) {
                            Log.d("", "Operacion anulada por no poder comunicarse con el pinpad");
                            Logger.writeToFile("Operacion anulada por no poder comunicarse con el pinpad");
                            return new RedCLSProcesoErroneoException("Operacion anulada", 1005);
                        } else {
                            return RedCLSErrorCodes.getExceptionFromCode(1008, "Error al anular la operación");
                        }
                    } catch (RedCLSProcesoErroneoException e) {
                        // A failed cancellation request retries the whole method, including the
                        // pause and the query. That nested call's result is dropped and execution
                        // falls through to the 1008 return.
                        cancelLastOperation();
                        resetLastOperation();
                    }
                }

            }

        }
        return RedCLSErrorCodes.getExceptionFromCode(1008,
                "El numero de factura no coincide con la ultima operacion y no se puede anular");
    }

    private void resetLastOperation() {
        identifierRts = "";
        numPedido = "";
        estadoOperacion = "";
        resultadoOperacion = "";

    }

    /**
     * Build response to into {@link RedCLSOperativeWithCardResponse}.
     *
     * @param respiTPVPC iTPVPC response
     */
    private RedCLSOperativeWithCardResponse buildOperativeResponse(String respiTPVPC) {
        // letraDivisa must have been set by selectPaymentCurrency first, or this throws
        // NullPointerException.
        letraDivisa.setLiteralLinLitTrans(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitTrans"));
        letraDivisa.setLiteralLinMarkUp(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinMarkUp"));
        letraDivisa.setLiteralLinCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinCambio"));
        letraDivisa.setLiteralLinLitComision(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitComision"));
        letraDivisa.setLiteralLinMarca(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinMarca"));
        letraDivisa.setLiteralLinLitEntidad(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitEntidad"));
        letraDivisa.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitInfCambio"));
        letraDivisa.setLiteralLinLitInfCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "LinLitDivisa"));
        letraDivisa.setDecTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "DecTasaDivisa"));
        letraDivisa.setBanco(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "Banco"));
        letraDivisa.setDiferencialCambio(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "DiferencialCambio"));
        letraDivisa.setTasaConversion(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "TasaDivisaSinComision"));
        letraDivisa.setImporteEnDivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "ImporteDivisa"));
        letraDivisa.setCodISODivisa(RedCLSXmlParser.parserCampoRespuesta(respiTPVPC, "CodigoDivisa"));
        // The response is built twice: once for the log and once to return.
        Logger.writeToFile("RedCLSOperativeWithCardResponse: " + new RedCLSOperativeWithCardResponse(respiTPVPC).toString());
        return new RedCLSOperativeWithCardResponse(respiTPVPC);
    }

    /**
     * This method returns the PinPad to idle and closes the connection with it.
     *
     * @return Result of closing operation: "0" on success, "-1" otherwise
     */
    public RedCLSCloseConnectionPinPadResponse cerrarConexiones() {
        Logger.writeToFile("CerrarConexiones");
        RedCLSCloseConnectionPinPadResponse closeResponse = null;
        try {
            // The receiver is unregistered first. If it was never registered, the exception skips
            // the idle check, estadoReposoValue stays -2, and the wait loop below runs for its
            // full 5 s.
            pinPadInterface.getContext().unregisterReceiver(bluetoothReceiver);

            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    estadoReposoValue = checkIdleStatus();
                }
            });
            th.start();
            try {
                // join makes the idle check finish before continuing, so the loop below only waits
                // when the check could not run or left the value at -2.
                th.join();
            } catch (InterruptedException e) {
                Log.e("Thread interrupted", e.getMessage());
            }
        } catch (Exception e) {
            Log.e("Exception closing connection", e.getMessage(), e);
            Logger.writeToFile("Exception closing connection");
        }
        iTPVPCGeneration = null;
        resetLastOperation();
        //waiting for confirmation from pinpad
        long startTime = System.currentTimeMillis();
        // The loop busy-waits without sleeping, for at most 5000 ms, while the idle state is still
        // unknown (-2).
        while (estadoReposoValue == -2) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime > 5000L) {
                Log.e("Timeout", "estadoReposoValue no cambió en el tiempo esperado");
                Logger.writeToFile("estadoReposoValue no cambió en el tiempo esperado");
                break; // Salir del bucle si se excede el tiempo de espera
            }
        }

        // The connection is only closed once the PinPad reported idle (0). Otherwise
        // cierreConexionValue keeps its earlier value, which starts at -2.
        if (connectionPinPad != null && estadoReposoValue == 0) {
            cierreConexionValue = connectionPinPad.closeConnection();
        } else {
            Log.e("Connection error", "conectionPinPad es null o estadoReposoValue no es 0");
            Logger.writeToFile("conectionPinPad es null o estadoReposoValue no es 0");
        }

        // "0" is reported only when both the idle step and the close step returned 0.
        if (cierreConexionValue == 0 && estadoReposoValue == 0) {
            closeResponse = new RedCLSCloseConnectionPinPadResponse(Integer.toString(0));
        } else {
            closeResponse = new RedCLSCloseConnectionPinPadResponse(Integer.toString(-1));
        }
        Log.e("close response", closeResponse.toString());
        Logger.writeToFile("cerrarConexiones: " + closeResponse);
        return closeResponse;

    }

    /**
     * @return return the connection manager
     */
    private RedCLSConnectionPinPad getPinPadConnection() {
        return this.connectionPinPad;
    }

    /**
     * Call to {@link #getPinPadConnection()} and return pinPadConnection.
     *
     * @return true if pinpad is connected in other case return false
     */
    public boolean isPinPadConnected() {
        // isPinPadConnected asks the connection object directly, and that object is fixed for the
        // life of this manager.
        return getPinPadConnection().isDeviceConnected();
    }

    /**
     * Method send msg to PinPad and wait the response. </br>
     * <b>An exception is thrown If there was an error in the communication or
     * recepction of the response.</b>
     *
     * @param msg Message to send
     * @param msgReturnExpectedListCodes Array of List with codes of the
     * expected response msg of the PinPad
     * @return The selected response msg in byte[] format
     * @throws RedCLSProcesoErroneoException - No more retries are possible to get the response
     * configured
     */
    private byte[] sendMessageAndReadExpected(byte[] msg, List<Integer> msgReturnExpectedListCodes) throws RedCLSProcesoErroneoException {
        byte[] response = null;
        boolean retryAllowed;
        int intento = 0;
        // One send counts as one attempt. With maxNumberReties = 2, the message goes out at most
        // twice, and a timeout or an unexpected message id each use up one attempt.
        do {

            retryAllowed = false;
            int expectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(msg));
            connectionPinPad.sendMessage(msg);

            boolean successRead = true;
            try {
                response = connectionPinPad.readStreamTimeOut();
            } catch (TimeoutException iOException) {
                Log.e(this.getClass().getName(),
                        "Exception in recieve or send msg,"
                        + " retrying the last msg send to PinPad if possible "
                        + intento);

                successRead = false;
                intento++;
                retryAllowed = true;

            }

            if (successRead) { //Read success
                int actualExpectedId;
                try {
                    actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e) {
                    Log.e(className, "NumberFormatException in getting ID msg.", e);
                    e.printStackTrace();
                    // An unparsable response id ends the loop without reaching the limit, so the
                    // unchecked response is returned to the caller.
                    break;
                }
                if (msgReturnExpectedListCodes.contains(actualExpectedId)) {
                    break;
                }
                intento++;
                retryAllowed = true;

            }
        } while (retryAllowed && intento < maxNumberReties);

        // After two failed attempts, a message whose header-less payload starts with 110 is
        // handled specially. If the last operation is still final ("F") and authorized, it is
        // cancelled. The Bluetooth link is then marked disconnected and error 1005 is thrown
        // instead of 1009.
        if (intento == maxNumberReties
                && RedCLSiTPVPCUtils.isNumeric(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4))
                && Integer.parseInt(RedCLSPupUtils.recuperaMsgSinCabeceras(msg).substring(0, 4)) == 110) {
            // resultadoOperacion is only compared after estadoOperacion matches, and both start as
            // "".
            if (estadoOperacion != null && estadoOperacion.equals("F") && resultadoOperacion.equalsIgnoreCase("autorizada")) {
                // The exception returned by cancelLastOperation is not used here. Error 1005 is
                // thrown below whatever the outcome.
                cancelLastOperation();
            }
            if (this.connectionPinPad instanceof RedCLSConnectionPinPadBluetooth) {
                ((RedCLSConnectionPinPadBluetooth) connectionPinPad).setIsConnected(false);
            }

            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName()
                    + "Operacion anulada por no poder comunicarse con el pinpad",
                    1005);
        }
        if (intento == maxNumberReties) {
            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName()
                    + " No more retries possible,"
                    + " the expected response msg can not be read in "
                    + maxNumberReties + "attempts",
                    1009);
        } else {
            return response;
        }
    }

    /**
     * Method send fractioned msg to PinPad and recieve and return the response.
     * </br> <b>An exception is throw If there was an error in the communication
     * or recepction of the response.</b>
     *
     * @param msg Message to send
     * @param msgReturnExpectedListCodes Array of List with codes of the expected response msg of the PinPad
     * @param numberOfFractions Fractioning value passed to the connection
     * @return The selected response msg in byte[] format
     * @throws RedCLSProcesoErroneoException - No more retries are possible to get the response configured
     */
    private byte[] sendFractionatedAndReadExpected(String msg,
            List<Integer> msgReturnExpectedListCodes, int numberOfFractions) throws RedCLSProcesoErroneoException {
        byte[] response = null;
        boolean retryAllowed;
        int intento = 0;
        do {
            retryAllowed = false;

            connectionPinPad.sendMessageFractionated(connectionPinPad, msg, numberOfFractions);

            boolean successRead = true;
            try {
                response = connectionPinPad.readStreamTimeOut();
            } catch (TimeoutException iOException) {
                Log.e(this.getClass().getName(),
                        "Exception in recieve or send msg,"
                        + " retrying the last msg send to PinPad if possible");

                successRead = false;
                intento++;
                retryAllowed = true;

            }

            if (successRead) {
                int actualExpectedId;
                try {
                    actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                } catch (NumberFormatException e) {
                    Log.w(className, "NumberFormatException in getting ID msg "
                            + "in sendMsgWithExpectedListResponseAndRetryMsgFraccionated.");
                    // With retryAllowed still false, continue jumps to the loop condition and ends
                    // the loop. The unparsable response is then returned without another send.
                    continue;
                }

                if (msgReturnExpectedListCodes.contains(actualExpectedId)) {
                    break;
                }
                intento++;
                retryAllowed = true;

            }
        } while (retryAllowed && intento < maxNumberReties);
        // Before reporting 1009, the PinPad is put back to idle. A failure there is only logged,
        // so the 1009 error still reaches the caller.
        if (intento == maxNumberReties) {
            try {
                // return the PinPad to idle
                resetPinPadToIdle();
            } catch (RedCLSProcesoErroneoException e) {
                Log.w(className, "Can't put PinPad down");
            }
            throw new RedCLSProcesoErroneoException("" + "Class:" + this.getClass().getName() + " No more retries possible,"
                    + " the expected response msg can not be read in " + maxNumberReties + "attempts", 1009);
        }
        return response;
    }

    /**
     * Reads msgs from the PinPad until one of the expected ones arrives.
     * </br> <b>An exception is throw If the expected msg can not be read.</b>
     *
     * @param msgReturnExpectedListCodes Array of List with codes of the
     * expected response msg of the PinPad
     * @return The selected response msg in byte[] format
     * @throws es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException
     */
    private byte[] readExpectedMessage(final List<Integer> msgReturnExpectedListCodes) throws RedCLSProcesoErroneoException {
        int expectedId = 0;
        int actualExpectedId;
        byte[] response = null;
        int tries = 0;
        // Only reads are done here, nothing is re-sent. expectedId starts at 0 and keeps the last
        // id that parsed. Read or parse errors are logged, and each one still counts as a try.
        do {
            try {
                response = connectionPinPad.readStreamTimeOut();
                actualExpectedId = Integer.parseInt(RedCLSPupUtils.recuperaStringIdMsg(response));
                expectedId = actualExpectedId;
            } catch (Exception iOException) {
                Log.e(this.getClass().getName(),
                        "" + iOException.getLocalizedMessage());
            }
            tries++;
        } while (!msgReturnExpectedListCodes.contains(expectedId) && tries < maxNumberReties);
        // After two tries without an expected id, error 1009 is thrown. Otherwise the last
        // response read is returned.
        if (tries == maxNumberReties && !msgReturnExpectedListCodes.contains(expectedId)) {
            throw new RedCLSProcesoErroneoException("The expected msg ( " + expectedId + ")"
                    + "can not be read in " + maxNumberReties + "attempts", 1009);
        }
        return response;
    }

    /**
     * Get version from identifier
     *
     * @param code identifier
     * @return version
     */
    private String getVersionForCode(int code) {
        String version;

        // Known codes map to a version. Any other code falls back to "6.1", the same version as
        // code 16.
        switch (code) {

            case 14:
                version = "4.1";
                break;
            case 15:
                version = "5.1";
                break;
            case 16:
                version = "6.1";
                break;
            case 171:
                version = "7.1";
                break;
            case 184:
            case 185:
            case 186:
            case 187:
            case 190:
            case 191:
            case 202:
                version = "8.1";
                break;
            default:
                version = "6.1";
        }

        return version;

    }

    /**
     * Add data to response iTPVPC
     *
     * @param respiTPVPCOrigen iTPVPC response
     * @param datosDivisa DCC data to add
     */
    private String addDccDataToXml(String respiTPVPCOrigen, RedCLSDccSelectionData datosDivisa) {
        String resp = respiTPVPCOrigen;
        // Without DCC data the response is returned untouched.
        if (datosDivisa == null) {
            return respiTPVPCOrigen;
        }
        try {
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteOriginal", datosDivisa.getOriginalAmount());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "MonedaOriginal", datosDivisa.getOriginalCurrency());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteDivisa", datosDivisa.getCurrencyChangeAmount());
            // When both getters feed the same tag, the later call (the ISO or "EnDivisa" value)
            // decides the value that stays.
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "ImporteDivisa", datosDivisa.getImporteEnDivisa());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "CodigoDivisa", datosDivisa.getCurrencyChangeCode());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "CodigoDivisa", datosDivisa.getCodISODivisa());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "NombreDivisa", datosDivisa.getCurrencyChangeName());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "SimboloDivisa", datosDivisa.getCurrencyChangeSymbol());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PorcentajeComision", datosDivisa.getPercentageCommission());
            // The misspelled tag is written only when there is no commission value.
            if (datosDivisa.getPercentageCommission() == null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PocentajeComision", datosDivisa.getPercentageCommission());
            }
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaConComision", datosDivisa.getCurrencyRateWithCommission());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaSinComision", datosDivisa.getCurrencyRateWithOutCommission());
            resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "NombreEntTermAct", datosDivisa.getNameEntTermAct());

            if (datosDivisa.getDecTasaConversion() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "DecTasaDivisa",
                        datosDivisa.getDecTasaConversion() + "");
            }

            if (datosDivisa.getBanco() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "Banco", datosDivisa.getBanco());
            }

            if (datosDivisa.getDiferencialCambio() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "DiferencialCambio",
                        datosDivisa.getDiferencialCambio());
            }

            if (datosDivisa.getTasaConversion() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "TasaDivisaSinComision",
                        datosDivisa.getTasaConversion());
            }

            if (datosDivisa.getFechaValidezCambio() != null) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "FechaValidezCambio",
                        datosDivisa.getFechaValidezCambio());
            }

            // PorcentajeECB is only added when true. An absent tag is read back as false by
            // selectPaymentCurrency.
            if (datosDivisa.isPorcentajeECB()) {
                resp = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(resp, "PorcentajeECB",
                        datosDivisa.isPorcentajeECB() + "");
            }

            return resp;
        } catch (RedCLSProcesoErroneoException trxMgmtOperationException) {
            return resp;

        }
    }

    private RedCLSTerminalData getTerminalData() {
        return this.mTerminalData;
    }

}
