/*
 * Builds the autologin petition and decrypts replies to it. The constructor packs the device brand
 * and model, a control digit and the terminal list into a Message, and builds a signing suffix
 * from the first terminal's user data. getPetition turns the Message into JSON with Gson, signs
 * the JSON with SHA-256, and wraps the message and signature in a second JSON object. getMSG uses
 * a triple-DES key built from device and user data plus the password held by loginResponse, so
 * loginData and loginResponse must be set before it is called.
 */
package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransAutologinTerminalData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Datos del autologin.
 *
 */
public class RedCLSLoginTransAutoLoginData implements Serializable {
	
	/**
	 * Atributo serialVersionUID
	 */
	private static final long serialVersionUID = 8730856959016539376L;
	private Message messageData;
	private String msgfirma;
	
	private RedCLSLoginData loginData;

	public RedCLSLoginSsmResponse loginResponse;
	
	/**
	 * Constructor
	 * @param context
	 * @param terminalDataList
	 * @param ld
	 * @param loginResponse
	 * @param sendMail
	 */
	public RedCLSLoginTransAutoLoginData(Context context, List<RedCLSTerminalData> terminalDataList, 
			RedCLSLoginData ld, RedCLSLoginSsmResponse loginResponse, boolean sendMail) {

		// The RedCLSLoginSsmData built here is used only to supply the control digit.
		RedCLSLoginSsmData data = new RedCLSLoginSsmData(ld, false);
		
		messageData = new Message(sendMail, data.getControlDigit(), terminalDataList, System.currentTimeMillis());
		loginData = ld;
		this.loginResponse = loginResponse;
		
		// Reads get(0), so an empty terminal list throws here, and only the first terminal's user
		// supplies the signing data.
		msgfirma = RedCLSConfigurationLibrary.getAppLicense() 
				+ terminalDataList.get(0).getUser().getUniqueDispositiveIdentifier(context) 
				+ terminalDataList.get(0).getUser().getAppBundle(context)
				+ terminalDataList.get(0).getUser().getActivationCode(context)
				+ terminalDataList.get(0).getUserSignature();
	}
	
	/**
	 * Metodo que devuelve el mensaje descifrado
	 * @param context
	 * @param msg
	 * @return MSG
	 */
	public String getMSG(Context context, String msg) {
		// Descifrar el mensaje con los datos del usuario y su contraseña
	    return RedCLSCifradoUtil.decipherTdes(msg, RedCLSConfigurationLibrary.getAppLicense()
				+ RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context)
		        + RedCLSClientServicesSSMUtils.getAppBundle(context)
		        + RedCLSUserInfoManager.getInfo(context, loginData.getUser()).getCodAct()
		        + loginResponse.getPwd());
	}
	
	/**
	 * Convierta un string ISO88591 a UTF8
	 * @param iso88591
	 * @return
	 */
	String convertToUTF8(String iso88591) {
		// Encodes to ISO-8859-1 bytes and decodes those bytes as UTF-8; characters outside
		// ISO-8859-1 turn into '?' before the decode.
		return new String(iso88591.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}
	
	/**
	 * Method to obtain petition.
	 * @return String
	 */
	public String getPetition() {
		
		Gson gson = new Gson();
		String miMsg = gson.toJson(messageData);
		
		String sign = "";
		
		try {
			// The signature covers the JSON text exactly as Gson produced it, followed by
			// msgfirma; if hashing throws, the petition is sent with an empty signature.
			sign = CifradoUtil.sha256(miMsg + msgfirma);
		}catch(Exception e) {
			Log.e("error generating sing", "cannot generate sign");
		}
		
		
		
		// Se crea el objeto con el mensaje y la firma generada
		PetitionData petition = new PetitionData();
		petition.setMensaje(miMsg);
		petition.setFirma(sign);
		
		// The message travels as a JSON string inside the outer JSON object, so it is escaped
		// rather than nested.
		String mensajePaaS = gson.toJson(petition);
		
		return mensajePaaS;
	}
	
	
	/**
	 * Class that contains the message.
	 */
	class Message implements Serializable {
		/**
		 * Gson uses these field names as the JSON keys, so renaming a field changes the petition.
		 */
		private boolean envioMail;
		private String marca;
		private String modelo;
		private int dc;
		private List<RedCLSLoginTransAutologinTerminalData> listadoTerminales; 
		private long timestamp;
		
		
		Message(boolean sendMail, int controlDigit, List<RedCLSTerminalData> terminalDataList, long timestamp) {
			this.envioMail = sendMail;
			this.marca = convertToUTF8(Build.MANUFACTURER);
			this.modelo = convertToUTF8(Build.MODEL);
			
			// Any value of 25 or more characters is cut to its first 24, so a 30-character brand
			// becomes 24 characters while a 24-character one is kept whole.
			if (marca.length() >= 25) {
				marca = marca.substring(0, 24);
			}
			
			if (modelo.length() >= 25) {
				modelo = modelo.substring(0, 24);
			}
			
			this.dc = controlDigit;
			
			// Listado de terminales a enviar.
			listadoTerminales = new ArrayList<RedCLSLoginTransAutologinTerminalData>();
			for (RedCLSTerminalData terminalData : terminalDataList) {
				RedCLSLoginTransAutologinTerminalData autologin = new RedCLSLoginTransAutologinTerminalData(terminalData.getFuc(), terminalData.getTerminal(), terminalData.getType());
				listadoTerminales.add(autologin);
			}
		
			
			this.timestamp = timestamp;
		}
	}
	
	
}
