/*
 * Builds PUP request frames as strings of fixed-width fields and turns them into bytes through
 * encodeSizedText. Each builder writes a 4-digit message code, the tamMarker placeholder, its own
 * header fields, an '@', a 3-digit length of the trailing data and the data itself.
 * encodeSizedText then puts the size where the marker was, appends a trailer, takes a CRC,
 * prepends DlSx() and appends the two CRC bytes. Every builder here passes eot as false, so each
 * frame ends with the DlEx() trailer.
 */
package es.lorlavan.paysys.PUP;

import android.annotation.SuppressLint;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Construcción de solicitudes (requests) al PUP
 */

class PupRequestFactory extends PupTerminalEncoder {

    /** generate byte array with the encoded type 2000 request, including the current date and time and flag = 1
     * @param messageTimeout message timeout in milliseconds, written in seconds after the size marker
     * @param userTimeout user timeout in milliseconds, written in seconds after the previous one
     * @param data content to be sent
     * @return byte array with the request
     */
    @SuppressLint("SimpleDateFormat")
    public static byte[] buildTimestampedRequest(final int messageTimeout, final int userTimeout, final String data ) {

        // Integer division drops the remainder, so 2500 ms is written as 2 and anything under 1000
        // ms as 0.
        int messageTimeoutSeconds = messageTimeout / 1000;
        int userTimeoutSeconds = userTimeout / 1000;

        // The header runs code, marker, two 4-digit second counts, the local time as
        // yyyyMMddHHmmss (14 digits) and a single '1' flag, all before the '@'.
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG2000), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(messageTimeoutSeconds), 4) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(userTimeoutSeconds), 4) +
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + // hora +
                RedCLSPupUtils.completarCerosIzquierda("1", 1);


        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()), 3) +
                data;
        return encodeFlaggedText(message, false);
    }

    /**
     * Same field layout as PupEncoderBase.buildRequest: the Id is padded to 10 positions and
     * followed by two spaces before the '@'.
     */
    public static byte[] buildCodedRequest(final int identifier, final String Id, final String token ) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(identifier), 4) +
                RedCLSPupUtils.completarCerosIzquierda(Id, 10) + "  ";

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(token.length()), 3) +
                token;

        return encodeFlaggedText(message,false);
    }

    /**
     * The two '%' characters sit between the 4-digit service code and the '@', so the header is
     * two characters longer than in buildType20.
     */
    public static byte[] buildType20Padded(int codigoServicio, final String content) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(20), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(codigoServicio), 4) +
                new String(new char[]{'%'}) +
                new String(new char[]{'%'}) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(content.length()), 3) +
                content;

        return encodeFlaggedText(message,false);
    }


    static byte[] buildType1003(final int tarjeta, final String montante, final String token) {

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG1003), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tarjeta), 4);

        message += new String(new char[]{'%'});

        // A null amount leaves the amount field out entirely, giving '%%02' instead of '%', 10
        // padded characters, then '%02'; the amount string is written as given.
        if(montante != null)
            message += RedCLSPupUtils.completarCerosIzquierda(montante, 10);

        message += new String(new char[]{'%'}) +
                 "02";

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(token.length()), 3) +
                token;

        return encodeFlaggedText(message,false);
    }


    /**
     * The data must already contain tamMarker for a size to be written; without it replaceFirst
     * finds nothing and the text is framed unchanged.
     */
    static byte[] encodeRawF(String data){
        return encodeFlaggedText(data,false);
    }


    static byte[] buildType330(final int result, final String data) {

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(330),4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(result),4);

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()),3) +
                data;

        return encodeFlaggedText(message, false);
    }


    static byte[] buildType410Padded(final int identifier, final String data) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(410), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(identifier), 4) +
                new String(new char[]{'%'}) +
                new String(new char[]{'%'}) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()), 3) +
                data;

        return encodeFlaggedText(message,false);
    }


    // el campo de tamaño ocupa 5 posiciones
    static byte[] encodeWithLength5(String data){
        // The size is measured while the 4-character marker is still in the text, so with 5 digits
        // it comes out one short: '0001#TAMabc' is 11 bytes and becomes '000100011abc', 12
        // characters carrying 00011.
        return encodeSizedText(data,false,5);
    }

    static byte[] encodeFlaggedText(String message, boolean eot){
        return encodeSizedText(message,eot,4);
    }

    static byte[] encodeSizedText(final String message, boolean eot, int length){

        // replaceFirst reads tamMarker as a regular expression, and '#TAM' matches literally. With
        // a 4-digit field the count equals the final length: '0001#TAMabc' becomes '00010011abc'.
        String dato = message.replaceFirst(tamMarker, RedCLSPupUtils.completarCerosIzquierda(Integer.toString(message.getBytes(StandardCharsets.UTF_8).length), length));

        if(eot) dato = dato + RedCLSPupUtils.DlEb(); // the checksum includes the trailing DLE bytes
        else dato = dato + RedCLSPupUtils.DlEx();

        // The CRC covers the sized text and its trailer but not the DlSx() header, which is
        // prepended only afterwards.
        int crc = RedCLSPupUtils.crc16Utf8(dato.toCharArray());  //crc bytes

        byte[] crcBytes = new byte[2];

        // Big-endian order: a CRC of 0x1234 gives 0x12 then 0x34; bits above 16 are dropped by the
        // masks.
        crcBytes[1] = (byte) (crc & 0xFF);
        crcBytes[0] = (byte) ((crc >> 8) & 0xFF);


        dato = RedCLSPupUtils.DlSx() + dato;

        byte[] ret = new byte[dato.getBytes(StandardCharsets.UTF_8).length + 2];

        System.arraycopy(dato.getBytes(StandardCharsets.UTF_8), 0, ret, 0, dato.getBytes(StandardCharsets.UTF_8).length);
        System.arraycopy(crcBytes, 0, ret, dato.getBytes(StandardCharsets.UTF_8).length, crcBytes.length);

        return ret;
    }
}
