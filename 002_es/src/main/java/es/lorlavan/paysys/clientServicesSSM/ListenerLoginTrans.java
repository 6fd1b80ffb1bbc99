package es.lorlavan.paysys.clientServicesSSM;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

/**
 * Resultado de los pasos del Login Transparente.
 */
public interface ListenerLoginTrans {

	void onReceiveResponse();

	void onFail(RedCLSProcesoErroneoException e);
}
