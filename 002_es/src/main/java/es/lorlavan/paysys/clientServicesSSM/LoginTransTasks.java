package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginEncriptedResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetAckData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.SessionResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pasos del Login Transparente, en orden y sin hilos: activacion del dispositivo, confirmacion de
 * las claves, apertura de sesion y login. El resultado queda en preferencias y se avisa al listener.
 */
public class LoginTransTasks {

	/**
	 * Activa el dispositivo con el codigo de activacion; si va bien, confirma las claves y abre sesion.
	 */
	public static void sendDeviceActivation(Context context, RedCLSLoginTransDeviceActivationData data, ListenerLoginTrans listener) {
		RedCLSLoginTransDeviceActivationResponse response = RedCLSEnrollmentLibrary.peticionDeviceActivation(context, data, listener);
		if (response.getCode() != 0) {
			listener.onFail(RedCLSErrorCodes.getExceptionFromCode(response.getCode(), response.getDesc()));
		}
	}

	/**
	 * Confirma al servicio las claves recibidas y, si las acepta, inicia la sesion.
	 */
	public static void sendACK(Context context, RedCLSLoginTransPetAckData data, ListenerLoginTrans listener) {
		ResponseData response = RedCLSMainClientService.sendACK(context, data);
		if (response.getCode() != 0) {
			listener.onFail(RedCLSErrorCodes.getExceptionFromCode(response.getCode(), response.getDesc()));
			return;
		}
		sendSesion(context, listener);
	}

	/**
	 * Abre una sesion, guarda su cabecera y hace el login con el terminal activado.
	 */
	public static RedCLSLoginTransLoginResponse sendSesion(Context context, ListenerLoginTrans listener) {
		LTPreferences ltPrefs = LTPreferences.getInstance(context);
		SessionResponse session = RedCLSMainClientService.sendIDSession(context);
		if (session.getCode() != 0) {
			return fail(context, listener, session.getCode(), session.getDesc());
		}
		ltPrefs.saveSessionHeader(session.getHeaderSession());

		RedCLSLoginTransLoginData loginData = new RedCLSLoginTransLoginData();
		loginData.setIdTerm(ltPrefs.getIDTerm());
		loginData.setTimestamp(System.currentTimeMillis());
		RedCLSLoginTransLoginEncriptedResponse login = RedCLSEnrollmentLibrary.sendLogin(context, loginData, session.getSession(), listener);
		if (login.getCode() != null && login.getCode() != 0) {
			return fail(context, listener, login.getCode(), login.getDesc());
		}
		try {
			RedCLSLoginTransLoginResponse response = new RedCLSLoginTransLoginResponse(new JSONObject(ltPrefs.getLtresponse()), context);
			response.setJsession(ltPrefs.getSesionHeader());
			listener.onReceiveResponse();
			return response;
		} catch (JSONException | NullPointerException e) {
			return fail(context, listener, RedCLSErrorCodes.STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED, "No se ha realizado una solicitud de acceso o esta ha sido erronea");
		}
	}

	private static RedCLSLoginTransLoginResponse fail(Context context, ListenerLoginTrans listener, int code, String desc) {
		listener.onFail(RedCLSErrorCodes.getExceptionFromCode(code, desc));
		return new RedCLSLoginTransLoginResponse(context, RedCLSErrorCodes.getExceptionFromCode(code, desc));
	}
}
