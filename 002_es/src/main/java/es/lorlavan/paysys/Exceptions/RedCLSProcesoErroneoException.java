package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;

/**
 * @brief Clase de excepcion para procesos fallidos (tiene retorno y error asociado)
 */
public class RedCLSProcesoErroneoException extends Exception {

	/** Error code */
	private final int errorCode;

	/** Message */
	private final String msgReturn;

	/**
	 * @param msg Cadena con el mensaje a mostrar
	 * @param code Codigo de respuesta
	 */
	public RedCLSProcesoErroneoException(String msg, int code) {

		super(msg);

		errorCode=code;
		msgReturn=msg;

		// Logging happens only when a message is present, but errorCode and msgReturn are stored
		// either way.
		if (msg!=null) {

			String strMsg = "Message:" + msg + " -- ErrorCode:" + code;

			Log.e("RedCLSProcesoErroneoException",strMsg);

		}

	}


	/**
	 * @param e Objeto Excepcion
	 * @param msg Cadena con el mensaje a mostrar
	 * @param code Codigo de respuesta
	 */
	public RedCLSProcesoErroneoException(Exception e, String msg, int code) {

		this(msg,code);

		// The stack trace of the wrapped exception replaces this one's, so traces point at the
		// original failure; e must not be null.
		setStackTrace(e.getStackTrace());

		// Printing happens at construction time, so every wrapped failure is printed even if the
		// caller later catches it.
		printStackTrace();

	}

	/**
	 * @return Devuelve el mensaje de respuesta
	 */
	public String getMsgReturn() {
		return msgReturn;
	}

	/**
	 * @return Devuelve el codigo de error
	 */
	public int getErrorCode() {
		return errorCode;
	}





}
