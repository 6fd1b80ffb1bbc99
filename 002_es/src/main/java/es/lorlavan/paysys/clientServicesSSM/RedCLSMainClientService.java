/*
 * Sends requests to the SSM server over HTTPS and turns the replies into response objects with
 * numeric result codes. sendSSMPetition maps a service id to a path, posts the petition's XML,
 * saves the first Set-Cookie header in LTPreferences and, on HTTP 200, lets the response object
 * read the JSON body. sendACK and sendIDSession use the login-trans URL instead. In those two
 * methods the reply's "mensaje" field holds a second JSON document that Gson parses again. Each
 * method sets the static RedCLSMerchantConfigurationManager.context before sending. Errors map to
 * 1010 (server unreachable), 1004 (no connection) or 41 (HTTP status other than 200);
 * sendSSMPetition also uses 1008 when reading the reply fails.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;
import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSMainClientService {
	static final int INIT_LIBRARY = 0;
	
	static final int REGISTER_LIBRARY = 1;

	static final int LOGIN = 2;

	static final int CHANGE_PASS = 3;
	
	static final int SEND_LOG = 4;

	/**
	 * Fills responseData in place and returns nothing; callers read the code, description and
	 * parsed fields from it afterwards.
	 */
	static void sendSSMPetition(RedCLSGenericLibraryData petitionData,
			RedCLSGenericLibraryResponse responseData, int idService) {

		HttpsURLConnection httpsUrlConnection = null;
		Context context = petitionData.getContext();
		// The context is stored in the shared static before any request is sent.
		RedCLSMerchantConfigurationManager.context = context;
		LTPreferences ltPreference = LTPreferences.getInstance(context);
		String service = null;
		String urlService = null;
		// An idService outside 0..4 matches no case, so service and urlService stay null. The
		// second switch then sends nothing, the connection stays null, and the method reports
		// 1010. For example, idService 7 ends in the else branch below.
		switch (idService) {
		case INIT_LIBRARY:
			service = "init";
			urlService = "/" + service;
			break;
		case REGISTER_LIBRARY:
			service = "registro";
			urlService = "/" + service;
			break;
		case LOGIN:
			service = "login";
			urlService = "/" + service;
			// Only LOGIN resets the saved login-trans state, and it does so before the request,
			// whatever the outcome.
			ltPreference.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
			break;
		case CHANGE_PASS:
			service = "cambiopwd";
			urlService = "/" + service;
			break;
		case SEND_LOG:
			service = "logTer";
			urlService = "/" + service;
			break;
		}
		try {
			switch (idService) {
			case INIT_LIBRARY:
				// Every service sends the XML from generateXML with the same arguments; the cases
				// differ only in the path and name chosen above.
				httpsUrlConnection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), urlService, service,
						petitionData.generateXML(), null);
				break;
			case REGISTER_LIBRARY:
				httpsUrlConnection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), urlService, service,
						petitionData.generateXML(), null);
				break;
			case LOGIN:
			case CHANGE_PASS:
				httpsUrlConnection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), urlService, service,
						petitionData.generateXML(), null);
				break;
			case SEND_LOG:
				httpsUrlConnection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSM(), urlService, service,
						petitionData.generateXML(), null);
				break;
			}
		} catch (RedCLSServerInaccesibleException e1) {
			responseData.setCode(1010);
			responseData.setDesc("ERROR: Inaccesible server");
			return;
		} catch (RedCLSNoConnectionException e1) {
			responseData.setCode(1004);
			responseData.setDesc("ERROR: No Connection");
			return;
		}

		String jsession = null;
		// Aqui tengo que recuperar la cabera de respuesta y obtener la información de jesson con la identificación
		try {
            if(httpsUrlConnection != null){
                // Header indexes run from 0 up to the size of the header map. A null key is
                // skipped, and only the first Set-Cookie value found is kept and saved.
                for (int i = 0; i < httpsUrlConnection.getHeaderFields().size(); i++) {
                    String key = httpsUrlConnection.getHeaderFieldKey(i);
                    String value = httpsUrlConnection.getHeaderField(i);
                    if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                        jsession = value;
                        ltPreference.saveSession(jsession);
                        break;
                    }
                }
                ResponseData respuestaPeticion = new ResponseData();
                // The body is parsed into JSON, and the ResponseData passed in is filled along the
                // way.
                JSONObject jsonObject = RedCLSJSONParser.proccessResponseFromHttpURLConnection(httpsUrlConnection, respuestaPeticion);
                es.lorlavan.paysys.Utils.Log.d("respuesta paysys", jsonObject + ".");
                Logger.writeToFile("respuesta paysys: " + jsonObject + ".");
                // The status is read after the body has been parsed. A status other than 200 gives
                // code 41, with the status number in the description.
                int httpResponse = httpsUrlConnection.getResponseCode();
                if (httpResponse == 200) {
                    responseData.getDataFromJson(jsonObject);
                    if(idService == LOGIN){
                        // jsession is attached only for LOGIN and only when the response is a
                        // RedCLSLoginSsmResponse. It stays null if no Set-Cookie header came back.
                        if(responseData instanceof RedCLSLoginSsmResponse ) ((RedCLSLoginSsmResponse) responseData).setJsession(jsession);
                    }
                } else {
                    responseData.setCode(41);
                    responseData.setDesc("ERROR: HTTP Error CODE:" + httpResponse);
                }
                return;
            }else{
                responseData.setCode(1010);
                responseData.setDesc("ERROR: Inaccesible server");
            }
		} catch ( IOException | NullPointerException e) {
            es.lorlavan.paysys.Utils.Log.d("NullPointerException","imposible recuperar cabecera de sesion");
            responseData.setCode(1008);
            responseData.setDesc("Se ha producido un error al acceder a la aplicación. Intentelo de nuevo mas tarde ");
        }
	}

	/**
	 * Returns a new logintransparente ResponseData instead of filling one, and uses the same 1010,
	 * 1004 and 41 codes as sendSSMPetition.
	 */
	static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData sendACK(Context context, RedCLSLoginTransPetAckData data) {
        RedCLSMerchantConfigurationManager.context = context;
		HttpsURLConnection connection;

		String service = "/ackClaves";
		LTPreferences ltPreference = LTPreferences.getInstance(context);
		es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData respuestaDTO = new es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData();
		// The cipher stored in preferences is handed to the petition, which builds the request
		// body from it.
		String cipher = ltPreference.getCipher();
		String peticion = data.getPetition(cipher);
        es.lorlavan.paysys.Utils.Log.d("peticion ack",peticion+"");
        Logger.writeToFile("Petición ACK");
		try {
			connection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
					service, "datoEntrada", peticion, null);
		} catch (RedCLSServerInaccesibleException e) {
            Logger.writeToFile("Respuesta ACK errónea: 1010");
			respuestaDTO.setCode(1010);
			respuestaDTO.setDesc("ERROR: Inaccesible server");
			return respuestaDTO;
		} catch (RedCLSNoConnectionException e) {
            Logger.writeToFile("Respuesta ACK errónea: 1004");
            respuestaDTO.setCode(1004);
			respuestaDTO.setDesc("ERROR: No Connection");
			return respuestaDTO;
		}
		ResponseData httpResp = new ResponseData();
		JSONObject jsonObject = RedCLSJSONParser.proccessResponseFromHttpURLConnection(connection, httpResp);
		es.lorlavan.paysys.Utils.Log.d("response ack",jsonObject.toString());

		// On 200 the body is read as a PetitionData, and its mensaje string is parsed again as the
		// final ResponseData, replacing the default object.
		if (httpResp.getRespuestaHttp() == 200) {
			Gson gson = new Gson();
			PetitionData petitionData = gson.fromJson(jsonObject.toString(), PetitionData.class);
			respuestaDTO = gson.fromJson(petitionData.getMensaje(), es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
            Logger.writeToFile("Respuesta ACK correcta");
		} else {
			respuestaDTO.setCode(41);
			respuestaDTO.setDesc("ERROR: HTTP Error CODE:" + httpResp.getRespuestaHttp());
		}

		return respuestaDTO;
	}

	/**
	 * Opens a session with an empty service name and body, and returns a SessionResponse with a
	 * code, an id and the raw Set-Cookie header.
	 */
	static SessionResponse sendIDSession(Context context) {
        RedCLSMerchantConfigurationManager.context = context;
		HttpsURLConnection connection;

		String service = "/iniciarSesion";
		SessionResponse respuestaSesion;
		String headerSession="";
		try {
			connection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
					service, "", "", null);
			// The header is read as soon as the connection returns; on either send failure
			// headerSession is still the empty string.
			headerSession = getSessionFromHttpsUrlConnection(connection);
            // The session cookie is not written to the log file
            Logger.writeToFile("Peticion sendSesion");

        } catch (RedCLSServerInaccesibleException e) {
			respuestaSesion = new SessionResponse(1010, null, headerSession);
			return respuestaSesion;
		} catch (RedCLSNoConnectionException e) {
			respuestaSesion = new SessionResponse(1004, null, headerSession);
			return respuestaSesion;
		}

		ResponseData httpResp = new ResponseData();

		JSONObject jsonObject = RedCLSJSONParser.proccessResponseFromHttpURLConnection(connection, httpResp);
		es.lorlavan.paysys.Utils.Log.d("respuesta sesion",jsonObject.toString());
        Logger.writeToFile("respuesta sesion: "+jsonObject.toString());

        if (httpResp.getRespuestaHttp() == 200) {
			Gson gson = new Gson();
			PetitionData petitionData = gson.fromJson(jsonObject.toString(), PetitionData.class);
            String mensaje = petitionData.getMensaje();
            SessionResponse aux;
            try {
                JSONObject jsonObject2 = new JSONObject(mensaje);
                // When mensaje carries "idSesion", Gson builds the SessionResponse directly and
                // the header is attached. Otherwise the id is derived from the cookie and the code
                // is taken from mensaje parsed as a ResponseData.
                if(jsonObject2.has("idSesion")){
                    aux = gson.fromJson(petitionData.getMensaje(), SessionResponse.class);
                    aux.setHeaderSession(headerSession);
                }else{
                    headerSession  =getSessionFromHttpsUrlConnection(connection);
                    assert headerSession != null;
                    // Takes the text after the first '=', strips leading zeros but always keeps
                    // one character, then cuts at the first ':'. For "X=000123:abc" this gives
                    // "123". With no cookie, '=' or ':' the id is null.
                    String cookie = getIdFromSession(headerSession);
                    es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData data = gson.fromJson(petitionData.getMensaje(), es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
                    aux = new SessionResponse(data.getCode(),cookie,headerSession);
                }
            }catch (JSONException e){
                headerSession  =getSessionFromHttpsUrlConnection(connection);
                assert headerSession != null;
                String cookie = getIdFromSession(headerSession);
                es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData data = gson.fromJson(petitionData.getMensaje(), es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
                aux = new SessionResponse(data.getCode(),cookie,headerSession);
            }
            return aux;
		} else {
			// A status other than 200 gives code 41 with a null id, keeping whatever header was
			// read.
			respuestaSesion = new SessionResponse(41, null, headerSession);
		}

		return respuestaSesion;
	}

    /**
     * Returns the value of the first header whose key equals Set-Cookie, ignoring case, or null
     * when there is none.
     */
    private static String getSessionFromHttpsUrlConnection(HttpsURLConnection httpsUrlConnection) {
        String headerSession = null;
        for (int i = 0; i < httpsUrlConnection.getHeaderFields().size(); i++) {
            String key = httpsUrlConnection.getHeaderFieldKey(i);
            String value = httpsUrlConnection.getHeaderField(i);
            if (key != null && key.equalsIgnoreCase("Set-Cookie")) {
                headerSession = value;
                break;
            }
        }
        return headerSession;
    }

    /**
     * Returns the session id taken from the cookie value, or null when it cannot be found.
     */
    private static String getIdFromSession(String headerSession) {
        if (headerSession == null) return null;
        // Only the segment between the first and second '=' is used. "a=b=c:d" gives "b", which
        // has no ':', so the result is null.
        String[] parts = headerSession.split("=");
        if (parts.length < 2) return null;
        String cookie = parts[1].replaceFirst("^0+(?!$)", "");
        int end = cookie.indexOf(":");
        return end < 0 ? null : cookie.substring(0, end);
    }
}
