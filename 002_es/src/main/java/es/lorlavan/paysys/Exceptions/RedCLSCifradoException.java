package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;

/**
 * @brief Clase de excepcion para errores de cifrado
 */
public class RedCLSCifradoException extends Exception{
	/** Variable serial */
	private static final long serialVersionUID = 1L;

    public RedCLSCifradoException() { super(); }

	/**
	 * @param string Cadena con el mensaje a mostrar
	 */
	public RedCLSCifradoException(String string) {

		super(string);

		// Only non-null messages are logged, so a null message still builds the exception without
		// touching the log.
		if (string!=null)	Log.w("RedCLSCifradoException","" + string);

	}
}
