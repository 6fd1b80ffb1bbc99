package es.lorlavan.paysys.clientServicesSSM;

/**
 * Respuesta del SSM al cambio de contrasena.
 */
public class RedCLSChangePassSsmResponse extends RedCLSGenericLibraryResponse {

	public RedCLSChangePassSsmResponse() {
		super();
	}

	public String inString() {
		return getStringRepresentation();
	}
}
