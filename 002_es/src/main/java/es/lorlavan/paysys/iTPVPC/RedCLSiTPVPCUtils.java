/*
 * Static helpers for a card-payment client: hex, binary and ASCII conversions; a SHA-256 signature
 * over concatenated fields; lookups of EMV tags inside hex-encoded responses (9F27, 8A, and the
 * span from 9F36 to 9F37); and edits to and signature strings from XML responses. It also covers
 * timestamps that come from RedCLSTimeUtil with a local-clock fallback, connectivity checks, and
 * storage, permission and file-reading helpers. Every method is static and works only on its
 * arguments, so callers may use them in any order. The one piece of shared state is the singleton
 * that getInstance creates on first use.
 */
package es.lorlavan.paysys.iTPVPC;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Xml;

import androidx.core.content.ContextCompat;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.Managers.RedCLSOperativeWithCardResponse;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.logger.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The lint suppression covers the SimpleDateFormat built as the local-clock fallback in
 * generacionFecha, which passes Locale.US explicitly.
 */
@SuppressLint("SimpleDateFormat")
public class RedCLSiTPVPCUtils {

    /**
     * Integer codes for terminal actions and operation kinds; the numbering skips 18, 19 and 23.
     */
    public final static int FIN_ACCION = 0;
    public final static int INICIALIZACION_CORRECTA = 1;
    public final static int ACTUALIZACION_PARAMETROS = 2;
    public final static int ACTUALIZACION_CLAVES_SIMETRICAS = 3;
    public final static int ACTUALIZACION_SOFTWARE = 4;
    public final static int OPERACION_EMV = 5;
    public final static int OPERACION_EMV_DCC_PINPAD = 6;
    public final static int OPERACION_EMV_DCC_APLICACION = 7;
    public final static int OPERACION_BANDA = 8;
    public final static int OPERACION_BANDA_DCC_PINPAD = 9;
    public final static int OPERACION_BANDA_DCC_PINPAD_FIRMA = 10;
    public final static int OPERACION_BANDA_DCC_APLICACION = 11;
    public final static int OPERACION_BANDA_PIN_ONLINE = 12;
    public final static int OPERACION_MANUAL = 13;
    public final static int OPERACION_MANUAL_DCC_PINPAD = 14;
    public final static int OPERACION_MANUAL_DCC_APLICACION = 15;
    public final static int OPERACION_EMV_CONTACTLESS = 16;
    public final static int OPERACION_IMPRESION = 17;
    public final static int OPERACION_EMV_PAGO_APLAZADO = 20;
    public final static int OPERACION_BANDA_PAGO_APLAZADO = 21;
    public final static int OPERACION_MANUAL_PAGO_APLAZADO = 22;
    public final static int OPERACION_EMV_AUTENTICACION_REFORZADA = 24;
    /**
     * Currency flags are the strings "false" and "true" rather than booleans, so compare them with
     * equals on text.
     */
    public final static String MONEDA_LOCAL = "false";
    public final static String MONEDA_EXTRAJERA = "true";
    /**
     * Created on the first getInstance call and returned on every later call; the class keeps no
     * per-instance data in the code shown.
     */
    private static RedCLSiTPVPCUtils instance = null;
    private static String formattedDate = null;

    public static RedCLSiTPVPCUtils getInstance() {
        if (instance == null) {
            instance = new RedCLSiTPVPCUtils();
        }
        return instance;
    }

    /**
     * Joins the non-null entries in array order with no separator, hashes the result with SHA-256
     * using the platform default charset, and returns 64 uppercase hex characters. Null entries
     * are skipped entirely, so {"A", null, "B"} and {"A", "B"} give the same signature.
     */
    public static String generacionFirmaHexSHA(String[] datos) {

        String buffer = "";

        for (String dato : datos) {

            if (dato != null) {

                buffer += dato + "";

            }
        }

        byte[] d = null;

        try {
            MessageDigest sha256;
            sha256 = MessageDigest.getInstance("SHA-256");

            sha256.update(buffer.getBytes());
            d = sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("redCLSiTPVPCGeneration", "Error: (NoSuchAlgorithmException) No se a completado la generacion de la firma.");
        }

        // The digest is rendered in uppercase by bytetoHex, unlike convertToHex, which produces
        // lowercase.
        return bytetoHex(d);
    }

    /**
     * Metodo para convertir de byte a hexadecimal.
     *
     * @param d vector de bytes
     * @return cadena en hexadecimal
     */
    public static String bytetoHex(byte[] d) {

        StringBuilder hash = new StringBuilder();

        for (byte aD : d) {

            // For a Byte argument, %02X adds 256 to negative values, so 0xFF prints as "FF" rather
            // than a sign-extended value; 0x0A is zero-padded to "0A".
            hash.append(String.format("%02X", aD));

        }

        return hash.toString();
    }

    /**
     * Metodo para convertir una cadena en Cadena Hexadecimal
     *
     * @param b Cadena para convertir
     * @return Cadena Hexadecimal correspondiente con b
     */
    public static String convertToHex(byte[] b) {

        // Produces two lowercase hex digits per byte. Example: byte 0x3A gives high nibble 3 → '3'
        // and low nibble 10 → 'a', so the output is "3a".
        StringBuilder sb = new StringBuilder();
        int halfByte;
        int twoHalfs;
        byte[] bArray = b;

        for (byte byTemp : bArray) {

            // The byte is sign-extended to int before the shift, so the 0x0f mask is what keeps
            // the nibble in 0..15. For 0xFA (-6), >>> 4 yields 0x0FFFFFFF, and masking leaves 15,
            // which becomes 'f'.
            halfByte = ((byTemp >>> 4) & 0x0f);
            twoHalfs = 0;
            // primero el nibble alto, despues el bajo
            do {
                if (0 <= halfByte && halfByte <= 9) {
                    sb.append((char) ('0' + halfByte));
                } else {
                    sb.append((char) ('a' + (halfByte - 10)));
                }

                // The do/while body runs exactly twice, because twoHalfs goes 0 → true and then 1
                // → false. This line prepares the low nibble for the second pass.
                halfByte = (byTemp) & 0x0f;
            } while (twoHalfs++ < 1);

        }

        return sb.toString();
    }

    /**
     * Metodo para convertir una cadena en Hexadecimal en ASCII
     *
     * @param hex Cadena Hexadecimal de entrada
     * @return Cadena ASCII correspondiente
     */
    public static String hexToString(String hex) {

        StringBuilder sb = new StringBuilder();
        String temp;
        int decimal;

        // Reads two characters at a time, so a trailing odd character is dropped: "4142" → "AB",
        // and "414" → "A". A single unparsable pair makes the whole result "", not a partial
        // string.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            temp = hex.substring(i, (i + 2));
            try {
                decimal = Integer.parseInt(temp, 16);
                sb.append((char) decimal);
            } catch (NumberFormatException e) {
                return "";
            }

        }

        return sb.toString();
    }

    /**
     * Expands each hex digit to four bits, ignoring case, and silently drops any other character.
     * Example: "a3" → "10100011". A null argument returns "".
     */
    public static String hexToBin(String hex) {

        String binary = "";

        if (hex != null) {
            hex = hex.toUpperCase(Locale.getDefault());
            int i = 0;
            while (i < hex.length()) {
                switch (hex.charAt(i)) {
                    case '0':
                        binary += "0000";
                        break;
                    case '1':
                        binary += "0001";
                        break;
                    case '2':
                        binary += "0010";
                        break;
                    case '3':
                        binary += "0011";
                        break;
                    case '4':
                        binary += "0100";
                        break;
                    case '5':
                        binary += "0101";
                        break;
                    case '6':
                        binary += "0110";
                        break;
                    case '7':
                        binary += "0111";
                        break;
                    case '8':
                        binary += "1000";
                        break;
                    case '9':
                        binary += "1001";
                        break;
                    case 'A':
                        binary += "1010";
                        break;
                    case 'B':
                        binary += "1011";
                        break;
                    case 'C':
                        binary += "1100";
                        break;
                    case 'D':
                        binary += "1101";
                        break;
                    case 'E':
                        binary += "1110";
                        break;
                    case 'F':
                        binary += "1111";
                        break;
                    default:
                        binary += "";
                }
                i++;
            }
        }
        return binary;
    }

    /**
     * Metodo para convertir una cadena ASCII en HEX.
     *
     * @param c String con los caracteres en ASCII
     * @return Cadena Hexadecimal correspondiente
     */
    public static String asciiToHex(String c) {

        // Integer.toHexString does not pad, so the output is two digits only for characters 0x10
        // to 0xFF. For example, "AB" → "4142", but a tab gives "9" and wider characters give more
        // digits, so hexToString cannot always reverse it.
        char[] chars = c.toCharArray();
        StringBuilder hex = new StringBuilder();

        for (char ch : chars) {
            hex.append(Integer.toHexString(ch));
        }

        return hex.toString();
    }

    /**
     * Metodo para generar la fecha.
     *
     * @param timeout tiempo de espera para la obtencion de la fecha
     * @return Cadena correspondiente a la fecha formateada
     */
    public static String generacionFecha(int timeout) {


        // Polls getFormattedDate until it returns non-null; how the timeout is used is up to
        // RedCLSTimeUtil.
        RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(timeout);

        // se espera la fecha hasta tres segundos; si no la hay se usa el reloj local
        String fecha = timeUtil.getFormattedDate();
        for (int i = 0; fecha == null && i < 60; i++) {
            SystemClock.sleep(50);
            fecha = timeUtil.getFormattedDate();
        }

        if (fecha == null) {
            // The fallback uses the device clock in the default time zone and yields 14 digits,
            // year through seconds.
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        } else {
            return fecha;
        }

    }

    public static String generacionFecha() {
        // Uses a timeout of 4, interpreted by RedCLSTimeUtil, when the caller gives none.
        return generacionFecha(4);
    }

    /**
     * Returns three states: null when "9F27" is not found in the text, false when the length or
     * value is malformed or truncated, and otherwise whether the value's first hex digit is '4'.
     * The bytes are read as hex text in the default charset. Example: "...9F270140..." gives
     * length 01 and value "40", so the result is true.
     */
    public static Boolean analizarTagEmv9F27(byte[] rtaOperacion) {

        String buffer = new String(rtaOperacion);

        String tag = "9F27";
        int longDato;

        int pos = indexOfChars(buffer.toCharArray(), tag.toCharArray());

        if (pos != -1) {
            try {


                pos += tag.length();

                // The two characters after the tag are the value length in bytes. Each byte takes
                // two hex characters, which is why the value slice below is 2 * longDato long.
                String longDatoStr = buffer.substring(pos, pos + 2);

                pos += 2;
                longDato = Integer.parseInt(longDatoStr, 16);

                String dato = buffer.substring(pos, pos + 2 * longDato);

                return dato.startsWith("4");
            } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                return false;
            }
        } else return null;
    }

    /**
     * The input is decoded from hex once before searching, and the value found is decoded again,
     * so it must be hex inside hex. Example: if the decoded buffer holds "8A023030", the length is
     * 2, the value is "3030", and the result is "00". Null is returned when the tag is absent, the
     * length is unparsable, or the data is too short.
     */
    public static String analizarTagEmv8AARC(final String rtaOperacion) {

        String buffer = RedCLSiTPVPCUtils.hexToString(rtaOperacion);

        String tag = "8A";
        int longDato;

        int pos = indexOfChars(buffer.toCharArray(), tag.toCharArray());

        if (pos != -1) {
            //Se busca la posicion del TAG
            //Hay que sumar la longitud del tag
            //para obtener la longitud de la data

            pos += tag.length();

            // Requires more than two characters after the tag before the length is read, so
            // substring cannot run past the end.
            if (buffer.length() > pos + 2) {

                //Se obtiene la longitud del campo
                String longDatoStr = buffer.substring(pos, pos + 2);
                pos += 2;

                try {


                    longDato = Integer.parseInt(longDatoStr, 16);


                    // When the declared length exceeds what is left, no exception is thrown;
                    // control falls through to the null return below.
                    if (buffer.length() >= pos + 2 * longDato) {
                        String dato = buffer.substring(pos, pos + 2 * longDato);

                        return RedCLSiTPVPCUtils.hexToString(dato);
                    }

                } catch (NumberFormatException nfe) {

                    return null;

                }

            }

            return null;

        }

        return null;
    }

    /**
     * Naive substring search over char arrays. It tries start positions from 0 upward and returns
     * the first one where every target character matches. On a mismatch it sets k to target.length
     * to leave the inner loop early.
     */
    private static int indexOfChars(char[] source, char[] target) {
        for (int i = 0; i < source.length - target.length; i++) {
            int j = i;
            for (int k = 0; k < target.length; k++, j++)
                if (source[j] == target[k]) {
                    if (k == target.length - 1)
                        return i;
                } else
                    k = target.length;
        }
        return -1;
    }

    /**
     * Inserts <tag>value</tag> just before the first </ResultadoOperacion>, with value inserted
     * as-is. Example: "<R><ResultadoOperacion><a>1</a></ResultadoOperacion></R>" with tag "b" and
     * value "2" becomes "...<a>1</a><b>2</b></ResultadoOperacion></R>".
     */
    public static String addValueToXMLiTPVPCResponse(String xmlBuffer, String tag, String value) throws RedCLSProcesoErroneoException {


        StringBuilder buffer;

        String strRespuesta;

        if (xmlBuffer.contains("</ResultadoOperacion>")) {
            strRespuesta = xmlBuffer;
            buffer = new StringBuilder();
            buffer.append(strRespuesta.substring(0, strRespuesta.indexOf("</ResultadoOperacion>")));
            buffer.append("<");
            buffer.append(tag);
            buffer.append(">");
            buffer.append(value);
            buffer.append("</");
            buffer.append(tag);
            buffer.append(">");
            buffer.append(strRespuesta.substring(strRespuesta.indexOf("</ResultadoOperacion>")));

        } else {

            //Sin cierre de ResultadoOperacion el xml se trata como respuesta de error
            RedCLSOperativeWithCardResponse responseError = new RedCLSOperativeWithCardResponse(xmlBuffer);

            Logger.writeToFile("Error respuesta itpvpc: " + responseError.getTransactionData().getState() + " --" + responseError.getMsgKO());
            // Any response without the closing element is reported as error code 1005, using the
            // message parsed out by RedCLSOperativeWithCardResponse.
            throw new RedCLSProcesoErroneoException("Error respuesta itpvpc: " + responseError.getMsgKO(), 1005);
        }

        return buffer.toString();

    }

    /**
     * Returns true when the active network reports itself connected or available. Otherwise it
     * falls back to an HTTPS probe that counts only a 200 response. The probe performs network
     * I/O, so on Android it cannot run on the main thread.
     */
    public static boolean isConnected(Context context) {

        //check the active network first; if none, try reaching the server
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isAvailable = false;

        if ((cm != null)) {

            NetworkInfo info = cm.getActiveNetworkInfo();
            isAvailable = (info != null) && (info.isConnected() || info.isAvailable());

        }

        if (isAvailable) {
            return true;
        } else {

            try {
                URL url = new URL("https://tpvpc.example/");
                HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
                if (urlc == null) {
                    return false;
                }
                urlc.setRequestProperty("User-Agent", "test");
                urlc.setRequestProperty("Connection", "close");
                // The 1000 ms limit bounds only the connection attempt.
                urlc.setConnectTimeout(1000);
                try {
                    urlc.connect();
                    return (urlc.getResponseCode() == 200);
                } finally {
                    // Disconnecting in finally releases the connection whether getResponseCode
                    // returns or throws.
                    urlc.disconnect();
                }
            } catch (NullPointerException | IOException e) {
                return false;
            }
        }

    }

    /**
     * Walks the original string in two-character steps and, wherever a pair is "10", inserts an
     * extra "10" in front of it. count records the insertions so far; each one shifts later
     * offsets by two, hence i + count * 2. Example: "1010AB" → "101010AB" → "10101010AB". A
     * trailing odd character is never examined as a pair.
     */
    public static String duplicateDLEChar(String buffer) {


        int count = 0;
        char[] bufferAux = buffer.toCharArray();

        for (int i = 0; i < bufferAux.length; i += 2) {

            char c1 = bufferAux[i];
            char c2 = bufferAux[i];

            if (i < bufferAux.length - 1) {

                c2 = bufferAux[i + 1];

                if ((c1 == '1') && (c2 == '0') && (i % 2 == 0)) {

                    //duplico el caracter 1 encontrado
                    buffer = buffer.substring(0, i + count * 2) + "10" + buffer.substring(i + count * 2, buffer.length());


                    count++;
                }
            }

        }

        return buffer;
    }

    /**
     * Integer.valueOf accepts an optional sign but only values in int range. "12345678901" and
     * null both return false, since valueOf reports them as NumberFormatException.
     */
    public static boolean isNumeric(String str) {
        try {

            return Integer.valueOf(str) != null;

        } catch (NumberFormatException e) {

            return false;

        }
    }

    /**
     * Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN" and
     * "Infinity", so all of these count as doubles.
     */
    public static boolean isDouble(String str) {
        try {

            return Double.valueOf(str) != null;

        } catch (NumberFormatException e) {

            return false;

        }
    }

    public static String roundDoubleTwoDecimals(double aDouble) {

        // "#.##" keeps at most two decimals, drops trailing zeros and rounds half-even. The
        // decimal separator follows the default locale. Examples: 3.14159 → "3.14", 2.50 → "2.5",
        // 2.0 → "2".
        DecimalFormat twoDecimals = new DecimalFormat("#.##");

        return String.valueOf(twoDecimals.format(aDouble));

    }

    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Recurses into subdirectories and collects only names ending in ".txt", case-sensitively.
     * When listFiles returns null, because the path is not a directory or cannot be read, that
     * branch contributes an empty list.
     */
    public static List<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(getListFiles(file));
                } else {
                    if (file.getName().endsWith(".txt")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    public static boolean hasReadPerms(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWritePerms(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unlike isConnected, this makes no network request; it also counts a network that is still
     * connecting.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Sizes the buffer from file.length() and fills it completely with readFully. Any failure,
     * including a file shorter than expected, yields null instead of a partial array.
     */
    public static byte[] getFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            new DataInputStream(fis).readFully(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * Takes the text from just after the 9F36 tag and its two length characters up to where "9F37"
     * begins, then hex-encodes that text in lowercase. Example: "9F3602ABCD9F37..." gives tagIni 6
     * and value "ABCD", so the result is "41424344". "9F37" must follow the 9F36 value, or
     * substring throws.
     */
    public static String generateCodAut(String rtaOperacion) {

        String tag = "9F36";
        // se salta el tag y los dos caracteres de su longitud
        int tagIni = rtaOperacion.indexOf(tag) + tag.length() + 2;

        String tag2 = "9F37";
        int tagFin = rtaOperacion.indexOf(tag2);

        String valor = rtaOperacion.substring(tagIni, tagFin);

        return RedCLSiTPVPCUtils.convertToHex(valor.getBytes());
    }

    /**
     * Strips every <...> tag and concatenates the text found between tags, in document order.
     * Example: "<a>1</a><b>X</b>" → "1X". Text after the last tag is not collected, because the
     * loop stops once no '<' remains. A null input returns null.
     */
    public static String dameCadenaFirmaXmlResultado(String xmlRespuesta) {
        // Devolvemos la cadena FIRMA/////////////////////////////////////////////////////////////////
        String valoresFirma = xmlRespuesta;
        String cadenaFirma = null;
        if (valoresFirma != null) {

            StringBuilder aux1 = new StringBuilder();
            int i = 0;
            while ((i = valoresFirma.indexOf('<')) != -1) {
                if (i > 0) {
                    aux1.append(valoresFirma.substring(0, i));
                    valoresFirma = valoresFirma.substring(i);
                } else {
                    // When the string starts with a tag, everything up to and including the next
                    // '>' is discarded.
                    valoresFirma = valoresFirma.substring(valoresFirma.indexOf('>') + 1);
                }
            }

            cadenaFirma = aux1.toString();
        }

        return cadenaFirma;
    }

    /**
     * Builds a flat map keyed by lowercase element name, holding the last text seen before each
     * end tag. A later element with the same name overwrites the earlier value. For an element
     * with attributes, only its first attribute's name and value are stored, with the name's case
     * kept, and its text is ignored. Any parse failure returns null.
     */
    private static Map<String, String> parseXmlToMap(String xmlString) {
        if (xmlString.contains("datosEMV")) {
            // For EMV payloads, the sequence "&;amp;" and every '#' are removed before parsing.
            xmlString = xmlString.replaceAll("&;amp;", "").replaceAll("#", "");
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(xmlString));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        Map<String, String> map = new HashMap<>();
        try {
            String tagName = null;
            String tagValue = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName().toLowerCase();
                    if (parser.getAttributeCount() > 0) {
                        map.put(parser.getAttributeName(0), parser.getAttributeValue(0));
                        tagValue = null;
                        tagName = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Whitespace between a parent's start tag and its first child is picked up
                    // here too, but the child's start tag replaces tagName, so the parent key is
                    // not stored.
                    if (null != tagName) {
                        tagValue = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (tagName != null && tagValue != null) {
                        map.put(tagName, tagValue);
                        tagName = null;
                        tagValue = null;
                    }
                }

                event = parser.next();

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return map;
    }

    /**
     * Concatenates selected response fields in a fixed order with no separators, using the
     * lowercase keys from parseXmlToMap; missing keys add nothing. Example: a map holding only
     * importe "1000" and pedido "P1" gives "1000P1". A null map, from a parse failure, returns
     * null.
     */
    public static String dameCadenaFirmaXmlResultadoTPVPC(String xmlRespuesta){
        Map<String, String> map = parseXmlToMap(xmlRespuesta);
        if (map == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        if(map.containsKey("tipo")){
            sb.append(map.get("tipo"));
        }
        if(map.containsKey("tipopago")){
            sb.append(map.get("tipopago"));
        }
        if(map.containsKey("tipocomunicacion")){
            sb.append(map.get("tipocomunicacion"));
        }
        // Card fields are placed before importe when tipopago is present or tipo is anything but
        // DEVOLSINORIG.
        if(((map.containsKey("tipopago") ) ||
                (map.containsKey("tipo") && !map.get("tipo").equalsIgnoreCase("DEVOLSINORIG")))){
            if(map.containsKey("tarjeta")){
                sb.append(map.get("tarjeta"));
            }
            if(map.containsKey("tarjetacomerciorecibo")){
                sb.append(map.get("tarjetacomerciorecibo"));
            }
            if(map.containsKey("tarjetaclienterecibo")){
                sb.append(map.get("tarjetaclienterecibo"));
            }
            if(map.containsKey("caducidad")){
                sb.append(map.get("caducidad"));
            }
        }

        if(map.containsKey("importe")){
            sb.append(map.get("importe"));
        }
        if(map.containsKey("moneda")){
            sb.append(map.get("moneda"));
        }
        if(map.containsKey("monedadivisa")){
            sb.append(map.get("monedadivisa"));
        }
        if(map.containsKey("importedivisa")){
            sb.append(map.get("importedivisa"));
        }
        if(map.containsKey("tasacambio")){
            sb.append(map.get("tasacambio"));
        }
        if(map.containsKey("comercio")){
            sb.append(map.get("comercio"));
        }
        if(map.containsKey("terminal")){
            sb.append(map.get("terminal"));
        }
        // For DEVOLSINORIG, tarjeta and caducidad are appended here, after terminal, instead of at
        // the earlier position.
        if(map.containsKey("tipo") && map.get("tipo").equalsIgnoreCase("DEVOLSINORIG")){
            if(map.containsKey("tarjeta")){
                sb.append(map.get("tarjeta"));
            }
            if(map.containsKey("caducidad")){
                sb.append(map.get("caducidad"));
            }
        }
        if(map.containsKey("pedido")){
            sb.append(map.get("pedido"));
        }
        if(map.containsKey("identificadorrts")){
            sb.append(map.get("identificadorrts"));
        }
        if(map.containsKey("pedidobase")){
            sb.append(map.get("pedidobase"));
        }
        if(map.containsKey("fechaoperacion")){
            sb.append(map.get("fechaoperacion"));
        }
        if(map.containsKey("titulartarjeta")){
            sb.append(map.get("titulartarjeta"));
        }
        if(map.containsKey("estado")){
            sb.append(map.get("estado"));
        }
        if(map.containsKey("resultado")){
            sb.append(map.get("resultado"));
        }

        return sb.toString();
    }
}
