/*
 * Turns raw response messages into flat XML strings, with one static method per response layout
 * plus a check for DLE-ACK and DLE-NAK confirmations. The layout parsers walk the byte array with
 * a ParseCursor: advance moves the window onto the next field, recuperaStringPosiciones extracts
 * that span, and each field's name and value are appended in step to two parallel lists.
 * Variable-length fields come after a numeric length field, and the parsed number is used as the
 * width of the next advance. Most layouts end with an optional length-prefixed proprietary block
 * that is read only when hasMoreData allows. buildXml then wraps the paired lists in a mensaje
 * document, or returns null when the lists differ in size or serialization fails.
 */
package es.lorlavan.paysys.PUP;

import android.util.Xml;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Clase para parsear las respuestas de las diferentes operaciones al controlador
 */

class PupResponseParser {

    /**
     * Looks only at the first two bytes. DLE followed by ACK gives true, and DLE followed by NAK
     * gives false. Any other pair throws RedCLSProcesoErroneoException with
     * malformedPinPadConfirmation, and the whole message text goes into the exception message.
     * Callers therefore get three outcomes: a positive confirmation, a negative one, or an
     * exception for a frame that is not a confirmation.
     */
    static boolean isAcknowledged(byte[] responseMsg) throws RedCLSProcesoErroneoException {
        if (responseMsg[0] == RedCLSPupUtils.DLE && responseMsg[1] == RedCLSPupUtils.ACK) {
            return true;
        } else if (responseMsg[0] == RedCLSPupUtils.DLE && responseMsg[1] == RedCLSPupUtils.NAK) {
            return false; }
        else {
            throw new RedCLSProcesoErroneoException("La respuesta \":" + new String(responseMsg) + "no es una confirmaci\u00f3n", RedCLSErrorCodes.malformedPinPadConfirmation); }
    }

    /**
     * Reads the card layout in this order: id, longitud, four single-position flags, a 2-position
     * bin length and the bin, a 3-position service code, single-position cipher and key flags,
     * then two tracks that each have a 4-position length prefix. After those come a 6-position
     * encrypted random number, an optional PIN block with its key zone, and the optional
     * proprietary block. The order of adds to the two lists is the order of the XML elements.
     */
    static String parseCardResponse(byte[] responseMsg) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        // The cursor starts on positions 0 to 3 with end inclusive. Each advance sets start to end
        // + 1 and moves end forward by the given width, so a field of width n always covers
        // exactly n positions and no position is read twice.
        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // With end at 3, advance(4) gives start 4 and end 7: the four positions right after the
        // id.
        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        // The four flags each take one position: flagcontrol 8, ultimointentochip 9,
        // tarjetacaducada 10 and contactless 11.
        advance(parseCursor, 1);
        identificadores.add("flagcontrol");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("ultimointentochip");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("tarjetacaducada");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("contactless");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // lbin takes positions 12-13, and its text is the width of the bin field that follows.
        advance(parseCursor, 2);
        identificadores.add("lbin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del bin

        // The lbin text is extracted a second time and parsed to size the next field. For example,
        // "06" puts bin at positions 14-19. Text that is not an integer makes Integer.parseInt
        // throw NumberFormatException, and this method does not catch it at this point.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));
        identificadores.add("bin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // The service code starts right after the bin, so every later position depends on the bin
        // length parsed above.
        advance(parseCursor, 3);
        identificadores.add("codigoservicio"); // Se recupera el codigo de servicio
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("cifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        identificadores.add("idclave");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // lpista1 is a 4-position length, so a track of up to four digits of length can be
        // described here.
        advance(parseCursor, 4);
        identificadores.add("lpista1");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud de la pista 1

        // The track 1 width comes from the lpista1 text just stored. For example, with lpista1 at
        // 30-33 holding "0040", pista1 spans 34-73.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora hay que ir al indice donde empezaba y coger toda la longitud
        identificadores.add("pista1");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("lpista2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud de la pista 2


        // The same two-step read as track 1: parse the 4-position lpista2 text, then take that
        // many positions as pista2.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora hay que ir al indice donde empezaba y coger toda la longitud
        identificadores.add("pista2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // numeroaleatoriocifrado always takes 6 positions and is read without a length check.
        advance(parseCursor, 6);
        identificadores.add("numeroaleatoriocifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // The PIN block and its key zone are added only when the array extends more than 16
        // positions past the current end. For example, with numeroaleatoriocifrado ending at 60,
        // an 80-byte message passes (80 > 76): bloquepincifrado takes 61-76 and zonaclavepin takes
        // 77-78. When the test fails, neither field appears in the XML.
        if (responseMsg.length > parseCursor.getEnd() + 16) {//hay bloque de pin valido

            advance(parseCursor, 16);
            identificadores.add("bloquepincifrado");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

            advance(parseCursor, 2);
            identificadores.add("zonaclavepin");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        }


        // Skips one position and then frames a two-position span that holds the candidate
        // proprietary-block length. For example, with end at 78 this skips 79 and frames 80-81.
        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // The proprietary block is not read when that two-position span ends exactly on the last
        // byte of the message. This applies in addition to the hasMoreData bounds check inside.
        if ((parseCursor.getEnd() + 1) != responseMsg.length) {

            if (hasMoreData(responseMsg, parseCursor)) {

                identificadores.add("ldatospropietarios");
                datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
                // Unlike the proprietary-block reads in the other parsers, this one catches a
                // non-numeric length. By this point ldatospropietarios has already been added to
                // both lists, so they stay the same size and the XML is still built, only without
                // datospropietarios.
                try {

                    // The two-position ldatospropietarios text sets the block width. For example,
                    // "12" with the span at 80-81 gives datospropietarios at 82-93.
                    advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));
                    identificadores.add("datospropietarios");
                    datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

                    advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

                } catch (NumberFormatException e) {

                    Log.e("NumberformatException","no se ha podido analizar el mensaje"); }


            }

        }

        return buildXml(identificadores, datos);
    }

    /**
     * Reads id, longitud, a 4-position tipoinformacion and a 4-position signature length, then the
     * signature itself. If the signature cannot be extracted with its declared length, the method
     * falls back to a separator search, and the optional proprietary block follows.
     */
    static String parseSignedInfo(byte[] responseMsg) {

        // This variable is set only in the fallback path, where it holds the separator index
        // returned by posicionCaracterSeparador.
        int posCarSeparador;

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud

        // tipoinformacion spans 8-11 and longitudFirma spans 12-15, because both are fixed
        // 4-position fields after longitud.
        advance(parseCursor, 4);
        identificadores.add("tipoinformacion");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitudFirma");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
        // The signature width is the numeric value of the longitudFirma text just stored. For
        // example, "0128" gives a 128-position firma at 16-143.
        int lfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // If extracting firma with the declared width throws, the catch recomputes where it ends.
        // Here datos.add runs before identificadores.add, so a throw from recuperaStringPosiciones
        // leaves both lists unchanged and the catch adds both entries, keeping them aligned for
        // buildXml.
        try {
            advance(parseCursor, lfirma);
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            identificadores.add("firma");

        } catch (Exception e) {

            // advance has already set start to the first signature position before the failure, so
            // the search begins there and only end needs to be rebuilt.
            posCarSeparador = RedCLSPupUtils.posicionCaracterSeparador(responseMsg, parseCursor.getStart());

            // When the separator is the final byte, firma ends two positions before the array end,
            // which leaves the final byte out. Otherwise firma ends just before the separator.
            if (posCarSeparador == (responseMsg.length - 1)) {

                parseCursor.setEnd(responseMsg.length - 2);// Longitud ETX


            } else {

                parseCursor.setEnd(posCarSeparador - 1);
            }


            identificadores.add("firma");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        }


        // The tail uses the same shape as the other layouts: skip one position after firma, then
        // frame two positions as the proprietary length.
        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // hasMoreData only checks that the two-position span lies inside the array. A non-numeric
        // length there throws NumberFormatException out of this method.
        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);


    }

    /**
     * Reads id, longitud, bin with its 2-position length, service code, cipher and key flags, and
     * peta with its 4-position length. It then reads a 4-position estado, 30 positions of
     * codigosaccion, up to three optional trailing fields, and the proprietary block.
     */
    static String parseOperationStatus(byte[] responseMsg) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 2);
        identificadores.add("lbin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del bin


        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el bin
        identificadores.add("bin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 3);
        identificadores.add("codigoservicio"); // Se recupera el codigo de servicio
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        identificadores.add("cifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("idclave");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // PETA

        advance(parseCursor, 4);
        // lpeta is 4 positions wide, and its numeric value sizes the peta field on the next step.
        identificadores.add("lpeta");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del peta

        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el peta
        identificadores.add("peta");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // ESTADO

        advance(parseCursor, 4);
        identificadores.add("estado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // codigosaccion is a single 30-position field and is stored as one string, not split into
        // separate codes.
        advance(parseCursor, 30);
        identificadores.add("codigosaccion");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // Each optional field is tested separately, in this order: numerocifrado (6),
        // bloquepincifrado (16), zonaclavepin (2). The test is strict, so a field is read only
        // when at least one byte lies beyond its end. For example, with codigosaccion ending at
        // 90, numerocifrado needs a length of at least 97 and then spans 91-96.
        if (responseMsg.length > parseCursor.getEnd() + 6) {// si se ha enviado el numero
            advance(parseCursor, 6);
            identificadores.add("numerocifrado");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
        }


        // Each test uses the end left by the previous step. If numerocifrado is absent, the PIN
        // block is measured from the end of codigosaccion instead.
        if (responseMsg.length > parseCursor.getEnd() + 16) {//hay bloque de pin valido

            advance(parseCursor, 16);
            identificadores.add("bloquepincifrado");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        }


        // zonaclavepin can be read even when the PIN block was skipped, because its test uses
        // whatever end the cursor reached.
        if (responseMsg.length > parseCursor.getEnd() + 2) {//hay zona de clave pin
            advance(parseCursor, 2);
            identificadores.add("zonaclavepin");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
        }

        // One position is skipped and then two positions are framed as the proprietary length,
        // counted from wherever the optional fields left the cursor.
        advance(parseCursor, 1);
        advance(parseCursor, 2);


        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        }

        return buildXml(identificadores, datos);

    }

    /**
     * First decides whether a signature section is present by reading the text after the first
     * '@'. It then reads bin, cifradopistas, idclave, respa with its 4-position length, estado,
     * codigosaccion and a mandatory numerocifrado, followed by the signature when confirmed and
     * the proprietary block.
     */
    static String parseTransactionResponse(byte[] responseMsg) {

        boolean confirm = false;
        // The string is used only for the '@' search and the confirm flag. Field extraction still
        // works on the byte array.
        String responseMsgString = new String(responseMsg);
        int index = 0;

        // index stops at the first '@'. If there is none, index ends equal to the string length.
        while (index < responseMsgString.length()) {

            if (responseMsgString.charAt(index) == '@')
                break;
            index++;
        }


        // The guard makes sure five characters follow the '@' before the four after it are parsed.
        // For example, with '@' at 40 in a 50-character string, 40 < 45 holds, characters 41-44
        // are parsed, and "0002" sets confirm to true. With no '@', index equals the length, the
        // guard fails and confirm stays false. Non-numeric characters there throw
        // NumberFormatException.
        if (index < responseMsgString.length() - 5) {
            confirm = (Integer.parseInt(responseMsgString.substring(index + 1, index + 5)) == 2);
        }

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 2);
        identificadores.add("lbin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del bin


        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el bin
        identificadores.add("bin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        identificadores.add("cifradopistas");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("idclave");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // RESPA

        advance(parseCursor, 4);
        identificadores.add("lrespa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del respa

        // respa is sized by the 4-position lrespa text. For example, "0020" with lrespa at 20-23
        // gives respa at 24-43.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el respa
        identificadores.add("respa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // ESTADO

        advance(parseCursor, 4);
        identificadores.add("estado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 30);
        identificadores.add("codigosaccion");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // numerocifrado is read unconditionally here, unlike the length-guarded read in
        // parseOperationStatus.
        advance(parseCursor, 6);
        identificadores.add("numerocifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // When confirm is set, one position after numerocifrado is skipped. Then 4-position
        // tipoinformacion, 4-position longitudFirma and the signature are read. When confirm is
        // not set, none of these three elements appear in the XML.
        if (confirm) {


            advance(parseCursor, 1);
            advance(parseCursor, 4);
            identificadores.add("tipoinformacion");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


            advance(parseCursor, 4);
            identificadores.add("longitudFirma");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            int lfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

            try {

                // firma is added to the identifiers before the try, so the catch adds only the
                // value. If this line moved inside the try after the extraction, a failure would
                // leave the lists with unequal sizes and buildXml would return null.
                identificadores.add("firma");
                advance(parseCursor, lfirma);
                datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

            } catch (Exception e) {//si falla, el fin de la firma sera el siguiente caracter separador


                // Same fallback as parseSignedInfo: the search starts at the signature start that
                // advance already set.
                int posCarSeparador = RedCLSPupUtils.posicionCaracterSeparador(responseMsg, parseCursor.getStart());

                // A separator at the final byte makes firma end two positions before the array
                // end. Any other separator makes it end just before the separator.
                if (posCarSeparador == (responseMsg.length - 1)) {
                    parseCursor.setEnd(responseMsg.length - 2);// Longitud ETX


                } else {

                    parseCursor.setEnd(posCarSeparador - 1);
                }


                datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


            }
        }


        // One position is skipped and two are framed as the proprietary length. This is counted
        // from the end of numerocifrado or of firma, depending on confirm.
        advance(parseCursor, 1);
        advance(parseCursor, 2);

        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }
        return buildXml(identificadores, datos);

    }

    /**
     * Same confirm detection and field sequence as parseTransactionResponse, with a 3-position
     * codigoservicio added after the bin. The signature is read with no fallback, so any exception
     * from extracting firma leaves this method.
     */
    static String parseFullResponse(byte[] responseMsg) {

        boolean confirm = false;
        String responseMsgString = new String(responseMsg);
        int index = 0;

        while (index < responseMsgString.length()) {

            if (responseMsgString.charAt(index) == '@') break;
            index++;
        }


        // Same guard as in parseTransactionResponse: with no '@', index equals the length and
        // confirm stays false.
        if (index < (responseMsgString.length() - 5)) {
            confirm = (Integer.parseInt(responseMsgString.substring(index + 1, index + 5)) == 2);
        }

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 2);
        identificadores.add("lbin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del bin


        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el bin
        identificadores.add("bin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // codigoservicio is the field that makes this layout differ from parseTransactionResponse.
        // Every later position here is three higher for the same bin length.
        advance(parseCursor, 3);
        identificadores.add("codigoservicio"); // Se recupera el codigo de servicio
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        identificadores.add("cifradopistas");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("idclave");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // RESPA

        advance(parseCursor, 4);
        identificadores.add("lrespa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del respa

        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el respa
        identificadores.add("respa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // ESTADO

        advance(parseCursor, 4);
        identificadores.add("estado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 30);
        identificadores.add("codigosaccion");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 6);
        identificadores.add("numerocifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // The confirmed section skips one position, then reads tipoinformacion and longitudFirma,
        // each 4 positions wide.
        if (confirm) {


            advance(parseCursor, 1);
            advance(parseCursor, 4);
            identificadores.add("tipoinformacion");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


            advance(parseCursor, 4);
            identificadores.add("longitudFirma");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            int lfirma = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

            // This has no try, so a failed extraction of firma propagates to the caller instead of
            // falling back to a separator search.
            advance(parseCursor, lfirma);//Ahora sacamos la firma
            identificadores.add("firma");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        }


        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // The proprietary block follows the same rule as in the other layouts: both ends of the
        // two-position length span must be below the array length.
        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);


        }

        return buildXml(identificadores, datos);

    }

    /**
     * Reads id, longitud, flagcontrol, ultimointentochip, and a card number with its 4-position
     * length. It then reads a 4-position caducidad, a 5-position cvc2cvv2 and the optional
     * proprietary block.
     */
    static String parseCardData(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 1);
        identificadores.add("flagcontrol");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("ultimointentochip");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        // lnumt spans positions 10-13 because the two flags take 8 and 9.
        advance(parseCursor, 4);
        identificadores.add("lnumt");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del numero de tarjeta


        // The card number width is the lnumt value. For example, "0016" gives numerotarjeta at
        // 14-29, caducidad at 30-33 and cvc2cvv2 at 34-38.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el numero de tarjeta
        identificadores.add("numerotarjeta");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 4);
        identificadores.add("caducidad");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 5);
        identificadores.add("cvc2cvv2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        // One position is skipped after cvc2cvv2, then two positions are framed as the proprietary
        // length, which is 40-41 in the 16-digit example.
        advance(parseCursor, 1);
        advance(parseCursor, 2);

        if (hasMoreData(byteMessageBuffer, parseCursor)) {


            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd())));


            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, byteMessageBuffer.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);

    }

    /**
     * Follows the card-response layout without track 1 and without the PIN block. The flags are
     * stored as chip and caducada, and the 6-position random value is stored as NUMALEATORIO.
     */
    static String parseTrack2Response(byte[] responseMsg) {


        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 1);
        identificadores.add("flagcontrol");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("chip");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("caducada");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        identificadores.add("contactless");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        // lbin is at 12-13, after the four single-position flags at 8-11, the same positions as in
        // parseCardResponse.
        advance(parseCursor, 2);
        identificadores.add("lbin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud del bin


        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos el bin
        identificadores.add("bin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 3);
        identificadores.add("codigoservicio"); // Se recupera el codigo de servicio
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        identificadores.add("cifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("idclave");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("lpista2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud de la pista 2

        // pista2 is sized by the 4-position lpista2 text just stored, the same way as in
        // parseCardResponse.
        advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));//Ahora sacamos la pista 2
        identificadores.add("pista2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        // The 6-position random value follows pista2 directly, and no length check guards it.
        advance(parseCursor, 6);
        identificadores.add("NUMALEATORIO");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        // One position is skipped after the random value, then two positions are framed as the
        // proprietary length.
        advance(parseCursor, 1);
        advance(parseCursor, 2);

        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);

    }

    /**
     * Reads id, longitud and a 4-position estadolectura at 8-11. Position 12 is skipped, and
     * positions 13-14 are the proprietary length when they lie inside the array.
     */
    static String parseReadState(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 4);
        identificadores.add("estadolectura");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // The proprietary length text is parsed without a catch, so a non-numeric value throws
        // NumberFormatException out of this method.
        if (hasMoreData(byteMessageBuffer, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        }

        return buildXml(identificadores, datos);

    }

    /**
     * Uses the layout of parseReadState and returns its result unchanged, including null when XML
     * building fails.
     */
    static String parseReadStateOnly(byte[] byteMessageBuffer) {

        return PupResponseParser.parseReadState(byteMessageBuffer);

    }

    /**
     * Reads id, longitud and a 2-position seleccionrealizada at 8-9. Nothing after position 9 is
     * read, so any trailing bytes do not affect the XML.
     */
    static String parseSelectionResponse(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 2);
        identificadores.add("seleccionrealizada");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador

        return buildXml(identificadores, datos);

    }

    /**
     * Every width here is fixed, so positions never shift. numserie is always 8-18, buffer 19-26,
     * the three 3-position fields 27-35, nombresoft 42-49, versionsoft 50-53, and numcajon ends at
     * 59. No optional or proprietary fields are read.
     */
    static String parseDeviceInfo(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 11);
        identificadores.add("numserie");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 8);
        identificadores.add("buffer");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 3);
        identificadores.add("clavepublica");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 3);
        identificadores.add("clavepista");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 3);
        identificadores.add("versionparam");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        // fabricante, modelo and funcionalidades are three consecutive 2-position fields at 36-41.
        advance(parseCursor, 2);
        identificadores.add("fabricante");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("modelo");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("funcionalidades");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 8);
        identificadores.add("nombresoft");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("versionsoft");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        // versionpup, cajones and numcajon are the last three fields, each two positions wide, at
        // 54-59.
        advance(parseCursor, 2);
        identificadores.add("versionpup");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("cajones");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("numcajon");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        return buildXml(identificadores, datos);

    }

    /**
     * Same shape as parseReadState: a 4-position estadoresposo at 8-11, position 12 skipped, and
     * 13-14 as the proprietary length.
     */
    static String parseIdleStatus(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud

        advance(parseCursor, 4);
        identificadores.add("estadoresposo");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador

        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // A non-numeric proprietary length is not caught here and throws NumberFormatException to
        // the caller.
        if (hasMoreData(byteMessageBuffer, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        }

        return buildXml(identificadores, datos);

    }

    /**
     * Fixed-width layout with no length fields. indicadorproceso is at 8-10, numeroserie 11-21,
     * fabricante 22-23, cajon 24-25, rn2 26-33, vcc 34-39 and mac1 40-47. Bytes after 47 are
     * ignored.
     */
    static String parseProcessIndicator(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 3);
        identificadores.add("indicadorproceso");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        // numeroserie here has the same 11-position width as numserie in parseDeviceInfo, but it
        // starts at 11 because indicadorproceso comes before it.
        advance(parseCursor, 11);
        identificadores.add("numeroserie");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("fabricante");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 2);
        identificadores.add("cajon");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 8);
        identificadores.add("rn2");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 6);
        identificadores.add("vcc");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 8);
        identificadores.add("mac1");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        return buildXml(identificadores, datos);

    }

    /**
     * Reads only id, longitud and a 3-position indicadorproceso at 8-10. Any later bytes are
     * ignored.
     */
    static String parseTerminalInfo(byte[] byteMessageBuffer) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();


        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 3);
        identificadores.add("indicadorproceso");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(byteMessageBuffer, parseCursor.getStart(), parseCursor.getEnd()));


        return buildXml(identificadores, datos);

    }

    /**
     * Reads id, longitud and a 4-position datosActualizados at 8-11. Position 12 is skipped, and
     * 13-14 are the proprietary length if present.
     */
    static String parseUpdatedData(byte[] responseMsg) {


        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud

        advance(parseCursor, 4);
        identificadores.add("datosActualizados");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador

        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // A non-numeric proprietary length is not caught here and throws NumberFormatException to
        // the caller.
        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        }

        return buildXml(identificadores, datos);

    }

    /**
     * Moves the window onto the next field. Start becomes the old end + 1, and end grows by
     * increment, so the new span is increment positions wide. For example, end 7 with increment 2
     * gives start 8 and end 9. advance(c, 1) followed by advance(c, 2) therefore skips one
     * position before framing two.
     */
    static void advance(ParseCursor parseCursor, Integer increment) { //El inicio pasa tras el fin anterior y el fin avanza increment posiciones

        parseCursor.setStart(parseCursor.getEnd() + 1);
        parseCursor.setEnd(parseCursor.getEnd() + increment);

    }

    /**
     * True only when both ends of the current span are below the array length. The content is not
     * checked. For example, with a length of 16, span 13-14 gives true and span 16-17 gives false.
     * Callers use it to decide whether to read a proprietary length.
     */
    static boolean hasMoreData(byte[] responseMsg, ParseCursor parseCursor) {

        return parseCursor.getStart() < responseMsg.length && parseCursor.getEnd() < responseMsg.length;

    }

    /**
     * Writes the i-th identifier and the i-th value as one element under a mensaje root, after a
     * UTF-8 declaration marked standalone. Empty lists give a document holding only the mensaje
     * root, and duplicate identifiers become repeated elements. It returns null, after logging,
     * when the list sizes differ or when the serializer throws IllegalArgumentException,
     * IllegalStateException or IOException.
     */
    static String buildXml(List<String> identificadores, List<String> datos) {

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // The sizes are compared before any output is written, so a mismatch returns null instead
        // of a partial document.
        if (identificadores.size() != datos.size()) {

            Log.e("redCLSMSGTratamientoResuesta", "(GeneracionXML)Error:Identificadores y datos no tienen la misma longitud");
            return null;

        }

        try {

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "mensaje");

            for (int i = 0; i < identificadores.size(); i++) {

                // Identifiers are used directly as element names, so each must be a legal XML
                // name. The parsers pass only fixed literals.
                serializer.startTag("", "" + identificadores.get(i));
                serializer.text(datos.get(i));
                serializer.endTag("", "" + identificadores.get(i));

            }

            serializer.endTag("", "mensaje");
            serializer.endDocument();

        } catch (IllegalArgumentException e) {

            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IllegalArgumentException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
            return null;

        } catch (IllegalStateException e) {

            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IllegalStateException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
            return null;

        } catch (IOException e) {

            Log.e("redCLSMSGTratamientoRespuesta", "Error: (IOException) Se ha procido una excepci\u20acn al generar el XML del tratamiento de la respuesta.");
            return null;
        }

        // Reached only when serialization finished, so the string holds the complete document
        // including the closing mensaje tag.
        return writer.toString();
    }

    /**
     * Fixed-width layout: a 1-position estado at 8, buffer 9-16, numBloque 17-19, programa 20-27,
     * vprograma 28-31, and fichero and totalficheros at 32-35. Position 36 is skipped, and 37-38
     * are the proprietary length when present.
     */
    static String parseProgramBlock(byte[] responseMsg) {


        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        // estado is a single position here, but two positions in parseProgramFile, so the two
        // layouts cannot share offsets.
        advance(parseCursor, 1);
        identificadores.add("estado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 8);
        identificadores.add("buffer");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 3);
        identificadores.add("numBloque");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 8);
        identificadores.add("programa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 4);
        identificadores.add("vprograma");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 2);
        identificadores.add("fichero");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 2);
        identificadores.add("totalficheros");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // A non-numeric proprietary length is not caught and throws NumberFormatException out of
        // this method.
        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);

    }

    /**
     * Fixed-width layout: a 2-position estado at 8-9, programa 10-17, vprograma 18-21 and a
     * 3-position fichero at 22-24. Position 25 is skipped, and 26-27 are the proprietary length
     * when present.
     */
    static String parseProgramFile(byte[] responseMsg) {


        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();


        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 2);
        identificadores.add("estado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 8);
        identificadores.add("programa");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 4);
        identificadores.add("vprograma");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        // fichero is three positions wide here, but two in parseProgramBlock.
        advance(parseCursor, 3);
        identificadores.add("fichero");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 1);
        advance(parseCursor, 2);

        if (hasMoreData(responseMsg, parseCursor)) {


            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);

    }

    /**
     * Reads id, longitud and a 1-position confirmation at 8. Position 9 is skipped, and 10-11 are
     * the proprietary length when both lie inside the array.
     */
    static String parseConfirmation(byte[] responseMsg) {

        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud


        advance(parseCursor, 1);
        identificadores.add("confirmation");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador

        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // The proprietary block needs at least 12 bytes so that both ends of the 10-11 span are
        // below the length.
        if (hasMoreData(responseMsg, parseCursor)) {


            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);


    }

    /**
     * Every field has a fixed width, and the PIN block is read unconditionally, unlike the guarded
     * read in parseCardResponse. tipoinformacion is at 8-11, the random value 12-17,
     * bloquepincifrado 18-33, zonaclavepin 34-35, digitosPin 36 and cajon 37-38. Position 39 is
     * skipped, and 40-41 are the proprietary length.
     */
    static String parsePinBlock(byte[] responseMsg) {


        ArrayList<String> identificadores = new ArrayList<>();
        ArrayList<String> datos = new ArrayList<>();

        ParseCursor parseCursor = new ParseCursor(0, 3);

        //Sacamos el id
        identificadores.add("id");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 4);
        identificadores.add("longitud");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//Sacamos la longitud

        advance(parseCursor, 4);
        identificadores.add("tipoinformacion");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));//la guardamos en el array de datos con ese identificador


        advance(parseCursor, 6);
        identificadores.add("numeroaleatoriocifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));



        advance(parseCursor, 16);
        identificadores.add("bloquepincifrado");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 2);
        identificadores.add("zonaclavepin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        identificadores.add("digitosPin");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));


        advance(parseCursor, 2);
        identificadores.add("cajon");
        datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));

        advance(parseCursor, 1);
        advance(parseCursor, 2);

        // A non-numeric proprietary length throws NumberFormatException to the caller, because
        // there is no catch here.
        if (hasMoreData(responseMsg, parseCursor)) {

            identificadores.add("ldatospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd())));

            identificadores.add("datospropietarios");
            datos.add(RedCLSPupUtils.recuperaStringPosiciones(responseMsg, parseCursor.getStart(), parseCursor.getEnd()));
            advance(parseCursor, responseMsg.length - parseCursor.getEnd() - 1);

        }

        return buildXml(identificadores, datos);

    }

    /**
     * A mutable window over the message: start is the first position of the current field and end
     * is its last, inclusive. Each parse call creates its own instance, so cursors are never
     * shared between calls, and advance is what keeps the spans contiguous.
     */
    static class ParseCursor {

        int start;
        int end;

        ParseCursor(int start, int end) {

            this.start = start;
            this.end = end;

        }

        int getStart() {

            return this.start;
        }

        void setStart(int start) {

            this.start = start;
        }

        int getEnd() {

            return this.end;
        }

        void setEnd(int end) {

            this.end = end;
        }


    }

}
