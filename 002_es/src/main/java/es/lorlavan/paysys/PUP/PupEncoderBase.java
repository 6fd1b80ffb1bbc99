package es.lorlavan.paysys.PUP;

/**
 * Clase intermedia de la jerarquía de codificadores PUP
 */
class PupEncoderBase extends PupEncoder{
}
