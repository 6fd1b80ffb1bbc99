/*
 * Builds the signed login request from the terminal id and a timestamp. The caller supplies the
 * signing key, and the envelope layout is the same as in the activation request.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

public class RedCLSLoginTransLoginData implements Serializable {

	private static final long serialVersionUID = 8730856959016539376L;
	private long idTerm;
	private long timestamp;

	public void setIdTerm (long idTerm) {
		this.idTerm = idTerm;
	}

	/**
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * If signing fails, the error is logged and an empty string is returned instead of an
	 * envelope, so callers must check for it.
	 */
	public String getPetition(String jsonConSignatureKeyAutSsm){
		// HTML escaping is turned off, so characters like '<' or '=' are signed and sent
		// literally.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String mensaje = gson.toJson(this);
		String firma = null;
		try {
			firma = CifradoUtil.firmaDatosHMAC(mensaje,jsonConSignatureKeyAutSsm);
			PetitionData data = new PetitionData();
			data.setMensaje(mensaje);
			data.setFirma(firma);
			return gson.toJson(data);
		} catch (Exception e) {
			Log.e("Exception","exception generating RedCLSLoginTransLoginData petition");
		}
		return "";

	}

}
