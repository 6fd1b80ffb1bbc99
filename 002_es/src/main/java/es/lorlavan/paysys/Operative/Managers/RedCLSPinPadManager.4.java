package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TagsEMVParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class RedCLSPinPadManager {

    private final String className = this.getClass().getName();

    private final RedCLSConnectionPinPad connectionPinPad;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;

    /**
     * This list is shared across operations and is cleared before each request. Concurrent
     * operations on one instance would overwrite each other's expected ids.
     */
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();
    private String invoice = "";
    private String initMessage;
    /**
     * Starts at -2 and is never updated in this class.
     */
    int statusCode = -2;


    /**
     * Realiza la operativa de lectura de Taps contra el PinPad.
     *
     * @param queryTapsData para realizar la operativa de lectura de Taps
     */
    public RedCLSQueryTapsResponse lecturaTaps(RedCLSQueryTapsData queryTapsData) {

        // Whole days are counted with integer division, so a span of 7 days and 23 hours yields 7
        // and is still accepted; only 8 or more full days are rejected with code 1008. A final
        // date before the initial date gives a negative value and passes this check.
        if ((queryTapsData.getFinalDate().getTime() - queryTapsData.getInitDate().getTime()) / (1000 * 60 * 60 * 24) > 7) {
            return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("No se puede hacer una consulta de más de una semana", 1008));
        }
        if (iTPVPCGeneration == null) {
            //Control de excepción si no se ha llamado al método de inicialización
            return new RedCLSQueryTapsResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        try {
            byte[] messageData = RedCLSPupGenerationManager.MSG1001(connectionPinPad.getConfigurationPinPad(), 2, "0", "");
            //configuramos la información de la petición
            expectedMessageIds.clear();
            expectedMessageIds.add(1011);

            byte[] recepcionBytes = sendMessageAndReadExpected(messageData, expectedMessageIds);
            String mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
            // A reply with an id other than 1011 skips the switch entirely and also ends in the
            // generic 1008 response.
            if (parseMessageId(mensaje) == 1011) {
                String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estadolectura"));
                if (!RedCLSiTPVPCUtils.isNumeric(estado)) {
                    throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(mensaje) + ") no esperado, se esperaba un 1011", 1009);
                }
                // Only status 0 continues the flow. Statuses 1, 2, 3 and 9 throw with code 1009.
                // Any other numeric status falls out of the switch and ends in the generic 1008
                // response at the bottom.
                switch (Integer.parseInt(estado)) {
                    case 0:
                        // The list is replaced with a new instance instead of being reused, so the
                        // field no longer refers to the list that was passed to the earlier send.
                        expectedMessageIds = new ArrayList<>();
                        expectedMessageIds.clear();
                        expectedMessageIds.add(300);
                        recepcionBytes = readExpectedMessage(expectedMessageIds);
                        mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
                        if (parseMessageId(mensaje) == 300) {
                            int value = 0;
                            // The "estado" field of the 300 message is read only for these PUP
                            // versions. For any other version, value stays 0 and the flow goes
                            // straight on to 0310 and the query.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191
                                    || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
                                value = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estado")));
                            }
                            if (value == 1) {
                                return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                            }
                            if (value == 2) {
                                // operación cancelada
                                return new RedCLSQueryTapsResponse(new RedCLSProcesoErroneoException("0300 - Operación cancelada", 1005));
                            }

                            // The 300 must be acknowledged with 0310 before the taps query is
                            // made. The query receives both the stored init message and the 300
                            // body as hex.
                            messageData = RedCLSPupGenerationManager.MSG0310(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(messageData);
                            // initMessage is never assigned in this class; asciiToHex therefore
                            // receives whatever value was set elsewhere, or null.
                            RedCLSQueryTapsResponse responseObject = RedCLSQueryManager.queryTaps(queryTapsData, getVersionForCode(connectionPinPad.getConfigurationPinPad().getPupVersion()), RedCLSiTPVPCUtils.asciiToHex(this.initMessage), RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(recepcionBytes)));
                            return responseObject;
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
                        // hemos recibido un 1011 con status 9 que nos indica que el PinPad
                        // no está operativo.
                        throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo"
                                , 1009);

                }
            }
        } catch (RedCLSProcesoErroneoException ex) {
            // Every protocol error is turned into an error response rather than thrown, so callers
            // must inspect the response for failure.
            return new RedCLSQueryTapsResponse(ex);
        }
        return new RedCLSQueryTapsResponse(RedCLSErrorCodes.getExceptionFromCode(1008, "No se ha podido realizar la lectura de taps"));
    }

    /**
     * Reads a private card using 1003, then 1013, then 320. suStoreId is sent as the
     * start-transaction code of the 1003 message. Returns either card data or an error response
     * and never throws RedCLSProcesoErroneoException.
     */
    public RedCLSReadPrivateCardResponse identificacionTarjetaPrivada(final int suStoreId, RedCLSOperativeWithCardData operativeWithCardData) {
        if (iTPVPCGeneration == null) {
            //Control de excepción si no se ha llamado al método de inicialización
            return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1013, "Pinpad no inicializado"));
        }

        // Código a utilizar
        int startTrx = suStoreId;

        try {
            byte[] messageData = RedCLSPupGenerationManager.MSG1003(connectionPinPad.getConfigurationPinPad(), operativeWithCardData.getProprietaryData(), startTrx, null);

            expectedMessageIds.clear();
            expectedMessageIds.add(1013);

            // Send 1003, wait for 1013
            byte[] recepcionBytes = sendMessageAndReadExpected(messageData, expectedMessageIds);
            String mensaje = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);

            // The error text mentions 1010, but the id that is actually checked is 1013.
            if (parseMessageId(mensaje) != 1013) {
                // si no recibimos un 1013 abortamos la operación.
                Logger.writeToFile("El mensaje recibido no es el esperado: " + parseMessageId(mensaje));
                throw new RedCLSProcesoErroneoException("Mensaje recibido (" + parseMessageId(mensaje) + ") no esperado, se esperaba un 1010", 1009);
            } else {
                String estado = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje, "estadolectura"));
                if (RedCLSiTPVPCUtils.isNumeric(estado)) {
                    // A non-numeric status, or a numeric status other than 0, 1, 3 or 9, leaves
                    // the switch and returns "Tarjeta no válida" (1024) at the end of the method.
                    switch (Integer.parseInt(estado)) {

                        case 1:
                            return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009));

                        case 3:
                            return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: El PinPad no ha sido inicializado.", 1009));

                        case 9:
                            // hemos recibido un 1013 con status 9 que nos indica que el PinPad
                            // no está operativo.
                            RedCLSReadPrivateCardResponse responseObject = new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009));
                            return responseObject;

                        case 0:
                            ArrayList<Integer> receivedMessage = new ArrayList<>();
                            receivedMessage.clear();
                            receivedMessage.add(320);

                            // read 320 (card data)
                            recepcionBytes = readExpectedMessage(receivedMessage);
                            String mensaje320 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), recepcionBytes);
                            if (parseMessageId(mensaje320) == 320) {
                                int status = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "estado")));
                                // Status 1 leaves the PinPad stopped, so 0330 has to be sent
                                // before returning or the device stays blocked.
                                if (status == 1) {
                                    // Send 0330 to exit from stopped mode
                                    messageData = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                                    connectionPinPad.sendMessage(messageData);

                                    // tarjeta no válida
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                                }
                                // On cancellation the device is returned to idle. A failure to
                                // reset is only logged, so the caller still gets the 1005
                                // cancellation.
                                if (status == 2) {
                                    // operación cancelada
                                    // Need to put Pinpad Down
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("LecturaPrivada - Operación cancelada", 1005));
                                }
                                messageData = RedCLSPupGenerationManager.MSG0330(connectionPinPad.getConfigurationPinPad(), 1, "");
                                connectionPinPad.sendMessage(messageData);

                                // These fields are parsed only after 0330 has been sent and before
                                // the reset, so the raw 320 text must still be held in mensaje320.
                                // A missing "cifrado" or "bin" throws NullPointerException, which
                                // is not caught by the handler below.
                                int ilex = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "cifrado")));
                                String bin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(mensaje320, "bin"));
                                // Need to put Pinpad Down
                                try {
                                    resetPinPadToIdle();
                                } catch (RedCLSProcesoErroneoException e) {
                                    Log.w(className, "Can't put PinPad down");
                                }
                                // The local branch is taken only when "cifrado" is 0 and the BIN
                                // is exactly one of these two strings. Every other card goes to
                                // TPVPC, which must return the track data.
                                if (ilex == 0 && (bin.equals("600833") || bin.equals("600841"))) {
                                    String pista1 = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "pista1");
                                    String pista2 = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "pista2");
                                    String sTipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "tipotarjeta");
                                    int tipoTarjeta = 0;
                                    if (RedCLSiTPVPCUtils.isNumeric(sTipoTarjeta)) {
                                        tipoTarjeta = Integer.parseInt(sTipoTarjeta);
                                    }

                                    // This remaps the card type reported by the PinPad: 3 becomes
                                    // 2, 4 becomes 3 and 1 becomes 4. Any other value, including
                                    // the 0 used when the field is missing or not numeric, is
                                    // passed through unchanged.
                                    switch (tipoTarjeta) {
                                        case 3:
                                            tipoTarjeta = 2;
                                            break;
                                        case 4:
                                            tipoTarjeta = 3;
                                            break;
                                        case 1:
                                            tipoTarjeta = 4;
                                            break;
                                    }

                                    // EMV data is parsed only when the 320 text contains "peta".
                                    // Without it, the response is built without RedCLSDatosEMV.
                                    if (mensaje320.contains("peta")) {
                                        final String emvData = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "peta");
                                        final Map emvTags = new TagsEMVParser().parse(emvData);
                                        if (emvTags.isEmpty()) {
                                            Logger.writeToFile("No estan llegando tagsEMV.");
                                        }
                                        final RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(emvTags);
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse("099", pista1, pista2, true, false, tipoTarjeta, datosEMV);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    } else {
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse("099", pista1, pista2, true, false, tipoTarjeta);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    }
                                } else {

                                    // Get Pista1/Pista2 from TPVPC
                                    String callResponse = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0300(RedCLSPupUtils.recuperaMsgSinCabeceras(recepcionBytes)), iTPVPCGeneration.getIdSesion());
                                    // Success is detected only by the substring "Pista2" appearing
                                    // in the reply. Any other reply ends as "Tarjeta no válida"
                                    // (1024).
                                    if (callResponse.contains("Pista2")) {
                                        // We got a successful response
                                        String pista1 = RedCLSXmlParser.parserCampoRespuesta(callResponse, "Pista1") + "";
                                        String pista2 = RedCLSXmlParser.parserCampoRespuesta(callResponse, "Pista2") + "";
                                        String idNumber = RedCLSXmlParser.parserCampoRespuesta(callResponse, "TarjetaPrivadaECI");
                                        String sTipoTarjeta = RedCLSXmlParser.parserCampoRespuesta(mensaje320, "tipotarjeta");
                                        int tipoTarjeta = 0;
                                        if (RedCLSiTPVPCUtils.isNumeric(sTipoTarjeta)) {
                                            tipoTarjeta = Integer.parseInt(sTipoTarjeta);
                                        }
                                        RedCLSReadPrivateCardResponse response = new RedCLSReadPrivateCardResponse(idNumber, pista1, pista2, true, true, tipoTarjeta);
                                        Logger.writeToFile("respuesta lectura tarjeta privada: " + response.toString());
                                        return response;
                                    }
                                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
                                }
                            }
                            // This is reached only when the message after 1013 is not a 320.
                            break;
                    }
                }
            }

        } catch (RedCLSProcesoErroneoException ex) {
            return new RedCLSReadPrivateCardResponse(ex);
        }
        return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException("Tarjeta no válida", 1024));
    }


    /**
     * Reads a private card with a fixed amount of 0.01. These PUP versions use the dedicated 1003
     * flow with code 2, while all other versions run the full card operation and extract the
     * tracks from its transaction data.
     */
    public RedCLSReadPrivateCardResponse lecturaTarjetaPrivada() {
        Logger.writeToFile("entra en Lectura Tarjeta privada");
        RedCLSOperativeWithCardData operativeWithCardData = new RedCLSOperativeWithCardData(0.01, "");
        if (getPinPadConnection().getConfigurationPinPad().getPupVersion() == 184
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 185
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 186
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 187
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 190
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 191
                || getPinPadConnection().getConfigurationPinPad().getPupVersion() == 202) {
            return identificacionTarjetaPrivada(2, operativeWithCardData);
        } else {
            RedCLSOperativeWithCardResponse response = operativaConTarjeta(operativeWithCardData);
            // The card counts as read only when a private-card type is present. Otherwise only
            // status 1005 keeps its own message; every other status is reported as 1024.
            if (response.getTransactionData() != null && response.getTransactionData().getTipoTarjetaPrivada() != null) {
                String pista1 = response.getTransactionData().getPista1();
                String pista2 = response.getTransactionData().getPista2();
                String tarjetaPrivada = response.getTransactionData().getTipoTarjetaPrivada();
                // The capture mode is passed in the slot used for the card type in the dedicated
                // flow.
                int capture = response.getTransactionData().getModoCaptura();
                String emvData = response.getTransactionData().getEMVData();
                TagsEMVParser parser = new TagsEMVParser();
                RedCLSDatosEMV datosEMV = new RedCLSDatosEMV(parser.parse(emvData));
                RedCLSReadPrivateCardResponse readPrivateCardResponse = new RedCLSReadPrivateCardResponse(tarjetaPrivada, pista1, pista2, true, true, capture, datosEMV);
                readPrivateCardResponse.setPista1(pista1);
                readPrivateCardResponse.setPista2(pista2);
                Logger.writeToFile("Lectura Tarjeta privada correcta: " + readPrivateCardResponse.toString());
                return readPrivateCardResponse;
            } else {
                if (response.getStatus() == 1005) {
                    Logger.writeToFile("Lectura Tarjeta privada erronea: 1005");
                    return new RedCLSReadPrivateCardResponse(new RedCLSProcesoErroneoException(response.getMsgKO(), response.getStatus()));
                } else {
                    Logger.writeToFile("Lectura Tarjeta privada: " + response.getStatus());
                    return new RedCLSReadPrivateCardResponse(RedCLSErrorCodes.getExceptionFromCode(1024, "La tarjeta utilizada no es v\u00e1lida"));
                }
            }
        }
    }

    /**
     * Comproba la información de la tarjeta.
     * @param message320 La información
     * @return True si el BIN de la tarjeta es 600833 o 600841.
     */
    private boolean checkCardBin(String message320) {
        // When "cifrado" is 0, the card message is acknowledged first: with 0410 if the message is
        // a 400, otherwise with 0020. A failed send is only logged and the BIN check still runs.
        int ilex = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(message320, "cifrado")));
        if (ilex == 0) {
            try {
                byte[] cardData;
                if (parseMessageId(message320) == 400) {
                    cardData = RedCLSPupGenerationManager.MSG0410(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(cardData);
                } else {
                    cardData = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(cardData);
                }
            } catch (RedCLSProcesoErroneoException e) {
                Log.w(className, "Can't put PinPad down");
            }
        }
        // The comparison is exact, so leading zeros or extra characters make the check return
        // false.
        String bin = Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(message320, "bin"));
        return bin.equals("600833") || bin.equals("600841");
    }

}
