/*
 * Builds the signed acknowledgement request, which carries the terminal id, a request id, a
 * ciphered code and a timestamp. The message is serialized with HTML escaping disabled and signed
 * with an HMAC under a key the caller passes in. Unlike the login request, a signing failure is
 * thrown to the caller rather than swallowed.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

public class RedCLSLoginTransPetAckData implements Serializable {

	private static final long serialVersionUID = -2361435903906660144L;
	private long idTerm;
	/**
	 * Declared int here, while the activation request stores its request id as long. Values beyond
	 * the int range cannot be carried.
	 */
	private int idSolicitud;
	private String codCifrado;
	private long timestamp;
	/**
	 * @return idSolicitud
	 */
	public int getIdSolicitud() {
		return idSolicitud;
	}
	public void setIdSolicitud(int idSolicitud) {
		this.idSolicitud = idSolicitud;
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
	 * @return codCifrado
	 */
	public String getCodCifrado() {
		return codCifrado;
	}
	public void setCodCifrado(String codCifrado) {
		this.codCifrado = codCifrado;
	}
	public void setIdTerm (long idTerm) {
		this.idTerm = idTerm;
	}
	public long getIdTerm () {
		return idTerm;
	}

	/**
	 * The caller must pass the signing key. The codCifrado field is included in the signed message
	 * as it was set, with no further hashing.
	 */
	public String getPetition(String jsonConSignatureKeyAutSsm){
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String mensaje = gson.toJson(this);
		// If signing throws, no envelope is built and the error is propagated to the caller.
		String firma = null;
		try {
			firma = CifradoUtil.firmaDatosHMAC(mensaje,jsonConSignatureKeyAutSsm);
		} catch (Exception e) {
			// Wrapping in the unchecked IllegalStateException means callers are not forced to
			// catch it, but the request is aborted.
			throw new IllegalStateException(e);
		}
		PetitionData data = new PetitionData();
		data.setMensaje(mensaje);
		data.setFirma(firma);
		return gson.toJson(data);
	}

	@Override
	public String toString () {
		final StringBuffer sb = new StringBuffer("RedCLSLoginTransPetAckData{");
		sb.append("idTerm=").append(idTerm);
		sb.append(", idSolicitud=").append(idSolicitud);
		sb.append(", codCifrado='").append(codCifrado).append('\'');
		sb.append(", timestamp=").append(timestamp);
		sb.append('}');
		return sb.toString();
	}
}
