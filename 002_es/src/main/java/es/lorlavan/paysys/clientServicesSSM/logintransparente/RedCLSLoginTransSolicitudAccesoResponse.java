package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.io.Serializable;

/**
 * Clase encargada de guardar la respuesta del servicio de solicitudAcceso.
 */

public class RedCLSLoginTransSolicitudAccesoResponse implements Serializable{
	
	private static final long serialVersionUID = 3538163757980682577L;

	/**
	 * Identificador de la solicitud iniciada.
	 */
	private String codSolicitud;

	/**
	 * Código recibido del servicio.
	 */
	private int code;
	
	/**
	 * Descripción del error.
	 */
	private String desc=null;
	
	/**
	 * Operación.
	 */
	private String op=null;
	

	/* CODE */
	/**
	 * Obtiene el code.
	 * @return el code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Se introduce el code.
	 * @param code El code a establecer.
	 */
	public void setCode(int code) {
		this.code = code;
	}
	
	/* DESC */
	/**
	 * Obtiene el desc.
	 * @return el desc.
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Se introduce el desc.
	 * @param desc El desc a establecer.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/* OPERATION */
	/**
	 * Obtiene el operation.
	 * @return el operation.
	 */
	public String getOperation() {
		return op;
	}

	/**
	 * Se introduce el operation.
	 * @param op El operation a establecer.
	 */
	public void setOperation(String op) {
		this.op = op;
	}

	/* CODSOLICITUD */
	/**
	 * Obtiene el codSolicitud.
	 * @return el codSolicitud.
	 */
	public String getCodSolicitud() {
		return codSolicitud;
	}

	/**
	 * Se introduce el codSolicitud.
	 * @param codSolicitud El codSolicitud a establecer.
	 */
	public void setCodSolicitud(String codSolicitud) {
		this.codSolicitud = codSolicitud;
	}
	
	
	/**
	 * Override del toString()
	 * @return valores del objetos
	 */	
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("RedCLSLoginTransSolicitudAccesoResponse{");
		sb.append("codSolicitud='").append(codSolicitud).append('\'');
		sb.append("codigo='").append(getCode()).append('\'');
		sb.append("desc='").append(getDesc()).append('\'');
		sb.append("op='").append(getOperation()).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
