package es.lorlavan.paysys.clientServicesSSM;

/**
 * Clase empaquetadora de Status Code, Status Message y la respuesta HTTP.
 */
public class ResponseData {
	public static final String HEADER_STATUS_OP = "op";
	public static final String HEADER_STATUS_CODE = "status_code";
	public static final String HEADER_STATUS_MSG = "status_msg";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * Response http del Servidor.
     */
    private int respuestaHttp = 0;
    /**
     * Status Code 
     */
    private int statusCode = -1;
    /**
     * String con mensaje de error
     */
    private String statusMsg = "";
    
    /**
     * Constructor por defecto
     */
    public ResponseData() {
    	
    }
    
    /**
     * Constructor
     * @param respuestaHttp
     * @param statusCode
     * @param statusMsg
     */
    public ResponseData(int respuestaHttp, int statusCode, String statusMsg) {
    	this.respuestaHttp = respuestaHttp;
    	this.statusCode = statusCode;
    	this.statusMsg = statusMsg;
    }

	/**
	 * @return the respuestaHttp
	 */
	public int getRespuestaHttp() {
		return respuestaHttp;
	}

	/**
	 * @param respuestaHttp the respuestaHttp to set
	 */
	public void setRespuestaHttp(int respuestaHttp) {
		this.respuestaHttp = respuestaHttp;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * @return the statusMsg
	 */
	public String getStatusMsg() {
		return statusMsg;
	}

	/**
	 * @param statusMsg the statusMsg to set
	 */
	public void setStatusMsg(String statusMsg) {	
		this.statusMsg = statusMsg;

	}
}
