/*
 * Gathers the constants and byte-level helpers of the PUP pinpad protocol: version codes, message
 * ids, framing bytes and state codes. verifyCrc, called from
 * RedCLSPupProcessingManager.responseProcess, recomputes a CRC-16 over the framed bytes with
 * crc16Utf8. CRC16Telecarga runs the same bit loop over ISO-8859-1 bytes. The remaining helpers
 * cut fields out of framed messages, pad numbers with zeros and build two-character frame markers.
 * Every member is static and the private constructor blocks instances, so no state is shared.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.nio.charset.StandardCharsets;

/**
 * CRC16: 0x1021, 0x0000
 */


public class RedCLSPupUtils {


    //Messages version PUP
    public static final int PUPv14 = 14;
    public static final int PUPv15 = 15;
    public static final int PUPv16 = 16;
    /**
     * Version constants are codes, not the numbers in their names: PUPv18 is 184 and PUPv17 is
     * 171, and the dispatcher compares against these values.
     */
    public static final int PUPv18 = 184;
    public static final int PUPv185 = 185;
    public static final int PUPv186 = 186;
    public static final int PUPv187 = 187;
    public static final int PUPv190 = 190;
    public static final int PUPv191 = 191;
    public static final int PUPv202 = 202;
    public static final int PUPv17 = 171;


    //Messages IDs request
    public static final int MSG0010 = 10;
    public static final int MSG0040 = 40;
    public static final int MSG0060 = 60;
    public static final int MSG0080 = 80;
    public static final int MSG0100 = 100;
    public static final int MSG0101 = 101;
    public static final int MSG0102 = 102;
    public static final int MSG0110 = 110;
    public static final int MSG0200 = 200;
    public static final int MSG0300 = 300;
    public static final int MSG0320 = 320;
    public static final int MSG0400 = 400;
    public static final int MSG1000 = 1000;
    public static final int MSG1003 = 1003;
    public static final int MSG1012 = 1012;
    public static final int MSG1010 = 1010;
    public static final int MSG1011 = 1011;
    public static final int MSG1013 = 1013;
    public static final int MSG1014 = 1014;
    public static final int MSG2000 = 2000;
    public static final int MSG2001 = 2001;
    public static final int MSG2010 = 2010;
    public static final int MSG2011 = 2011;
    public static final int MSG2012 = 2012;
    public static final int MSG2013 = 2013;
    public static final int MSG3010 = 3010;
    public static final int MSG4011 = 4011;
    public static final int MSG4012 = 4012;
    public static final int MSG4013 = 4013;

    //Cabeceras pup
    public static final int DLE = 0x10;
    public static final int STX = 0x02;
    public static final int ETX = 0x03;
    public static final int ACK = 0x06;
    public static final int NAK = 0x15;


    //-------------------------------------------PARAMETROS ACEPTADOS-----------------------------------------------------
    public static final int ACTUALIZACION_PARAMETROS_CORRECTA = 1;


    //Estados inicio telecarga
    public static final int ESTADO_0_INICIO_TELECARGA_ACEPTADA = 0;
    public static final int ESTADO_1_REINICIO_TELECARGA_ACEPTADA = 1;
    public static final int ESTADO_2_RESERVADO = 2;
    public static final int ESTADO_3_TELECARGA_RECHAZADA = 3;


    public static final int CONFIRMACION_TELECARGA_CORRECTA = 1;

    //Mensaje 1010
    //Estados lectura
    public static final int ESTADO_1010_LECTURA_ESPERANDO_LECTURA = 0;
    public static final int ESTADO_1010_LECTURA_MENSAJE_INCORRECTO = 1;
    public static final int ESTADO_1010_LECTURA_IMPORTE_CORRECTO = 2;
    public static final int ESTADO_1010_LECTURA_PINPAD_SIN_INICIALIZAR = 3;
    public static final int ESTADO_1010_LECTURA_PINPAD_NO_OPERATIVO = 9;

    //Mensaje 0100
    //Estados lectura
    public static final int ESTADO_0100_PETICION_REALIZADA = 0;
    public static final int ESTADO_0100_TARJETA_NO_VALIDA = 1;
    public static final int ESTADO_0100_OPERACION_CANCELADA = 2;
    public static final int ESTADO_0100_APLICACION_INCORRECTA = 3;
    public static final int ESTADO_0100_OPERACION_DENEGADA = 4;

    //Confirmacion entrada manual/lectura banda
    public static final int CONFIRMACION_ENTRADA_MANUAL_MENSAJE_RECIBIDO_CORRECTAMENTE = 1;
    public static final int CONFIRMACION_BANDA_LECTURA_CORRECTA = 1;
    public static final int CONFIRMACION_BANDA_ESPERE = 3;
    public static final int CONFIRMACION_BANDA_LECTURA_CORRECTA_DENEGADA = 0;



    //Error en el proceso
    public static final int ERROR_PROCESS = 99;


    private RedCLSPupUtils () {

    }

    /**
     * Computes an MSB-first CRC-16 with polynomial 0x1021, initial value 0 and no final XOR; empty
     * input returns 0. Each byte is sign-extended into c, but only bits 7 down to 0 are read, so
     * the sign has no effect. crc grows past 16 bits as it shifts, but only bit 15 is tested and
     * the result is masked to 0xFFFF.
     */
    static int crc16Utf8(char[] s) {
        int i, c, crc = 0;
        String string;

        string = new String(s);
        // UTF-8 turns any char above 0x7F into two or more bytes, and every one of them enters the
        // sum.
        byte[] string_bytes = string.getBytes(StandardCharsets.UTF_8);
        int polynomial = 0x1021;

        for (byte aString_bytes : string_bytes) {
            c = aString_bytes;
            for (i = 0; i < 8; i++) {
                boolean bit = ((c >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit)
                    crc ^= polynomial;
            }
        }
        return (crc & 0xFFFF);
    }

    /**
     * Runs the same bit loop as crc16Utf8 but over ISO-8859-1 bytes, so each char up to 0xFF maps
     * to exactly one byte.
     */
    public static int CRC16Telecarga(char[] s) {
        int i, c, crc = 0;
        String string;

        string = new String(s);
        byte[] string_bytes = string.getBytes(StandardCharsets.ISO_8859_1);
        int polinomio = 0x1021;

        for (byte aString_bytes : string_bytes) {
            c = aString_bytes;
            for (i = 0; i < 8; i++) {
                boolean bit = ((c >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= polinomio;
            }
        }
        return (crc & 0xFFFF);
    }



    // Se calcula el crc del mensaje recibido, desde el byte 2 hasta los caracteres DLE ETX incluidos, y se compara
    // con los dos bytes que vienen a continuacion.

    static boolean verifyCrc(byte[] responseMsg, int finalMessage) {
        // finalMessage is the index just past DLE ETX. The summed range is bytes 2 to finalMessage
        // - 1, and the expected CRC is the two bytes at finalMessage, high byte first.
        byte[] aux_msg = new byte[finalMessage - 2];
        byte[] aux_crc = new byte[2];
        boolean correct_crc = true;
        try {
            // If the frame ends before both CRC bytes, the copy throws; the outer catch then
            // returns false.
            System.arraycopy(responseMsg, 2, aux_msg, 0, finalMessage - 2);
            System.arraycopy(responseMsg, finalMessage, aux_crc, 0, 2);

            try {
                int calculated_crc = crc16Utf8(new String(aux_msg).toCharArray());

                byte[] crc_b = new byte[2];
                for (int k = 0; k < 2; k++) {
                    // Writes the CRC high byte first: k = 0 puts the low byte in crc_b[1] and k =
                    // 1 the high byte in crc_b[0], so 0x1A2B becomes {0x1A, 0x2B}.
                    crc_b[2 - k - 1] = (byte) ((calculated_crc >> k * 8) & 0xFF);
                }
                for (int k = 0; k < 2; k++) {
                    // Both bytes are checked even after a mismatch, so one bad CRC can log twice.
                    if (aux_crc[k] != crc_b[k]) {
                        correct_crc = false;
                        Log.i("redCLSMSGTratamientoRepuesta", "CRC - Incorrecto");
                    }
                }
            } catch (Exception e) {
                correct_crc = false;
                Log.e("RedCLSPupUtils comprobarCRC", "error comprobando CRC");
            }

        } catch (Exception e) {
            correct_crc = false;
        }

        return correct_crc;
    }

    /********************************************  EXTRAIR INFORMACION  ********************************************/

    public static String recuperaStringPosiciones(byte[] message, int incio, int fin) {
        // fin is inclusive: (message, 2, 5) copies four bytes.
        byte[] response = new byte[fin - incio + 1];
        System.arraycopy(message, incio, response, 0, fin - incio + 1);

        return new String(response);
    }

    public static String recuperaStringIdMsg(byte[] message) {
        // Reads the id at bytes 2 to 5, right after DLE STX.
        return recuperaStringPosiciones(message, 2, 5);
    }

    /**
     * Returns the index of the DLE in the first DLE ETX pair, or -1 when there is none.
     */
    public static int posicionCaracteresFinDeBloque(byte[] message) {
        for (int i = 0; i < message.length - 1; i++) {
            if ((message[i] == DLE) && (message[i + 1] == ETX))
                return i;
        }
        return -1;
    }

    /**
     * Returns the index of the first '@' (0x40) at or after inicio. When none appears before the
     * last byte, it returns message.length - 1, or inicio if inicio is already at or past that
     * index.
     */
    public static int posicionCaracterSeparador(byte[] message, int inicio) {
        int j = inicio;

        while (j < message.length - 1) {
            if (message[j] == 0x40)
                break;
            j++;
        }

        return j;
    }

    public static String recuperaMsgSinCabeceras(byte[] message) {
        int position = posicionCaracteresFinDeBloque(message);

        // Together the tests need position > 2, so at least one byte must lie between DLE STX and
        // the trailer. Example: DLE STX '0' '0' '1' '0' DLE ETX gives position 6 and the string
        // "0010"; shorter frames give an empty string.
        if ((position > 0) && (position - 2 > 0)) {
            byte[] res = new byte[position - 2];
            System.arraycopy(message, 2, res, 0, posicionCaracteresFinDeBloque(message) - 2);
            return new String(res);
        } else {
            byte[] res = new byte[0];
            return new String(res);
        }

    }

    /********************************   FIN EXTRAER INFORMACION  ********************************/


    public static String completarCerosIzquierda(String anadir, int longitud_final) {
        // Prepends zeros until the target length is reached, so ("7", 3) gives "007"; a string
        // already that long or longer comes back unchanged.
        StringBuilder sb = new StringBuilder(anadir);

        while (sb.length() < longitud_final) {
            sb.insert(0, "0");
        }


        return sb.toString();
    }

    public static String DlSx() {
        // Builds the two-character DLE STX frame start as a String.
        char[] auxiliar = {DLE, STX};
        return new String(auxiliar);
    }

    public static String DlEx() {
        char[] auxiliar = {DLE, ETX};
        return new String(auxiliar);
    }

    public static String DlEb() {
        // Pairs DLE with the byte 0x17 instead of ETX.
        char[] auxiliar = {DLE, 0x17};
        return new String(auxiliar);
    }

    public static int longitudCabecerasYCrc() {
        // Matches the framing that responseProcess parses: two header bytes, two trailer bytes and
        // two CRC bytes.
        return 6;
    }

}
