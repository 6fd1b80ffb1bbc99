package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSConstantes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;

public class RedCLSPinPadManager {
    private final String className = this.getClass().getName();

    private final RedCLSConnectionPinPad connectionPinPad;
    private final RedCLSPinPadInterface pinPadInterface;
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private int operationCode;
    private String arc = null;
    private RedCLSDccSelectionData dccSelection = null;
    private String rtsIdentifier = "";
    private String orderNumber = "";
    private String status = "";
    private String result = "";
    private boolean canOperateOffline;
    private int lastErrorCode;
    int readerState = -2;

    private String runCardOperation(RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        ArrayList<Integer> messageIds = new ArrayList<>();
        messageIds.clear();
        messageIds.add(0x64);
        messageIds.add(0x0a);
        messageIds.add(0x66);
        messageIds.add(0xc8);
        messageIds.add(0x12c); // 300
        messageIds.add(0x190); // 400

        byte[] received = readExpectedMessage(messageIds);

        // Procedemos con el análisis del mensaje recibido
        String xml = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), received);
        int messageId = parseMessageId(xml);

        // The generator is created only once, from the first message received. Later calls reuse
        // it, and with it the same session id for every server request.
        if (iTPVPCGeneration == null) {
            iTPVPCGeneration = new RedCLSiTPVPCGeneration(
                connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                getTerminalData().getFuc(),
                getTerminalData().getTerminal(),
                updatePupVersion(connectionPinPad.getConfigurationPinPad().getPupVersion()),
                "Msg2010",
                RedCLSPupUtils.recuperaMsgSinCabeceras(received),
                getTerminalData().merchantKey,
                pinPadInterface.getContext(),
                getTerminalData().extraData,
                getTerminalData().getFirmaUnica(),
                getTerminalData().getIdTerminalE()
            );
        }

        switch(messageId) {
            case 100:
                // estado 0 and 4 continue the operation, while 1, 2 and 3 map to errors 1024, 1005
                // and 1025. Any other value returns null. A missing estado throws from
                // requireNonNull.
                int estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "estado")));
                switch (estado) {
                    case 0:
                    case 4:

                        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext());
                        Logger.writeToFile("canOperateoffline:" + canOperateOffline + " has connection:" + hasConnection);
                        // Offline handling is only allowed when there is no connection. An
                        // operation carrying AFT data is refused with error code -9 and falls
                        // through to the null return.
                        if (canOperateOffline && !hasConnection) {
                            if (aftData != null) {
                                lastErrorCode = -9;
                                Logger.writeToFile("Operacion OFF con datos AFT no permitida");
                                break;
                            }

                            // No hay conexión: operativa offline
                            handleOfflineOperation(operation, received);
                            Logger.writeToFile("Resultado operacion off lectura MSG0100: " + xml);
                            return xml;
                        }

                        // Mandamos peticion iTPVPC
                        String response = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                                iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(received), operation, operation.getTipoPago(), this.operationCode, null, aftData),
                                iTPVPCGeneration.getIdSesion());

                        String accion = RedCLSXmlParser.parserCampoRespuesta(response, "Accion"); // Accion
                        // A missing, empty or non-numeric Accion returns the server response
                        // unchanged. A numeric Accion is dispatched, and unknown values return
                        // null.
                        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
                            messageId = Integer.parseInt(accion);

                            switch (messageId) {
                                case 5:
                                    if (response.contains("MsgPinPad")) {
                                        this.arc = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"));
                                        // ARC is read from tag 8A before the 0110/0101 exchange,
                                        // because handleEmv0101Response replaces the response. It
                                        // is then added back to the final reply.
                                        response = handleEmv0101Response(response, operation);
                                        //Añadimos el ARC a la respuesta
                                        if (arc != null) {
                                            response = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(response, "ARC", arc);
                                        }
                                        return response;
                                    }
                                    // Accion 5 without MsgPinPad returns null, so no 0110 is sent
                                    // to the pinpad.
                                    return null;
                                case 6:
                                    return handleCurrencySelection(response, xml, received, operation, aftData);

                                case 7:
                                    return processOperationResponse(response, messageId, received, operation, aftData);

                                case 24:
                                    return handlePinPadResponse(response, operation, aftData);
                                case 16:
                                    return handleContactlessResponse(response, operation);
                                case 20:
                                    response = selectDeferPayment(response, received, operation);
                                    if (arc != null) {
                                        response = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(response, "ARC", arc);
                                    }
                                    return response;
                                default:
                                    return null;
                            }

                        }
                        return response;
                    case 1:
                        throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                    case 2:
                        throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                    case 3:
                        throw new RedCLSProcesoErroneoException("0100 - Aplicación incorrecta", 1025);
                    default:
                        return null;
                }
                return null;
            case 102:
                estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "estado")));
                if (estado == 1){
                    throw new RedCLSProcesoErroneoException("Tarjeta no válida", 1024);
                }

                // A 0102 message goes offline in the same way as 0100 when offline operation is
                // allowed and there is no connection.
                if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                    // No hay conexión: operativa offline
                    handleOfflineOperation(operation, received);
                    Logger.writeToFile("Lectura offline MSG0102: devolvemos null");
                    return xml;
                }
                return processMsg0102Response(received, operation, aftData);
            case 200:
                int resultadoCifrado = Integer.valueOf(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "cifradotarjeta")));
                // Tarjeta sin cifrar: devolvemos número y caducidad
                if (resultadoCifrado == 0) {
                    String numTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "numerotarjeta");
                    String caducidad = RedCLSXmlParser.parserCampoRespuesta(xml, "caducidad");
                    // An unencrypted card is returned as "1||number||expiry" without contacting
                    // the server.
                    xml = "1" + "||" + numTarjeta + "||" + caducidad;

                    return xml;
                } else {
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0200: " + xml);
                        return xml;
                    }
                    return processAction200Response(received, operation, aftData);
                }
            case 10:
                if (isPlainCardRead(xml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista2");
                    String tipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "contactless"); // El tipo de tarjeta viene en el campo contactless del PUP
                    // The reader's card type is remapped to caller codes: 1 becomes 4 and 4
                    // becomes 3. Other values are passed through unchanged. A missing field throws
                    // a NullPointerException here.
                    if (tipoTarjeta.equalsIgnoreCase("1")) {
                        tipoTarjeta = "4";
                    } else if (tipoTarjeta.equalsIgnoreCase("4")) {
                        tipoTarjeta = "3";
                    }
                    xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                    return xml;
                } else {
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0010: " + xml);
                        return xml;
                    }
                    return processCardReadResponse(received,operation, aftData);
                }
            case 400:
                if (isPlainCardRead(xml)) {
                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista1");
                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(xml, "pista2");
                    String tipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(xml, "tipotarjeta");
                    // The 0400 mapping also turns 3 into 2. A null tipotarjeta makes the string
                    // switch throw before the try.
                    switch (tipoTarjeta){
                        case "1": tipoTarjeta = "4"; break;
                        case "3": tipoTarjeta = "2"; break;
                        case "4": tipoTarjeta = "3"; break;
                        default: break;
                    }
                    try {
                        // EMV tags from "peta" are appended as a fourth "||" field only when they
                        // are present. A NullPointerException while reading them falls back to
                        // three fields.
                        if (xml != null && xml.contains("peta")) {
                            String tags = (RedCLSXmlParser.parserCampoRespuesta(xml, "peta"));
                            xml = tipoTarjeta + "||" + pista1 + "||" + pista2 + "||" + tags;
                        } else {
                            xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                        }
                    }catch (NullPointerException e){
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        Logger.writeToFile("Excepcion al obtener tags EMV: " + exceptionAsString);
                        xml = tipoTarjeta + "||" + pista1 + "||" + pista2;
                    }
                    return xml;
                } else{
                    if (canOperateOffline && !RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext())) {
                        // No hay conexión: operativa offline
                        handleOfflineOperation(operation, received);
                        Logger.writeToFile("Resultado operacion off lectura MSG0400: " + xml);
                        return xml;
                    }
                    return sendPinPadRequest(received, operation);
                }
            default:
                // Mensaje no esperado, error de comunicaciones
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(xml) + ") no esperado, se esperaba un 0100 o 0200", 1009);
        }
    }

    /**
     * This handles currency selection (Accion 6). The offered choice is sent as 1002 and the code
     * waits for 1012; a selection value of 3 cancels with 1005. The choice is then reported to the
     * server. DCC data is dropped when the local currency was chosen, and the server's Accion
     * decides the next step. Every value except 16 or 24 goes to handleEmv0101Response.
     */
    private String handleCurrencySelection(String xml, String xmlOriginal, byte[] received, RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"))));

        expectedMessageIds.clear();
        expectedMessageIds.add(0x3f8);//1012

        msg1002 = sendMessageAndReadExpected(msg1002, expectedMessageIds);
        int estado = Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg1002), "seleccionrealizada"));
        if(estado == 3){
            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
        }
        // Option 1 means DCC was chosen. This is computed before selectPaymentCurrency so the flag
        // sent to the server reflects the cardholder's choice.
        boolean dccSelected = parseSelectedOption(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg1002)) == 1;
        selectPaymentCurrency(xml, false);

        xmlOriginal = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(6, RedCLSPupUtils.recuperaMsgSinCabeceras(received), operation, operation.getTipoPago(), this.operationCode, dccSelected+"", dccSelection, aftData),
                iTPVPCGeneration.getIdSesion());

        // This must run after the request that sends dccSelection and before addDccDataToXml, so
        // DCC fields are only added to the reply when DCC was accepted.
        if(!dccSelected)
            dccSelection = null;

        xml = addDccDataToXml(xmlOriginal, dccSelection);

        String accion = RedCLSXmlParser.parserCampoRespuesta(xml, "Accion"); // Accion
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            int messageId = Integer.parseInt(accion);

            if(messageId == 16) {
                return handleContactlessResponse(xml, operation);
            }

            if (messageId == 24) {
                return handlePinPadResponse(xml, operation, aftData);
            }

            if (messageId == 5) {
                return handleEmv0101Response(xml, operation);
            }else{
                return handleEmv0101Response(xml, operation);
            }
        }else {
            xml = handleEmv0101Response(xml, operation);
        }
        return xml;
    }

    /**
     * This sends the server's MsgPinPad to the pinpad as 0110 and waits for 0101. It decides from
     * EMV tag 9F27, reports the result to the server where needed, and then processes the
     * signature. The RTS identifier, order, status and result are stored in fields before the
     * pinpad exchange. MsgPinPad must be present, or requireNonNull throws.
     */
    private String handleEmv0101Response(String xml, RedCLSOperativeWithCardData operation) throws RedCLSProcesoErroneoException {
        byte[] msg0101;
        this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
        this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(xml, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");

        // Obtenemos mensaje 0110 para enviar al PinPad
        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"))));

        expectedMessageIds.clear();
        expectedMessageIds.add(0x65);

        msg0101 = sendMessageAndReadExpected(msg0110, expectedMessageIds);

        // Obtenemos el id de mensaje para validar si es el esperado
        String pinpadXML = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg0101);
        int mensajeId = parseMessageId(pinpadXML);
        if (mensajeId == 101) {
            // A null result means tag 9F27 was not found. In that case the card is sent 0111 with
            // code 0 and the 0101 is still reported to the server. True means the cryptogram was
            // accepted, and false means it was declined.
            Boolean processChange = RedCLSiTPVPCUtils.analizarTagEmv9F27(msg0101);

            if (processChange == null) {
                Log.i(className, "No se ha encontrado el TAG EMV 9F27. No se puede continuar la transacción.");
                // Generamos el 0111
                msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, operation.getProprietaryData());
                connectionPinPad.sendMessage(msg0110);

                // Mandamos peticion iTPVPC
                this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
                this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
                this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");
                return sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                        iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), this.rtsIdentifier, operation, operation.getTipoPago(), this.operationCode),
                        iTPVPCGeneration.getIdSesion());
            }

            String endpinTag = "</PinPad>";
            int indexEndPin = xml.indexOf(endpinTag);
            // Si el TAG EMV 9F27 es correcto
            if (processChange) {

                Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                // Generación de firma digitalizada
                String tipoInformacion = RedCLSXmlParser.parserCampoRespuesta(pinpadXML, "tipoinformacion");

                if (tipoInformacion != null && !tipoInformacion.equals("")) {

                    Log.i(className, "Se ha encontrado firma digitalizada. Enviamos 101.");
                    // Generamos el 0111
                    msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, operation.getProprietaryData());
                    connectionPinPad.sendMessage(msg0110);

                    // Mandamos peticion iTPVPC
                    this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"); // IdentificadorRTS
                    this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
                    this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");
                    String xmlItpvpc = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                            iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), this.rtsIdentifier, operation, operation.getTipoPago(), this.operationCode),
                            iTPVPCGeneration.getIdSesion());

                    int indexEndPinItpvpc = xmlItpvpc.indexOf(endpinTag);
                    // The marker is inserted right after "</PinPad>" in the server reply. A reply
                    // without that tag gives index -1, so the marker lands at offset 8 instead.
                    xmlItpvpc = xmlItpvpc.substring(0, indexEndPinItpvpc + endpinTag.length()) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>" + xmlItpvpc.substring(indexEndPinItpvpc + endpinTag.length());


                    // Mensaje de respuesta desde el servidor
                    xml = xmlItpvpc;
                } else {
                    Log.i(className, "No se ha encontrado firma digitalizada. Transacción finalizada.");
                    // Generamos el 0111
                    msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, operation.getProprietaryData());
                    connectionPinPad.sendMessage(msg0110);
                    // When no digitised signature is present, the original xml is returned with a
                    // cancelled-signature marker, and no second server request is made.
                    xml = xml.substring(0, indexEndPin + endpinTag.length()) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>" + xml.substring(indexEndPin + endpinTag.length());
                }
            } else {
                Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transaccón finalizada.");
                // Generamos el 0111
                msg0110 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, operation.getProprietaryData());
                connectionPinPad.sendMessage(msg0110);
                xml = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",
                        iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0101), RedCLSXmlParser.parserCampoRespuesta(xml, "IdentificadorRTS"), operation, operation.getTipoPago(), this.operationCode),
                        iTPVPCGeneration.getIdSesion());
            }
            // Procesamos firma
            return processPinPadSignature(xml, operation);
        } else {
            // Any reply to 0110 other than 0101 ends the operation with communications error 1009.
            throw new RedCLSProcesoErroneoException("Se ha recibido un mensaje: " + parseMessageId(pinpadXML) + " donde se espera un 0101", 1009);
        }
    }

    /**
     * This handles Accion 7. It sends the currency request, attaches the ARC when one was
     * captured, and adds DCC data unless selectPaymentCurrency returned "false".
     */
    private String processOperationResponse(String xml, int messageId, byte[] received, RedCLSOperativeWithCardData operation, AFTData aftData) throws RedCLSProcesoErroneoException {
        // Procesamos la información
        String digitalizaFirma = selectPaymentCurrency(xml, true);
        xml = sendCurrencyRequest(messageId, received, operation, digitalizaFirma, aftData);

        // Si devolvemos datos de ARC lo añadimos al xml de respuesta
        if (arc != null) {
            xml = RedCLSiTPVPCUtils.addValueToXMLiTPVPCResponse(xml, "ARC", arc);
        }
        if (digitalizaFirma.equals("false")) {
            dccSelection = null;
        }
        xml = addDccDataToXml(xml, dccSelection);

        return xml;
    }

    /**
     * This handles contactless replies (Accion 16). It forwards MsgPinPad as 0110 without waiting
     * for an answer, then either processes the signature directly or captures it on the pinpad.
     * Replies without MsgPinPad are returned after only the RTS, order, status and result fields
     * are stored. Any exception after the send is rethrown as 1008.
     */
    private String handleContactlessResponse(String xml, RedCLSOperativeWithCardData operation) throws RedCLSProcesoErroneoException {
        byte[] msg0110;
        this.rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta2(xml, "IdentificadorRTS"); // IdentificadorRTS
        this.orderNumber = RedCLSXmlParser.parserCampoRespuesta(xml, "Pedido");
        this.status = RedCLSXmlParser.parserCampoRespuesta(xml, "estado");
        this.result = RedCLSXmlParser.parserCampoRespuesta(xml, "resultado");

        // Preguntamos si viene msg0110 con el msg0101 para enviar al PinPad
        if (xml.contains("MsgPinPad")) {

            String msg0101Hex = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xml, "MsgPinPad"));

            msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(msg0101Hex));

            // A failed 0110 send is logged and ignored on purpose. The contactless operation is
            // already finished, so the server response is still returned.
            try {
                connectionPinPad.sendMessage(msg0110);
            } catch (RedCLSProcesoErroneoException e1) {
                // Si falla el envío del 0110 en Contactless la operativa ya ha finalizado, se devuelve la respuesta.
                Log.w("operativaConTarjeta_TransaccionEmvContactless", "Error in sending 0110 in Contactless but the operation is finished - Return the response.");
            }

            boolean requiereFirma = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(xml, "RequiereFirma"));
            boolean operContactless = Boolean.parseBoolean(RedCLSXmlParser.parserCampoRespuesta(xml, "OperContactLess"));

            String cadenaConConfirmacion = RedCLSiTPVPCUtils.hexToString(msg0101Hex);
            try {
                // The confirmation string is sliced by position: characters 8-11 hold a decimal
                // length, and the four characters right after that many characters past offset 12
                // hold the signature confirmation. For example, "0050" at 8-11 makes the code read
                // characters 62-65. Any parse or bounds failure here ends up in the catch below
                // and is rethrown as error 1008.
                int indexEmv = Integer.parseInt(cadenaConConfirmacion.substring(8, 12));
                int confirmacionFirma;
                String confirmacionEmv = cadenaConConfirmacion.substring(12 + indexEmv, (12 + indexEmv) + 4);
                if (RedCLSiTPVPCUtils.isNumeric(confirmacionEmv)) {
                    confirmacionFirma = Integer.parseInt(cadenaConConfirmacion.substring(12 + indexEmv, (12 + indexEmv) + 4));
                } else {
                    // A non-numeric confirmation is treated as value 2. Without contactless, that
                    // sends the flow to the normal signature path rather than to on-device
                    // capture.
                    confirmacionFirma = 2;
                }

                // Continua la operativa
                if (!requiereFirma || (confirmacionFirma == 2 && !operContactless)) {
                    // En dispositivos todo en uno se espera antes de continuar si se requiere firma
                    if (RedCLSConstantes.isAllinOneDevice() && requiereFirma) {
                        try {
                            // This fixed 10-second pause only happens on all-in-one devices that
                            // require a signature. The interrupt is printed and not re-raised, so
                            // the flow carries on.
                            Thread.sleep(10000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Generación de firma digitalizada
                    xml = processPinPadSignature(xml, operation);
                } else {
                    // Generamos el MSG0030 para iniciar la firma en el PinPad
                    msg0110 = RedCLSPupGenerationManager.MSG0030(connectionPinPad.getConfigurationPinPad(), null);


                    expectedMessageIds.clear();
                    expectedMessageIds.add(0x28); // Respuesta de firma;
                    // Enviamos el mensaje y esperamos un mensaje 0040 Respuesta del PinPad;
                    msg0110 = sendMessageAndReadExpected(msg0110, expectedMessageIds);

                    String longitudFirma = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), msg0110), "longitudFirma");
                    xml.indexOf("<PinPad>");
                    String endPinTag = "</PinPad>";
                    int indexEndPin = xml.indexOf(endPinTag);
                    // A signature length that is missing, "0000" or numerically zero is taken as a
                    // cancelled signature. The cancellation marker is placed right after the
                    // closing PinPad tag.
                    if (longitudFirma == null || longitudFirma.equals("0000") || Integer.parseInt(longitudFirma) == 0) {
                        // This relies on the response containing "</PinPad>". If the tag is
                        // missing, indexOf returns -1 and the splice inserts at the wrong offset.
                        xml = xml.substring(0, indexEndPin + endPinTag.length()) + "<FirmaPinpadCancelada>true</FirmaPinpadCancelada>" + xml.substring(indexEndPin + endPinTag.length());
                    } else {
                        String datosAdicionales = RedCLSXmlParser.parserCampoRespuesta(xml, "DatosAdicionales");
                        // Mandamos peticion iTPVPC
                        String xml2 = iTPVPCGeneration.MSG_iTPVPC_0101_0040(RedCLSPupUtils.recuperaMsgSinCabeceras(msg0110), this.rtsIdentifier, operation, operation.getTipoPago(),
                                this.operationCode, datosAdicionales, 10);
                        Log.e("id sesion itpvpcgnrator", iTPVPCGeneration.getIdSesion());
                        // This logs the generator's session id next to the one in the reply so any
                        // mismatch is visible. The request itself always uses the generator's id.
                        Log.e("id sesion xml", RedCLSXmlParser.parserCampoRespuesta(xml, "IdSesion"));
                        xml2 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", xml2, iTPVPCGeneration.getIdSesion());

                        int indexEndPinItpvpc = xml2.indexOf(endPinTag);
                        xml2 = xml2.substring(0, indexEndPinItpvpc + endPinTag.length()) + "<FirmaPinpadRealizada>true</FirmaPinpadRealizada>" + xml2.substring(indexEndPinItpvpc + endPinTag.length());
                        // Mensaje de respuesta desde el servidor
                        xml = xml2;
                    }

                }
            }

            catch (Exception e){
                    throw new RedCLSProcesoErroneoException("RedCLSPinpadManager. Error al continuar el mensaje", 1008);
        }
        }

            return xml;
        }
    }
