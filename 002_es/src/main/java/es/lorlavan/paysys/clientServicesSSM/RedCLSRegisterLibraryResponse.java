/*
 * Reads the library-registration reply: the parent parses the common JSON fields, and this class
 * also keeps the "terminalId" value.
 */
package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Utils.RedCLSJSONParser;

import org.json.JSONObject;

class RedCLSRegisterLibraryResponse extends RedCLSGenericLibraryResponse {
	protected RedCLSRegisterLibraryResponse() {
		super();
	}

	private static final String TERMINAL_ID_DB = "terminalId";

	private String terminalIdDb = null;

	protected String getTerminalIdDb() {
		return terminalIdDb;
	}

	protected void setTerminalIdDb(String terminalIdDb) {
		this.terminalIdDb = terminalIdDb;
	}

	/**
	 * Terminal id is masked with hideDataWithStars; code, description and operation are shown as
	 * they are.
	 */
	protected String inString() {
		StringBuilder fields = new StringBuilder();
		fields.append("\nTerminalIdDb:"
				+ RedCLSGenericLibraryResponse
						.hideDataWithStars(getTerminalIdDb()));
		fields.append("\nCode: " + getCode());
		fields.append("\nDesc: " + getDesc());
		fields.append("\nOperation: " + getOperation());
		return fields.toString();
	}

	@Override
	public void getDataFromJson(JSONObject json) {
		super.getDataFromJson(json);
		// Runs after the parent's parsing, so the common fields are already set when terminalId is
		// read.
		setTerminalIdDb(RedCLSJSONParser.getJsonString(json, TERMINAL_ID_DB));
	}

}
