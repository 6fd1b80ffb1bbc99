package es.lorlavan.paysys.PUP;

/**
 * Clase intermedia de la jerarquía de codificadores PUP
 */
class PupTerminalEncoder extends  PupEncoderBase{

    /** Generación de mensaje de tipo 1001 con un campo adicional de 10 posiciones
     *
     * @param tarjeta código escrito tras el marcador de tamaño
     * @param tipo campo adicional, completado con ceros a 10 posiciones
     * @param cuentaCifrada datos
     * @return mensaje codificado
     */
    static byte[] buildType1001Coded(final int tarjeta, final String tipo, final String cuentaCifrada) {

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tarjeta), 4) +
                RedCLSPupUtils.completarCerosIzquierda(tipo, 10) + "  ";

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(cuentaCifrada.length()), 3) +
                cuentaCifrada;
        return encodeFixedLength(message,false);
    }
}
