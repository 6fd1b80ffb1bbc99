package es.lorlavan.paysys.logger;

/**
 * Clave de cifrado para el almacenamiento de logs.
 */
public class LoggerCipherKey {
}
