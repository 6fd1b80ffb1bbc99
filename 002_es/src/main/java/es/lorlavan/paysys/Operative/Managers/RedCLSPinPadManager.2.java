package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.ConnectionPinPad.RedCLSConnectionPinPad;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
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

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Class that deals with all actions relating to the pin pad
 *
 */
public class RedCLSPinPadManager {

    /** iTPVPC generator to use */
    private RedCLSiTPVPCGeneration iTPVPCGeneration;
    private RedCLSiTPVPCConection iTPVPCConection;

    /**
     * A list of expected message ids for checking
     */
    private ArrayList<Integer> expectedMessageIds = new ArrayList<>();

    /**
     * Class name for logging purposes
     */
    private final String className = getClass().getName();

    /**
     * The interface to the PinPad
     */
    private final RedCLSPinPadInterface pinPadInterface;

    /**
     * The connection to the PinPad
     */
    private final RedCLSConnectionPinPad connectionPinPad;

    /**
     * A handle to the terminal data
     */
    private RedCLSTerminalData terminalData = null;

    /**
     * File built from the file directory and the generated file name
     */
    private File offlineFile;

    /**
     * Directory where the file is created
     */
    private final File fileDirectory;

    /**
     * The initialization message used during init
     */
    private String initMsg;

    /**
     * Last response processed during init
     */
    private String lastCLSResponse;
	
	/**
     * Inicialitation of pinpad
     *
     * @param terminalPassword password of terminal
     * @return a class with the data of the init response
     */
    public RedCLSInitPinPadResponse inicializarPinPad(String terminalPassword) {
        // Get the connection status
        boolean hasConnection = RedCLSiTPVPCUtils.hasConnection(pinPadInterface.getContext()) ;
        RedCLSInitPinPadResponse initPinPadResponse = new RedCLSInitPinPadResponse();
        // Verify the terminal data
        if (!ServiceEndpoints.validateTerminal(terminalData, initPinPadResponse)) {
            return initPinPadResponse;
        }

        try {
            if( (RedCLSiTPVPCUtils.isExternalStorageAvailable()) && (!RedCLSiTPVPCUtils.isExternalStorageReadOnly()) ){
                String nameFile = buildOfflineFileName();
                // Builds the offline file handle only when external storage is mounted and
                // writable; otherwise offlineFile keeps its previous value, which may be null on
                // the first call.
                offlineFile = new File(fileDirectory.getPath(), nameFile);
            }
        } catch (NoClassDefFoundError e) {
            Log.w("getFileName", "Cannot get filename");
            Logger.writeToFile("getFileName Cannot get filename" + e.getMessage());
        }

            LTPreferences ltPreferences = LTPreferences.getInstance(pinPadInterface.getContext());

        // With no network, an offline initialization is attempted only when the stored oinit
        // preference allows it; without that flag the online loop still runs and its web service
        // calls are expected to fail.
        if (!hasConnection && ltPreferences.getOinit()) {
            return initializeOffline(false);
        }


        // Counts passes of the loop below, which runs at most three times (intentos 0, 1 and 2)
        // and only while no response string from the pin pad is held.
        int intentos = 0;

        byte[] msgToSend;
        byte[] netMsgFromPinPad;
        String msgFromPinPad = null;
        String idSesion;
        // Intentar el proceso durante 3 veces
        while (msgFromPinPad == null && intentos < 3) {

            // Reset on every pass so that a session id from an earlier pass is not carried over
            // unless iTPVPCGeneration already exists.
            idSesion = null;

            try {
                // Generar el MSG2000
                msgToSend = RedCLSPupGenerationManager.MSG2000(connectionPinPad.getConfigurationPinPad(), terminalPassword);
            } catch (RedCLSProcesoErroneoException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("error envío MSG2000 "+ errors);
                // A failure to build MSG2000 is returned at once and is not retried, because the
                // same configuration and password would fail again.
                return new RedCLSInitPinPadResponse(e);
            }

            try {

                if (iTPVPCGeneration != null){
                    // Keeps the session of any previous generator so the new generator built after
                    // the 2010 reply continues the same web service session.
                    idSesion = iTPVPCGeneration.getIdSesion();
                }

                // Mensaje esperado como respuesta
                expectedMessageIds.clear();
                // MSG2000 is answered by a 2010 message; the send helper is given this list so it
                // can match the reply.
                expectedMessageIds.add(2010);

                // Enviar el mensaje y obtener la respuesta
                netMsgFromPinPad = sendMessageAndReadExpected(msgToSend, expectedMessageIds);


                initMsg = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsgFromPinPad);

                // Runs before responseProcess so the PUP version taken from the raw message is in
                // place when the reply is decoded.
                updatePupVersion(initMsg);

                // Se procesa la respuesta
                msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsgFromPinPad);

                // Saved because msgFromPinPad is overwritten by later exchanges; the symmetric-key
                // branch with reposo action 3 builds its answer from this first 2010 reply.
                lastCLSResponse = msgFromPinPad;

                // Si se recibe un 2010
                if ((msgFromPinPad != null) && (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "id"))) == 2010)) {

                    // establece el tamaño de buffer del pinpad del mensaje de respuesta
                    connectionPinPad.getConfigurationPinPad()
                            .setSizeBufferPinPad(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "buffer"))));

                    // Update the PUP version unless it is one of the fixed versions
                    if (connectionPinPad.getConfigurationPinPad().getPupVersion() != 184 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 185 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 186 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 187 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 190 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 191 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 202 &&
                            connectionPinPad.getConfigurationPinPad().getPupVersion() != 171) {

                        // Versions 171, 184 to 187, 190, 191 and 202 are kept as configured; any
                        // other version is replaced by the versionpup field of the 2010. A missing
                        // field throws NullPointerException and a non-numeric one throws
                        // NumberFormatException, and neither is caught by this loop.
                        connectionPinPad.getConfigurationPinPad().setPupVersion(Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "versionpup"))));
                    }

                    String softwareName = RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "nombresoft");

                    // A new generator is built on every 2010 so it carries the current buffer
                    // size, PUP version and terminal keys; the raw 2010 body without headers is
                    // its payload.
                    iTPVPCGeneration = new RedCLSiTPVPCGeneration(connectionPinPad.getConfigurationPinPad().getPetitionVersion(),
                            getTerminalData().getFuc(),
                            getTerminalData().getTerminal(),
                            getVersionForCode(connectionPinPad.getConfigurationPinPad()
                                    .getPupVersion()),
                            "Msg2010",
                            RedCLSPupUtils.recuperaMsgSinCabeceras(netMsgFromPinPad),
                            getTerminalData().merchantKey,
                            pinPadInterface.getContext(),
                            getTerminalData().terminalKey,
                            getTerminalData().getFirmaUnica(), getTerminalData().getIdTerminalE());

                    if (idSesion != null){
                        iTPVPCGeneration.setIdSesion(idSesion);
                    }

                    // The connection has to receive the new generator before sendTpvpcRequest is
                    // called, or the web service request would be built from the old one.
                    iTPVPCConection.setiTPVPCGenerator(iTPVPCGeneration);

                    // Llamar a validaConfiguracionPinPad
                    String xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML", iTPVPCGeneration.MSG_iTPVPC_2010(null), iTPVPCGeneration.getIdSesion());

                    // Accion chooses the next step: 1 means initialized, 2 means reload
                    // parameters, 3 means load symmetric keys, 4 means a software update and 99
                    // means rejected. A missing or non-numeric value is handled as an error just
                    // below.
                    String sAccion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");
                    // Verificar que recibimos una acción
                    if ((sAccion == null) || (sAccion.equalsIgnoreCase("")) ||!RedCLSiTPVPCUtils.isNumeric(sAccion))
                    {
                        // No hay acción válida
                        Log.i(className, "RedCLSOperativa: Accion erronea "+ sAccion);

                        // poner el pinpad en reposo
                        try {
                            resetPinPadToIdle();
                        } catch (RedCLSProcesoErroneoException e) {
                            Log.w(className, "Can't put PinPad down");
                        }

                        String sCodigo = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Codigo");
                        // TPV-PC_EMV0006 is reported as status 1019, terminal without symmetric
                        // keys; any other code becomes the generic status 1013.
                        if (sCodigo != null && sCodigo.equals("TPV-PC_EMV0006")) {
                            RedCLSInitPinPadResponse msg = new RedCLSInitPinPadResponse(Integer.toString(1019));
                            msg.setStatus(1019);
                            msg.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                            return msg;
                        }

                        RedCLSInitPinPadResponse msg = new RedCLSInitPinPadResponse(Integer.toString(1013));
                        msg.setStatus(1013);
                        return msg;
                    }

                    switch (Integer.parseInt(sAccion))
                    {
                        case 1:
                        {
                            // Creamos la respuesta de iniciado correctamente
                            RedCLSInitPinPadResponse msg = buildInitResponse(xmlResponse, msgFromPinPad);
                            return msg;
                        }
                        case 2: //Se actualizan los parametros
                            loadParameters(xmlResponse);
                            // Restarts the whole initialization with the new parameters and a
                            // fresh attempt counter; each pass through action 2 adds a recursion
                            // level.
                            return inicializarPinPad();

                        case 3: // Se procede a la carga de claves simétricas
                        {
                            Log.d(className, "Se inicia la actulización de claves simétricas");
                            String sEnvRespPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "EnvRespPinPad");

                            // The key load continues only when the web service asks for the pin
                            // pad's reply to be sent back, which means EnvRespPinPad is exactly
                            // "true".
                            if ((sEnvRespPinPad == null) || (sEnvRespPinPad.equals("true") == false))
                            {
                                RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,"Se esperaba \"true\" en el campo \"EnvRespPinPad\" de la respuesta WS-iTPVPC");
                                resetPinPadToIdle();
                                return new RedCLSInitPinPadResponse(e);
                            }

                            byte[] msg = RedCLSPupGenerationManager.MSG2002(connectionPinPad.getConfigurationPinPad(),
                                    RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                            expectedMessageIds.clear();
                            expectedMessageIds.add(2012);

                            // Se envía el 2002 y se obtiene la respuesta
                            byte[] netMsg2002Rsp = sendMessageAndReadExpected(msg, expectedMessageIds);

                            // Se procesa la respuesta
                            msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg2002Rsp);

                            // Only a 2012 reply continues the key exchange; any other id resets
                            // the pin pad and is returned as error 1017.
                            if (parseMessageId(msgFromPinPad) == 2012)
                            {
                                xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad",
                                                                "datosConfXML",
                                                                iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg2002Rsp)),
                                                                iTPVPCGeneration.getIdSesion());

                                sEnvRespPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "EnvRespPinPad");
                                if ( (sEnvRespPinPad == null) || (sEnvRespPinPad.equals("true") == false) )
                                {
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,"Error en la carga de claves");
                                    resetPinPadToIdle();
                                    return new RedCLSInitPinPadResponse(e);
                                }

                                byte[] msg2003 = RedCLSPupGenerationManager.MSG2003(connectionPinPad.getConfigurationPinPad(),
                                        RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                                expectedMessageIds.clear();
                                expectedMessageIds.add(2013);

                                // Se envía el 2003 y se obtiene la respuesta
                                byte[] netMsg2003Rsp = sendMessageAndReadExpected(msg2003, expectedMessageIds);

                                // Se procesa la respuesta
                                String sRsp2003 = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg2003Rsp);

                                // Hay que enviar el 2013 al webservice y empezar de nuevo
                                xmlResponse = sendTpvpcRequest(
                                                    "validaConfiguracionPinPad",
                                                    "datosConfXML",
                                                    iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg2003Rsp)),
                                                    iTPVPCGeneration.getIdSesion());

                                //Hay que revisar si el reposo es correcto.
                                String sIndicadorProceso = RedCLSXmlParser.parserCampoRespuesta(sRsp2003, "indicadorproceso");
                                // A missing indicadorproceso is accepted, while any value other
                                // than "000" is thrown and lands in the retry handler at the
                                // bottom of the loop.
                                if (sIndicadorProceso != null && !sIndicadorProceso.equals("000")) {
                                    throw RedCLSErrorCodes.getExceptionFromCode(1017, "Error en la carga de claves");
                                }

                                // Cleared so the loop runs again when no branch below returns, as
                                // long as attempts remain.
                                msgFromPinPad=null;

                                // Verificar los códigos
                                if (!xmlResponse.contains("Accion"))
                                {
                                    // With no Accion but a MsgPinPad present, the web service
                                    // expects a fresh exchange, so initialization starts again
                                    // from MSG2000.
                                    if (xmlResponse.contains("MsgPinPad"))
                                    {
                                        //Volvemos a inicializar el pinpad
                                        return inicializarPinPad();

                                    }
                                    else
                                    {
                                        // Sends a 2013 with an empty body to ask for the
                                        // idle-state action once the keys are loaded.
                                        xmlResponse = sendTpvpcRequest(
                                                            "validaConfiguracionPinPad",
                                                            "datosConfXML",
                                                            iTPVPCGeneration.MSG_iTPVPC_2012_2013(3, ""),
                                                            iTPVPCGeneration.getIdSesion());

                                        sAccion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "Accion");
                                        if ((sAccion != null) && (!sAccion.equalsIgnoreCase("")) && RedCLSiTPVPCUtils.isNumeric(sAccion)) {
                                            int accionReposo = Integer.parseInt(sAccion);
                                            Logger.writeToFile("Estado reposo accion: " + accionReposo);
                                            resetPinPadToIdle();

                                            switch (accionReposo)
                                            {
                                                case 1:     {
                                                    //Se vuelve a reiniciar el pinpad
                                                    return inicializarPinPad();

                                                }
                                                case 3: {
                                                    // Builds the success response from the first 2010
                                                    // reply saved in lastCLSResponse, because
                                                    // msgFromPinPad was cleared above.
                                                    return buildInitResponse(xmlResponse, lastCLSResponse);
                                                }
                                                case 2: {
                                                    //Forzamos a que se vuelvan a descargar los parametros
                                                    Logger.writeToFile("Actualización params");
                                                    //Actualizamos parametros
                                                    loadParameters(xmlResponse);
                                                    // After the parameters are reloaded, control falls
                                                    // out to the outer loop, which sends MSG2000 again
                                                    // if attempts remain.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1017,
                                        "Se esperaba un 2012 y se ha recibido un mensaje: " + parseMessageId(msgFromPinPad));
                                resetPinPadToIdle();
                                return new RedCLSInitPinPadResponse(e);
                            }
                            break;
                        }

                        case 4: // Se procede a la actualización de software
                        {
                            Log.i(className, "Se inicia la actualización de software");

                            byte[] msg = RedCLSPupGenerationManager.MSG4001(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad"))));

                            expectedMessageIds.clear();
                            expectedMessageIds.add(4011);

                            // Se envía el 4001
                            byte[] netMsg4001Rsp = sendMessageAndReadExpected(msg, expectedMessageIds);

                            // Se procesa la respuesta
                            msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4001Rsp);

                            // For the 4001 reply, estados 0 and 1 go on to the download, 2 skips
                            // to the next loop pass, 3 is a rejected download (error 1027) and any
                            // other value is a failed download (error 1016).
                            switch (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "estado")))) {
                                case 0:
                                case 1:
                                    break;
                                case 2:
                                    // La respuesta no es nula, por lo que se sale del bucle sin inicializar
                                    continue;
                                case 3:
                                {
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1027, "Solicitud de telecarga rechazada");
                                    return new RedCLSInitPinPadResponse(e);
                                }
                                default:
                                {
                                    try {
                                        resetPinPadToIdle();
                                    } catch (RedCLSProcesoErroneoException e) {
                                        Log.w(className, "Can't put PinPad down");
                                    }
                                    RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode
                                            (1016, "Telecarga de software incorrecta");
                                    return new RedCLSInitPinPadResponse(e);
                                }
                            }
                            String sNetMsg4011Rsp = null;
                            try {
                                /*se recupera el mensaje sin cabeceras para el iTPVPC*/
                                sNetMsg4011Rsp = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg4001Rsp);

                                xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML",
                                        iTPVPCGeneration.MSG_iTPVPC_4011_4012(sNetMsg4011Rsp), iTPVPCGeneration.getIdSesion());

                                int estado;
                                // Sends each MsgPinPad block to the pin pad in pieces no larger
                                // than its reported buffer and passes each 4012 reply to the web
                                // service, until the pin pad reports estado 0.
                                do {
                                    String sMsgPinpad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad");

                                    expectedMessageIds.clear();
                                    expectedMessageIds.add(4012);

                                /*Envío troceado del mensaje*/

                                    netMsg4001Rsp = sendFractionatedAndReadExpected(sMsgPinpad, expectedMessageIds, connectionPinPad.getConfigurationPinPad().getSizeBufferPinPad());

                                /*se procesa netMsg*/
                                    msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4001Rsp);
                                    estado = Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "estado")));

                                    sNetMsg4011Rsp = RedCLSPupUtils.recuperaMsgSinCabeceras(netMsg4001Rsp);

                                    xmlResponse = sendTpvpcRequest("validaConfiguracionPinPad", "datosConfXML",
                                            iTPVPCGeneration.MSG_iTPVPC_4011_4012(sNetMsg4011Rsp), iTPVPCGeneration.getIdSesion());

                                } while (estado != 0);

                                String sMsgPinPad = RedCLSXmlParser.parserCampoRespuesta(xmlResponse, "MsgPinPad");

            /*Se envía el mensaje 4003*/

                                byte[] msg4003 = RedCLSPupGenerationManager.MSG4003(connectionPinPad.getConfigurationPinPad(), RedCLSiTPVPCUtils.hexToString(Objects.requireNonNull(sMsgPinPad)));

                                expectedMessageIds.clear();
                                expectedMessageIds.add(4013);

                                byte[] netMsg4003Rsp = sendMessageAndReadExpected(msg4003, expectedMessageIds);

                                msgFromPinPad = RedCLSPupProcessingManager.responseProcess(connectionPinPad.getConfigurationPinPad(), netMsg4003Rsp);

                                // A confirmation other than 1 fails the update. A reply whose id
                                // is not 4013 skips this check and is treated as a success.
                                if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "id"))) == 4013) {
                                    if (Integer.parseInt(Objects.requireNonNull(RedCLSXmlParser.parserCampoRespuesta(msgFromPinPad, "confirmation"))) != 1) {
                                        RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode
                                                (1016, "Actualizacion de software incorrecta");
                                        return new RedCLSInitPinPadResponse(e);
                                    } else {
                                        Log.i(className, "Actualizacion de software correcta");
                                    }
                                }

                                try {
                                    // Waits 55 seconds for software named APPPUP01 and 10 seconds
                                    // for any other, presumably so the pin pad can restart. An
                                    // interrupt cuts the wait short and the method still returns
                                    // success.
                                    if(softwareName != null && softwareName.equalsIgnoreCase("APPPUP01")){
                                        Thread.sleep(55000);
                                    }else{
                                        Thread.sleep(10000);
                                    }
                                } catch (InterruptedException e) {
                                    Log.w("InterruptedException", e.getMessage());
                                }
                            } catch (RedCLSProcesoErroneoException e) {
                                try {
                                    resetPinPadToIdle();
                                } catch (RedCLSProcesoErroneoException e2) {
                                    Log.w(className, "Can't put PinPad down");
                                }
                                // Wraps the error so its message shows it came from initialization
                                // while keeping the original error code.
                                RedCLSProcesoErroneoException e3 =
                                        new RedCLSProcesoErroneoException("Problem in initialization / " + e.getMsgReturn(),
                                                e.getErrorCode());
                                return new RedCLSInitPinPadResponse(e3);                        }
                        // Actualización correcta
                            RedCLSInitPinPadResponse msgOK = new RedCLSInitPinPadResponse(Integer.toString(0));
                            // The response text is "0" and the status is 4013, which marks a
                            // completed software update and not a plain initialization.
                            msgOK.setStatus(4013);
                            return msgOK;
                    }

                        case 99:
                            try {
                                Logger.writeToFile("Estado reposo, accion recibida 99:  "+ xmlResponse);
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException e) {
                                Log.w(className, "Can't put PinPad down");
                            }

                            String sCodigo = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Codigo");

                            RedCLSInitPinPadResponse response;
                            // A missing Codigo makes this line throw NullPointerException. TPC0957
                            // maps to status 33 with the server's Descripcion as the message.
                            if (sCodigo.equalsIgnoreCase("TPC0957")) {
                                response = new RedCLSInitPinPadResponse(Integer.toString(33));
                                response.setStatus(33);
                                String sDescripcion = RedCLSXmlParser.parserCampoRespuesta(xmlResponse,"Descripcion");
                                response.setMsgKO(sDescripcion);
                            } else if (sCodigo.equals("TPV-PC_EMV0006")){
                                response = new RedCLSInitPinPadResponse(Integer.toString(1019));
                                response.setStatus(1019);
                                response.setMsgKO("Terminal no Operativo. Sin Claves Simetricas");
                            }else {
                                response = new RedCLSInitPinPadResponse(Integer.toString(1013));
                                response.setStatus(1013);
                            }

                            Logger.writeToFile("InitPinpadResponse: " + response.toString());

                            return response;
                        default:
                            Log.i(className, "RedCLSOperativa: Accion erronea -> "+ Integer.parseInt(sAccion));
                            try {
                                resetPinPadToIdle();
                            } catch (RedCLSProcesoErroneoException e) {
                                Log.w(className, "Can't put PinPad down");
                            }

                            // An unknown action leaves no response held, so the loop sends MSG2000
                            // again while attempts remain.
                            msgFromPinPad = null;
                    }
                }

            } catch (RedCLSProcesoErroneoException e) {

                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Logger.writeToFile("" + errors);
                // Errors 33 and 1009 are returned at once without a retry; every other error
                // resets the pin pad and tries again.
                if ((e.getErrorCode() == 33) || (e.getErrorCode() == 1009)) {
                    return new RedCLSInitPinPadResponse(e);
                }
                else {
                    Log.e(className, "RedCLSProcesoErroneoException: "+ e.getMessage()+ "->Se reintenta el envio del mensaje");

                    msgFromPinPad = null;
                    try {
                        resetPinPadToIdle();
                    } catch (RedCLSProcesoErroneoException e1) {
                        Log.w(className, "Can't put PinPad down");
                    }
                    // On the third attempt the actual error is returned and not the generic 1018
                    // below.
                    if (intentos == 2) return new RedCLSInitPinPadResponse(e);
                }
            }
            intentos++;
        }

        // Si se llega aqui es porque no se ha podido inicializar el pinpad, asi que da un error.
        RedCLSProcesoErroneoException e = RedCLSErrorCodes.getExceptionFromCode(1018, "Pinpad no inicializado");
        // Reached when every attempt ended without a result, or when a 4001 reply with estado 2
        // ended the loop.
        return new RedCLSInitPinPadResponse(e);
    }
}
