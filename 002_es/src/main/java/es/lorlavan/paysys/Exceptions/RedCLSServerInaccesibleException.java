package es.lorlavan.paysys.Exceptions;

import es.lorlavan.paysys.Utils.Log;

/**
 * @brief Clase de excepcion para error de acceso al servidor
 */
public class RedCLSServerInaccesibleException extends Exception{

	private static final long serialVersionUID = -3371166544561137544L;
	
	public RedCLSServerInaccesibleException() {
        super();
    }
	
	public RedCLSServerInaccesibleException(String string) {
        super(string);
        
        // The log tag reads as the no-connection exception, so log filters by that tag also catch
        // this class.
        if (string!=null)	Log.w("RedCLSNoConnectionException","" + string);
    }

}
