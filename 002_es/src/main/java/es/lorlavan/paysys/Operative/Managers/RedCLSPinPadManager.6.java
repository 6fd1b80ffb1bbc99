package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import java.util.ArrayList;
import java.util.Objects;

public class RedCLSPinPadManager {

    private final String className = getClass().getName();
    private final RedCLSConnectionPinPad connectionPinPad;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private final RedCLSPinPadInterface pinPadInterface;
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();
    private int operationCode;
    private String arc = null;
    private RedCLSDccSelectionData dccSelection = null;
    private String rtsIdentifier = "";
    private String orderNumber = "";
    private String status = "";
    private String result = "";
    private String invoice = "";
    private int lastErrorCode;
    private int authorizationFlag;
    int lastResult = -2;

    private String handlePinPadResponse(String response, RedCLSOperativeWithCardData data, AFTData aftData) throws RedCLSProcesoErroneoException {
        String msgPinPad = RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad")));
        // The first 18 characters of the decoded PinPad message are skipped, and the rest is taken
        // as the PinPad result code. The branches below compare it against "00", "01" and "02". A
        // decoded message shorter than 18 characters throws StringIndexOutOfBoundsException.
        String pinPadResult = msgPinPad.substring(18);

        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), msgPinPad);
        expectedMessageIds.clear();
        expectedMessageIds.add(1014);
        byte[] operationXmlBytes = sendMessageAndReadExpected(msg1004, expectedMessageIds);
        String indicadorProceso = RedCLSXmlParser.parserCampoRespuesta(RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes), "indicadorproceso");

        // The process indicator from the 1014 reply decides the flow. 0 continues the operation,
        // 1, 2 and 9 abort with error 1009, and any other value falls through and returns the
        // original response unchanged. A missing indicator fails in requireNonNull before parsing.
        switch (Integer.parseInt(Objects.requireNonNull(indicadorProceso))) {
            case 0: {
                String MsgiTPVPC0100 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(24, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, "", aftData);
                String ResponseiTPVPC0100 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0100, iTPVPCGeneration.getIdSesion());
                String accion = RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "Accion");
                // A null action or action "99" means the server rejected the request, which is
                // reported as error 1021.
                if (accion != null && !accion.equalsIgnoreCase("99")) {
                    // A PinPad result of "00" lets the server reply be processed directly. Any
                    // other result needs a 0110/0100 exchange with the PinPad before a second
                    // server request.
                    if (pinPadResult.equalsIgnoreCase("00")) {
                        response = processPinPadMessage(ResponseiTPVPC0100, 24, data, aftData);

                        // Forward the server's reply to the PinPad when it asks for it
                        String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(response, "EnvRespPinPad");
                        // The 0110 is sent without waiting for a reply, and the signature step
                        // follows. When EnvRespPinPad is absent or not "true", the processed
                        // response is returned without contacting the PinPad.
                        if (envRespPinPad != null && envRespPinPad.equals("true")) {
                            byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(response, "MsgPinPad"))));
                            connectionPinPad.sendMessage(msg0110);
                            return processPinPadSignature(response, data);
                        }
                    } else {
                        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "MsgPinPad"))));
                        expectedMessageIds.clear();
                        expectedMessageIds.add(100);
                        operationXmlBytes = sendMessageAndReadExpected(msg0110, expectedMessageIds);
                        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);
                        int messageId = parseMessageId(processedResponse);
                        int error = 0;
                        if (messageId == 100) {
                            // The "estado" field of the 0100 reply is only read for these PUP
                            // versions. For every other version, error stays 0 and the operation
                            // always continues to the server.
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() == 184 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 185 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 186 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 187 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 190 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 191 || connectionPinPad.getConfigurationPinPad().getPupVersion() == 202) {
                                error = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado")));
                            }

                            // An estado of 2 means the PinPad cancelled. It ends the operation
                            // with error 1005 instead of sending the card data to the server.
                            if (error != 2) {
                                MsgiTPVPC0100 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, null, aftData);
                                response = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0100, iTPVPCGeneration.getIdSesion());
                                String accion0100 = RedCLSXmlParser.parserCampoRespuesta(response, "Accion");
                                int action = Integer.parseInt(accion0100);

                                // Action 7 is handled first and whatever the PinPad result is. The
                                // "01" and "02" branches only run for other actions. If no branch
                                // returns, the server response is returned as it is.
                                if (action == 7) {
                                    return processOperationResponse(response, action, operationXmlBytes, data, aftData);
                                } else if (pinPadResult.equalsIgnoreCase("01")) {
                                    // This check runs after the value has already been parsed, so
                                    // it only filters an empty or non-numeric action when parsing
                                    // succeeded.
                                    if (accion0100 != null && !accion0100.equals("") && RedCLSiTPVPCUtils.isNumeric(accion0100)) {
                                        if (action == 5) {
                                            return handleEmv0101Response(response, data);
                                        } else {
                                            return handleContactlessResponse(response, data);
                                        }
                                    }
                                } else if (pinPadResult.equalsIgnoreCase("02")) {
                                    if (action == 6) {
                                        return handleCurrencySelection(response, processedResponse, operationXmlBytes, data, aftData);
                                    } else {
                                        return handleEmv0101Response(response, data);
                                    }
                                }
                            } else {
                                throw new RedCLSProcesoErroneoException("0100 - Operación cancelada", 1005);
                            }

                        } else {
                            throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
                        }
                    }
                } else {
                    throw RedCLSErrorCodes.getExceptionFromCode(1021, "La respuesta del servidor contiene un error");
                }
            }
            break;
            case 2:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad IMPORTE INCORRECTO", 1009);
            case 9:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Pinpad no operativo", 1009);
            case 1:
                throw new RedCLSProcesoErroneoException("RedCLSOperativa: Se ha recibido por parte del PinPad MENSAJE INCORRECTO", 1009);
            default:
                break;
        }
        return response;
    }

    private byte[] runOfflineAuthorization(String aftResponse) throws RedCLSProcesoErroneoException {
        // The 1004 payload wraps the AFT response between a fixed prefix and the suffix "02". The
        // PinPad must answer with 1014 before the fixed 0110 finalisation is sent.
        String message = "10040020" + aftResponse + "02";
        byte[] msg1004 = RedCLSPupGenerationManager.MSG1004(connectionPinPad.getConfigurationPinPad(), message);
        expectedMessageIds.clear();
        expectedMessageIds.add(1014);
        sendMessageAndReadExpected(msg1004, expectedMessageIds);

        byte[] finmsgsincabecera = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("0110002200000001%%@000", false);
        connectionPinPad.sendMessage(finmsgsincabecera);

        expectedMessageIds.clear();
        expectedMessageIds.add(100);
        expectedMessageIds.add(102);
        // Both 0100 and 0102 are accepted here because the PinPad may answer the offline request
        // with either message. Each one has its own completion path below.
        byte[] operationXmlBytes = readExpectedMessage(expectedMessageIds);
        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);
        int messageId = parseMessageId(processedResponse);
        if (messageId == 100) {
            // On a 0100, a non-zero estado records error 1005 without answering the PinPad. A zero
            // estado checks the offline authorisation, sends the built response, waits for 0101
            // and closes with a 0111.
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"))) != 0) {
                lastErrorCode = 1005;
            } else {
                lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), processedResponse, authorizationFlag, true);
                byte[] offlineResponse = buildOfflineResponse(operationXmlBytes);
                expectedMessageIds.clear();
                expectedMessageIds.add(101);
                sendMessageAndReadExpected(offlineResponse, expectedMessageIds);
                byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, "");
                connectionPinPad.sendMessage(msg0111);
            }
        } else if (messageId == 102) {
            // On a 0102, a non-zero estado is answered with a 0112 and recorded as -17. Otherwise
            // the offline authorisation result is stored and a different fixed 0112 is sent.
            if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"))) != 0) {
                byte[] msg0112 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160000@000", false);
                connectionPinPad.sendMessage(msg0112);
                lastErrorCode = -17;
            } else {
                lastErrorCode = TpvLibUtils.isOperationAuthorizedOffline(pinPadInterface.getContext(), processedResponse, authorizationFlag, true);
                byte[] msg0111 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("011200160001@000", false);
                connectionPinPad.sendMessage(msg0111);
            }
        }
        // The PinPad bytes are only returned when the last error code is 0. Any failure, or a
        // message id other than 100 or 102, leaves the previous lastErrorCode in place and may
        // yield null.
        return lastErrorCode == 0 ? operationXmlBytes : null;
    }

    private String sendCurrencyRequest(int accion, byte[] operationXmlBytes, RedCLSOperativeWithCardData data, String pedidoyReferencia, AFTData aftData) throws RedCLSProcesoErroneoException {
        String MsgiTPVPC0200 = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, pedidoyReferencia, dccSelection, aftData);
        String responseiTPVPC0100 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", MsgiTPVPC0200, iTPVPCGeneration.getIdSesion());
        ConditionalLog.logInfo(className, "respuestaiTPVPC0100moneda:" + responseiTPVPC0100);

        // These fields overwrite the manager state on every currency request, and they become null
        // when the server reply lacks the tag.
        rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "IdentificadorRTS");
        orderNumber = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "Pedido");
        status = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "estado");
        result = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "resultado");
        String accion0100 = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "Accion");
        String envRespPinPad = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "EnvRespPinPad");

        // Both "05" and "5" are accepted for the EMV action. The ARC is taken from the MsgPinPad
        // tag before the DCC selection is forwarded to the PinPad.
        if (accion0100 != null && (accion0100.equals("05") || accion0100.equals("5")) && envRespPinPad != null && envRespPinPad.equals("true")) {
            arc = RedCLSiTPVPCUtils.analizarTagEmv8AARC(RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0100, "MsgPinPad"));
            responseiTPVPC0100 = processDccSelection(responseiTPVPC0100, data, true);
            return processPinPadSignature(responseiTPVPC0100, data);
        } else {
            // Action "16" is only routed to contactless handling when EnvRespPinPad is "true".
            // Action "24" goes back through the PinPad response handler with no such condition.
            if (accion0100 != null && accion0100.equals("16") && envRespPinPad != null && envRespPinPad.equals("true")) {
                return handleContactlessResponse(responseiTPVPC0100, data);
            } else if (accion0100 != null && accion0100.equals("24")) {
                return handlePinPadResponse(responseiTPVPC0100, data, aftData);
            }
        }
        return responseiTPVPC0100;
    }

    private String processDccSelection(String ResponseiTPVPC0100, RedCLSOperativeWithCardData data, boolean waitFor0101) throws RedCLSProcesoErroneoException {
        byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "MsgPinPad"))));

        // When waitFor0101 is false, the expected ids are reused from the previous exchange. The
        // caller must leave them in the state it wants.
        if (waitFor0101) {
            expectedMessageIds.clear();
            expectedMessageIds.add(101);
        }

        byte[] operationXmlBytes;
        operationXmlBytes = sendMessageAndReadExpected(msg0110, expectedMessageIds);
        String processedResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), operationXmlBytes);

        int messageId = parseMessageId(processedResponse);
        if (messageId == 101) {
            Log.i(className, "(DCC)Estado 0101:" + RedCLSXmlParser.parserCampoRespuesta(processedResponse, "estado"));
            Boolean tagEMV9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(operationXmlBytes);
            // A missing 9F27 tag still answers the PinPad with a 0111 (code 0) before failing with
            // 1011, so the terminal is not left waiting.
            if (tagEMV9F27 == null) {
                byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
                connectionPinPad.sendMessage(operationAuthorizedMsg);
                throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_TransaccionEmvDccAplicacion): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.", 1011);
            } else {
                if (tagEMV9F27) {
                    Log.i(className, "TagEMV9F27 con valor de criptograma TC correcto (\"4\").");
                    String infoType = RedCLSXmlParser.parserCampoRespuesta(processedResponse, "tipoinformacion");
                    // Only an empty "tipoinformacion" closes with code 1, meaning no signature. A
                    // null value falls into the signature branch and is answered with code 2.
                    if (infoType != null && infoType.equals("")) {
                        Log.i(className, "No se ha encontrado firma digitalizada. Transaccion finalizada.");
                        byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 1, data.getProprietaryData());
                        connectionPinPad.sendMessage(operationAuthorizedMsg);

                    } else {
                        Log.i(className, "Se ha encontrado informacion sobre la firma.");
                        byte[] operationAuthorizedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 2, data.getProprietaryData());
                        connectionPinPad.sendMessage(operationAuthorizedMsg);
                    }
                } else {
                    Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transaccón finalizada.");
                    byte[] operationDeniedMsg = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
                    connectionPinPad.sendMessage(operationDeniedMsg);
                    String msgiTPVPC0101 = iTPVPCGeneration.MSG_iTPVPC_0101(RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), RedCLSXmlParser.parserCampoRespuesta(ResponseiTPVPC0100, "IdentificadorRTS"), data, data.getTipoPago(), operationCode);
                    String responseiTPVPC0101 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", msgiTPVPC0101, iTPVPCGeneration.getIdSesion());
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0101:" + responseiTPVPC0101);
                    return responseiTPVPC0101;
                }
            }
        } else {
            // Any PinPad message other than 0101 aborts with error 1009. The message id is parsed
            // again to build the text.
            throw new RedCLSProcesoErroneoException(new StringBuilder().append("Se ha recibido un mensaje: ").append(parseMessageId(processedResponse)).append(" donde se espera un 0101").toString(), 1009);
        }
        return ResponseiTPVPC0100;
    }

    private String processEmvOfflineTag(byte[] operationXmlBytes, RedCLSOperativeWithCardData data, AFTData aftData) throws RedCLSProcesoErroneoException {
        Boolean tagEMV9F27 = RedCLSiTPVPCUtils.analizarTagEmv9F27(operationXmlBytes);
        // Without 9F27 the PinPad gets a 0111 with code 0 before the 1011 error, mirroring the DCC
        // path.
        if (tagEMV9F27 == null) {
            byte[] msg0111 = RedCLSPupGenerationManager.MSG0111(connectionPinPad.getConfigurationPinPad(), 0, data.getProprietaryData());
            connectionPinPad.sendMessage(msg0111);
            Log.i(className, "RedCLSOperativa: No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.");
            throw new RedCLSProcesoErroneoException("RedCLSOperativa(operativaConTarjeta_EMVOffline): No se ha encontrado el Tag EMV 9F27 en el mensaje , no se puede continuar la transacción.", 1011);
        } else if (tagEMV9F27) {
            Log.i(className, "tagEMV9F27 TRUE");

            String msgiTPVPC0102 = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(operationXmlBytes), data, data.getTipoPago(), operationCode, null, aftData);
            String responseiTPVPC0102 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", msgiTPVPC0102, iTPVPCGeneration.getIdSesion());
            ConditionalLog.logInfo(className, "respuestaiTPVPC0102:" + responseiTPVPC0102);
            String accion0102 = RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0102, "Accion");

            // Only a numeric action equal to 0 triggers a reply to the PinPad. The reply is the
            // server's MsgPinPad when present, otherwise the PinPad is reset to idle. Either way
            // the flow continues to the signature step.
            if (accion0102 != null && !accion0102.equals("") && RedCLSiTPVPCUtils.isNumeric(accion0102) && Integer.parseInt(accion0102) == 0) {
                if (responseiTPVPC0102.contains("MsgPinPad")) {
                    byte[] msg0110 = RedCLSPupGenerationManager.MSG0110(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(responseiTPVPC0102, "MsgPinPad"))));
                    connectionPinPad.sendMessage(msg0110);
                } else {
                    resetPinPadToIdle();
                }
                Log.i(className, "Se ha enviado MSG0112-ERROR");
            }
            return processPinPadSignature(responseiTPVPC0102, data);
        } else {
            Log.i(className, "tagEMV9F27 FALSE");
            Log.i(className, "El TAG EMV 9F27 ha denegado la transacción. Transacción EMV OFFLINE finalizada.");
            // A denied offline cryptogram is closed on the PinPad with a 0112 before raising error
            // 1006, and the server is not contacted.
            byte[] msg0112 = RedCLSPupGenerationManager.MSG0112(connectionPinPad.getConfigurationPinPad(), 0, "");
            connectionPinPad.sendMessage(msg0112);
            throw new RedCLSProcesoErroneoException("EMVOffline denied by TAGEMV9F27 - Send MSG0112-ERROR", 1006);
        }
    }

}
