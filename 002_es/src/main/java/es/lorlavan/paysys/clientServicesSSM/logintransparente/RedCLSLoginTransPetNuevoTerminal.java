/*
 * Builds the request to register a new terminal. The timestamp is stamped at build time, the
 * object is serialized to JSON, and the message is paired with a SHA-256 digest of that JSON
 * joined to the app license from RedCLSConfigurationLibrary. Unlike the other requests, this
 * digest is not an HMAC, and it needs no key from the caller.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

public class RedCLSLoginTransPetNuevoTerminal implements Serializable {

	private static final long serialVersionUID = 8924778747140235523L;
	private long idTerm;
	private String fuc;
	private int terminal;
	private int tipo;
	private String descripcion;
	private long timestamp;
	/**
	 * @return descripcion
	 */
	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	/**
	 * 
	 * @return fuc
	 */
	public String getFuc() {
		return fuc;
	}
	public void setFuc(String fuc) {
		this.fuc = fuc;
	}
	public void setIdTerm (long idTerm) {
		this.idTerm = idTerm;
	}
	/**
	 * @return idTerm
	 */
	public long getIdTerm () {
		return idTerm;
	}
	/**
	 * @return terminal
	 */
	public int getTerminal() {
		return terminal;
	}
	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}
	/**
	 * @return tipo
	 */
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	/**
	 * 
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Obtenemos el mensaje correspondiente a la solicitud de alta de un nuevo terminal
	 */
	public String getPetition(){
		// The timestamp is overwritten on every call, so any value set earlier is replaced and two
		// calls produce different messages and digests.
		this.setTimestamp(System.currentTimeMillis());
		Gson gson = new Gson();
		String mensaje = gson.toJson(this).toString();
		String firma = "";
		try {
			// The digest covers the message with the license appended directly after it, with no
			// separator. The license must therefore be configured before this runs.
			firma = CifradoUtil.sha256(mensaje+RedCLSConfigurationLibrary.getAppLicense());			
		} catch (Exception e) {
			// A hashing failure is only logged, and the envelope is still returned, with firma
			// left as an empty string.
			Log.e("RedCLSLoginTransPetNuevoTerminal", "error generando firma");
		}
		PetitionData data = new PetitionData();
		data.setMensaje(mensaje);
		data.setFirma(firma);
		return gson.toJson(data);
	}

}
