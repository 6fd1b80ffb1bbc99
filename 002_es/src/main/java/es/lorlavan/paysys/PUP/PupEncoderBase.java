package es.lorlavan.paysys.PUP;

/**
 * Clase intermedia de la jerarquía de codificadores PUP
 */
class PupEncoderBase extends PupEncoder{
    /**
     * Header layout: "1001", tamMarker, requestId padded to 4, identifier padded to 10,
     * two spaces. Then char 64 ('@'), the length of difcult padded to 3, and difcult itself.
     */
    static byte[] buildRequest(int requestId, String identifier, String difcult) {
        String mensaje = "";

        mensaje = mensaje.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4)).concat(tamMarker).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(requestId), 4)).concat(RedCLSPupUtils.completarCerosIzquierda(identifier, 10)).concat("  ");
        mensaje =  mensaje.concat(new String(new char[]{(char)64})).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(difcult.length()), 3)).concat(difcult);
        return encodeFixedLength(mensaje, false);
    }
}
