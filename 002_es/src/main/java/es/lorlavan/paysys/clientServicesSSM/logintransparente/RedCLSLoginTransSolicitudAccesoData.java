package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.logger.Logger;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Datos de la solicitud de acceso del login transparente.
 */

public class RedCLSLoginTransSolicitudAccesoData implements Serializable{
	
	private static final long serialVersionUID = 3538163757980682577L;
	
	/**
	 * Identificador del comercio.
	 */
	private String fuc = null;
	
	/**
	 * Identificador del terminal.
	 */
	private int terminal = -1;
	
	/**
	 * Tipo de solicitud. -1 mientras no se haya configurado.
	 */
	private int tipo = -1;
	
	/**
	 * Identificador del dispositivo.
	 */
	private String idDisp = null;
	
	/**
	 * Marca del dispositivo.
	 */
	private String marca = null;
	
	/**
	 * Modelo del dispositivo.
	 */
	private String modelo = null;
	
	/**
	 * Nombre del paquete de la aplicación.
	 */
	private String bundle =null;
	
	/**
	 * Versión de la librería implementada
	 */
	private String versionLib = null;
	
	/**
	 * Versión de la aplicación.
	 */
	private String versionApp = null;
	
	/**
	 * Sistema Operativo. Campo opcional.
	 */
	private String so = null;
	
	/**
	 * Correo electrónico del usuario. Campo opcional.
	 */
	private String correo = null;
	
	/**
	 * Teléfono del usuario. Campo opcional.
	 */
	private String telefono = null;
	
	/**
	 * Descripción de la aplicación. Campo opcional.
	 */
	private String descripcion = null;
	
	/**
	 * Timestamp actual.
	 */
	private long timestamp;
	


	/**
	 * Constructor: solo le pasaremos el contexto y de él se
	 * extrae el resto de campos. 
	 * 
	 * @param context
	 */
	public RedCLSLoginTransSolicitudAccesoData(Context context) {
		setIdDisp(RedCLSClientServicesSSMUtils.getUniqueDispotiveIdentifier(context));
		marca		= convertToUTF8(Build.MANUFACTURER);
		modelo		= convertToUTF8(Build.MODEL);
		if(modelo.length()>=25){
			modelo = modelo.substring(0,24);
		}
		if(marca.length()>=25){
			marca = marca.substring(0,24);
		}
		bundle = context.getPackageName();
		versionApp= RedCLSClientServicesSSMUtils.getVerApp(context);
		versionLib = RedCLSConfigurationLibrary.getVerSdk();
		timestamp= System.currentTimeMillis();
		setSO();
	}

	/**
	 * Formateamos las cadenas con caracteres especiales.
	 */
	private String convertToUTF8(String initialString){
		String convertedUTF =new String(initialString.getBytes(StandardCharsets.ISO_8859_1),StandardCharsets.UTF_8);
		return convertedUTF;
	}
	
	/* FUC */
	/**
	 * Obtiene el fuc.
	 * @return el fuc.
	 */
	public String getFuc() {
		return fuc;
	}

	/**
	 * Establece el fuc.
	 * @param fuc El fuc a establecer.
	 */
	public void setFuc(String fuc) {
		this.fuc = fuc;
	}
	
	/* TERMINAL */
	/**
	 * @return the terminal
	 */
	public int getTerminal() {
		return terminal;
	}

	/**
	 * @param terminal the terminal to set
	 */
	public void setTerminal(int terminal) {
		this.terminal = terminal;
	}

	/* TIPO */
	/**
	 * Obtiene el tipo. 
	 * @return Devolvemos el tipo -1 si todavia no ha sido configurado.
	 */
	public int getTipo() {
		return tipo;
	}

	/**
	 * Seteamos el tipo.
	 * 
	 * @param tipo Valor del tipo.
	 */
	public void setTipo(int tipo) {
		this.tipo = tipo;
	}
	

	/* IDDISP */
	/**
	 * Obtiene el idDisp.
	 * @return el idDisp.
	 */
	public String getIdDisp() {
		return idDisp;
	}

	/**
	 * Se configura el idDisp.
	 * @param idDisp El idDisp a establecer.
	 */
	private void setIdDisp(String idDisp) {
		this.idDisp = idDisp;
	}

	/* MARCA */
	/**
	 * @return the marca
	 */
	private String getMarca() {
		return marca;
	}

	/* MODELO */
	/**
	 * @return the modelo
	 */
	private String getModelo() {
		return modelo;
	}
	
	/* BUNDLE */
	/**
	 * @return the bundle
	 */
	public String getBundle() {
		return bundle;
	}

	/* VERLIB */
	/**
	 * @return the versionLib
	 */
	public String getVersionLib() {
		return versionLib;
	}
	
	/* VERAPP */
	
	/**
	 * @return the versionApp
	 */
	public String getVersionApp() {
		return versionApp;
	}
	
	/* CORREO */
	/**
	 * Establece el correo.
	 * @param correo El correo a establecer.
	 */
	public void setCorreo(String correo) {
		this.correo = correo;
	}
	
	/* TELEFONO */
	/**
	 * Establece el telefono.
	 * @param telefono El telefono a establecer.
	 */
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}
	
	/* DESC */
	/**
	 * Obtiene la descripcion.
	 * @return la descripcion.
	 */
	public String getDescripcion() {
		return descripcion;
	}

	/**
	 * Establece la descripcion.
	 * @param descripcion La descripcion a establecer.
	 */
	public void setDescripcion(String descripcion) {
		this.descripcion = convertToUTF8(descripcion);
	}
	
	
	
	/* SO */



	/**
	 * Se configura el SO para Android.
	 */
	private void setSO() {
		this.so = "Android";
	}

	/**
	 * Obtiene el SO.
	 * @return el SO.
	 */
	public String getSO() {
		return this.so;
	}


	
	public String getPetition() {
		// El primer paso es transformar el bean a Json.
		Gson gson = new Gson();
		String json =gson.toJson(this);
		
		String sign="";
		try {
			sign = CifradoUtil.sha256(json+RedCLSConfigurationLibrary.getAppLicense());
		} catch (Exception ex) {
			Logger.writeToFile("No se ha podido generar la firma "+ex.getMessage());
		}
		
		PetitionData data = new PetitionData();
		data.setMensaje(json);
		data.setFirma(sign);
		
		return gson.toJson(data);
	}
	

	/**
	 * Override del toString()
	 *
	 * @return valores del objetos
	 */
	@NonNull
	@Override
	public String toString() {

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("RedCLSLoginTransSolicitudAccesoData{");
		stringBuilder.append("fuc='").append(getFuc()).append('\'');
		stringBuilder.append(", terminal=").append(getTerminal());
		stringBuilder.append(", tipo=").append(getTipo());
		stringBuilder.append(", idDisp='").append(getIdDisp()).append('\'');
		stringBuilder.append(", marca='").append(getMarca()).append('\'');
		stringBuilder.append(", modelo='").append(getModelo()).append('\'');
		stringBuilder.append(", bundle='").append(getBundle()).append('\'');
		stringBuilder.append(", versionLib='").append(getVersionLib()).append('\'');
		stringBuilder.append(", versionApp='").append(versionApp).append('\'');
		stringBuilder.append(", so='").append(so).append('\'');
		stringBuilder.append(", correo='").append(correo).append('\'');
		stringBuilder.append(", telefono='").append(telefono).append('\'');
		stringBuilder.append(", descripcion='").append(descripcion).append('\'');
		stringBuilder.append(", correo=").append(correo);
		stringBuilder.append(", telefono=").append(telefono);
		stringBuilder.append(", timestamp=").append(timestamp);
		stringBuilder.append('}');

		return stringBuilder.toString();
	}
}
