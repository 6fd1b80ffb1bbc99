package es.lorlavan.paysys.clientServicesSSM;

import android.content.Context;

/**
 * Base de los datos de una peticion al SSM: el contexto de la aplicacion y el XML que se envia.
 */
public abstract class RedCLSGenericLibraryData {

	private Context context = null;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @return XML de la peticion, o null si faltan datos.
	 */
	public abstract String generateXML();
}
