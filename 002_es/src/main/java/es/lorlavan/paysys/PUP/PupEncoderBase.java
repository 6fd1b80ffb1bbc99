package es.lorlavan.paysys.PUP;

/**
 * Clase intermedia de la jerarquía de codificadores PUP
 */
class PupEncoderBase extends PupEncoder{
    /**
     * Header layout: "1001", tamMarker, requestId padded to 4, identifier padded to 10,
     * two spaces. Then char 64 ('@'), the length of additionalData padded to 3, and additionalData itself.
     */
    static byte[] buildRequest(int requestId, String identifier, String additionalData) {
        String mensaje = "";

        mensaje = mensaje.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4)).concat(tamMarker).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(requestId), 4)).concat(RedCLSPupUtils.completarCerosIzquierda(identifier, 10)).concat("  ");
        mensaje =  mensaje.concat(new String(new char[]{(char)64})).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(additionalData.length()), 3)).concat(additionalData);
        return encodeFixedLength(mensaje, false);
    }
}
