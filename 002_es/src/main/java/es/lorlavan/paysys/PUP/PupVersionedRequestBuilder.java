package es.lorlavan.paysys.PUP;

import java.nio.charset.StandardCharsets;

class PupVersionedRequestBuilder extends PupRequestFactory {
    public static byte[] buildVersionedRequest(int requestId, String uniqueNumber, String additionalData) {
        String mensaje = "";
        // Same header as PupRequestBuilder, with "02" added before the '@' data block.
        mensaje = mensaje.concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4)).concat(tamMarker).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(requestId), 4)).concat(RedCLSPupUtils.completarCerosIzquierda(uniqueNumber, 10)).concat("  ").concat("02");
        mensaje = mensaje.concat(new String(new char[]{(char) 64})).concat(RedCLSPupUtils.completarCerosIzquierda(Integer.toString(additionalData.length()), 3)).concat(additionalData);
        return encodeFrame(mensaje, false);
    }

    static byte[] encodeFrame(String payload, boolean moreBlocks) {
        return encodeFrameWithLengthWidth(payload, moreBlocks, 4);
    }

    /**
     * Writes the payload length in UTF-8 bytes, padded to lengthWidth, over the first tamMarker.
     * The length is taken before that replacement, so it only matches the final size when the
     * placeholder has lengthWidth characters. Next it appends the trailer picked by moreBlocks,
     * computes the CRC over that text, and only then puts DlSx in front, so the prefix is outside
     * the CRC.
     */
    static byte[] encodeFrameWithLengthWidth(String payload, boolean moreBlocks, int lengthWidth) {
        String mensaje = payload;
        int longitud = payload.getBytes(StandardCharsets.UTF_8).length;
        String longitudCadena = Integer.toString(longitud);
        String longitudTotal = RedCLSPupUtils.completarCerosIzquierda(longitudCadena, lengthWidth);
        // replaceFirst reads tamMarker as a regular expression.
        mensaje = mensaje.replaceFirst(tamMarker, longitudTotal);
        if (moreBlocks) {
            mensaje = mensaje.concat(RedCLSPupUtils.DlEb());
        } else {
            mensaje = mensaje.concat(RedCLSPupUtils.DlEx());
        }

        int crc = RedCLSPupUtils.crc16Utf8(mensaje.toCharArray());

        // The CRC is appended big-endian: high byte first, then low byte.
        byte[] crc2 = {(byte)(crc >> 8 & 255), (byte)(crc & 255)};
        mensaje = RedCLSPupUtils.DlSx().concat(mensaje);

        // The frame holds the same UTF-8 bytes the CRC and the length were taken over.
        byte[] paquete = new byte[mensaje.getBytes(StandardCharsets.UTF_8).length + crc2.length];
        System.arraycopy(mensaje.getBytes(StandardCharsets.UTF_8), 0, paquete, 0, mensaje.getBytes(StandardCharsets.UTF_8).length);
        System.arraycopy(crc2, 0, paquete, mensaje.getBytes(StandardCharsets.UTF_8).length, crc2.length);
        return paquete;
    }
}
