/*
 * Holds the data of the SSM reply to an initialization request. getDataFromJson lets the parent
 * class read its own fields from the JSON object, then copies the codAct, aplicacionId, terminalId
 * and usuarioId keys into this object. The three id setters are private, so only getDataFromJson
 * fills those ids, and package code reads them through the getters.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

/**
 * Clase modelo que almacena los datos devueltos en la petici√≥n de inicializacion.
 *
 */
class RedCLSInitializationLibraryResponse extends RedCLSGenericLibraryResponse {

    /**
     * Constant to retrieve the codigo de activacion
     */

    private static final String ACTIVATION_CODE = "codAct";

    /**
     * Constant to retrieve the aplicacionId
     */
    private static final String APPLICATION_ID_DB = "aplicacionId";

    /**
     * Constant to retrieve the terminaId
     */
    private static final String TERMINAL_ID_DB = "terminalId";

    /**
     * Constant to retrieve the usuarioId
     */
    private static final String USER_ID_DB = "usuarioId";

    /**
     * Stays null until getDataFromJson runs, then holds whatever the parser returns for the codAct
     * key.
     */
    private String activationCode = null;

    private String applicationIdDb = null;

    private String terminalIdDb = null;

    private String usuarioIdDb = null;

    protected String getActivationCode() {
        return activationCode;
    }

    protected void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

 
	String getApplicationIdDb() {
		return applicationIdDb;
	}


	
	private void setApplicationIdDb(String applicationIdDb) {
		this.applicationIdDb = applicationIdDb;
	}

	String getTerminalIdDb() {
		return terminalIdDb;
	}

	private void setTerminalIdDb(String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}

	String getUsuarioIdDb() {
		return usuarioIdDb;
	}

	private void setUsuarioIdDb(String usuarioIdDb) {
		this.usuarioIdDb = usuarioIdDb;
	}

	

	@Override
	public void getDataFromJson(JSONObject jsonObj) {
		// The parent fields are read first; the four keys below are then read from the same
		// object.
		super.getDataFromJson(jsonObj);
		this.setActivationCode(RedCLSJSONParser.getJsonString(jsonObj, ACTIVATION_CODE));
		this.setApplicationIdDb(RedCLSJSONParser.getJsonString(jsonObj, APPLICATION_ID_DB));
		this.setTerminalIdDb(RedCLSJSONParser.getJsonString(jsonObj, TERMINAL_ID_DB));
		this.setUsuarioIdDb(RedCLSJSONParser.getJsonString(jsonObj, USER_ID_DB));
	}

}
