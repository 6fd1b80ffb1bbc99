package es.lorlavan.paysys.PUP;

import android.annotation.SuppressLint;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base PUP encoder class.
 * Builds the frames of the PUP messages: a header with DLE+STX, the content of the message
 * (with its size written in place of the size marker), DLE+ETX and, as a last step,
 * the 2 octets of the checksum.
 */



class PupEncoder{
    /**
     * Placeholder that encodeSized, encodeNormalized and encodeSizedText swap for the zero-padded
     * message length; replaceFirst reads it as a regex, which works only while it holds no special
     * regex characters.
     */
    static String tamMarker = "#TAM";


    /** Builds a type 20 message.
     *
     * @param  pupType  -> Code written after the size marker
     * @param content -> Content message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType20(final int pupType, final String content) {
        // Layout: 4-digit type, size marker, 4-digit code, '@', 3-digit content length, content.
        // For "ABC" and code 7 the part after the marker is "0007@003ABC".
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(20), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(pupType), 4) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(content.length()), 3) +
                content;
        return encodeFixedLength(message, false);
    }

    /** Method called by the children classes.
     * It encodes the received content with the message size.
     * The content must still be compleated.
     * @param content -> Content of the body of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodeBody(final String content) {
        return encodeFixedLength(content, false);
    }

    /** Builds a frame (checksum included)
     * The content must still be completed
     * @param content -> Content of the frame
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodeFrame(final String content) {
        return encodeFixedLength(content, false);
    }

    /** Encodes the received content with the message size in 4 size fields.
     * * The content must still be compleated.
     * @param content -> Content of the frame
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodeText(final String content) {
        return encodeFixedLength(content, false);
    }

    /** Builds a type 111 message.
     * @param pupType -> Code written after the size marker
     * @param tipoLectura -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType111 (final int pupType, final String tipoLectura) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(111), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(pupType), 4) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tipoLectura.length()), 3) +
                tipoLectura;
        return encodeFixedLength(message, false);
    }
    /** Builds a type 112 message.
     * @param pupType -> Code written after the size marker
     * @param tipoLectura -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType112 (final int pupType, final String tipoLectura) {

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(112), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(pupType), 4) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tipoLectura.length()), 3) +
                tipoLectura;

        return encodeFixedLength(message,false);
    }

    /** Builds a type 210 message.
     *
     * @param tipoPet -> Code written after the size marker
     * @param pin -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType210(final int tipoPet, final String pin) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(210), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tipoPet), 4) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(pin.length()), 3)+
                pin;
        return encodeFixedLength(message, false);
    }

    /** Builds a type 310 message.
     *
     * @param result -> Code written after the size marker
     * @param data -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType310(final int result, final String data) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(310),4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(result),4) +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()),3) +
                data;

        return encodeFixedLength(message, false);
    }

    /** Builds a type 1000 message carrying an amount.
     *
     * @param cantidad -> Amount, written in hundredths with 10 digits
     * @param tipoTransaccion -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildAmountMessage(final double cantidad, final String tipoTransaccion) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG1000), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString((int) Math.round(cantidad * 100)), 10) +
                "  " +
                "02" +
                new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tipoTransaccion.length()), 3) +
                tipoTransaccion;
        return encodeFixedLength(message,false);
    }

    /** Builds a type 1001 message.
     *
     * @param tipoTarjeta -> Code written after the size marker
     * @param datosTarjeta -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] buildType1001(final int tipoTarjeta, final String datosTarjeta) {
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1001), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(tipoTarjeta), 4);

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(datosTarjeta.length()), 3) +
                datosTarjeta;
        return encodeFixedLength(message,false);
    }

    /** Method called by the children classes.
     * It encodes the received content with the message size.
     * The content must still be completed
     * @param content -> Content of the frame
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodeString(final String content) {
        return encodeFixedLength(content, false);
    }

    /** Method called by the children classes
     * It encodes the received content with the message size in 4 size word
     * The content must still be compleated.
     * @param content -> Content of the frame
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodeValue(String content) {
        return encodeFixedLength(content, false);
    }


    /** Builds a type 2000 message that includes the current date and time.
     * @param messageTimeout -> Message timeout in milliseconds, written in seconds after the size marker
     * @param userTimeout -> User timeout in milliseconds, written in seconds after the previous one
     * @param data -> Data content.
     * @return Byte buffer with the full message, prefixed with DLE
     */
    @SuppressLint("SimpleDateFormat")
    static byte[] buildTimestamped(final int messageTimeout, final int userTimeout, final String data) {

        // Integer division keeps only the thousands: 2500 is written as "0002" and any value under
        // 1000 as "0000".
        int messageTimeoutSeconds = messageTimeout / 1000;
        int userTimeoutSeconds = userTimeout / 1000;

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG2000), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(messageTimeoutSeconds), 4) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(userTimeoutSeconds), 4) +
                   new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()); // hora

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()),3) +
                data;


        return encodeFixedLength(message,false);
    }

    /** Builds a type 2001 message
     * @param data with the content to be encoded
     * @return the encoded request byte data
     */
    static byte[] buildType2001(final String data){
        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(RedCLSPupUtils.MSG2001), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(1), 4);

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(data.length()),3) +
                data;

       return encodeFixedLength(message,false);
    }


    /** Encodes the received message with its size.
     *
     * @param message -> Content of the message
     * @return Byte buffer with the full message, prefixed with DLE
     */
    static byte[] encodePlain(String message){
        return encodeFixedLength(message,false);
    }

    /** Encodes the received data with its size.
     * @param data with the whole message to be encoded
     * @return the encoded request byte data
     */
    static byte[] encodeField(String data){
        return encodeFixedLength(data,false);
    }

    /** Encodes data surrounded by DLE - STX and DLE - ETX + Checksum bytes
     *
     * @param data -> Content of the message that we want to encode
     * @return Encoded content of the message
     */
    static byte[] encodeSimple(String data){
        return encodeFixedLength(data,false);
    }

    /** Encodes data surrounded by DLE - STX and DLE - ETB/ETX + Checksum bytes,
     * normalizing the text and writing it as ISO-8859-1
     * @param message -> the full message to be encoded
     * @param eot -> when true the message ends with DLE ETB instead of DLE ETX
     * @return the data encoded with the DLE bytes
     */
    static byte[] encodeFlagged(String message, boolean eot){
        return encodeNormalized(message,eot);

    }
    /** Encodes data surrounded by DLE - STX and DLE - ETB/ETX + Checksum bytes
     *
     * @param message -> Content of the message that we want to encode
     * @return Encoded content of the message
     */
    static byte[] encodeFixedLength(final String message, boolean eot){

        return encodeSized(message,eot,4);

    }

    /** Encodes data surrounded by DLE - STX and DLE - ETB/ETX + Checksum bytes
     *
     * @param message -> Content of the message that we want to encode
     * @param eot -> Boolean choosing ETB / ETX
     * @param length -> Number of digits of the size field
     * @return Encoded content of the message
     */
    static byte[] encodeSized(final String message, boolean eot,int length){

        // The length written is the UTF-8 byte count of the message still holding the 4-character
        // marker, so with a 4-digit field it equals the final length; a 5-digit field makes the
        // written size one less than the real length of the text.
        String dato = message.replaceFirst(tamMarker, RedCLSPupUtils.completarCerosIzquierda(Integer.toString(message.getBytes(StandardCharsets.UTF_8).length), length));

        // The trailer goes in before the checksum is computed, so the checksum covers the trailing
        // DLE bytes, while the leading DLE STX is added later and stays outside it.
        if(eot) dato = dato + RedCLSPupUtils.DlEb(); // the checksum includes the trailing DLE bytes
        else dato = dato + RedCLSPupUtils.DlEx();

        // The checksum and the frame both take the UTF-8 bytes of the text.
        int crc = RedCLSPupUtils.crc16Utf8(dato.toCharArray());  //crc bytes

        byte[] crcBytes = new byte[2];

        // The two checksum octets are written high byte first; for a checksum of 0x1A2B the frame
        // ends 0x1A, 0x2B.
        crcBytes[1] = (byte) (crc & 0xFF);
        crcBytes[0] = (byte) ((crc >> 8) & 0xFF);


        dato = RedCLSPupUtils.DlSx() + dato;

        // The array keeps two extra positions so the checksum octets follow the encoded text
        // directly.
        byte[] ret = new byte[dato.getBytes(StandardCharsets.UTF_8).length + 2];

        System.arraycopy(dato.getBytes(StandardCharsets.UTF_8), 0, ret, 0, dato.getBytes(StandardCharsets.UTF_8).length);
        System.arraycopy(crcBytes, 0, ret, dato.getBytes(StandardCharsets.UTF_8).length, crcBytes.length);

        return ret;
    }


    /** Encodes data surrounded by DLE - STX and DLE - ETB/ETX + Checksum bytes
     *
     * @param message -> the full message to be encoded
     * @param eot -> Boolean choosing ETB / ETX
     * @return -> Array of bytes containing the encoded content of the PUP message
     */
    static byte[] encodeNormalized(final String message, boolean eot){

        // Normalization to NFC runs before the size and the checksum are worked out, so both
        // describe the text that is sent; composed characters also keep each letter to one
        // ISO-8859-1 byte, and the checksum is taken over those bytes.
        String texto = message;
        if (!Normalizer.isNormalized(texto, Normalizer.Form.NFC)){
            texto = Normalizer.normalize(texto, Normalizer.Form.NFC);
        }

        String dato = texto.replaceFirst(tamMarker, RedCLSPupUtils.completarCerosIzquierda(Integer.toString(texto.length()), 4));

        if(eot) dato = dato + RedCLSPupUtils.DlEb(); // the checksum includes the trailing DLE bytes
        else dato = dato + RedCLSPupUtils.DlEx();

        int crc = RedCLSPupUtils.CRC16Telecarga(dato.toCharArray());  //crc bytes

        /* Add CRC */
        byte[] crcBytes = new byte[2];

        crcBytes[1] = (byte) (crc & 0xFF);
        crcBytes[0] = (byte) ((crc >> 8) & 0xFF);


        dato = RedCLSPupUtils.DlSx() + dato;

        // Characters outside ISO-8859-1 are replaced while encoding, which keeps one byte per
        // character but alters the sent content.
        byte[] ret = new byte[dato.getBytes(StandardCharsets.ISO_8859_1).length + 2];

        System.arraycopy(dato.getBytes(StandardCharsets.ISO_8859_1), 0, ret, 0, dato.getBytes(StandardCharsets.ISO_8859_1).length);
        System.arraycopy(crcBytes, 0, ret, dato.getBytes(StandardCharsets.ISO_8859_1).length, crcBytes.length);

        return ret;
    }



    /** Builds a type 30 message with empty content
     *
     */
    static byte[] buildType30()  {

        String message = "" +
                RedCLSPupUtils.completarCerosIzquierda(Integer.toString(30), 4) +
                tamMarker +
                RedCLSPupUtils.completarCerosIzquierda("0001", 4);

        message += new String(new char[]{'@'}) +
                RedCLSPupUtils.completarCerosIzquierda("0",3) +
                "";

        return encodeFixedLength(message,false);
    }

}
