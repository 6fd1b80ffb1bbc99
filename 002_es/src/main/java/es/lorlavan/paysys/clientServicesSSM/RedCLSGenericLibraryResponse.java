package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

/**
 * Base de las respuestas del SSM: codigo, descripcion, operacion y sesion.
 */
public class RedCLSGenericLibraryResponse {

	private static final String CODE = "code";
	private static final String DESC = "desc";
	private static final String OPERATION = "op";

	private Integer code = null;
	private String desc = null;
	private String op = null;
	private String session = null;

	public RedCLSGenericLibraryResponse() {
	}

	/**
	 * Lee el codigo, la descripcion y la operacion de la respuesta JSON.
	 */
	public void getDataFromJson(JSONObject json) {
		setCode(RedCLSJSONParser.getJsonInt(json, CODE));
		setDesc(json.optString(DESC, null));
		op = json.optString(OPERATION, null);
	}

	public String getStringRepresentation() {
		return "\nCode: " + getCode() + "\nDesc: " + getDesc() + "\nOperation: " + getOperation();
	}

	/**
	 * Oculta con asteriscos todo salvo los cuatro ultimos caracteres.
	 */
	static String hideDataWithStars(String data) {
		if (data == null || data.length() <= 4) {
			return data;
		}
		StringBuilder hidden = new StringBuilder();
		for (int i = 0; i < data.length() - 4; i++) {
			hidden.append('*');
		}
		return hidden.append(data.substring(data.length() - 4)).toString();
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOperation() {
		return op;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
