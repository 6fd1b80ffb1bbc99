package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;

/**
 * @brief Clase de excepcion para error de conexion con el servidor
 */
public class RedCLSNoConnectionException extends Exception{
	/** Identificador de serializador */
	private static final long serialVersionUID = -4286069289642958118L;

	public RedCLSNoConnectionException() {
        super();
    }

	/**
	 * @param string Cadena con el mensaje a mostrar
	 */
    public RedCLSNoConnectionException(String string) {
        super(string);

        // Only non-null messages are logged; the no-arg constructor never logs.
        if (string!=null)	Log.w("RedCLSNoConnectionException","" + string);
    }

}
