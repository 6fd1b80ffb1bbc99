/*
 * Static entry points that send query and session requests for a payment terminal and turn the
 * replies into response objects. The consultation methods set a type number on the caller's
 * RedCLSQueryData, generate its XML and send it through a RedCLSiTPVPCConection built from
 * ServiceEndpoints and the terminal data. Some of them strip the SOAP envelope before parsing. The
 * shift close, session close and taps calls instead build JSON bodies signed with a SHA-256 hash
 * over their fields, a timestamp and the merchant key. Exceptions named in each catch become
 * default or error response objects, or are only logged, and are not thrown to the caller.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.Utils.RedCLSXmlParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCGeneration;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSQueryManager {

    /**
     * The private constructor means no instances can be created outside the class, so every member
     * is used statically.
     */
    private RedCLSQueryManager() {
    }

    /**
     * Requests the day totals with query type 2. The response starts as a default
     * RedCLSTotalsQueryResponse, so when a RedCLSProcesoErroneoException is caught that empty
     * object is returned instead of null. Other exceptions propagate to the caller.
     */
    public static RedCLSTotalsQueryResponse peticionConsultaTotalesDia(Context cont, RedCLSQueryData querydata) {

        RedCLSTotalsQueryResponse response = new RedCLSTotalsQueryResponse();
        try {
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(), ServiceEndpoints.getNamespaceUrl().toString(), querydata.getTerminalData());
            // setType changes the caller's querydata, so the object keeps type 2 after the call.
            // The type is set before either generateXML call.
            querydata.setType(2);
            Logger.writeToFile("peticion consulta totales: " + querydata.generateXML(cont));

            String ret = con.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(), querydata.generateXML(cont));
            // The SOAP envelope is removed first, and the response constructor parses the inner
            // XML.
            response = new RedCLSTotalsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(ret));

            Logger.writeToFile("respuesta consulta totales: " + response.toString());

        } catch (RedCLSProcesoErroneoException rcle) {
            // The error is only logged, so the caller gets the default response and no exception.
            Log.e("RedCLSConsultingManager", rcle.getMsgReturn());
        }
        return response;
    }

    /**
     * Shared by the date and amount range queries, which differ only in the type number set on
     * querydata. Unlike the totals and RTS queries, this passes the raw reply, SOAP envelope
     * included, to RedCLSDateQueryResponse and writes nothing to the log file.
     */
    private static RedCLSDateQueryResponse peticionConsultaTipo(Context cont, RedCLSQueryData querydata, int tip) {
        try {
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(), ServiceEndpoints.getNamespaceUrl().toString(), querydata.getTerminalData());
            querydata.setType(tip);
            String ret = con.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(), querydata.generateXML(cont));
            return new RedCLSDateQueryResponse(ret);
        } catch (RedCLSProcesoErroneoException rcle) {
            Log.e("RedCLSConsultingManager", rcle.getMsgReturn());
        }
        // Reached only when the request failed, and returns an empty response object.
        return new RedCLSDateQueryResponse();
    }

    /**
     * Date query, delegated with type 3.
     */
    public static RedCLSDateQueryResponse peticionConsultaFecha(Context cont, RedCLSQueryData querydata) {
        return peticionConsultaTipo(cont, querydata, 3);
    }

    /**
     * RTS query with type 5. It follows the same flow as the totals query, stripping the SOAP
     * envelope before parsing.
     */
    public static RedCLSRtsQueryResponse peticionConsultaRts(Context cont, RedCLSQueryData querydata) {
        RedCLSRtsQueryResponse response = new RedCLSRtsQueryResponse();
        try {
            RedCLSiTPVPCConection con = new RedCLSiTPVPCConection(ServiceEndpoints.getQueryServiceUrl(), ServiceEndpoints.getNamespaceUrl().toString(), querydata.getTerminalData());
            querydata.setType(5);
            Logger.writeToFile("peticion consulta idrts: " + querydata.generateXML(cont));

            String ret = con.peticionTPVPCConsulta(ServiceEndpoints.getQueryServiceUrl(), querydata.generateXML(cont));
            response = new RedCLSRtsQueryResponse(RedCLSXmlParser.removeSoapEnvelope(ret));
            Logger.writeToFile("respuesta consulta idrts: " + response.toString());

            // Because the method returns here, the finishing log message below is written only on
            // the error path.
            return response;
        } catch (RedCLSProcesoErroneoException rcle) {
            Log.e("RedCLSConsultingManager", rcle.getMsgReturn());
        }
        Log.i("RedCLSConsultingManager", "peticionConsultaRts: petición ha finalizado");
        return response;
    }

    /**
     * Amount range query, delegated with type 6.
     */
    public static RedCLSDateQueryResponse peticionConsultaRangoImportes(Context cont, RedCLSQueryData querydata) {
        return peticionConsultaTipo(cont, querydata, 6);
    }

    @Deprecated
    public static void updateSession(Context context) {
        // No tiene funcionalidad
        Logger.writeToFile("Se llama a updateSession sin funcionalidad");
    }

    /**
     * Asks the SSM service to invalidate the current session and sends the stored session header.
     * Nothing is returned and every caught failure is only logged, so callers cannot tell whether
     * the server accepted the request.
     */
    public static void invalidateSession(Context cont) {
        try {
            LTPreferences ltPref = LTPreferences.getInstance(cont);
            String sSesion = ltPref.getSesionHeader();
            // A missing header is sent as an empty string rather than null.
            if (sSesion == null) {
                sSesion = "";
            }

            HttpsURLConnection con = RedCLSHttpPetition.sendHttps(cont, RedCLSClientServicesSSMUtils.dameURLSSM(), "/invalidarSesion", "invalidarSesion", "", sSesion);
            // A null connection or a non-positive status code counts as a failed reply.
            // getResponseCode can also throw IOException, which is handled below together with the
            // no-connection case.
            if (con == null || con.getResponseCode() <= 0) {
                Logger.writeToFile("respuesta invalidarSesion erronea");
            } else {
                JSONObject respuestaSesion = RedCLSJSONParser.proccessResponseFromHttpURLConnection(con, new ResponseData());
                Logger.writeToFile("respuesta invalidarSesion: " + respuestaSesion);
            }
        } catch (RedCLSServerInaccesibleException rclse1) {
            Log.e("RedCLSConsultingManager", "ERROR, Inaccesible server: 1010", rclse1);
        } catch (RedCLSNoConnectionException | IOException rclse2) {
            Log.e("RedCLSConsultingManager", "ERROR, No Connection: 1004", rclse2);
        }
    }

    /**
     * Fetches the extended ticket for one RTS identifier. The message is built from the identifier
     * and the terminal data, including its terminal and merchant keys, and is then sent to the
     * ticket service URL. Unlike the consultation methods, this one passes a fixed namespace
     * string instead of ServiceEndpoints.getNamespaceUrl().
     */
    public static RedCLSQueryTicketCloudResponse queryTicket(RedCLSQueryTicketCloudData queryTicketData) {
        RedCLSQueryTicketCloudResponse queryTicketResponse;
        try {
            String msgQueryTicket = RedCLSiTPVPCGeneration.msgConsultaBoleta(queryTicketData.getIdRts(), queryTicketData.getTerminalData(), queryTicketData.getTerminalData().terminalKey, queryTicketData.getTerminalData().merchantKey);
            Logger.writeToFile("peticion boleta extendida: " + msgQueryTicket);

            RedCLSiTPVPCConection redCLSiTPVPCConection = new RedCLSiTPVPCConection(ServiceEndpoints.getTicketServiceUrl(), "http://webservices.tpvpc.sermepa.es/", queryTicketData.getTerminalData());
            String xmlQueryTicketResponse = redCLSiTPVPCConection.peticionConsultaBoleta(ServiceEndpoints.getTicketServiceUrl(), msgQueryTicket);
            Logger.writeToFile("xml respuesta boleta extendida: " + xmlQueryTicketResponse);

            queryTicketResponse = new RedCLSQueryTicketCloudResponse(xmlQueryTicketResponse);
            Logger.writeToFile("objeto respuesta boleta extendida: " + queryTicketResponse.toString());

        } catch (RedCLSProcesoErroneoException rcle) {
            // On failure the exception itself is wrapped in the response, so the caller still gets
            // a non-null object that carries the error.
            queryTicketResponse = new RedCLSQueryTicketCloudResponse(rcle);
        }
        Log.i("RedCLSConsultingManager", "peticionConsultaBoletas: petición ha finalizado");
        return queryTicketResponse;
    }

    /**
     * Sends a shift close request as signed JSON and returns true only when sendJson returns 0.
     * Any other code, or a failure to compute the hash, gives false.
     */
    public static boolean cierreTurno(Context context, RedCLSTerminalData redCLSTerminalData) {
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale: eight date
        // digits, a space, then six time digits. The same string goes into both the signature and
        // the body, so the two must agree.
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
        // The signature input is, in order, FUC, terminal, external terminal id (empty when null),
        // timestamp, firmaUnica and merchant key. The merchant key enters only the hash and is
        // never put in the body.
        String datosFirma = redCLSTerminalData.getFuc() + redCLSTerminalData.getTerminal() + (redCLSTerminalData.getIdTerminalE() != null ? redCLSTerminalData.getIdTerminalE() : "") + timeStamp + redCLSTerminalData.getFirmaUnica() + redCLSTerminalData.getMerchantKey();
        try {
            String hashFirma = CifradoUtil.sha256(datosFirma);
            // LinkedHashMap keeps the fields in the map in insertion order.
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("comercio", redCLSTerminalData.getFuc());
            map.put("terminal", redCLSTerminalData.getTerminal());
            // The same null-to-empty rule as in the signature, so the body and the hash use the
            // same value.
            map.put("idTerminal", (redCLSTerminalData.getIdTerminalE() != null ? redCLSTerminalData.getIdTerminalE() : ""));
            map.put("timestamp", timeStamp);
            map.put("firmaUnica", String.valueOf(redCLSTerminalData.getFirmaUnica()));
            map.put("firma", hashFirma);

            JSONObject jsonObject = new JSONObject(map);
            Log.e("peticion Cierre turno", jsonObject.toString());
            Logger.writeToFile("peticion cierre turno: " + jsonObject);

            int resultCode = RedCLSHttpPetition.sendJson(context, ServiceEndpoints.getCloseTurnUrl(), jsonObject.toString());
            return resultCode == 0;
        } catch (RedCLSCifradoException e) {
            return false;
        }
    }


    /**
     * Sends a session close request and wraps the JSON reply in RedCLSCloseSessionResponse. Every
     * path assigns a response. A null reply and a hash failure both produce an error response with
     * code 1008, differing only in the message.
     */
    public static RedCLSCloseSessionResponse cierreSesion(RedCLSTerminalData redCLSTerminalData) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
        RedCLSCloseSessionResponse redCLSCloseSessionResponse = null;
        // This signature is shorter than the shift close one: FUC, terminal, timestamp and
        // merchant key, with no terminal id or firmaUnica.
        String datosFirma = redCLSTerminalData.getFuc() + redCLSTerminalData.getTerminal() + timeStamp + redCLSTerminalData.getMerchantKey();
        try {
            String hashFirma = CifradoUtil.sha256(datosFirma);
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("comercio", redCLSTerminalData.getFuc());
            map.put("terminal", redCLSTerminalData.getTerminal());
            map.put("timestamp", timeStamp);
            map.put("firma", hashFirma);

            JSONObject jsonObject = new JSONObject(map);
            Log.d("peticion Cierre sesion", jsonObject.toString());
            Logger.writeToFile("peticion cierre sesion: " + jsonObject);

            JSONObject responseJson = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getCloseSessionUrl(), jsonObject.toString());
            if (null != responseJson) {
                Log.d("respuesta cierre sesion", responseJson.toString());
                Logger.writeToFile("respuesta cierre sesion: " + responseJson);
                redCLSCloseSessionResponse = new RedCLSCloseSessionResponse(responseJson);
            } else {
                String errorMsg = "ERROR: No se ha podido recuperar el cierre de sesion";
                Logger.writeToFile(errorMsg);
                redCLSCloseSessionResponse = new RedCLSCloseSessionResponse(new RedCLSProcesoErroneoException(errorMsg, 1008));
            }
        } catch (RedCLSCifradoException e) {
            // The stack trace is rendered to a string so it can be written to the log file along
            // with the message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString();
            Logger.writeToFile("cierreSesion : " + e.getLocalizedMessage() + "\n" + sStackTrace);
            redCLSCloseSessionResponse = new RedCLSCloseSessionResponse(new RedCLSProcesoErroneoException("ERROR: No se ha podido recuperar el cierre de sesion por una excepcion", 1008));
        }

        return redCLSCloseSessionResponse;
    }


    /**
     * Queries taps for an operator, optionally limited to a date range, with the PUP parameters
     * nested in the request. The reply becomes a RedCLSQueryTapsResponse whose tap list is
     * non-null on every path here and stays empty unless the server returned taps.
     */
    public static RedCLSQueryTapsResponse queryTaps(RedCLSQueryTapsData data, String versionPUP, String mensajeIniPUP, String mensajePUP) {
        // Two formats are used: the query dates are sent as yyyy-MM-dd HH:mm:ss, while the
        // timestamp uses the compact yyyyMMdd HHmmss form.
        SimpleDateFormat fechaFormatSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US);
        RedCLSQueryTapsResponse respuesta = null;
        try {
            JSONObject json = new JSONObject();
            json.put("comercio",data.getTerminalData().getFuc());
            json.put("terminal",data.getTerminalData().getTerminal());
            json.put("idOperador", data.getOperatorId());
            // Null dates are left out of the body and add an empty string to the signature, so a
            // query without dates still signs consistently.
            if (null != data.getInitDate()){json.put("fechaInicio", fechaFormatSend.format(data.getInitDate()));}
            if (null != data.getFinalDate()){json.put("fechaFin",fechaFormatSend.format(data.getFinalDate()));}
            String timestamp = format.format(new Date()) + "";
            json.put("timestamp",timestamp);
            JSONObject parametrosPUP = new JSONObject();
            parametrosPUP.put("versionPUP",versionPUP);
            parametrosPUP.put("mensajeIniPUP",mensajeIniPUP);
            parametrosPUP.put("mensajePUP",mensajePUP);
            json.put("parametrosPUP",parametrosPUP);
            json.put("firmaUnica",data.getTerminalData().getFirmaUnica());
            // The signature input is, in order, FUC, terminal, operator id, start date, end date,
            // versionPUP, mensajeIniPUP, mensajePUP, timestamp, firmaUnica and merchant key. For
            // example, with both dates null, the operator id is followed directly by versionPUP in
            // the hashed string.
            json.put("firma", CifradoUtil.sha256(data.getTerminalData().getFuc() + data.getTerminalData().getTerminal() + data.getOperatorId() + ((null != data.getInitDate()) ? fechaFormatSend.format(data.getInitDate()) : "") + ((null != data.getFinalDate()) ? fechaFormatSend.format(data.getFinalDate()) : "") + versionPUP + mensajeIniPUP + mensajePUP + timestamp + data.getTerminalData().getFirmaUnica() + data.getTerminalData().merchantKey));


            Log.e("peticion queryTaps", json.toString());
            Logger.writeToFile("peticion queryTaps: " + json.toString());

            JSONObject responseJson = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getTapsUrl(), json.toString());
            if (null == responseJson) {
                // A null reply is reported with code 1004, the no-internet description and an
                // empty list.
                respuesta = new RedCLSQueryTapsResponse(new ArrayList<Tap>(), "1004", "No se detecta conexión a internet");
            } else {
                Log.e("respuesta queryTaps", responseJson.toString());
                Logger.writeToFile("respuesta queryTaps: " + responseJson.toString());

                try {
                    String code = "";
                    // A missing responseCode becomes "Error general", which then falls to the
                    // error branch below.
                    if (responseJson.has("responseCode")) {
                        code = responseJson.getString("responseCode");
                    } else {
                        code = "Error general";
                    }

                    // Taps are parsed only when the code is TPVPC200 and tapsData exists. In this
                    // branch responseDescription is read with getString, so if it is absent a
                    // JSONException is thrown and handled below.
                    if (code.equals("TPVPC200") && responseJson.has("tapsData")) {
                        // Parsear lista de taps
                        JSONArray listaJSONTaps = responseJson.getJSONArray("tapsData");
                        String description = responseJson.getString("responseDescription");
                        if (null != listaJSONTaps) {
                            List<Tap> listaTaps = new ArrayList<>();
                            for (int i = 0; i < listaJSONTaps.length(); i++) {
                                JSONObject jsonTap = listaJSONTaps.getJSONObject(i);
                                // Each array element is parsed into a Tap, in the order the server
                                // sent them.
                                listaTaps.add(new Tap(jsonTap));
                            }
                            respuesta = new RedCLSQueryTapsResponse(listaTaps, code, description);
                        } else {
                            // Jsonarray tiene data null
                            respuesta = new RedCLSQueryTapsResponse(new ArrayList<Tap>(), code, description);
                        }
                    } else {
                        // Default description, used when the error reply carries none.
                        String description = "La respuesta del servidor contiene un error";
                        if (responseJson.has("responseDescription")) {
                            description = responseJson.getString("responseDescription");
                        }
                        respuesta = new RedCLSQueryTapsResponse(new ArrayList<Tap>(), code, description);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply gets the "Error general" code, with the exception message
                    // as the description.
                    respuesta = new RedCLSQueryTapsResponse(new ArrayList<Tap>(), "Error general", e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any other exception ends here with code 1021 and an empty list, including a failed
            // hash or a JSONException while building the request.
            Log.e("Cannot calculate sign", "sha256 no calculated");
            respuesta = new RedCLSQueryTapsResponse(new ArrayList<Tap>(), "1021", "La respuesta del servidor contiene un error");
        }
        // respuesta has been assigned on every path that reaches this line, so toString is called
        // on a real object.
        Logger.writeToFile("respuesta query taps obj: " + respuesta.toString());

        return respuesta;
    }


}
