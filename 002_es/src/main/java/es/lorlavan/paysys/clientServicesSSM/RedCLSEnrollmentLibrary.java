/*
 * Enrols a device with a remote service and logs it in, through static methods that share state: a
 * context kept in the merchant configuration manager, and the error code and message left by the
 * last enrollment. Login and password change build their request first. When its parameters are
 * not valid, they run enrollment and retry once. Enrollment is an initialization petition followed
 * by a register petition built from the initialization reply. The transparent-login methods post a
 * JSON petition under the field name datoEntrada to different path suffixes, and they map
 * connection failures to codes 1010 and 1004 and any status other than 200 to code 41. Device
 * activation decrypts its reply with keys derived from the activation code, stores the returned
 * keys and terminal id, then sends an encrypted acknowledgement.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSPerfilResponse;
import es.lorlavan.paysys.Operative.Managers.RedCLSQueryManager;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSEnrollmentLibrary {
	private static final String TAG = "RedCLSEnrollmentLibrary";

    /**
     * Set to true by the demo login; nothing in this class sets it back to false.
     */
    public static boolean isLoginDemo = false;

	/**
	 * Reset to 0 at the start of each enrollment and set when an enrollment step fails.
	 */
	private static Integer errorCode = 0;
	/**
	 * Description paired with errorCode; both are static, so the login and password-change paths
	 * read whatever the most recent enrollment left here.
	 */
	private static String errorMessage = "";	
	
	//Enrolamiento de la librería
	private static void enrollmentLibrary(final String user, final String password) {		
		
		// Both fields are cleared first so that a failure from an earlier enrollment is not
		// reported for this one; callers test errorCode != 0 right after this method returns.
		errorCode = 0;
		errorMessage = "";
		Log.i(TAG,"<-- START INITIALIZATION  --> ");
	
		// Reads the shared static context, which loginWithSSM and changePassWithSSM assign just
		// before calling this method.
		RedCLSInitializationLibraryData initData = new RedCLSInitializationLibraryData(RedCLSMerchantConfigurationManager.context, user, true);		
		// Initialitation Petition....
		RedCLSInitializationLibraryResponse initResponse = sendInitialitationPetition(initData);
		Log.i(TAG,"<-- END INITIALIZATION --> ");
		Log.i(TAG,"<-- START REGISTER -->");
		
		//Register Petition...
		if (initResponse.getCode().intValue() == 0) {
			// Si el codigo vale 0, todo ha ido bien.						 		
			RedCLSRegisterLibraryData regData = new RedCLSRegisterLibraryData(RedCLSMerchantConfigurationManager.context, initResponse.getUsuarioIdDb(), password, initResponse.getTerminalIdDb(), initResponse.getApplicationIdDb(), initResponse.getActivationCode());		
			// The register data built just above combines the user, terminal and application ids
			// and the activation code from the initialization reply with the password; petition
			// type 1 selects the register call.
			RedCLSRegisterLibraryResponse regResponse = sendRegisterPetition(regData);				
			Log.i(TAG,regResponse.inString());
			// Check if the request of registration has gone well...
			if (regResponse.getCode().intValue() == 0) {
				//the registration has been correct...
				//Save the data of the user. (app id and control digit...)
				if (!RedCLSUserInfoManager.saveInfo(RedCLSMerchantConfigurationManager.context,user, initResponse, regData.getControlDigit()))
					Log.e(TAG, "Problem saving the user info data");
			} else {
				// Register failed: its code and description become the enrollment error, so a
				// later login reports them instead of the generic code 41.
				Log.i(TAG,"The initialization of the library not be correct:." + regResponse.getCode());
				
				//guardamos el error de enrollment para mostrarlo...
				errorCode = regResponse.getCode();
				errorMessage = regResponse.getDesc();
			}
		} else {
			// Initialization failed, so the register step is skipped and the initialization
			// reply's code and description are kept as the enrollment error.
			Log.i(TAG,"The initialization of the library not be correct.");
			
			//guardamos el error de enrollment para mostrarlo...
			errorCode = initResponse.getCode();
			errorMessage = initResponse.getDesc();
		}
		Log.i(TAG,"<-- END REGISTER -->");
	}
	
	
	// This method send the the initialitation petition.
	private static RedCLSInitializationLibraryResponse sendInitialitationPetition(RedCLSInitializationLibraryData initData) {		
		// The reply is filled in place by sendSSMPetition; the third argument selects the petition
		// kind (0 here, 1 for register, 2 for login, 3 for password change).
		RedCLSInitializationLibraryResponse initResponse = new RedCLSInitializationLibraryResponse();		
		//Send initialitation Petition...		
		RedCLSMainClientService.sendSSMPetition(initData, initResponse, 0);		
		return initResponse;
	}	

	// This method send the register petition.
	private static RedCLSRegisterLibraryResponse sendRegisterPetition(RedCLSRegisterLibraryData initData) {		
		// Same pattern as initialization, but with petition type 1; the returned object is the one
		// the shared sender filled.
		RedCLSRegisterLibraryResponse regResponse = new RedCLSRegisterLibraryResponse();		
		//Send register Petition...		
		RedCLSMainClientService.sendSSMPetition(initData, regResponse, 1);		
		return regResponse;
	}	
	
	// This method send the login petition
	//recurse a true si se llama despues de haber hecho enrolamiento de la librería
	private static RedCLSLoginSsmResponse loginWithSSM(RedCLSLoginData loginData, boolean recurse) {
        LTPreferences ltPrefs = LTPreferences.getInstance(loginData.getContext());
        // Every classic login first marks transparent login as not available, whatever state an
        // earlier flow left.
        ltPrefs.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
		
		//Clean the data of preferences about last login done....
		// borramos las preferencias del usuario anterior si ha cambiado...
		RedCLSMerchantConfigurationManager.secureUpdateUserPrefs(RedCLSMerchantConfigurationManager.context, loginData.getUser());
        // The user is stored under key "un" so that disableLoginTrans can later find whose
        // preferences to remove.
        ltPrefs.saveStringItemToPrefs("un", loginData.getUser());

		//Datos
		RedCLSLoginSsmData ssmData = new RedCLSLoginSsmData(loginData, recurse);
		
		//Petitions...
		Log.i(TAG,"<-- START LOGIN : -->");		
		Logger.writeToFile("Petición loginWithSSM usuario: "+loginData.getUser());
		// The reply is created before any petition is sent, so the failure branches below can set
		// its code and description even when nothing went over the network.
		RedCLSLoginSsmResponse ssmResponse = new RedCLSLoginSsmResponse(ssmData.getPwd(), loginData.getContext(), loginData.getUser());

		// Valid parameters mean the device is already enrolled, so the login petition (type 2) is
		// sent directly.
		if(ssmData.isParametersValid()) {
			RedCLSMainClientService.sendSSMPetition(ssmData, ssmResponse, 2);
			Log.i(TAG, ssmResponse.getStringRepresentation());
		} else {
			//si no es recurse se llama al enrolamiento y se intenta de nuevo el login
			if(!recurse){
				// enrollmentLibrary reads the shared static context, so it must be set to the
				// caller's context before enrolling.
				RedCLSMerchantConfigurationManager.context = loginData.getContext(); 
				enrollmentLibrary(loginData.getUser(), loginData.getPass());

				// Second and last attempt: with recurse true, invalid parameters now fall into the
				// error branches instead of enrolling again, which bounds the recursion to one
				// level.
				return loginWithSSM(loginData, true);
			}
			else if(ssmResponse.getCode() != null && 
			(ssmResponse.getCode().intValue() == 1004 || ssmResponse.getCode().intValue() == 1010)){
				//si hay problemas al conectar con el servidor se devuelve el error
				return ssmResponse;
			}
			else{
				//si el enrolamiento ha fallado y no se puede realizar e login manejar el error...
				if(errorCode != 0){
					
					// Enrollment failed, so its stored code and message replace the login's. For
					// example, if the register step answered code 5, the login result carries code
					// 5.
					ssmResponse.setCode(errorCode);
					ssmResponse.setDesc(errorMessage);
				}
				else{
					// Code 41 covers the case where enrollment reported no error but the login
					// parameters are still not valid.
					ssmResponse.setCode(41);
					ssmResponse.setDesc("Login can't be done because user isn't enrollment before it and the enrollment failed.");
					
					Log.e(TAG, "Login can't be done because user isn't enrollment before it and the enrollment failed.");
				}
			}
		}
		
		Log.i(TAG,"<-- END LOGIN: Code:" + ssmResponse.getCode() + " -->");
		Logger.writeToFile("Respuesta loginWithSSM: "+ssmResponse.getCode()+"- "+ssmResponse.getDesc());
		// Offline settings are refreshed only after a successful login; only the first terminal of
		// the first merchant is used for the terminal-settings request.
		if(ssmResponse.getCode().intValue() == 0){		
			RedCLSTerminalData terData = ssmResponse.getMerchantList().get(0).getTerminalList().get(0);			
			// Environments 5 and 7 skip the terminal-settings request, so stored offline data is
			// neither updated nor cleared for them.
			if ((RedCLSConfigurationLibrary.getiEntorno()!=5) && (RedCLSConfigurationLibrary.getiEntorno()!=7)) {
				RedCLSPerfilResponse resPerfil = RedCLSMerchantConfigurationManager.peticionTerminalSettings(terData);
				// When the profile allows offline operation, every offline limit and list is
				// stored; otherwise all stored offline data is cleared so stale limits are not
				// reused.
				if (resPerfil.permiteOff()) {
                    ltPrefs.saveOE(resPerfil.permiteOff());
                    ltPrefs.saveOi(resPerfil.getLimImpOff());
                    ltPrefs.saveOno(resPerfil.getLimOpOff());
                    ltPrefs.saveOti(resPerfil.getMaxTotalImporte());
                    ltPrefs.saveOtno(resPerfil.getMaxTotalOpOff());
                    ltPrefs.saveOinit(resPerfil.canInitOffline());
                    ltPrefs.saveListaAid(resPerfil.getListaAID());
                    ltPrefs.savePaisesAid(resPerfil.getPaises());
                    ltPrefs.saveCiersIdRTS(resPerfil.getCiersIdRTS());
                    ltPrefs.saveOnt(resPerfil.getNotificationType());

				} else {
					ltPrefs.clearOfflineData();
				}
			}
		}

		return ssmResponse;
	}
	
	//recurse a false si es el primer intento de loguear para ese usuario,
	//tras el enrolamiento se envia true para diferenciarlo del primer intento
	public static RedCLSLoginSsmResponse loginWithSSM(RedCLSLoginData loginData) {
		// Public entry point: starts with recurse false so that one enrollment and retry is
		// allowed.
		return loginWithSSM(loginData, false);
	}
	
	/**
	 * Builds a fixed successful reply without contacting the server: code 0, 102 days to expiry,
	 * user type 2 and one merchant with one terminal.
	 */
	public static RedCLSLoginSsmResponse loginWithSSMDemo() {
		Log.i(TAG,"<-- START LOGIN DEMO-->");
		
		//Cargar respuesta demo en preferencias
		isLoginDemo = true;
		// Password, context and user are all null in the demo reply.
		RedCLSLoginSsmResponse ssmResponse = new RedCLSLoginSsmResponse(null, null, null);
		ssmResponse.setCode(0);

		ssmResponse.setDaysExpire(102);
		ssmResponse.setDesc("DEMO LOGIN OK");
		ssmResponse.setUserType(2);
		ArrayList<RedCLSMerchantData> merchantDataList = new ArrayList<RedCLSMerchantData>();
		List<String> operations = new ArrayList<String>();
		List<RedCLSTerminalData> terminals = new ArrayList<RedCLSTerminalData>();
		// Literal demo terminal values, passed to the constructor exactly as written.
		RedCLSTerminalData terminalData = new RedCLSTerminalData(
				"033333337",
				"43",
				null,
				"SsQKXOVGeK4\\/9VHwyrztwBxX+9yqEW2ytld9PqmY84PDUACGKBM9S66AgfakFoEV",
				978,
				"88",
				"3",
				null,
				Arrays.asList("100101","100201"),
				"125478",
				"3",
				"343",
				"COMERCIO DEMO",
				2,
				"2100",
				null,
				"EUR",
				null,
				null,
				null,
				null);
		terminals.add(terminalData);
		RedCLSMerchantData merchantData = new RedCLSMerchantData("033333337",
				Arrays.asList("100101","100301","100201"),
				terminals,
				false);
		merchantDataList.add(merchantData);
		ssmResponse.setMerchantList(merchantDataList);
		
		// The code was set to 0 above, so this branch is always taken here.
		if(ssmResponse.getCode().intValue() == 0){
			RedCLSTerminalData terData = ssmResponse.getMerchantList().get(0).getTerminalList().get(0);
			// Uses the shared static context, which is whatever the most recent call assigned.
			LTPreferences ltPrefs = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);
			RedCLSPerfilResponse resPerfil = RedCLSMerchantConfigurationManager.peticionTerminalSettings(terData);
			// Unlike the real login, this path has no environment check and no clearOfflineData
			// when offline is not allowed.
			if (resPerfil.permiteOff()) {
	            ltPrefs.saveOE(resPerfil.permiteOff());
	            ltPrefs.saveOi(resPerfil.getLimImpOff());
	            ltPrefs.saveOno(resPerfil.getLimOpOff());
	            ltPrefs.saveOti(resPerfil.getMaxTotalImporte());
	            ltPrefs.saveOtno(resPerfil.getMaxTotalOpOff());
	            ltPrefs.saveOinit(resPerfil.canInitOffline());
	            ltPrefs.saveListaAid(resPerfil.getListaAID());
	            ltPrefs.savePaisesAid(resPerfil.getPaises());
	            ltPrefs.saveCiersIdRTS(resPerfil.getCiersIdRTS());
	            ltPrefs.saveOnt(resPerfil.getNotificationType());

			}
		}

		return ssmResponse;
	}
		
	// This method send the change pass petition
	private static RedCLSChangePassSsmResponse changePassWithSSM(RedCLSChangePassData chaPassData, boolean recurse) {
		//Petitions...
		Log.i(TAG, "<-- START CHANGE PASS -->");
		RedCLSChangePassSsmResponse passSsmResponse = new RedCLSChangePassSsmResponse();
		// The second constructor argument is true on both the first attempt and the retry.
		RedCLSChangePassSsmData cPassSsmData = new RedCLSChangePassSsmData(chaPassData, true);
				
		if(cPassSsmData.isParametersValid()) {
			// Petition type 3 selects the password change.
			RedCLSMainClientService.sendSSMPetition(cPassSsmData, passSsmResponse, 3);			
			Log.d(TAG,passSsmResponse.inString());
		} else {				
			//si no es recurse se llama al enrolamiento y se intenta de nuevo el cambio de contraseña
			if(!recurse){
				RedCLSMerchantConfigurationManager.context = chaPassData.getContext();
				// Enrollment uses the old password, because the new one is not yet registered.
				enrollmentLibrary(chaPassData.getUser(), chaPassData.getOldPass());
				
				// Retries only if errorCode is 0, that is if this enrollment succeeded.
				if(errorCode == 0){
					// Single retry after a successful enrollment; recurse true stops further
					// enrollment.
					return changePassWithSSM(chaPassData, true);
				}
				else{					
					// If enrollment fails on the first attempt, the fixed code 78 is returned
					// rather than the enrollment's own error.
					passSsmResponse.setCode(78);
					passSsmResponse.setDesc("ChangePass can't be done.");						
				}
			}else{
				// -1 stands for "reply has no code". Together with 1004 and 1010, it makes the
				// reply go back unchanged.
				int err = -1;
				if(passSsmResponse.getCode() != null)
					err = passSsmResponse.getCode().intValue();
				if(err == -1 || err == 1004 || err == 1010){
					//sin código o con problemas al conectar con el servidor se devuelve la respuesta tal cual
					return passSsmResponse;
				}
				else{
					//si el enrolamiento ha fallado y no se puede realizar e login manejar el error...
					if(errorCode != 0){
						
						// Enrollment failed earlier, so its stored code and message replace the
						// reply's.
						passSsmResponse.setCode(errorCode);
						passSsmResponse.setDesc(errorMessage);
					}
					else{
						passSsmResponse.setCode(41);
						passSsmResponse.setDesc("Login can't be done because user isn't enrollment before it and the enrollment failed.");
						
						Log.w(TAG, "Login can't be done because user isn't enrollment before it and the enrollment failed.");
					}
				}
				// Logged on every second-attempt failure that was not returned early above.
				Log.w(TAG, "ChangePass can't be done because user isn't enrollment before it and the new enrollment failed.");
			}
		}
		Log.i(TAG, "<-- END CHANGE PASS -->");
		
		return passSsmResponse;
	}
	
	//recurse a false si es el primer intento para ese usuario,
	//tras el enrolamiento se envia true para diferenciarlo del primer intento
	public static RedCLSChangePassSsmResponse changePassWithSSM(RedCLSChangePassData chaPassData) {		
		return changePassWithSSM(chaPassData, false);
	}

	/**
	 * Inicia la solicitud de acceso al Login Transparente
	 */
	public static RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoSSM(Context context,
																			 RedCLSLoginTransSolicitudAccesoData data) {
		RedCLSLoginTransSolicitudAccesoResponse ssmResponse = new RedCLSLoginTransSolicitudAccesoResponse();
		// The shared context is set before the petition so that other helpers relying on the
		// static context see this caller's context.
		RedCLSMerchantConfigurationManager.context = context;

        HttpsURLConnection urlConnection = null;
        String url = RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans();
        String urlSufix = "/solicitudLogin";
        String name = "datoEntrada";
        String petition = data.getPetition();
		Log.d("Peticion solicitud acceso",petition);
        Logger.writeToFile("Peticion solicitud acceso");
        try {
            // This request carries no session header (null); connection failures become code 1010
            // (server not reachable) or 1004 (no connection).
            urlConnection = RedCLSHttpPetition.sendHttps(context, url, urlSufix, name, petition, null);
        } catch (RedCLSServerInaccesibleException e) {
            ssmResponse.setCode(1010);
            ssmResponse.setDesc("ERROR: Inaccesible server");
            return ssmResponse;
        } catch (RedCLSNoConnectionException e) {
            ssmResponse.setCode(1004);
            ssmResponse.setDesc("ERROR: No Connection");
            return ssmResponse;
        }

        // Receives the HTTP status from the parser; this ResponseData is a different type from the
        // one addTerminal returns.
        ResponseData ssmHttpResponse = new ResponseData();

        // Get the data from the response...
        JSONObject jsonSSMResponse = RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,
                ssmHttpResponse);

        LTPreferences ltPrefs = LTPreferences.getInstance(context);

        // Only status 200 is parsed; the body is an envelope whose mensaje field holds a second
        // JSON string, the actual reply.
        if (ssmHttpResponse.getRespuestaHttp() == 200) {
			Log.d("respuesta solicitud acceso", jsonSSMResponse.toString() + "");
			Logger.writeToFile("respuesta solicitud acceso: "+jsonSSMResponse.toString());
			Gson gson = new Gson();
			PetitionData plist = gson.fromJson(jsonSSMResponse.toString(), PetitionData.class);

			String d = plist.getMensaje();
			// The whole response object is replaced by the parsed message, so the fields set
			// earlier are discarded.
			ssmResponse = gson.fromJson(d, RedCLSLoginTransSolicitudAccesoResponse.class);
            // Transparent-login state moves to SOLICITUD_ENVIADA only for code 0; any other code
            // leaves it NO_DISPONIBLE.
            ltPrefs.saveLTState(ssmResponse.getCode() == 0 ?
                    LoginTransState.SOLICITUD_ENVIADA.ordinal() : LoginTransState.NO_DISPONIBLE.ordinal());
		} else{
			// Any status other than 200 is reported as code 41 with the status in the description,
			// and the state is reset to NO_DISPONIBLE.
			ssmResponse.setCode(41);
			ssmResponse.setDesc("ERROR: HTTP Error CODE:" + ssmHttpResponse.getRespuestaHttp());
            ltPrefs.saveLTState(LoginTransState.NO_DISPONIBLE.ordinal());
		}
		return ssmResponse;
	}
	
	/**
	 * Activa el dispositivo actual
	 */
	static RedCLSLoginTransDeviceActivationResponse peticionDeviceActivation(Context context,
																			 final RedCLSLoginTransDeviceActivationData request, ListenerLoginTrans listener){
        LTPreferences ltPrefs = LTPreferences.getInstance(context);
		RedCLSLoginTransDeviceActivationResponse response = new RedCLSLoginTransDeviceActivationResponse();
		
		RedCLSMerchantConfigurationManager.context = context;
		HttpsURLConnection urlConnection = null;
		String url = RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans();
		String urlSufix = "/activacionTerminal";
		String name = "datoEntrada";
		String petition;
		try {
			// Building the petition throws IllegalStateException when its signature cannot be
			// produced; this is reported as code 41 before anything is sent.
			petition = request.getPetition();
		} catch (IllegalStateException e) {
			response.setCode(41);
			response.setDesc("ERROR generando firma");
			return response;
		}
		Log.d("Peticion activacion terminal",petition);
		try {
			// No session header is sent for activation.
			urlConnection = RedCLSHttpPetition.sendHttps(context, url, urlSufix, name, petition, null);
		} catch (RedCLSServerInaccesibleException e) {
				response.setCode(1010);
				response.setDesc("ERROR: Inaccesible server");
				return response;
		} catch (RedCLSNoConnectionException e) {
				response.setCode(1004);
				response.setDesc("ERROR: No Connection");
				return response;
		}

		ResponseData ssmHttpResponse = new ResponseData();

		// Get the data from the response...
		JSONObject jsonSSMResponse = RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,
				ssmHttpResponse);

		if (ssmHttpResponse.getRespuestaHttp() == 200) {
			Log.d("respuesta activacion terminal", jsonSSMResponse.toString() + "");
			Logger.writeToFile("respuesta activacion terminal: "+jsonSSMResponse.toString());

			Gson gson = new Gson();
			PetitionData plist = gson.fromJson(jsonSSMResponse.toString(), PetitionData.class);
			String d = plist.getMensaje();
            try {
                // The decryption keys come from the activation code: its SHA-256 hash, plus a
                // derivation key generated from it. The same hash is reused below to encrypt the
                // acknowledgement.
                String clave = CifradoUtil.sha256(RedCLSMerchantConfigurationManager.getActivationCode());
                String claveDerivacionDef = CifradoUtil.generaClaveDerivacion(RedCLSMerchantConfigurationManager.getActivationCode());
                d = CifradoUtil.decryptMobileMessage(d, claveDerivacionDef, clave);
                // A null result means decryption failed, which is reported as code 41 without
                // saving anything.
                if (d != null) {
                    // el mensaje descifrado contiene las claves, no se registra su contenido
                    Log.d("respuesta activacion descifrada", "OK");
                    // The decrypted text holds the keys and terminal id, so only the parsed object
                    // is logged, never the raw text.
                    response = gson.fromJson(d, RedCLSLoginTransDeviceActivationResponse.class);
                    Log.d("RedCLSLoginTransDeviceActivationResponse", response.toString());

                    //guardar las claves y el id de terminal
                    saveDataAtKeystore(context, response);

                    //confirmar la activación al servicio
                    String encriptado = CifradoUtil.encryptMobileMessage("OK", response.getClaveCifra(), clave);
                    if (encriptado == null) {
                        response.setCode(41);
                        response.setDesc("ERROR cifrando mensaje de activación");
                        return response;
                    }
                    RedCLSLoginTransPetAckData request2 = new RedCLSLoginTransPetAckData();
                    request2.setCodCifrado(encriptado);
                    // The request id is taken from the stored CS value and set only when that
                    // value is numeric; otherwise it is left unset on the acknowledgement.
                    String csString = ltPrefs.getCS();
                    request2.setIdTerm(response.getIdTerm());
                    if(RedCLSiTPVPCUtils.isNumeric(csString)){
                        int cs = Integer.parseInt(csString);
                        request2.setIdSolicitud(cs);
                    }

                    // Current time in milliseconds, stamped on the acknowledgement.
                    request2.setTimestamp(System.currentTimeMillis());

                    // The acknowledgement's outcome reaches the caller through the listener; the
                    // returned value is the decrypted activation reply.
                    LoginTransTasks.sendACK(RedCLSMerchantConfigurationManager.context, request2, listener);
                } else {
                    response.setCode(41);
                    response.setDesc("Error activando dispositivo. Revise la configuración de su app");
                }

            } catch (Exception e) {

                Log.e("error descifrando", "No se ha podido descifrar el mensaje", e);
                response.setCode(41);
                response.setDesc("Error activando dispositivo.");
            }
        }else {
			// The login-transparent state is left unchanged here.
			response.setCode(41);
			response.setDesc("ERROR: HTTP Error CODE:" + ssmHttpResponse.getRespuestaHttp());
            //no se pone estado no disponible porque en peticion anterior ha ido bien.
		}
		return response;
	}

	/**
	 * Envía el código introducido por el usuario y devuelve texto que será firmado para enviarlo al servicio de login
	 * @return el texto que se tiene que firmar
	 */
	static RedCLSLoginTransLoginEncriptedResponse sendLogin(Context context, RedCLSLoginTransLoginData loginData, String imei,
															ListenerLoginTrans listener) {
        LTPreferences ltPrefs = LTPreferences.getInstance(context);
		RedCLSMerchantConfigurationManager.context = context;
        HttpsURLConnection urlConnection = null;
        String urlSufix = "/login";
		RedCLSLoginTransLoginEncriptedResponse response = new RedCLSLoginTransLoginEncriptedResponse();

        // The petition is built with the key stored in preferences, and it is sent with the stored
        // session header.
        String petition = loginData.getPetition(ltPrefs.getCipher());
        // Send HTTP Peticion...
        try {
            urlConnection = RedCLSHttpPetition.sendHttps(context, RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(),
                    urlSufix,
					"datoEntrada", petition,
                    ltPrefs.getSesionHeader());
        } catch (RedCLSServerInaccesibleException e) {
				response.setCode(1010);
				response.setDesc("ERROR: Inaccesible server");
				return response;
		} catch (RedCLSNoConnectionException e) {
				response.setCode(1004);
				response.setDesc("ERROR: No Connection");
				return response;
		}

        ResponseData ssmHttpResponse = new ResponseData();

        // Get the data from the response...
        JSONObject jsonSSMResponse = RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,
                ssmHttpResponse);
		// The body is logged before the status is checked, so error bodies are logged too.
		Log.d("response login", jsonSSMResponse.toString());
		Logger.writeToFile("response login: "+jsonSSMResponse);

        if (ssmHttpResponse.getRespuestaHttp() == 200) {
			Gson gson = new Gson();
			PetitionData plist = gson.fromJson(jsonSSMResponse.toString(), PetitionData.class);
			// The raw message is passed back still encrypted, together with the imei as the
			// session value to sign.
			response.setEncriptedMessage(plist.getMensaje());
			response.setSessionToSign(imei);

            String sesionHeader = ltPrefs.getSesionHeader();
            // Only a message containing the text "codeNew" is parsed here as a login reply; any
            // other message is left for the caller to decrypt.
            if (plist.getMensaje().contains("codeNew")) {
                try {
                    JSONObject responseForEvaluate = new JSONObject(plist.getMensaje());
                    // The raw reply is stored, and the control digit is reset to 0, before the
                    // reply is evaluated.
                    ltPrefs.saveLTResponse(plist.getMensaje());

                    ltPrefs.saveControlDigit(0);
                    RedCLSLoginTransLoginResponse solicitudResponse = new RedCLSLoginTransLoginResponse(responseForEvaluate, context);
                    solicitudResponse.setJsession(sesionHeader);
                    //si ha dado error al hacer login se devuelve el error.
                    if (solicitudResponse.getCode().intValue() != 0) {
                        // A login error code replaces the code of the returned response; the state
                        // is still set to activated afterwards.
                        response.setCode(solicitudResponse.getCode());
                        response.setDesc(solicitudResponse.getDesc());
                    } else {
                        ltPrefs.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());
                    }
                } catch (JSONException e) {
                    // A message that mentions "codeNew" but is not valid JSON is reported through
                    // the listener with code -1, while the method still returns its response.
                    listener.onFail(RedCLSErrorCodes.getExceptionFromCode(-1, "Error indeterminado"));
                }
            }

            //se pone el estado de código activado en cualquier caso
            ltPrefs.saveLTState(LoginTransState.CODIGO_ACTIVADO.ordinal());
		} else {
			// Status other than 200 gives code 41 with the status in the description; the
			// transparent-login state is not updated.
			response.setCode(41);
			response.setDesc("ERROR: HTTP Error CODE:" + ssmHttpResponse.getRespuestaHttp());
		}
		return response;
	}

	public static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData
	addTerminal(final Context context, final RedCLSLoginTransPetNuevoTerminal request) {
			RedCLSMerchantConfigurationManager.context = context;
			HttpsURLConnection urlConnection = null;
			String url = RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans();
			String urlSufix = "/nuevoTerminal";
			String name = "datoEntrada";
			// This return type is the transparent-login data ResponseData, distinct from the
			// unqualified ResponseData used below to carry the HTTP status.
			es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData response = new es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData();
			String petition = request.getPetition();
			try {
				// Sent without a session header.
				urlConnection = RedCLSHttpPetition.sendHttps(context, url, urlSufix, name, petition, null);
			} catch (RedCLSServerInaccesibleException e) {
					response.setCode(1010);
					response.setDesc("ERROR: Inaccesible server");
					return response;
			} catch (RedCLSNoConnectionException e) {
					response.setCode(1004);
					response.setDesc("ERROR: No Connection");
					return response;
			}

			ResponseData ssmHttpResponse = new ResponseData();

			// Get the data from the response...
			JSONObject jsonSSMResponse = RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,
					ssmHttpResponse);

			if (ssmHttpResponse.getRespuestaHttp() == 200) {
				Gson gson = new Gson();
				PetitionData plist = gson.fromJson(jsonSSMResponse.toString(),
						PetitionData.class);
				String d = plist.getMensaje();
				// On status 200, the inner mensaje JSON replaces the response object entirely.
				response = gson.fromJson(d, es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData.class);
			} else {
				response.setCode(41);
				response.setDesc("ERROR: HTTP Error CODE:" + ssmHttpResponse.getRespuestaHttp());
			}
			return response;
	}

	/**
	 * Solicita desactivar el Login Transparente
	 * @param context el contexto
	 * @return true si se ha desactivado correctamente, false en otro caso
	 */
	public static boolean disableLoginTrans(final Context context) {
        RedCLSMerchantConfigurationManager.context = context;
        HttpsURLConnection urlConnection = null;
        String url = RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans();
        String urlSufix = "/desactivaLogin";
		// The disable request carries only the current time in milliseconds and is signed inside
		// DisableLT.getPetition.
		DisableLT requestObject = new DisableLT(System.currentTimeMillis());
		PetitionData pd = new PetitionData();
        pd.setMensaje(requestObject.getPetition());

		LTPreferences ltPrefs = LTPreferences.getInstance(context);
        String sesionHeader = ltPrefs.getSesionHeader();

        // A missing session header is sent as an empty string.
        if (sesionHeader == null)
            sesionHeader = "";

        String name = "datoEntrada";
        String petition = requestObject.getPetition();
		Log.d("Petición disableLT", petition);
        try {
            urlConnection = RedCLSHttpPetition.sendHttps(context, url, urlSufix, name, petition,
                    sesionHeader);
        } catch (RedCLSServerInaccesibleException e) {
			// Connection failures are reported only as false, without any code.
			return false;
		} catch (RedCLSNoConnectionException e) {
			return false;
		}

        ResponseData ssmHttpResponse = new ResponseData();
        // Get the data from the response...
        JSONObject jsonSSMResponse = RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,
                ssmHttpResponse);
		if (ssmHttpResponse.getRespuestaHttp() == 200) {
			Log.d("respuesta disableLT", jsonSSMResponse.toString() + "");
			Logger.writeToFile("respuesta disableLT: "+jsonSSMResponse);

            Gson gson = new Gson();
            PetitionData plist = gson.fromJson(jsonSSMResponse.toString(), PetitionData.class);
            String d = plist.getMensaje();
			RedCLSLoginTransLoginResponse response = gson.fromJson(d, RedCLSLoginTransLoginResponse.class);

			// Success requires a parsed reply with code 0. Only then is the session invalidated
			// and the preferences removed for the user that loginWithSSM stored under "un".
			if (response != null && response.getCode() == 0) {
				Logger.writeToFile("Login Transparente desactivado correctamente");

				RedCLSQueryManager.invalidateSession(context);

				//borrar prefs
                String un = ltPrefs.getStringValueFromPrefs("un");
                Logger.writeToFile("user para borrar prefs tras desactivar login: "+un);

                RedCLSMerchantConfigurationManager.removeUserPrefs(un);
			} else{
				Logger.writeToFile("Error desactivando Login Transparente:"+(response != null ? response.getDesc() : ""));
			}
            // Repeats the success test above, so the returned value matches whether cleanup ran.
            return response != null && response.getCode() == 0;
        } else{
			// Any status other than 200 is logged and gives false; no preferences are touched.
			Logger.writeToFile("Error desactivando Login Transparente:"+ssmHttpResponse.getRespuestaHttp());
			return false;
		}
    }

    /**
     * Request body for disabling transparent login. Gson serializes its timestamp, and that JSON
     * is what gets signed.
     */
    static class DisableLT implements Serializable {
        private static final long serialVersionUID = -5372127782678748747L;

        /** Timestamp en milisegundos.  */
        private long timestamp;

        DisableLT(long timestamp){
            setTimestamp(timestamp);
        }

        public long getTimestamp() {
            return timestamp;
        }

        private void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        /**
         * Serializes this object to JSON, signs that text with HMAC using the key returned by
         * getCipher, and wraps text and signature in a PetitionData envelope.
         */
        public String getPetition(){
			// Preferences come from the shared static context, which disableLoginTrans sets before
			// building this petition.
			LTPreferences ltPreferences = LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);
            Gson gson = new Gson();
            String plain = gson.toJson(this);

            // If signing throws, the exception is only logged and the petition still goes out with
            // firma left at its initial value.
            String firma = "";
            try {
                firma = CifradoUtil.firmaDatosHMAC(plain, ltPreferences.getCipher());
            }catch (Exception e){
                Log.e("Exception generating sign", "cannot generate sign");
            }
			PetitionData pd = new PetitionData();
            pd.setMensaje(plain);
            pd.setFirma(firma);

            return gson.toJson(pd);
        }
    }

	/**
	 * Guarda en preferencias las claves recibidas en la activación y el id de terminal
	 */
	private static void saveDataAtKeystore(Context context,
			RedCLSLoginTransDeviceActivationResponse response) {
		// Called during activation before the acknowledgement is built, so the stored keys and
		// terminal id are already in place for the later transparent-login petitions.
		LTPreferences ltPrefs = LTPreferences.getInstance(context);
        ltPrefs.savesign(response.getClaveCifra());
        ltPrefs.saveCipher(response.getClaveFirma());

        ltPrefs.saveIdTerm(response.getIdTerm());
	}

}
