/*
 * Decodes fixed-layout PUP response messages into XML. Each parse method walks the byte buffer
 * field by field with a ParseCursor and advance, adds a label to etiquetas and the field text to
 * valores in matching order, then passes both lists to buildXml. Field widths come from constants,
 * from length fields read earlier in the same message, and from a four-hex-digit capability word
 * whose bit picks the DUKPT or the single-key layout. That choice is stored in the static
 * dukptMode and singleKeyMode flags, which later width choices in the same method read. Trailing
 * optional fields are taken only when hasMoreData or an explicit length check leaves room, and
 * every method is static synchronized and clears both flags before reading anything.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.logger.Logger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Clase responsable de parsear mensajes recibidos del PUP.
 *
 * Esta clase es de uso interno y no forma parte del API público.
 */
class PupMessageParser extends PupParser {

    /**
     * Static and shared by every parse method. Each parse method is synchronized and clears both
     * flags on entry, so the widths follow only the message being parsed.
     */
    private static boolean dukptMode = false;
    /**
     * Set true only in the branch where the capability bit selects single key.
     * parseCardDataResponse never sets it, so there it stays false and every width follows
     * dukptMode alone; each other method sets exactly one of the two flags in its key branch.
     */
    private static boolean singleKeyMode = false;

    /**
     * Parsea la respuesta con la información del dispositivo.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseDeviceInfo2(byte[] buffer) {
        // The key branch below then sets exactly one flag for this message, so nothing from an
        // earlier parse leaks into the widths.
        dukptMode = false;
        singleKeyMode = false;
        // The two lists are parallel: entry k of etiquetas names entry k of valores, and buildXml
        // receives them in that order. Every add to one list must be matched by an add to the
        // other, or every later label pairs with the wrong value.
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        // Every later field is reached by advance with that field's width, so the sequence of
        // advance calls is the message layout. Inserting, removing or resizing one call shifts
        // every field after it.
        ParseCursor pos = new ParseCursor(0, 3);

        etiquetas.add("id");
        // The identifier is read straight from the initial window, before any advance.
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo LONGITUD del mensaje de respuesta
        advance(pos, 4);

        etiquetas.add("longitud");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Número de serie del mensaje de respuesta
        advance(pos, 11);

        etiquetas.add("numserie");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Longitud del Buffer del mensaje
        advance(pos, 8);

        etiquetas.add("buffer");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo VCC de la Clave Pública RSA perteneciente al PUP
        advance(pos, 3);

        etiquetas.add("clavepublica");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo VCC de Clave Maestra Pista, para cifrar los datos tarjeta
        advance(pos, 3);

        etiquetas.add("clavepista");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Versión de los parámetros
        advance(pos, 3);

        etiquetas.add("versionparam");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Identificador del fabricante del PUP
        advance(pos, 2);

        etiquetas.add("fabricante");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Número de modelo del PUP del Fabricante
        advance(pos, 2);

        etiquetas.add("modelo");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Soporte de Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");

        // The raw hex text goes into the XML; the local variable is then overwritten with its
        // binary form for the bit test below.
        String funcionalidades = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(funcionalidades);

        // Four hex characters become a binary string, left-padded with zeros to 16 digits, so
        // index 11 counts from bit 15. For example, "8010" gives "1000000000010000": charAt(11)
        // is '1' and charAt(12) is '0'.
        BigInteger bigint2 = new BigInteger(funcionalidades, 16);
        funcionalidades = String.format("%16s", bigint2.toString(2)).replace(' ', '0');

        // Calculamos los bits correspondientes a las funcionalidades
        int dukpt;
        // Character.getNumericValue turns '0' or '1' into 0 or 1. Index 11 is the bit worth 16, so
        // "0010" gives "0000000000010000" and dukpt is 1, while "0008" gives 0 here.
        dukpt = Character.getNumericValue(funcionalidades.charAt(11));
        Character.getNumericValue(funcionalidades.charAt(12));

        // Posición del campo Nombre del Software del PUP
        advance(pos, 8);

        etiquetas.add("nombresoft");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición del campo Versión Software del PUP
        advance(pos, 4);

        etiquetas.add("versionsoft");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


        // Posición del campo Versión del Protocolo usado para la comunicación PUP
        advance(pos, 3);

        etiquetas.add("versionpup");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


        // Según Capacidades DUKPT/SingleKey instanciamos la clave adecuadamente
        if (dukpt == 1) {
            dukptMode = true;

            // Posición del campo Versión de las Claves DUKPT
            advance(pos, 24);

            etiquetas.add("versionclavesDukptaes");
            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        } else { // Single Key
            singleKeyMode = true;
        }

        // Posición del campo Número de Cajones existentes en el PUP
        advance(pos, 2);

        // The two-digit drawer count decides how many drawer blocks the loop below reads.
        String numeroCajones = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());

        etiquetas.add("cajones");
        valores.add(numeroCajones);

        // parseInt throws NumberFormatException on non-digits such as blanks, and nothing here
        // catches it. requireNonNull throws NullPointerException if the read returned null. A
        // count of "00" skips the loop entirely.
        int numeroCajonesInt = Integer.parseInt(Objects.requireNonNull(numeroCajones));

        if (numeroCajonesInt > 0) {
            // Each pass reads one drawer block. In the first layout, labels get the index appended
            // (numcajon0, VCCdelaCI0, …) so the blocks stay apart in the XML. The else layout uses
            // fixed labels, so two drawers of that kind add repeated labels.
            for (int i = 0; i < numeroCajonesInt; i++) {
                // Posición del campo Paralelo de cajón
                advance(pos, 2);

                // The drawer number itself is read with its index suffix before the layout test
                // below.
                etiquetas.add("numcajon" + i);
                valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                // Posición del campo Longitud de datos ocupados por los datos del cajón.
                // Este valor sirve para conocer la posición donde comienza el siguiente cajón

                String valor;

                int posLongDatCaj;
                int longDatCaj;

                // The cursor has not moved since the drawer number was read, so this reads that
                // same two-character field again. A leading '0', as in "01", selects the
                // per-drawer key-check layout; any other first character, as in "10", selects the
                // initial-key layout in the else branch.
                if (RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()).startsWith("0")) {
                    advance(pos, 3);

                    etiquetas.add("longitudDatosCajon" + i);
                    valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                    valores.add(valor);

                    // The three-digit block length counts the characters that follow it in this
                    // drawer. parseInt throws on non-digits, and nothing here catches it.
                    longDatCaj = Integer.parseInt(valor);

                    // The end of the block is the current window end plus the declared length. For
                    // example, an end index of 60 and a length of "031" give 91, and the details
                    // are read only if 91 is below buffer.length. A block that would run past the
                    // buffer is skipped, but its length field stays in the output.
                    posLongDatCaj = pos.getEnd() + longDatCaj;
                    if (posLongDatCaj < buffer.length) {
                        // Posición del campo Versión de la clave de TI
                        advance(pos, 3);

                        // Under the index-suffixed labels, the three fixed fields (3, 6 and 6
                        // wide) are always read once the block fits.
                        etiquetas.add("versionCI" + i);
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                        // Posición del campo VCC de Clave de TI
                        advance(pos, 6);

                        etiquetas.add("VCCdelaCI" + i);
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                        // Posición del campo VCC de Clave de Autenticación
                        advance(pos, 6);

                        etiquetas.add("VCCdelaCA" + i);
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                        // 15 is 3 + 6 + 6, the three fixed fields just read. The rest of the
                        // counter decides which optional fields follow.
                        longDatCaj -= 15; // resto los caracteres ya recuperados

                        // Each optional field needs only enough remaining length, not the fields
                        // before it. Trace for length 31: 16 left, CTC takes 6 (10 left), PIN VCC
                        // takes 6 (4 left), PIN index takes 2 (2 left). The MAC VCC needs 6 and is
                        // skipped, and the MAC index needs 2 and is read.
                        if (longDatCaj >= 6) {
                            // Posición del campo VCC de Clave de Transmisión de Cifrado
                            advance(pos, 6);

                            etiquetas.add("VCCdelaCTC" + i);
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                            longDatCaj -= 6;
                        }

                        if (longDatCaj >= 6) {
                            // Posición del campo VCC de Clave PIN
                            advance(pos, 6);

                            etiquetas.add("VCCdeClavePin" + i);
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                            longDatCaj -= 6;
                        }

                        if (longDatCaj >= 2) {
                            // Posición del campo Índice Clave PIN
                            advance(pos, 2);

                            etiquetas.add("indiceCPin" + i);
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                            longDatCaj -= 2;
                        }

                        if (longDatCaj >= 6) {
                            // Posición del campo VCC de Clave MAC
                            advance(pos, 6);

                            etiquetas.add("VCCMac" + i);
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                            longDatCaj -= 6;
                        }

                        // This is the last optional field, so the counter is not decreased after
                        // it.
                        if (longDatCaj >= 2) {
                            // Posición del campo Índice Clave MAC
                            advance(pos, 2);

                            etiquetas.add("indiceCMac" + i);
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                        }
                    } // fin de posLongDatCaj < buffer.length
                } else {
                    // Posición del campo Versión de clave inicial TMK
                    advance(pos, 3);

                    // The initial-key layout has fixed widths of 3 and then 24, with no per-drawer
                    // length field. Its labels carry no drawer index.
                    etiquetas.add("versionClavesInicialesTMKdTAKd");

                    String versionClavesInicialesTMKdTAKd = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                    valores.add(versionClavesInicialesTMKdTAKd);


                    // Posición del campo Versión de clave inicial IKEY
                    advance(pos, 24);

                    etiquetas.add("versionClavesInicialesIkey");
                    valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                    // The three 6-wide check values are present only when the TMK version is above
                    // zero, so "000" skips them. parseInt throws on non-digits and is not caught
                    // here.
                    if (Integer.parseInt(versionClavesInicialesTMKdTAKd) > 0) {
                        // Posición del campo VCC de la clave de TMK
                        advance(pos, 6);

                        etiquetas.add("valorControlTKMd");
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                        // Posición del campo VCC de la clave de TAK
                        advance(pos, 6);

                        etiquetas.add("valorControlTAKd");
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                        // Posición del campo VCC de la Key Encryption Key.
                        advance(pos, 6);

                        etiquetas.add("valorControlIKEY1X");
                        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                    } //VersionesClaves!=0



                    // Posición del campo Longitudes de campos de datos del propietario
                    advance(pos, 1);

                    // Reading stops when the current window's end is the last index, since then
                    // end + 1 equals buffer.length. In that case the one-character owner-length
                    // field is not recorded.
                    if (pos.getEnd() + 1 != buffer.length) {
                        if (hasMoreData(buffer, pos)) {
                            etiquetas.add("ldatospropietarios");
                            // The owner-length field is one character wide here, so it can
                            // announce at most 9 characters of owner data.
                            valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                            // Posición del campo Longitud de los Datos del Propietario
                            try {
                                // This re-reads the same one-character window just stored as
                                // ldatospropietarios. Its numeric value sets the width of the
                                // owner data.
                                int lclavesprop = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));
                                // A length of zero means there is no owner data, and the cursor
                                // stays where it is.
                                if (lclavesprop > 0) {
                                    advance(pos, lclavesprop);

                                    etiquetas.add("datospropietarios");
                                    // Owner data is stored as read. The cursor is then moved to
                                    // the end of the message, so nothing after it is parsed.
                                    valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));


                                    // Adelantamos hasta el final del mensaje
                                    advance(pos, buffer.length - pos.getEnd() - 1);
                                }
                            } catch (NumberFormatException nfe) {
                                // The length label and value were already added as a pair, so the
                                // lists stay aligned. The output just lacks datospropietarios, and
                                // the parse still reaches buildXml.
                                Log.e("NumberFormatException", "no se ha podido leer el mensaje", nfe);
                            }
                        }
                    }
                }
            }
        }

        // Labels and values go to buildXml in the order they were read, which is the message
        // order.
        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta de lectura de tarjeta.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseCardReadResult(byte[] buffer) {
        // Resetting here matters because dukptMode set below drives the widths of the cipher, PIN,
        // authentication and signature fields later in this method.
        dukptMode = false;
        singleKeyMode = false;
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String valor;

        // tapeLength holds the peta length. lengthInt is reused for each length-prefixed field and
        // then for the owner-data length.
        int tapeLength;
        int lengthInt;
        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Flag de Control
        advance(pos, 1);

        etiquetas.add("flagcontrol");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Último Intento en Chip
        advance(pos, 1);

        etiquetas.add("ultimointentochip");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Tarjeta Caducada
        advance(pos, 1);

        etiquetas.add("tarjetacaducada");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Contactless
        advance(pos, 1);

        etiquetas.add("contactless");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Longitud del Identificador del propietario del dispositivo.
        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // The two-digit bin length sets the width of the next advance. There is no zero guard
        // here, and parseInt throws uncaught on non-digits.
        lengthInt = Integer.parseInt(valor);

        // Identificador del propietario del dispositivo.
        advance(pos, lengthInt);

        etiquetas.add("bin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición que ocupaba el código de servicio en la banda
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Datos Cifrados
        advance(pos, 1);

        etiquetas.add("cifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        BigInteger bigint = new BigInteger(valor, 16);
        // The four hex characters become a 16-digit binary string, padded with leading zeros.
        valor = String.format("%16s", bigint.toString(2)).replace(' ', '0');

        // Recupero los bits que ocupan las funcionalidades
        Character.getNumericValue(valor.charAt(11));
        // Index 12 is the bit worth 8, so "0008" gives "0000000000001000" and singleKey is 1.
        // "0010" leaves it 0 and selects DUKPT below.
        int singleKey = Character.getNumericValue(valor.charAt(12));

        // Cajón
        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /*********************** Zona Claves ***********************/
        if (singleKey == 1) { // Single Key
            // The key id is 1 wide under single key and 3 wide under DUKPT. The flag set here also
            // picks the widths of numerocifrado, the PIN block and key zone, the authentication
            // index and the signature.
            singleKeyMode = true;
            advance(pos, 1);

            etiquetas.add("idclave");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        } else { // DUKPT en el dispositivo
            dukptMode = true;
            advance(pos, 3);

            etiquetas.add("idclave");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }
        /***********************************************************/

        /*********************** Zona Pista 1 ***********************/
        // Nº de bytes Pista 1 (TAG)
        advance(pos, 4);


        etiquetas.add("lpista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Track lengths are four digits, so up to 9999 characters. Tracks are always advanced even
        // when their length is zero.
        lengthInt = Integer.parseInt(valor);
        // Pista 1 (TAG)
        advance(pos, lengthInt);

        etiquetas.add("pista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        /************************************************************/

        /*********************** Zona Pista 2 ***********************/

        // Nº de bytes Pista 2 (TAG)
        advance(pos, 4);

        etiquetas.add("lpista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        lengthInt = Integer.parseInt(valor);
        // Pista 2 (TAG)
        advance(pos, lengthInt);

        etiquetas.add("pista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);
        /************************************************************/

        /*********************** Zona Etablisa/EAN ******************/


        advance(pos, 4);

        etiquetas.add("lpeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Unlike the track fields, a zero peta length skips both the advance and the label.
        tapeLength = Integer.parseInt(valor);

        if (tapeLength > 0) {
            advance(pos, tapeLength);

            etiquetas.add("peta");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }
        /************************************************************/

        // Estado (TAG)
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /*********************** Zona Claves ***********************/
        if (dukptMode) { // DUKPT

            // The encrypted random number is 16 wide under DUKPT and 6 wide under single key.
            advance(pos, 16);

        } else { // SINGLE KEY en el dispositivo

            advance(pos, 6);
        }


        etiquetas.add("numerocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /************************************************************/

        advance(pos, 1);

        // The PIN zone is considered only when the next window starts inside the buffer.
        if (pos.getStart() < buffer.length) {

            // At least 16 bytes must lie beyond the current window end. The peek reads from the
            // window start to end + 16 without moving the cursor.
            if ((pos.getEnd() + 16) < buffer.length) {
                String nAleatorio = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd() + 16);
                /*********************** Zona PIN ***********************/
                // Solo si el bloque no contiene el separador '@'
                if (!nAleatorio.contains("@")) {

                    if (dukptMode) {
                        // The PIN block is 32 characters under DUKPT and 16 under single key. The
                        // stored value is the window just advanced.
                        advance(pos, 32);

                    } else {
                        advance(pos, 16);
                    }


                    etiquetas.add("bloquepincifrado");
                    valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                    // The PIN key zone is 16 wide under DUKPT and 2 wide under single key.
                    if (dukptMode) {
                        advance(pos, 16);

                    } else {
                        advance(pos, 2);
                    }

                    // Si despues no quedan cosas salgo
                    if (hasMoreData(buffer, pos)) {
                        etiquetas.add("zonaclavepin");
                        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                        valores.add(valor);
                    }

                    // The one-character PIN digit count follows the key zone.
                    advance(pos, 1);

                    if (hasMoreData(buffer, pos)) {
                        etiquetas.add("digitospin");
                        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                        valores.add(valor);
                    }
                }
            }
        }

        // Modo acceso
        advance(pos, 1);

        // Idioma
        if (hasMoreData(buffer, pos)) {
            // The 1-wide access-mode field just skipped is not labelled. Idioma is read only when
            // hasMoreData accepts the cursor.
            advance(pos, 2);

            etiquetas.add("idioma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Modo selección
        advance(pos, 1);

        // Longitud de los datos del propietario
        advance(pos, 2);

        // This uses the same last-index rule as the device-info reader, with a two-character
        // owner-length field here (at most 99).
        if (pos.getEnd() + 1 != buffer.length) {
            if (hasMoreData(buffer, pos)) {
                etiquetas.add("ldatospropietarios");
                valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                valores.add(valor);


                try {
                    // A non-numeric length is caught below. The label and value already added stay
                    // paired.
                    lengthInt = Integer.parseInt(valor);

                    if (lengthInt > 0) {
                        advance(pos, lengthInt);

                        etiquetas.add("datospropietarios");
                        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                        valores.add(valor);

                        // After the owner data the cursor goes to the end of the buffer. The
                        // length checks on the importe and authentication fields below then find
                        // no room and skip them.
                        advance(pos, buffer.length - pos.getEnd() - 1);
                    }
                } catch (NumberFormatException nfe) {
                    Log.e("NumberFormatException", "no se ha podido leer el mensaje", nfe);
                }
            }
        }

        // Ahora Algoritmo de Identificación:
        advance(pos, 1);

        // Importe de la transacción.
        if (buffer.length > pos.getEnd() + 10) {
            advance(pos, 10);

            etiquetas.add("importetrans");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Identificador de clave de Autenticación
        advance(pos, 1);
        // The check requires more than 2 bytes past the end in both modes. The width then taken is
        // 16 under DUKPT and 2 under single key.
        if (buffer.length > pos.getEnd() + 2) {
            if (dukptMode) { // DUKPT en el dispositivo
                advance(pos, 16);

            } else { // Single Key
                advance(pos, 2);

            }


            etiquetas.add("indiceclaveautent");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Algoritmo de Firma
        if (dukptMode && buffer.length > pos.getEnd() + 6) {
            // Algoritmo de la clave DUKPT.
            advance(pos, 6);
        } else if (!dukptMode && (buffer.length > pos.getEnd() + 5)) {
            // Algoritmo de la clave single key.
            advance(pos, 5);
        }


        // The label is added unconditionally. If neither width fit above, the cursor did not move
        // and this records the current window again.
        etiquetas.add("algoritmofirma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Firma del mensaje
        if (dukptMode && buffer.length > pos.getEnd() + 16) {
            // Firma con la clave DUKPT.
            advance(pos, 16);
        } else if ((buffer.length > pos.getEnd() + 8)) {
            // Firma con la clave single key.
            advance(pos, 8);
        }

        // If neither width fits, the cursor stays put and firmamensaje repeats the current window.
        etiquetas.add("firmamensaje");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta de una lectura contactless.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseContactlessResponse(byte[] buffer) {
        // The flags reset here are read by the random-number, PIN, authentication and signature
        // widths further down.
        dukptMode = false;
        singleKeyMode = false;
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        // This holds the 16-digit binary form of the capability word; the raw hex goes into
        // valores.
        String funcionalidades;

        ParseCursor pos = new ParseCursor(0, 3);
        String valor;


        int longitud;

        etiquetas.add("id");

        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo LONGITUD del mensaje de respuesta
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Contactless
        advance(pos, 1);

        etiquetas.add("contactless");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Posición del campo longBin
        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // A zero bin length skips both the cursor move and the bin label.
        longitud = Integer.parseInt(valor);
        if (longitud > 0) {
            // Posición del campo BIN
            advance(pos, longitud);

            etiquetas.add("bin");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }


        // Posición del campo Código de Servicio
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Marca de Pan Cifrado
        advance(pos, 1);

        etiquetas.add("cifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");

        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        BigInteger bigint = new BigInteger(valor, 16);

        funcionalidades = String.format("%16s", bigint.toString(2)).replace(' ', '0');


        // Calculamos los bits correspondientes a las funcionalidades
        int dukpt;
        // Index 11 is the bit worth 16, the same test as the device-info reader.
        dukpt = Character.getNumericValue(funcionalidades.charAt(11));
        Character.getNumericValue(funcionalidades.charAt(12));

        // Posición del campo Identificador de Cajón
        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The key id is 3 wide under DUKPT and 1 wide under single key.
        if (dukpt == 1) {
            dukptMode = true;
            advance(pos, 3);

        } else {
            singleKeyMode = true;
            advance(pos, 1);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Posición del campo Longitud de las datos Payment System Extended
        // Application Expecific
        advance(pos, 4);

        etiquetas.add("lpeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // A zero peta length skips both the advance and the peta label.
        longitud = Integer.parseInt(valor);

        if (longitud > 0) {

            // Posición del campo Payment System Extended Application Expecific
            advance(pos, longitud);

            etiquetas.add("peta");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }


        // Posición del campo Estado
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo CódigosAcción
        advance(pos, 30);

        // The action codes are a fixed 30 characters.
        etiquetas.add("codigosaccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Salta el separador
        pos.setStart(pos.getEnd() + 1);

        // Número aleatorio cifrado, si no empieza el siguiente bloque '@'
        if (singleKeyMode && pos.getStart() < buffer.length && pos.getEnd() + 6 < buffer.length) {
            String numAleatorio = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd() + 6);
            // The peeked span is written to the log file before the '@' test, whichever way that
            // test goes.
            Logger.writeToFile("numAleatorio: " + numAleatorio);
            // An '@' inside the peek means the random number is absent and the next block has
            // begun, so no label is added and the cursor is unchanged.
            if (!numAleatorio.contains("@")) {
                advance(pos, 6);
                etiquetas.add("numerocifrado");
                valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                valores.add(valor);
            }
        } else if (dukptMode && pos.getStart() < buffer.length && pos.getEnd() + 16 < buffer.length) {
            String numAleatorio = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd() + 16);
            Logger.writeToFile("numAleatorio: " + numAleatorio);
            if (!numAleatorio.contains("@")) {
                advance(pos, 16);
                etiquetas.add("numerocifrado");
                valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                valores.add(valor);
            }
        }

        // One more character is stepped over and the start is pushed one past the end again before
        // the PIN-zone peek.
        advance(pos, 1);
        pos.setStart(pos.getEnd() + 1);

        // This uses the same peek-and-'@' test as the random number, with 16 bytes past the end in
        // both modes.
        if (pos.getStart() < buffer.length && pos.getEnd() + 16 < buffer.length) {
            String bloquePin = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd() + 16);
            if (!bloquePin.contains("@")) {
                if (dukptMode) {
                    // PIN block width is 32 under DUKPT and 16 under single key. The stored value
                    // is the window just advanced.
                    advance(pos, 32);
                } else {
                    advance(pos, 16);
                }

                etiquetas.add("bloquepincifrado");
                valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

                // The PIN key zone here is 3 wide under DUKPT and 2 under single key, not the 16
                // used by the card-read reader.
                if (dukptMode) {
                    advance(pos, 3);
                } else {
                    advance(pos, 2);
                }

                if (hasMoreData(buffer, pos)) {
                    etiquetas.add("zonaclavepin");
                    valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                    valores.add(valor);
                }

                advance(pos, 1);

                if (hasMoreData(buffer, pos)) {
                    etiquetas.add("digitospin");
                    valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                    valores.add(valor);
                }
            }
        }


        // Posición del campo Identificador del modo acceso
        advance(pos, 1);


        // Idioma is read unconditionally here, unlike the card-read reader.
        advance(pos, 2);

        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The selection mode is labelled here. Some other readers skip it without a label.
        advance(pos, 1);
        etiquetas.add("modoSeleccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Longitudes de campos de datos del propietario
        advance(pos, 1);

        // The owner-length field is three characters here (up to 999). parseInt below is not
        // guarded against non-digits.
        advance(pos, 3);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            longitud = Integer.parseInt(valor);

            // The advance is taken even when the length is zero, with no positive check.
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Posición del campo Algoritmo de Identificación
        advance(pos, 1);

        // Posición del campo Importe
        advance(pos, 10);

        // The 1-wide identification-algorithm field before this is skipped unlabelled. The 10-wide
        // amount is read without a room check.
        etiquetas.add("importe");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // One character is skipped before the authentication key index.
        advance(pos, 1);
        // Posición del campo Identificador de clave de Autenticación


        if (dukptMode) {
            // The authentication index is 3 wide under DUKPT and 2 under single key. The cursor
            // moves even if hasMoreData then rejects the label.
            advance(pos, 3);
        } else {
            advance(pos, 2);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Posición del campo Algoritmo de Firma
        if (dukptMode) {
            // The signature algorithm is 6 wide under DUKPT and 5 under single key.
            advance(pos, 6);
        } else {
            advance(pos, 5);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        // Posición del campo Firma del mensaje
        if (dukptMode) {
            // The message signature is 16 wide under DUKPT and 8 under single key. Each trailing
            // label is added only if hasMoreData accepts the cursor after the move.
            advance(pos, 16);
        } else {
            advance(pos, 8);
        }

        if (hasMoreData(buffer, pos)) {

            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }


        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta con los datos RESPA.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    static synchronized String parseRespaResponse(byte[] buffer) {
        // The flags set by the key branch decide the random-number width further down.
        dukptMode = false;
        singleKeyMode = false;
        // This decodes with the platform default charset. The text is used only to find the first
        // '@' and read the four characters after it.
        String data = new String(buffer);
        int auth = 0;
        int i = 0;
        // This scans to the first '@'. With none, i ends equal to data.length() and the test below
        // fails, leaving auth at 0.
        while (i < data.length() && data.charAt(i) != '@') {
            i++;
        }
        // Tras el primer '@' se indica si el mensaje lleva firma
        if (i < data.length() - 5) {
            // The test i < length - 5 guarantees substring(i + 1, i + 5) exists, taking the four
            // characters after '@'. For example, "@0002" gives 2 and auth 1, and "@0001" gives
            // auth 0. parseInt throws uncaught on non-digits.
            auth = Integer.parseInt(data.substring(i + 1, i + 5));
            auth = (auth == 2) ? 1 : 0;
        }

        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        int lbin;
        String valor;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud de campo BIN
        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // The bin length is used directly as the next width, with no zero guard.
        lbin = Integer.parseInt(valor);
        advance(pos, lbin);

        etiquetas.add("bin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Cifrado de pistas
        advance(pos, 1);

        etiquetas.add("cifradopistas");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        BigInteger bigint = new BigInteger(valor, 16);
        valor = String.format("%16s", bigint.toString(2)).replace(' ', '0');

        // Recupero el bit de la funcionalidad dukpt
        int dukpt;
        // Index 11 is the bit worth 16; this reader does not look at the single-key bit.
        dukpt = Character.getNumericValue(valor.charAt(11));

        // Cajón
        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /*********************** Zona Claves ***********************/
        if (dukpt == 1) {
            // The key id is 3 wide under DUKPT and 1 wide under single key.
            dukptMode = true;
            advance(pos, 3);

        } else {
            singleKeyMode = true;
            advance(pos, 1);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /***********************************************************/

        int lrespa;

        /*********************** Zona Respa ***********************/
        // Nº de bytes Respa (TAG)
        advance(pos, 4);

        etiquetas.add("lrespa");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // The four-digit RESPA length sets the width of the respa field. parseInt throws uncaught
        // on non-digits.
        lrespa = Integer.parseInt(valor);

        // Respa (TAG)
        advance(pos, lrespa);

        etiquetas.add("respa");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        /************************************************************/

        // Estado (TAG)
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Códigos de acción
        advance(pos, 30);

        etiquetas.add("codigosaccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Número aleatorio cifrado
        if (singleKeyMode) {
            // The width is 6 under single key and 16 otherwise. Since exactly one flag was set
            // above, this matches a dukptMode test.
            advance(pos, 6);
        } else {
            advance(pos, 16);
        }

        etiquetas.add("numerocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        //Firma del QR
        advance(pos, 1);

        // The signature block of info type, length and signature is read only when the scan above
        // found the "0002" marker.
        if (auth != 0) {
            advance(pos, 4); // Tipo de Información

            etiquetas.add("tipoinformacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            advance(pos, 4); // Longitud Firma

            etiquetas.add("longitudFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            // This parse sits outside the try, so a non-numeric signature length ends the whole
            // parse.
            int lengthFirma = Integer.parseInt(valor);
            try {
                // The label is added before the advance. If the advance throws, the catch still
                // adds exactly one value and the lists stay paired.
                etiquetas.add("firma");
                advance(pos, lengthFirma); // Firma
                valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                valores.add(valor);
            } catch (Exception e) {
                // La firma no cabe: buscamos el separador
                int posAT = RedCLSPupUtils.posicionCaracterSeparador(buffer, pos.getStart());
                // The end is moved to just before the separator found from the window start. For
                // example, with buffer length 200, a separator at 199 gives end 198 and one at 150
                // gives end 149.
                if (posAT == buffer.length - 1) {
                    pos.setEnd(buffer.length - 2);
                } else {
                    pos.setEnd(posAT - 1);
                }
                valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
                valores.add(valor);
            }
        }

        // Modo Acceso
        advance(pos, 1);

        // Longitud de los datos del propietario
        advance(pos, 2);
        // The owner-data length is two characters. Its parse below is not caught, and the advance
        // takes its value even when it is zero.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            // Datos del propietario
            advance(pos, Integer.parseInt(valor));

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            // After the owner data the cursor goes to the end of the buffer, and the method then
            // returns.
            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta de pistas, con firma opcional.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseSignedTrackResponse(byte[] buffer) {
        dukptMode = false;
        singleKeyMode = false;
        // The whole buffer is decoded with the platform default charset just to count separators.
        String data = new String(buffer);
        int numAts = 0;
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '@') {
                numAts++;
            }
        }
        // Con dos separadores el mensaje lleva firma
        int auth = numAts == 2 ? 1 : 0;

        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Contactless
        advance(pos, 1);

        etiquetas.add("contactless");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud del Identificador del propietario del dispositivo.
        advance(pos, 2);

        etiquetas.add("lbin");
        // The bin length is kept as text for the XML and parsed inline for the advance. Its parse
        // is uncaught and has no zero guard.
        String tagLBin = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(tagLBin);


        // Identificador del propietario del dispositivo.
        advance(pos, Integer.parseInt(tagLBin));

        etiquetas.add("bin");
        valores.add(RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd()));

        // Posición que ocupaba el código de servicio en la banda
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        advance(pos, 1);

        etiquetas.add("cifradopistas");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');

        // Recupero el bit de la funcionalidad single key
        int clavePIN;
        // Index 12 is the bit worth 8. Here a capability word with neither bit set selects DUKPT,
        // whereas the readers that test index 11 would treat it as single key.
        clavePIN = Character.getNumericValue(operaciones.charAt(12));

        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Identificador de la clave
        advance(pos, 1);

        // The key id is one character in both modes in this reader, unlike the readers that use 3
        // for DUKPT.
        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud de los datos de la respa
        advance(pos, 4);

        etiquetas.add("lrespa");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The four-digit RESPA length sets the next width. A non-numeric value throws uncaught.
        int respaLength = Integer.parseInt(valor);

        // Datos de la respa
        advance(pos, respaLength);

        etiquetas.add("respa");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Estado
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Códigos de acción
        advance(pos, 30);

        etiquetas.add("codigosaccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The mode flag is set only here, after the action codes. It picks 6 or 16 for the
        // encrypted random number and the widths of the trailing fields.
        if (clavePIN == 1) {
            singleKeyMode = true;
            advance(pos, 6);

        } else {
            dukptMode = true;
            advance(pos, 16);

        }

        etiquetas.add("numerocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // One character is stepped over, unlabelled, before the optional signature block.
        advance(pos, 1);

        // The signature block is read only when the separator count marked the message as signed.
        // Its length parse is uncaught.
        if (auth != 0) {
            advance(pos, 4); // Tipo de Información

            etiquetas.add("tipoinformacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            advance(pos, 4); // Longitud Firma

            etiquetas.add("longitudFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            advance(pos, Integer.parseInt(valor)); // Firma

            etiquetas.add("firma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Modo acceso
        advance(pos, 1);

        // Idioma
        advance(pos, 2);

        // Idioma is read unconditionally, after the 1-wide access mode.
        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Identificador del modo selección
        advance(pos, 1);

        etiquetas.add("modoSeleccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // One character is skipped before the two-character owner-length field.
        advance(pos, 1);

        // Longitud de los datos del propietario
        advance(pos, 2);


        // The owner data is taken only when hasMoreData accepts the cursor. Afterwards the cursor
        // goes to the end of the buffer, leaving the trailing fields to their own hasMoreData
        // checks.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            int datosPropietarioLength = Integer.parseInt(valor);
            advance(pos, datosPropietarioLength);
            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        // Posición del campo Importe
        advance(pos, 1);

        // The 10-wide amount follows a 1-wide field. The cursor moves even when the label is
        // skipped.
        advance(pos, 10);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("importe");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);

        }

        advance(pos, 1);

        // Identificador de clave de Autenticación
        if (dukptMode) {
            // The authentication index is 3 wide under DUKPT and 2 under single key.
            advance(pos, 3);
        } else {
            advance(pos, 2);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Algoritmo de Firma
        if (dukptMode) {
            // The signature algorithm is 6 wide under DUKPT and 5 under single key.
            advance(pos, 6);
        } else {
            advance(pos, 5);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Posición del campo Firma del mensaje
        advance(pos, 8);

        // The message signature here is advanced by 8 in both modes, and is labelled only when
        // hasMoreData accepts it.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta con los datos de la tarjeta.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseCardDataResponse(byte[] buffer) {
        // Only dukptMode is set later in this reader, so the reset of singleKeyMode just keeps it
        // false.
        dukptMode = false;
        singleKeyMode = false;

        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;
        int longitud;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Flag de Control
        advance(pos, 1);

        etiquetas.add("flagcontrol");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Último Intento en Chip
        advance(pos, 1);

        etiquetas.add("ultimointentochip");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud del Bin del propietario del dispositivo.
        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // The bin length is parsed without a zero guard and throws uncaught on non-digits.
        longitud = Integer.parseInt(valor);

        advance(pos, longitud);

        etiquetas.add("bin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Datos Cifrados
        advance(pos, 1);

        etiquetas.add("cifradotarjeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Calcula los bits de la funcionalidad
        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');
        // Index 11 is the bit worth 16, the DUKPT bit. This reader never tests the single-key bit.
        int dukpt = Character.getNumericValue(operaciones.charAt(11));

        // Cajón
        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Si la funcionalidad pertenece a la clave DUKPT.
        if (dukpt == 1) {
            // The key id is 3 wide under DUKPT and 1 otherwise. All later width choices in this
            // method test dukptMode only.
            dukptMode = true;
            advance(pos, 3);

        } else {
            dukptMode = false;
            advance(pos, 1);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud del número de tarjeta ofuscado
        advance(pos, 4);

        etiquetas.add("lnumt");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // The four-digit masked-card-number length sets the next width.
        longitud = Integer.parseInt(valor);

        // Número de tarjeta ofuscado
        advance(pos, longitud);

        etiquetas.add("numerotarjeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Fecha de caducidad de la tarjeta
        advance(pos, 4);

        etiquetas.add("caducidad");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // CVC2/CVV2
        advance(pos, 5);

        // The CVC2/CVV2 field is a fixed 5 characters.
        etiquetas.add("cvc2cvv2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Nº Aleatorio Cifrado
        if (dukptMode) {
            // The encrypted random number is 16 wide under DUKPT and 6 otherwise.
            advance(pos, 16);
        } else {
            advance(pos, 6);
        }

        etiquetas.add("numeroaleatoriocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Idioma
        advance(pos, 2);

        // Idioma is read unconditionally, then a 1-wide selection mode is skipped unlabelled.
        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Modo Selección
        advance(pos, 1);

        // Longitud Datos Propietario
        advance(pos, 2);

        // Owner data is read only when hasMoreData accepts the two-character length field.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);
        }

        // One character is skipped before the two-character card-data length.
        advance(pos, 1);

        // Longitud Datos Tarjeta
        advance(pos, 2);

        // After the encrypted card data the cursor goes to the end of the buffer. The amount,
        // index, algorithm and signature below are then left to their hasMoreData checks.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatostarjeta");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);
            advance(pos, longitud);

            etiquetas.add("datostarjetacifrados");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        advance(pos, 1);
        // The amount is 10 wide after a 1-wide separator field. The cursor moves even if the label
        // is skipped.
        advance(pos, 10);

        // Importe
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("importe");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);
        }


        advance(pos, 1);

        // Identificador de clave de Autenticación
        if (dukptMode) {
            // The authentication index is 3 wide under DUKPT and 2 otherwise.
            advance(pos, 3);
        } else {
            advance(pos, 2);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Algoritmo de Firma
        if (dukptMode) {
            // The signature algorithm is 6 wide under DUKPT and 5 otherwise.
            advance(pos, 6);
        } else {
            advance(pos, 5);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Firma del mensaje
        if (dukptMode) {
            // The message signature is 16 wide under DUKPT and 8 otherwise.
            advance(pos, 16);
        } else {
            advance(pos, 8);
        }

        if (hasMoreData(buffer, pos)) {


            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        return buildXml(etiquetas, valores);
    }

    /**
     * Parsea la respuesta de lectura de chip.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    public static synchronized String parseChipCardResponse(byte[] buffer) {
        dukptMode = false;
        singleKeyMode = false;
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;
        int longitud;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Flag de Control
        advance(pos, 1);

        etiquetas.add("flagcontrol");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Chip
        advance(pos, 1);

        etiquetas.add("chip");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Tarjeta Caducada
        advance(pos, 1);

        etiquetas.add("caducada");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Tipo Tarjeta
        advance(pos, 1);

        etiquetas.add("tipotarjeta");
        // The card type is kept in its own variable because the AID condition below parses it.
        String Tipotarjeta = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(Tipotarjeta);


        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The bin length is kept because a zero value also suppresses the AID below.
        int lbin = Integer.parseInt(valor);
        advance(pos, lbin);

        etiquetas.add("bin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Posición del campo Código de Servicio
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Posición del campo Marca de Pan Cifrado
        advance(pos, 1);

        etiquetas.add("cifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Calcular los bits de la funcionalidad
        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');
        // Index 12 is the bit worth 8. Here a capability word with neither bit set selects DUKPT.
        int clavePIN = Character.getNumericValue(operaciones.charAt(12));

        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The key id is one character in both branches here; only the mode flag differs.
        if (clavePIN == 1) {
            singleKeyMode = true;
            advance(pos, 1);

        } else {
            dukptMode = true;
            advance(pos, 1);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud de Datos de la Pista 2
        advance(pos, 4);


        etiquetas.add("lpista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The four-digit track-2 length is used without a zero guard.
        longitud = Integer.parseInt(valor);

        // Datos de la Pista 2
        advance(pos, longitud);

        etiquetas.add("pista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud de Datos de la Pista Etablisa
        advance(pos, 4);



        etiquetas.add("lpeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The peta length is used without a zero guard, unlike the track readers that skip
        // zero-length peta.
        longitud = Integer.parseInt(valor);

        // Datos de la Pista Etablisa
        advance(pos, longitud);

        etiquetas.add("peta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Estado
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The check is made before the cursor moves, on the window that still holds estado. The
        // random number is 6 wide under single key and 16 otherwise.
        if (hasMoreData(buffer, pos)) {
            // Número aleatorio
            if (singleKeyMode) {
                advance(pos, 6);
            } else {
                advance(pos, 16);
            }

            etiquetas.add("NUMALEATORIO");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // AID
        if (buffer.length > pos.getEnd() + 32 && lbin != 0 && Integer.parseInt(Tipotarjeta) > 0) {
            advance(pos, 32);

            etiquetas.add("AID");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // One character is skipped before idioma, which is read unconditionally.
        advance(pos, 1);

        // Posición del campo Idioma
        advance(pos, 2);

        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Posición del campo Identificador del modo selección
        advance(pos, 1);

        etiquetas.add("modoSeleccion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud de la Información Propietario
        advance(pos, 1);

        // The owner-length field is three characters here (up to 999), after a 1-wide skip.
        advance(pos, 3);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);

            // Información Propietario
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            // After the owner data the cursor goes to the end of the buffer, so the trailing
            // fields rely on their hasMoreData checks.
            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        // Importe
        advance(pos, 1);
        // The amount is 10 wide, after a 1-wide field.
        advance(pos, 10);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("importe");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);
        }


        // Índice Clave
        advance(pos, 1);

        // The authentication index is 2 wide under single key and 3 under DUKPT.
        if (singleKeyMode) {
            advance(pos, 2);
        } else {
            advance(pos, 3);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Algoritmo de Firma
        if (singleKeyMode) {
            // The signature algorithm is 5 wide under single key and 6 under DUKPT.
            advance(pos, 5);
        } else {
            advance(pos, 6);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        //Firma del mensaje
        if (singleKeyMode) {
            // The message signature is 8 wide under single key and 16 under DUKPT.
            advance(pos, 8);
        } else {
            advance(pos, 16);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        return buildXml(etiquetas, valores);
    }


    /**
     * Parsea la respuesta de lectura de banda magnética.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    static synchronized String parseMagneticCardResponse(byte[] buffer) {
        // This reader has no control-flag, chip or expiry fields; the card type follows the length
        // directly.
        dukptMode = false;
        singleKeyMode = false;
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;
        int longitud;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Tipo Tarjeta
        advance(pos, 1);

        etiquetas.add("tipotarjeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The bin length is used without a zero guard.
        longitud = Integer.parseInt(valor);
        advance(pos, longitud);

        etiquetas.add("bin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Código de Servicio
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Marca de Pan Cifrado
        advance(pos, 1);

        etiquetas.add("cifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Calcular los bits de la funcionalidad
        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');
        // Index 12 is the bit worth 8. A capability word with neither bit set selects DUKPT here.
        int clavePIN = Character.getNumericValue(operaciones.charAt(12));

        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The key id is 1 wide under single key and 3 under DUKPT.
        if (clavePIN == 1) {
            singleKeyMode = true;
            advance(pos, 1);

        } else {
            dukptMode = true;
            advance(pos, 3);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud de Datos de la Pista 1
        advance(pos, 4);

        etiquetas.add("lpista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Both track lengths and the peta length in this reader are used without zero guards. A
        // zero still advances and adds the label.
        longitud = Integer.parseInt(valor);

        // Datos de la Pista 1
        advance(pos, longitud);

        etiquetas.add("pista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);



        // Longitud de Datos de la Pista 2
        advance(pos, 4);


        etiquetas.add("lpista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        longitud = Integer.parseInt(valor);

        // Datos de la Pista 2
        advance(pos, longitud);

        etiquetas.add("pista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud de Datos de la Pista Etablisa
        advance(pos, 4);

        etiquetas.add("lpeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        longitud = Integer.parseInt(valor);

        // Datos de la Pista Etablisa
        advance(pos, longitud);

        etiquetas.add("peta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Estado
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Número aleatorio
        if (singleKeyMode) {
            // The random number is read unconditionally: 6 wide under single key and 16 under
            // DUKPT.
            advance(pos, 6);
        } else {
            advance(pos, 16);
        }

        etiquetas.add("NUMALEATORIO");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Idioma
        advance(pos, 2);
        // Idioma is followed by a 1-wide access mode, skipped unlabelled, and a two-character
        // owner length.
        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Modo acceso del terminal
        advance(pos, 1);

        // Longitud de la Información Propietario
        advance(pos, 2);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);

            // Información Propietario
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            // After the owner data the cursor goes to the end of the buffer. The amount and
            // signature fields below are then left to hasMoreData.
            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        // Importe
        advance(pos, 1);
        // The amount is 10 wide, after a 1-wide field.
        advance(pos, 10);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("importe");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);
        }

        // Índice Clave
        advance(pos, 1);

        // The authentication index is 2 wide under single key and 3 under DUKPT.
        if (singleKeyMode) {
            advance(pos, 2);
        } else {
            advance(pos, 3);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Algoritmo de Firma
        if (singleKeyMode) {
            // The signature algorithm is 5 wide under single key and 6 under DUKPT.
            advance(pos, 5);
        } else {
            advance(pos, 6);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        //Firma del mensaje
        if (singleKeyMode) {
            // The message signature is 8 wide under single key and 16 under DUKPT.
            advance(pos, 8);
        } else {
            advance(pos, 16);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }
        return buildXml(etiquetas, valores);
    }


    /**
     * Parsea la respuesta de lectura de pistas (sin firma).
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    static synchronized String parseTrackResponse2(byte[] buffer) {
        dukptMode = false;
        singleKeyMode = false;
        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;
        int longitud;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);

        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Flag de Control
        advance(pos, 1);

        etiquetas.add("flagcontrol");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Último Intento en Chip
        advance(pos, 1);

        etiquetas.add("ultimointentochip");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Tarjeta Caducada
        advance(pos, 1);

        etiquetas.add("tarjetacaducada");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Tipo Tarjeta
        advance(pos, 1);

        etiquetas.add("tipotarjeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        advance(pos, 2);

        etiquetas.add("lbin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        longitud = Integer.parseInt(valor);
        // A zero bin length skips both the advance and the bin label.
        if (longitud > 0) {
            advance(pos, longitud);

            etiquetas.add("bin");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Posición del campo Código de Servicio
        advance(pos, 3);

        etiquetas.add("codigoservicio");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Posición del campo Marca de Pan Cifrado
        advance(pos, 1);

        etiquetas.add("cifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Calcular los bits de la funcionalidad
        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');
        // Index 12 is the bit worth 8. A word with neither bit set selects DUKPT here.
        int clavePIN = Character.getNumericValue(operaciones.charAt(12));

        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        if (clavePIN == 1) {
            singleKeyMode = true;
            // The key id is 1 wide under single key and 3 under DUKPT.
            advance(pos, 1);

        } else {
            dukptMode = true;
            advance(pos, 3);

        }

        etiquetas.add("idclave");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud de Datos de la Pista 1
        advance(pos, 4);

        etiquetas.add("lpista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Track 1 is always advanced, while track 2 and peta below are skipped when their length
        // is zero.
        longitud = Integer.parseInt(valor);

        // Datos de la Pista 1
        advance(pos, longitud);

        etiquetas.add("pista1");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Longitud de Datos de la Pista 2
        advance(pos, 4);


        etiquetas.add("lpista2");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        longitud = Integer.parseInt(valor);
        if (longitud > 0) {
            // Datos de la Pista 2
            advance(pos, longitud);

            etiquetas.add("pista2");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Longitud de Datos de la Pista Etablisa
        advance(pos, 4);

        etiquetas.add("lpeta");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        longitud = Integer.parseInt(valor);

        if (longitud > 0) {
            // Datos de la Pista Etablisa
            advance(pos, longitud);

            etiquetas.add("peta");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Estado
        advance(pos, 4);

        etiquetas.add("estado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Número aleatorio cifrado
        if (singleKeyMode) {
            // The random number is read unconditionally: 6 wide under single key and 16 under
            // DUKPT.
            advance(pos, 6);
        } else {
            advance(pos, 16);
        }

        etiquetas.add("numeroaleatoriocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Idioma
        advance(pos, 2);
        etiquetas.add("idioma");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Modo acceso del terminal
        advance(pos, 1);

        // Longitud de la Información Propietario
        advance(pos, 3);

        // The owner-length field is three characters here (up to 999), after a 1-wide access mode
        // skipped unlabelled.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);

            // Información Propietario
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            // After the owner data the cursor goes to the end of the buffer, leaving the trailing
            // fields to their hasMoreData checks.
            advance(pos, buffer.length - pos.getEnd() - 1);
        }

        // Importe
        advance(pos, 1);
        // The amount is 10 wide, after a 1-wide field.
        advance(pos, 10);

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("importe");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);
        }


        // Índice Clave
        advance(pos, 1);

        // The authentication index is 2 wide under single key and 3 under DUKPT.
        if (singleKeyMode) {
            advance(pos, 2);
        } else {
            advance(pos, 3);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("indiceAutenticacion");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        // Algoritmo de Firma
        if (singleKeyMode) {
            // The signature algorithm is 5 wide under single key and 6 under DUKPT.
            advance(pos, 5);
        } else {
            advance(pos, 6);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("algoritmoFirma");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }

        //Firma del mensaje
        if (singleKeyMode) {
            // The message signature is 8 wide under single key and 16 under DUKPT.
            advance(pos, 8);
        } else {
            advance(pos, 16);
        }

        if (hasMoreData(buffer, pos)) {
            etiquetas.add("firmaMensajeMAC");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


        }
        return buildXml(etiquetas, valores);
    }


    /**
     * Parsea la respuesta con el bloque PIN cifrado.
     *
     * @param buffer El mensaje recibido
     * @return El contenido parseado del mensaje, en formato XML
     */
    static synchronized String parsePinBlockResponse(byte[] buffer) {
        dukptMode = false;
        singleKeyMode = false;

        ArrayList<String> etiquetas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        ParseCursor pos = new ParseCursor(0, 3);
        String operaciones;
        String valor;
        int longitud;

        // ID
        etiquetas.add("id");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Longitud
        advance(pos, 4);


        etiquetas.add("longitud");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);

        // Tipo de información
        advance(pos, 4);

        // The information type is four characters, directly after the length. This reader has no
        // bin or track fields.
        etiquetas.add("tipoinformacion");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Funcionalidades
        advance(pos, 4);

        etiquetas.add("funcionalidades");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Calcular los bits de la funcionalidad
        BigInteger bigint = new BigInteger(valor, 16);
        operaciones = String.format("%16s", bigint.toString(2)).replace(' ', '0');
        // Index 12 is the bit worth 8, so "0008" selects single key and any word without it
        // selects DUKPT.
        int clavePIN = Character.getNumericValue(operaciones.charAt(12));

        advance(pos, 2);

        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Número aleatorio
        if (clavePIN == 1) {
            // The encrypted random number is 6 wide under single key and 16 under DUKPT.
            singleKeyMode = true;
            advance(pos, 6);
        } else {
            dukptMode = true;
            advance(pos, 16);

        }

        etiquetas.add("numeroaleatoriocifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // The encrypted PIN block is 16 wide under single key and 32 under DUKPT.
        if (singleKeyMode) {
            advance(pos, 16);
        } else {
            advance(pos, 32);
        }


        etiquetas.add("bloquepincifrado");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Código Clave
        advance(pos, 2);

        // The PIN key zone is two characters in both modes in this reader.
        etiquetas.add("zonaclavepin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // Dígitos Pin
        advance(pos, 1);

        // The PIN digit count is one character.
        etiquetas.add("digitosPin");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        advance(pos, 2);

        // A second two-character field reuses the label "cajon", so the lists passed to buildXml
        // carry that label twice.
        etiquetas.add("cajon");
        valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
        valores.add(valor);


        // One character is skipped before the two-character owner-length field.
        advance(pos, 1);
        // Posición del campo Longitud de los datos del propietario
        advance(pos, 2);


        // Owner data is read only when hasMoreData accepts the cursor. Its length parse below is
        // uncaught.
        if (hasMoreData(buffer, pos)) {
            etiquetas.add("ldatospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            longitud = Integer.parseInt(valor);
            advance(pos, longitud);

            etiquetas.add("datospropietarios");
            valor = RedCLSPupUtils.recuperaStringPosiciones(buffer, pos.getStart(), pos.getEnd());
            valores.add(valor);


            // After the owner data the cursor goes to the end of the buffer. Nothing is read after
            // it, and the method returns.
            advance(pos, buffer.length - pos.getEnd() - 1);
        }


        return buildXml(etiquetas, valores);
    }

}
