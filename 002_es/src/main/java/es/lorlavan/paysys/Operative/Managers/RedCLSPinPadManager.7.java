package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.AFTData;
import es.lorlavan.paysys.Operative.RedCLSPinPadInterface;
import es.lorlavan.paysys.PUP.RedCLSPupGenerationManager;
import es.lorlavan.paysys.PUP.RedCLSPupProcessingManager;
import es.lorlavan.paysys.PUP.RedCLSPupUtils;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Class managing the communication with the PinPad.
 */

public class RedCLSPinPadManager {

    private final String className = this.getClass().getName();
    private final RedCLSConnectionPinPad connectionPinPad;
    private final RedCLSPinPadInterface pinPadInterface;
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();
    private int operationCode;
    private RedCLSDccSelectionData dccSelection = null;
    private String rtsIdentifier = "";
    private String orderNumber = "";
    private String status = "";
    private String result = "";
    private String exitMessage;
    int lastResult = -2;

    /**
     * Sends the card read data to iTPVPC and handles the action returned in the answer.
     */
    private String processCardReadResponse(byte[] msgPIC, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException{

        // The PinPad message goes to iTPVPC without its PUP headers. The null action marks this as
        // the first call for the card read; the follow-up calls pass 8, 9, 11, 12 or 21.
        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
        String respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML",sOperXML, iTPVPCGeneration.getIdSesion());

        ConditionalLog.logInfo(className + " lectura banda", "respuestaiTPVPC0010:" + respuesta_vpos_0010);

        // An answer without an Accion field, or with an empty or non-numeric one, is treated as an
        // error. It falls through to the exception built from Codigo and Descripcion.
        if (respuesta_vpos_0010.contains("Accion")) {
            String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
            if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
                switch (Integer.parseInt(accion)) {
                    case 0:
                        //trans:0 Con PUP mayor que 16 se envía al PinPad el resultado de la operación.
                        int resultCode = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado").equalsIgnoreCase("Denegada") ? 0 : 1;
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            byte[] msgResult = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), resultCode, "");
                            connectionPinPad.sendMessage(msgResult);
                        }
                        return respuesta_vpos_0010;
                    case 8:
                        //trans:8 Se responde al PinPad y se vuelve a llamar a iTPVPC con acción 8.
                        byte[] msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        // PUP versions up to 16 get the 0020 acknowledgement before the second
                        // iTPVPC call. Newer versions get theirs only after the reply, once the
                        // result is known.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(msg0020);
                        }
                        sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(8, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
                        Log.i(className, "Envio 0010 con acción 8");
                        ConditionalLog.logInfo(className, "respuestaiTPVPC0010_8:"+respuesta_vpos_0010);
                        // The reply to the second call decides the 0020 result on PUP versions
                        // above 16. "Denegada" in Resultado sends 0, any other text sends 1, and a
                        // missing Resultado sends 0.
                        if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (lastResult != null) {
                                int res = 0;
                                if (lastResult.equalsIgnoreCase("Denegada")) {
                                    res = 0;
                                } else {
                                    res = 1;
                                }
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                            } else {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            }
                            connectionPinPad.sendMessage(msg0020);
                        }
                        if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion")).equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);

                        } else if (Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion")).equals("10") && respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    case 9:
                        //trans:9 Selección de moneda en el PinPad (1002 / 1012) y envío a iTPVPC con acción 9.
                        byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));
                        // The shared expected-id list is cleared before each wait. This keeps ids
                        // from an earlier exchange from being accepted as the 1012 answer.
                        expectedMessageIds.clear();
                        expectedMessageIds.add(1012);
                        byte[] byResponse = sendMessageAndReadExpected(msg1002, expectedMessageIds);

                        String sResponse = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), byResponse);
                        // A seleccionrealizada of 3 means the cardholder cancelled the currency
                        // choice on the PinPad. The operation stops with code 1005 before iTPVPC
                        // is called again.
                        if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(sResponse, "seleccionrealizada")) == 3) {
                            throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                        } else {
                            // Only option 1 counts as choosing the card currency. Any other option
                            // sends "false" to iTPVPC and clears the stored DCC selection.
                            boolean currencySelected = parseSelectedOption(sResponse) == 1;
                            selectPaymentCurrency(respuesta_vpos_0010, false);
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                                connectionPinPad.sendMessage(msg0020);
                            }
                            selectPaymentCurrency(respuesta_vpos_0010, false);
                            sOperXML = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(9, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, currencySelected + "", dccSelection, aftData);
                            respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
                            // The DCC data is dropped when the cardholder kept the local currency,
                            // so that addDccDataToXml adds nothing to the answer.
                            dccSelection = !currencySelected ? null : dccSelection;
                            respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, dccSelection);

                            if (respuesta_vpos_0010 != null) {
                                if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                                    String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                                    if (lastResult != null) {
                                        int res = 0;
                                        if (lastResult.equalsIgnoreCase("Denegada")) {
                                            res = 0;
                                        } else {
                                            res = 1;
                                        }
                                        msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                                        connectionPinPad.sendMessage(msg0020);
                                    }
                                }
                                if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                                    sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                                } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                                    if (respuesta_vpos_0010.contains("DatosVisor")) {
                                        exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                                    }
                                } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                                    respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                                }
                            }
                            return processPinPadSignature(respuesta_vpos_0010, operativeData);
                        }
                    case 11:
                        //trans:11 Se elige la moneda y se envía a iTPVPC con acción 11.
                        msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            connectionPinPad.sendMessage(msg0020);
                        }
                        String msgMoneda = selectPaymentCurrency(respuesta_vpos_0010, true);
                        String operacionXML11 = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(11, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, msgMoneda, dccSelection, aftData);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML11, iTPVPCGeneration.getIdSesion());
                        // The RTS identifier, order number, status and result are taken from the
                        // action 11 reply before the DCC data is merged into it. Later steps read
                        // them from these fields.
                        rtsIdentifier = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "IdentificadorRTS");
                        orderNumber = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Pedido");
                        status = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "estado");
                        result = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "resultado");

                        // selectPaymentCurrency returns the text "false" when no currency
                        // conversion was chosen. The DCC selection is then discarded.
                        if (msgMoneda.equals("false")) {
                            dccSelection = null;
                        }
                        respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, dccSelection);

                        // Action 99 always sends a 0020 with result 0, whatever the PUP version.
                        // The "Denegada" mapping below applies only when the action is not 99.
                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("99")) {
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            connectionPinPad.sendMessage(msg0020);

                        } else if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            int res = 0;
                            String lastResult = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (lastResult.equalsIgnoreCase("Denegada")) {
                                res = 0;
                            } else {
                                res = 1;
                            }
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), res, "");
                            connectionPinPad.sendMessage(msg0020);
                        }

                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                            respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    case 12:
                        //trans:12 Se responde al PinPad con resultado 3 y, si se pide, se le envía el mensaje de iTPVPC.
                        byte[] msg0050 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 3, "");
                        connectionPinPad.sendMessage(msg0050);

                        String envPinPad = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "EnvRespPinPad");
                        if (envPinPad != null && envPinPad.equals("true")) {

                            // The action 12 reply replaces the current answer. The 17/10 handling
                            // and the signature step then act on that reply, not on the first one.
                            respuesta_vpos_0010 = processPinPadMessage(respuesta_vpos_0010, 12, operativeData, aftData);

                            if (!RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals(0) && connectionPinPad.getConfigurationPinPad().getPupVersion() > 16) {
                            }
                            String accion12 = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
                            if (accion12 != null && accion12.equals("17")) {
                                sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData);

                            } else if (accion12 != null && accion12.equals("10") && respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                            respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                        }
                        // Without EnvRespPinPad set to "true", the original answer is returned
                        // untouched and no signature step runs.
                        return respuesta_vpos_0010;
                    case 21:
                        //trans:21 Se elige el aplazamiento y se envía a iTPVPC con acción 21.
                        RedCLSDeferPaymentData datosAplazamiento = new RedCLSDeferPaymentData(respuesta_vpos_0010, 2);
                        String sCodAplazamiento = pinPadInterface.selectionDeferPayment(datosAplazamiento);

                        // A defer-payment code for which containsDeferPaymentCode returns true
                        // stops the operation with code 1026. It does so before anything is sent
                        // to iTPVPC.
                        if(datosAplazamiento.containsDeferPaymentCode(sCodAplazamiento)) {
                            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento + " el cual no esta entre los posibles.", 1026);
                        }
                        operacionXML11 = iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(21, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento);
                        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML11, iTPVPCGeneration.getIdSesion());

                        // For PUP versions up to 16, the 0020 always carries result 1. Newer
                        // versions derive it from Resultado: "Denegada" gives 0 and anything else
                        // gives 1.
                        if (connectionPinPad.getConfigurationPinPad().getPupVersion() <= 16) {
                            msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            connectionPinPad.sendMessage(msg0020);
                        } else {
                            String res = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Resultado");
                            if (res.equalsIgnoreCase("Denegada")) {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 0, "");
                            } else {
                                msg0020 = RedCLSPupGenerationManager.MSG0020(connectionPinPad.getConfigurationPinPad(), 1, "");
                            }
                            connectionPinPad.sendMessage(msg0020);
                        }

                        ConditionalLog.logInfo(className, "respuestaiTPVPC0010_21:"+respuesta_vpos_0010);
                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData);

                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);

                    // An action with no handling here puts the PinPad back to idle and returns the
                    // answer as it came. A failure to reset is only logged, so the caller still
                    // gets the answer.
                    default:
                        try {
                            resetPinPadToIdle();
                        } catch (RedCLSProcesoErroneoException exc) {
                            Log.w(className, "Can't put PinPad down");
                        }
                        return respuesta_vpos_0010;
                }
            }
        }
        // Reached only when Accion is missing, empty or not numeric. The message is "Codigo:
        // Descripcion" with code 1010; a null field shows as "null".
        String descERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Descripcion");
        String codERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Codigo");
        throw new RedCLSProcesoErroneoException(codERROR+": "+descERROR, 1010);
    }

    /**
     * Sends the PinPad message data to iTPVPC and returns its answer.
     */
    private String sendPinPadRequest(byte[] msgPIC, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        // Unlike the card-read call, no AFT data is sent. The action and the extra field are null,
        // so this is a first call.
        String operacionXML = this.iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, null);
        String respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML, this.iTPVPCGeneration.getIdSesion());
        return respuesta_vpos_0010;
    }

    /**
     * Sends the PinPad message of the iTPVPC answer as 0050, waits for the 0060
     * answer of the PinPad and forwards it to iTPVPC with the given action.
     */
    private String processPinPadMessage(String respuesta_vpos_0010, Integer accion, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        byte[] msg0050 = RedCLSPupGenerationManager.MSG0050(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));

        // Only a 0060 answer ends the wait for the 0050 just sent.
        expectedMessageIds.clear();
        expectedMessageIds.add(60);

        byte[] rsp_PinPad = sendMessageAndReadExpected(msg0050, expectedMessageIds);
        String rsp_uid = RedCLSiTPVPCUtils.asciiToHex(RedCLSPupUtils.recuperaMsgSinCabeceras(rsp_PinPad));

        // For action 24, the hex of the 0060 answer is not passed. For every other action it is
        // sent as the extra field, with the headers stripped before conversion.
        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(accion, RedCLSPupUtils.recuperaMsgSinCabeceras(rsp_PinPad), operativeData, operativeData.getTipoPago(), operationCode, accion == 24 ? null : rsp_uid, aftData);
        String respuesta_vpos_0102 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());
        return respuesta_vpos_0102;
    }

    /**
     * Sends the 0200 operation to iTPVPC and handles the action returned in the answer.
     */
    private String processAction200Response(byte[] msgPIC, RedCLSOperativeWithCardData operativeData, AFTData aftData) throws RedCLSProcesoErroneoException {
        String sOperXML = iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(null, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
        String respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion());

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");

        if (accion != null && !accion.equalsIgnoreCase("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            ConditionalLog.logInfo(className, "respuestaiTPVPC0200 con accion : " + Integer.parseInt(accion) + "  " + respuesta_vpos_0010);
            switch (Integer.parseInt(accion)) {

                case 13:
                    //trans:13 Se envía al PinPad el mensaje 0210 y se vuelve a llamar a iTPVPC con acción 13.
                    byte[] msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    sOperXML = this.iTPVPCGeneration.MSG_iTPVPC_0100_0200_0010_0102_0060(13, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, null, aftData);
                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, this.iTPVPCGeneration.getIdSesion());

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                        sendPinPadMessage(respuesta_vpos_0010,msgPIC, operativeData );
                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                        if (respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                    }
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                    return respuesta_vpos_0010;

                case 14:
                    //trans:14 Selección de moneda en el PinPad (1002 / 1012) y envío a iTPVPC con acción 14.
                    byte[] msg1002 = RedCLSPupGenerationManager.MSG1002(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MsgPinPad")));

                    expectedMessageIds.clear();
                    expectedMessageIds.add(1012);
                    byte[] byResponse1002 = sendMessageAndReadExpected(msg1002, expectedMessageIds);

                    String sResponse1002 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), byResponse1002);

                    // A seleccionrealizada of 3 cancels the operation with code 1005, as in the
                    // 0010 flow. If that field is not numeric, Integer.parseInt throws
                    // NumberFormatException instead.
                    if (Integer.parseInt(RedCLSXmlParser.parserCampoRespuesta(sResponse1002, "seleccionrealizada")) == 3) {
                        throw new RedCLSProcesoErroneoException("Seleccion moneda - Operación cancelada", 1005);
                    } else {
                        boolean selectedCurrency = parseSelectedOption(sResponse1002) == 1;
                        selectPaymentCurrency(respuesta_vpos_0010, false);
                        msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                        connectionPinPad.sendMessage(msg0210);

                        sOperXML = iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(14, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, selectedCurrency + "", dccSelection, aftData);

                        // The DCC selection is cleared after the request is built, so the request
                        // still carries the selection made before the choice. Only the merged
                        // answer loses it.
                        dccSelection = !selectedCurrency ? null : dccSelection;
                        respuesta_vpos_0010 = addDccDataToXml(sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", sOperXML, iTPVPCGeneration.getIdSesion()), dccSelection);

                        if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                            sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                            if (respuesta_vpos_0010.contains("DatosVisor")) {
                                exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                            }
                        } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                            respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                        }
                        return processPinPadSignature(respuesta_vpos_0010, operativeData);
                    }

                case 15:
                    //trans:15 Se elige la moneda y se envía a iTPVPC con acción 15.
                    msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    String msgMoneda = selectPaymentCurrency(respuesta_vpos_0010, true);
                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0200_0100_0010_monedaTitular(15, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, msgMoneda, dccSelection, aftData), iTPVPCGeneration.getIdSesion());
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0200_15:" + respuesta_vpos_0010);

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("24")) {
                        respuesta_vpos_0010 = handlePinPadResponse(respuesta_vpos_0010, operativeData, aftData);
                    }
                    // In action 15, the signature step runs before the DCC data is added. The
                    // returned answer therefore carries the DCC data, but the signature step saw
                    // the reply without it.
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);

                    dccSelection = msgMoneda.equals("false") ? null : dccSelection;
                    respuesta_vpos_0010 = addDccDataToXml(respuesta_vpos_0010, dccSelection);
                    return respuesta_vpos_0010;

                case 22:
                    //trans:22 Se elige el aplazamiento y se envía a iTPVPC con acción 22.
                    RedCLSDeferPaymentData datosAplazamiento0200 = new RedCLSDeferPaymentData(respuesta_vpos_0010, 3);
                    String sCodAplazamiento0200 = pinPadInterface.selectionDeferPayment(datosAplazamiento0200);
                    if(datosAplazamiento0200.containsDeferPaymentCode(sCodAplazamiento0200)) {
                        throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento0200 + " el cual no esta entre los posibles.", 1026);
                    }

                    // Here iTPVPC is called before the PinPad receives its 0210. In the other 0200
                    // actions, the 0210 is sent first.
                    respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(22, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento0200), iTPVPCGeneration.getIdSesion());

                    msg0210 = RedCLSPupGenerationManager.MSG0210(connectionPinPad.getConfigurationPinPad(), 1, "");
                    connectionPinPad.sendMessage(msg0210);

                    if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("17")) {
                        sendPinPadMessage(respuesta_vpos_0010, msgPIC, operativeData);

                    } else if (RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion").equals("10")) {
                        if (respuesta_vpos_0010.contains("DatosVisor")) {
                            exitMessage = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "MensajeSalida");
                        }
                    }
                    respuesta_vpos_0010 = processPinPadSignature(respuesta_vpos_0010, operativeData);
                    ConditionalLog.logInfo(className, "respuestaiTPVPC0200_22:" + respuesta_vpos_0010);
                    return respuesta_vpos_0010;
                default:
                    try {
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException exc) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    return respuesta_vpos_0010;
            }
        } else {
            String descERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Descripcion");
            String codERROR = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Codigo");
            throw new RedCLSProcesoErroneoException(codERROR+": "+descERROR, 1010);
        }
    }

    /**
     * Sends the selected defer payment to iTPVPC and handles the answer.
     */
    private String selectDeferPayment(String respuesta_vpos_0010, byte[] msgPIC, RedCLSOperativeWithCardData operativeData) throws RedCLSProcesoErroneoException {
        //trans:20 Se elige el aplazamiento y se envía a iTPVPC con acción 20.
        RedCLSDeferPaymentData datosAplazamiento = new RedCLSDeferPaymentData(respuesta_vpos_0010, 1);
        String sCodAplazamiento = pinPadInterface.selectionDeferPayment(datosAplazamiento);
        if(datosAplazamiento.containsDeferPaymentCode(sCodAplazamiento)) {
            throw new RedCLSProcesoErroneoException("Se ha recibido un codigo de aplazamiento: " + sCodAplazamiento + " el cual no esta entre los posibles.", 1026);
        }
        String operacionXML = iTPVPCGeneration.MSG_iTPVPC_0020_0100_0210_deferPayment(20, RedCLSPupUtils.recuperaMsgSinCabeceras(msgPIC), operativeData, operativeData.getTipoPago(), operationCode, sCodAplazamiento);
        respuesta_vpos_0010 = sendTpvpcRequest("trataOperacionPinPad", "datosOperXML", operacionXML, iTPVPCGeneration.getIdSesion());

        String accion = RedCLSXmlParser.parserCampoRespuesta(respuesta_vpos_0010, "Accion");
        // Only action 16 takes its own handler. Every other action, including a missing or
        // non-numeric one, is handled as an EMV 0101 answer.
        if (accion != null && !accion.equals("") && RedCLSiTPVPCUtils.isNumeric(accion)) {
            if (Integer.parseInt(accion) == 16) {
                return handleAction16Response(respuesta_vpos_0010, operativeData);
            } else {
                return handleEmv0101Response(respuesta_vpos_0010, operativeData);
            }
        } else {
            return handleEmv0101Response(respuesta_vpos_0010, operativeData);
        }
    }

}
