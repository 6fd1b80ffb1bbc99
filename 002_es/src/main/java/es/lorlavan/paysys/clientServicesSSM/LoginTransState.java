package es.lorlavan.paysys.clientServicesSSM;

/**
 * Estado del Login Transparente; el ordinal es el valor que se guarda en preferencias.
 */
public enum LoginTransState {
	NO_DISPONIBLE, SOLICITUD_ENVIADA, CODIGO_ACTIVADO
}
