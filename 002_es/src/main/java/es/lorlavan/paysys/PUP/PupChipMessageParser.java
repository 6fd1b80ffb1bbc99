/*
 * Decodes several fixed-layout byte messages into XML strings, one public static method per
 * message type. Each method walks the message field by field with a fresh ParseCursor window that
 * starts at (0, 3), and reads each window's text through RedCLSPupUtils.recuperaStringPosiciones.
 * Field names and values go into two parallel lists, which buildXml turns into the returned
 * string, so every name added must be matched by exactly one value added in the same order.
 * Variable-length fields are read by parsing a preceding length field and passing that number to
 * advance. Optional trailing fields are guarded by length checks or hasMoreData, and the methods
 * share no state with each other.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds only static decoders that keep no fields, so each method depends only on the byte array it
 * is given.
 */
class PupChipMessageParser extends PupResponseParser2 {
    /**
     * Decodes a chip card message: a fixed header of flags, then three length-prefixed blocks
     * (bin, pista1 and pista2), then numerocifrado. The PIN block and everything after it are
     * decoded only when enough bytes remain beyond a 16-wide window.
     */
    public static String parseChipCardMessage(byte[] source) {
        // Inicialización de variables
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Holds the value for the name at the same index in listaPositionData; the two lists must
        // stay the same length for buildXml to pair them.
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field, so no advance comes before the first
        // read.
        ParseCursor positionCursor = new ParseCursor(0, 3);
        // Rellenamos las posiciones correspondientes a los datos previos
        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // Each advance call is given the width of the field read right after it; here 4 for
        // longitud, then 1 for each single-character flag that follows.
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("flagcontrol");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("ultimointentochip");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("tarjetacaducada");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("contactless");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // lbin is 2 wide, and its text is parsed just below to size the bin field.
        advance(positionCursor, 2);
        listaPositionData.add("lbin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The parsed lbin value becomes the width of the bin window; for example lbin "06" makes
        // bin span 6 positions. A non-numeric lbin throws NumberFormatException, which is not
        // caught here and aborts the whole parse.
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("bin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // codigoservicio is 3 wide, and cifrado is 1 wide.
        advance(positionCursor, 3);
        listaPositionData.add("codigoservicio");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("cifrado");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("idclave");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // lpista1 is 4 wide; its parsed value sizes pista1 in the same way as lbin sizes bin.
        advance(positionCursor, 4);
        listaPositionData.add("lpista1");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // A non-numeric lpista1 throws NumberFormatException out of this method, as with lbin.
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("pista1");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("lpista2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // pista2 is sized by lpista2 in the same way; the two track blocks must be read in this
        // order because each length sits right before its own data.
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("pista2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // numerocifrado is 6 wide and is the last field always read. Every field after it is
        // optional.
        advance(positionCursor, 6);
        listaPositionData.add("numerocifrado");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The PIN block and the rest of the tail are read only if the message extends past the
        // next 16-wide window; for example, with the window ending at 120, a source length of 137
        // or more is needed. Otherwise the XML ends at numerocifrado.
        if (source.length > positionCursor.getEnd() + 16) {
            advance(positionCursor, 16);
            listaPositionData.add("bloquepincifrado");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            // Each remaining optional field is checked against its own width before the cursor
            // moves. A field whose check fails is not consumed, so the next check starts from the
            // same end position.
            if (source.length > positionCursor.getEnd() + 2) {
                advance(positionCursor, 2);
                listaPositionData.add("zonaclavepin");
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            }
            // autenticaciontitular is 12 wide; with only a few bytes left this check fails while a
            // later 2-wide or 1-wide check can still pass.
            if (source.length > positionCursor.getEnd() + 12) {
                advance(positionCursor, 12);
                listaPositionData.add("autenticaciontitular");
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            }

            if (source.length > positionCursor.getEnd() + 2) {
                advance(positionCursor, 2);
                listaPositionData.add("aceptacionmoviles");
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            }
            if (source.length > positionCursor.getEnd() + 1) {
                advance(positionCursor, 1);
                listaPositionData.add("digitospin");
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            }
            if (source.length > positionCursor.getEnd() + 2) {
                advance(positionCursor, 2);
                listaPositionData.add("cajonpinpad");
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            }
            // Nos saltamos dos campos ficticios que sirven para identificar si hay datos de
            // propietario y la longitud de los datos de los mismos
            advance(positionCursor, 1);
            // The 1-wide flag above is skipped unread. The 2-wide window reached here is the
            // owner-data length, which is what gets recorded below as ldatospropietarios.
            advance(positionCursor, 2);
            // When the window already ends at the last byte (end equals source.length - 1), no
            // owner block follows, so none is decoded.
            if (positionCursor.getEnd() + 1 != source.length) {
                if (hasMoreData(source, positionCursor)) {
                    listaPositionData.add("ldatospropietarios");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    // Only a non-numeric owner length is caught. It is logged, and the XML keeps
                    // ldatospropietarios but has no datospropietarios; the lists stay paired
                    // because the catch adds nothing.
                    try {
                        // The parsed owner length becomes the width of the datospropietarios
                        // window, as with the other length-prefixed fields.
                        advance(positionCursor, Integer.parseInt(
                                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));

                        listaPositionData.add("datospropietarios");
                        listaPositionDataValues.add(
                                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                        advance(positionCursor, (source.length - positionCursor.getEnd()) - 1);
                    } catch (NumberFormatException e) {
                        Log.e("Numberformatexception", "no se ha podido recuperar el mensaje");
                    }
                }
            }
        }
        // Hands both lists to buildXml, which produces the returned string.
        return buildXml(listaPositionData, listaPositionDataValues);
    }

    /**
     * Parsea el mensaje de respuesta de una operación
     *
     * @return La deserialización del mensaje que se reciba
     */
    public static String parseOperationResponse(byte[] source) {
        // Inicializacion de variables
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Decodes an operation response. Here a zero lbin or lpeta skips its data field, and the
        // trailing optional fields sit at fixed offsets: the cursor moves past each one whether or
        // not it is recorded.
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field, as in every decoder here.
        ParseCursor positionCursor = new ParseCursor(0, 3);

        // Los campos opcionales solo se añaden si contienen informacion
        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // This layout goes straight from longitud to the 1-wide contactless field, with no control
        // flags in between.
        advance(positionCursor, 1);
        listaPositionData.add("contactless");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("lbin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // Parses the same window that was just recorded as lbin, to decide whether a bin field
        // follows.
        int lengthBin = Integer
                .parseInt(RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // With lbin "00" the bin field is neither read nor skipped, so the 3-wide codigoservicio
        // window below starts right after lbin. A non-numeric lbin has already thrown
        // NumberFormatException at the parse above.
        if (lengthBin > 0) {
            advance(positionCursor, lengthBin);
            listaPositionData.add("bin");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        advance(positionCursor, 3);
        listaPositionData.add("codigoservicio");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("cifrado");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("idclave");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        // lpeta is 4 wide, and peta follows only when it is greater than zero, in the same way as
        // bin.
        listaPositionData.add("lpeta");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        int lengthPeta = Integer
                .parseInt(RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // A zero lpeta leaves the cursor on the length field, so the 4-wide estado window follows
        // it directly.
        if (lengthPeta > 0) {
            advance(positionCursor, lengthPeta);
            listaPositionData.add("peta");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        // estado is 4 wide and codigosaccion is 30 wide. Both are always recorded.
        advance(positionCursor, 4);
        listaPositionData.add("estado");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 30);
        listaPositionData.add("codigosaccion");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The cursor moves onto the 6-wide numerocifrado window before the presence check. The
        // field positions therefore stay fixed even when this field is absent.
        advance(positionCursor, 6);

        // Each optional field is recorded only when hasMoreData accepts the current window, but
        // every advance between them runs regardless. A missing early field therefore does not
        // shift the later ones.
        if (hasMoreData(source, positionCursor)) {
            listaPositionData.add("numerocifrado");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        // bloquepincifrado is 16 wide, zonaclavepin 2, digitospin 1 and cajonpinpad 2, matching
        // the widths used in parseChipCardMessage.
        advance(positionCursor, 16);
        if (hasMoreData(source, positionCursor)) {
            listaPositionData.add("bloquepincifrado");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        advance(positionCursor, 2);
        if (hasMoreData(source, positionCursor)) {
            listaPositionData.add("zonaclavepin");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        advance(positionCursor, 1);
        if (hasMoreData(source, positionCursor)) {
            listaPositionData.add("digitospin");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        advance(positionCursor, 2);
        if (hasMoreData(source, positionCursor)) {
            listaPositionData.add("cajonpinpad");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        // Nos saltamos un campo que sirve como flag es decir si tiene informacion
        advance(positionCursor, 1);
        // longitud de los datos del propietario
        advance(positionCursor, 2);
        // The 2-wide window reached after skipping the flag is the owner-data length.
        if (hasMoreData(source, positionCursor)) {// preguntamos si existen los datos del propietario
            listaPositionData.add("ldatospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            // Unlike parseChipCardMessage, a non-numeric owner length is not caught here, and
            // NumberFormatException propagates to the caller.
            advance(positionCursor, Integer
                    .parseInt(RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
            listaPositionData.add("datospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            advance(positionCursor, (source.length - positionCursor.getEnd()) - 1);
        }
        // termina por un CR
        return buildXml(listaPositionData, listaPositionDataValues);
    }

    /**
     * Procesa el mensaje de tarjeta
     *
     * @param source El mensaje que se recibe
     * @return el mensaje procesado
     */
    public static String parseCardDataMessage(byte[] source) {
        // Inicializacion de variables
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Decodes a card data message: a short flag header, length-prefixed bin and card number,
        // fixed expiry, CVC and random-number fields, then two optional blocks, owner data and
        // card data, each with its own 2-wide length.
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field.
        ParseCursor positionCursor = new ParseCursor(0, 3);

        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("flagcontrol");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("ultimointentochip");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // This layout has only flagcontrol and ultimointentochip before the 2-wide lbin, so the
        // lbin offset differs from the chip card and track layouts.
        advance(positionCursor, 2);
        listaPositionData.add("lbin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The parsed lbin sizes bin, and a non-numeric lbin throws NumberFormatException out of
        // the method.
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("bin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // In this layout bin is followed by a 1-wide encryption flag, recorded as cifradotarjeta,
        // and a 1-wide idclave.
        advance(positionCursor, 1);
        listaPositionData.add("cifradotarjeta");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("idclave");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // lnumt is 4 wide, and its parsed value becomes the width of numerotarjeta.
        advance(positionCursor, 4);
        listaPositionData.add("lnumt");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("numerotarjeta");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // caducidad is 4 wide, cvc2cvv2 5 wide and NUMALEATORIO 6 wide.
        advance(positionCursor, 4);
        listaPositionData.add("caducidad");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 5);
        listaPositionData.add("cvc2cvv2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 6);
        listaPositionData.add("NUMALEATORIO");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // A 1-wide flag after NUMALEATORIO is skipped without being recorded.
        advance(positionCursor, 1);

        // Nos saltamos un campo ficticio que sirve para saber la longitud de los datos
        // del propietario
        advance(positionCursor, 2);
        // When present, the owner block is read through its 2-wide length and the data window it
        // sizes. Here the cursor is not pushed to the end, because the card-data block can still
        // follow.
        if (hasMoreData(source, positionCursor)) {// preguntamos si existen los datos del propietario
            listaPositionData.add("ldatospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            advance(positionCursor,
                    Integer.parseInt(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
            listaPositionData.add("datospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        // This 1-wide skip runs whether or not the owner block was found. The card-data length
        // window is therefore reached from wherever the cursor stopped: after the owner data, or
        // right after the owner length field.
        advance(positionCursor, 1);
        // Nos saltamos un campo ficticio que sirve para saber la longitud de los datos
        // de la tarjeta
        advance(positionCursor, 2);
        // The card-data block works the same way: its 2-wide length sizes datostarjetacifrados,
        // and a non-numeric length throws NumberFormatException.
        if (hasMoreData(source, positionCursor)) {// preguntamos si existen
            listaPositionData.add("ldatostarjeta");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            advance(positionCursor,
                    Integer.parseInt(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
            listaPositionData.add("datostarjetacifrados");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            advance(positionCursor, (source.length - positionCursor.getEnd()) - 1);
        }
        // termina por un CR
        return buildXml(listaPositionData, listaPositionDataValues);
    }

    /**
     * Procesamos un mensaje de pista
     *
     * @param source El mensaje que se recibe
     * @return los datos procesados
     */
    public static String parseTrackDataMessage(byte[] source) {
        // Inicializacion de variables
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Decodes a track data message: a flag header, length-prefixed bin and pista2, a random
        // number, an optional 14-wide AID, then optional owner data.
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field.
        ParseCursor positionCursor = new ParseCursor(0, 3);
        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("flagcontrol");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // chip, caducada and tipotarjeta are single-character flags read one after another.
        advance(positionCursor, 1);
        listaPositionData.add("chip");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("caducada");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("tipotarjeta");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("lbin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The parsed lbin sizes bin, and a non-numeric value throws NumberFormatException.
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("bin");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 3);
        listaPositionData.add("codigoservicio");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("cifrado");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 1);
        listaPositionData.add("idclave");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // lpista2 is 4 wide, and its parsed value becomes the width of pista2.
        advance(positionCursor, 4);
        listaPositionData.add("lpista2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, Integer.parseInt(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        listaPositionData.add("pista2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // NUMALEATORIO is 6 wide.
        advance(positionCursor, 6);
        listaPositionData.add("NUMALEATORIO");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // The cursor moves onto the 14-wide AID window even when AID is absent, so the following
        // flag and length keep their positions.
        advance(positionCursor, 14);
        if (hasMoreData(source, positionCursor)) {// preguntamos si existen
            listaPositionData.add("AID");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        }
        // Nos saltamos un campo ficticio que sirve para saber la longitud de los datos
        // del propietario
        advance(positionCursor, 1);
        // After the 1-wide flag is skipped, this 2-wide window is the owner-data length that
        // hasMoreData checks.
        advance(positionCursor, 2);
        if (hasMoreData(source, positionCursor)) {// preguntamos si existen
            listaPositionData.add("ldatospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            // The parsed owner length sizes datospropietarios; a non-numeric length is not caught
            // here.
            advance(positionCursor,
                    Integer.parseInt(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
            listaPositionData.add("datospropietarios");
            listaPositionDataValues.add(
                    RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
            advance(positionCursor, (source.length - positionCursor.getEnd()) - 1);
        }
        // termina por un CR
        return buildXml(listaPositionData, listaPositionDataValues);
    }

    /**
     * Procesa los datos del mensaje que se recibe
     *
     * @param source El mensaje que se recibe
     * @return los datos procesados
     */
    public static String parseDeviceInfoMessage(byte[] source) {
        // Inicializacion de variables
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Decodes device information: a fixed-width header ending in a 2-wide count, cajones, then
        // that many records. Each record's layout is chosen by whether its 2-wide number starts
        // with "0".
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field.
        ParseCursor positionCursor = new ParseCursor(0, 3);
        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // numserie is 11 wide and buffer is 8 wide. The three 3-wide fields after them are
        // clavepublica, clavepista and versionparam.
        advance(positionCursor, 11);
        listaPositionData.add("numserie");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 8);
        listaPositionData.add("buffer");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 3);
        listaPositionData.add("clavepublica");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 3);
        listaPositionData.add("clavepista");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 3);
        listaPositionData.add("versionparam");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // fabricante and modelo are 2 wide each, funcionalidades 4, nombresoft 8, versionsoft 4
        // and versionpup 2.
        advance(positionCursor, 2);
        listaPositionData.add("fabricante");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("modelo");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("funcionalidades");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 8);
        listaPositionData.add("nombresoft");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("versionsoft");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("versionpup");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // cajones is 2 wide and gives the number of records that follow.
        advance(positionCursor, 2);
        listaPositionData.add("cajones");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // requireNonNull makes a null field text fail with NullPointerException before parsing;
        // non-numeric text throws NumberFormatException. A count of "00" skips the loop, so the
        // XML ends at cajones.
        int cajones = Integer
                .parseInt(Objects.requireNonNull(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd())));
        if (cajones > 0) {
            // Records are packed back to back, so each iteration starts from the cursor position
            // left by the previous record.
            for (int i = 0; i < cajones; i++) {
                advance(positionCursor, 2);
                // The loop index is appended to the names in this format, so the name of each
                // record's number is distinct.
                listaPositionData.add("numcajon" + i);
                listaPositionDataValues.add(
                        RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                // El formato del cajon depende de si su numero empieza por "0"
                String clavePublica = RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(),
                        positionCursor.getEnd());
                // For example, a number "05" selects the length-prefixed format below, and "12"
                // selects the certificate format in the else branch.
                if (clavePublica.startsWith("0")) {
                    advance(positionCursor, 3);
                    listaPositionData.add("longitudDatosCajon" + i);
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    // The 3-wide declared length covers versionCI, VCCdelaCI and VCCdelaCA (3 + 6
                    // + 6 = 15), plus any optional tail fields.
                    int longitudDatosCajon = Integer.parseInt(RedCLSPupUtils
                            .recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 3);
                    listaPositionData.add("versionCI" + i);
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdelaCI" + i);
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdelaCA" + i);
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    // The length left after the 15 fixed positions decides which optional fields
                    // follow. For example, 29 leaves 14, enough for VCCdelaCTC (6), VCCdeClavePin
                    // (6) and indiceCPin (2); 21 leaves 6 (VCCdelaCTC only); 17 leaves 2
                    // (indiceCPin only); 15 leaves none.
                    longitudDatosCajon = longitudDatosCajon - 15;
                    if (longitudDatosCajon >= 6) {
                        // Numero de control del certificado de tarjeta de chip (Optional)
                        advance(positionCursor, 6);
                        listaPositionData.add("VCCdelaCTC" + i);
                        listaPositionDataValues.add(RedCLSPupUtils
                                .recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                        longitudDatosCajon = longitudDatosCajon - 6;
                    }
                    // The remainder is checked again after the VCCdelaCTC subtraction, so the
                    // optional fields are taken strictly in order.
                    if (longitudDatosCajon >= 6) {
                        // Numero de control de la clave de PIN (Optional)
                        advance(positionCursor, 6);
                        listaPositionData.add("VCCdeClavePin" + i);
                        listaPositionDataValues.add(RedCLSPupUtils
                                .recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                        longitudDatosCajon = longitudDatosCajon - 6;
                    }
                    // indiceCPin is the last optional field, so the remainder is not reduced after
                    // it.
                    if (longitudDatosCajon >= 2) {
                        // Indice de la clave para el PIN
                        advance(positionCursor, 2);
                        listaPositionData.add("indiceCPin" + i);
                        listaPositionDataValues.add(RedCLSPupUtils
                                .recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    }

                } else {
                    // This format has no record length. Two 3-wide key versions are followed by a
                    // 3-wide certificate length, the certificate, and five fixed control fields.
                    advance(positionCursor, 3);
                    listaPositionData.add("versionClaveRSAfabricante");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 3);
                    listaPositionData.add("versionClaveRSAProcesador");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 3);
                    listaPositionData.add("lenCertificado");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    // The parsed lenCertificado sizes the certificate window; for example "128"
                    // makes it span 128 positions. A non-numeric value throws
                    // NumberFormatException.
                    int lenCerti = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(
                            source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, lenCerti);
                    listaPositionData.add("certificado");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 3);
                    listaPositionData.add("versionCI");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdelaCI");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdelaCA");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    // In this format VCCdelaCTC and VCCdeClavePin are always read; they are not
                    // optional as in the length-prefixed format.
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdelaCTC");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                    advance(positionCursor, 6);
                    listaPositionData.add("VCCdeClavePin");
                    listaPositionDataValues.add(
                            RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
                }
            }
        }
        return buildXml(listaPositionData, listaPositionDataValues);
    }

    /**
     * Procesara el estado del mensaje que se le pasa
     *
     * @param source El mensaje que se recibe
     * @return los datos procesados
     */
    public static String parseProcessStatusMessage(byte[] source) {
        ArrayList<String> listaPositionData = new ArrayList<>();
        // Decodes a process status message whose layout is fully fixed. It has no length-prefixed
        // or optional fields, so each value comes from a constant offset.
        ArrayList<String> listaPositionDataValues = new ArrayList<>();
        // The first window (start 0, end 3) is the id field.
        ParseCursor positionCursor = new ParseCursor(0, 3);

        listaPositionData.add("id");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 4);
        listaPositionData.add("longitud");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // indicadorproceso is 3 wide, numeroserie 11, fabricante 2 and cajon 2.
        advance(positionCursor, 3);
        listaPositionData.add("indicadorproceso");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 11);
        listaPositionData.add("numeroserie");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("fabricante");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 2);
        listaPositionData.add("cajon");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        // rn2 is 8 wide, vcc 6 and mac1 8. mac1 is the last field read.
        advance(positionCursor, 8);
        listaPositionData.add("rn2");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 6);
        listaPositionData.add("vcc");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));
        advance(positionCursor, 8);
        listaPositionData.add("mac1");
        listaPositionDataValues.add(
                RedCLSPupUtils.recuperaStringPosiciones(source, positionCursor.getStart(), positionCursor.getEnd()));

        // No check compares the source length with the fixed layout here, unlike the
        // optional-field checks in the other decoders.
        return buildXml(listaPositionData, listaPositionDataValues);
    }
}
