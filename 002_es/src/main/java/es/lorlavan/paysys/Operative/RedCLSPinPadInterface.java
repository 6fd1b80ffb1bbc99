package es.lorlavan.paysys.Operative;

import android.content.Context;

import es.lorlavan.paysys.Operative.Managers.RedCLSDccSelectionData;
import es.lorlavan.paysys.Operative.Managers.RedCLSDeferPaymentData;

public interface RedCLSPinPadInterface {
	
	/**
	 * @Brief - Obtiene contexto
	 * @return Contexto
	 */
	public Context getContext();
		
	/**
	 * @Brief - Notifica que la conexion con el PinPad se ha realizado.
	 */
	public void conexionPinPadRealizada();
	
	/**
	 * @Brief - Notifica que no se ha encontrado el PinPad.
	 */
	public void pinPadNoEncontrado();
	
	/**
	 * @Brief - Solicita la seleccion de la moneda de pago DCC.
	 */
	public String seleccionMonedaPagoDCC(RedCLSDccSelectionData dccSelectionData);

	/**
	 * @Brief - Solicita el modo de diferimiento de pago.
	 * @return deferPaySelected Modo de diferimiento seleccionado
	 */
	public String selectionDeferPayment(RedCLSDeferPaymentData deferPayData);
	
}
