/*
 * Turns the byte message of each PUP record type into one formatted string of named fields. Every
 * method except parseDefaultRecord walks a fixed field order with a ParseCursor that starts at (0,
 * 3). Before each read it calls advance with a width, then reads the span between the cursor's
 * start and end with recuperaStringPosiciones. The label and value lists grow in step and go to
 * buildXml at the end. Length fields are parsed as decimal text and passed as the next advance
 * width, so a wrong length shifts every later field. Trailing fields are added only when
 * hasMoreData or an explicit length test allows.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static es.lorlavan.paysys.PUP.RedCLSPupUtils.recuperaStringPosiciones;

/**
 * Analizadores de los registros PUP: cada método extrae los campos de un tipo de registro
 * y los devuelve formateados a partir de sus etiquetas y valores
 */
class PupParser extends PupRecordParser {

    /**
     * Parses the longest card layout: flags, a bin whose length is given in the message, tracks 1
     * and 2, peta, and then optional PIN, language, proprietary, amount and signature blocks. Each
     * optional block is guarded by a check on the message length, so a short message gives fewer
     * labels. It is not an error.
     */
    public static String parseFullCardRecord(byte[] baMsg) {

        // Every labels.add in these methods is paired with a values.add, so index i of one list
        // always matches index i of the other when buildXml joins them.
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0, 3);
        labels.add("id"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 4);
        labels.add("longitud"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("flagcontrol"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("ultimointentochip");values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("tarjetacaducada");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("contactless"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 2);
        labels.add("lbin");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        // The same span is read twice: once as text for the result and once as an int that sizes
        // the next field. A non-numeric value throws NumberFormatException, which is not caught
        // here and ends the whole parse.
        int lbin_int = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // The parsed length becomes the advance width, so an lbin of "06" gives advance(c, 6) for
        // the bin field.
        advance(c, lbin_int);
        labels.add("bin"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 3);
        labels.add("codigoservicio");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("cifrado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("idclave");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("lpista1");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        // The four-digit track length sizes the next read. For example, "0037" gives advance(c,
        // 37) for pista1, and "0000" gives a zero width.
        int lpista1_int = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lpista1_int);
        labels.add("pista1");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("lpista2");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int lpista2_int = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lpista2_int);
        labels.add("pista2"); values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 4);
        labels.add("lpeta");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int lpeta_int = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lpeta_int);
        labels.add("peta");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("estado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 6);
        labels.add("numerocifrado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        // Before committing, the code peeks at the span from start to end+16. It only does this
        // when both the start and end+16 lie below the array length, so that span stays inside
        // baMsg.
        if(c.getStart() < baMsg.length && c.getEnd()+16 < baMsg.length) {

           String bloquePin = recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd() + 16);
           // An '@' in the peeked span means the PIN block is not present. In that case nothing is
           // added, and the cursor is not moved for the PIN fields.
           if(!bloquePin.contains("@")) {
               advance(c, 16);
               labels.add("bloquepincifrado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

               // zonaclavepin (2 wide) and digitospin (1 wide) are advanced over even when
               // hasMoreData rejects them, so the positions after them stay aligned.
               advance(c, 2);
               if (hasMoreData(baMsg, c)) {
                   labels.add("zonaclavepin");
                   values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
               }

               advance(c, 1);
               if (hasMoreData(baMsg, c)) {
                   labels.add("digitospin");
                   values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
               }
           }
        }

        // Here the advance for cajonpinpad sits inside the check. When there is no more data, the
        // cursor is not moved for this field.
        if(hasMoreData(baMsg, c)) {
            advance(c, 2);
            labels.add("cajonpinpad");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // This single-position advance adds no label. It moves past one position before the
        // language field.
        advance(c, 1);
        if(hasMoreData(baMsg, c)) {
            advance(c, 2);
            labels.add("idioma");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c, 1);
        // Two advances run back to back: one position is skipped, then the 2-wide proprietary
        // length is framed.
        advance(c, 2);
        // si el bloque llega al final del mensaje no se leen los datos propietarios
        if(c.getEnd()+1 != baMsg.length && hasMoreData(baMsg, c)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

            // This is the only parseInt in the file wrapped in a try. On failure, the
            // ldatospropietarios label and its raw value are already in the lists, no
            // datospropietarios is added, the error is logged, and parsing continues with the
            // cursor unchanged.
            try {
                int ldatospropietarios_int = Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

                // A length of zero adds no datospropietarios and leaves the cursor on the length
                // field.
                if (ldatospropietarios_int > 0) {
                    advance(c, ldatospropietarios_int);
                    labels.add("datospropietarios");values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
                    // The width is the distance from the current end to the last index. For a
                    // 120-byte message with end at 100, that is 120 - 100 - 1 = 19.
                    advance(c, baMsg.length - c.getEnd() - 1);
                }
            } catch (NumberFormatException ex) {
                Log.e("NumberFormatException", "no se ha podido leer el mensaje", ex);
            }
        }

        advance(c, 1);
        // This test uses an explicit length comparison instead of hasMoreData. With a 150-byte
        // message and end at 139, 150 > 149 holds, so the 10-wide importetrans is read.
        if(baMsg.length > c.getEnd()+10) {
            advance(c, 10);
            labels.add("importetrans");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 1);
        if(baMsg.length > c.getEnd()+2) {
            advance(c, 2);
            labels.add("indiceclaveautent");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // The three signature fields are each read only if the message is longer than the current
        // end plus that field's width (5 for the algorithm, 8 for the signature).
        if(baMsg.length > c.getEnd()+5) {
            advance(c, 5);
            labels.add("algoritmofirma");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        if(baMsg.length > c.getEnd()+8) {
            advance(c, 8);
            labels.add("firmamensaje");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // The string returned holds only the labels actually added, in the order the fields were
        // met.
        return buildXml(labels, values);
    }

    /**
     * Parses a contactless card record. It has no chip or expiry flags and reads a 30-wide
     * codigosaccion field. Its optional numerocifrado and PIN blocks are detected by peeking for
     * '@' before reading.
     */
    public static String parseContactlessRecord(byte[] data) {

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        ParseCursor cursor = new ParseCursor(0, 3);

        labels.add("id"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("longitud"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("contactless"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 2);
        labels.add("lbin"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        int lbin = Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        // A zero lbin adds no bin label and does not move the cursor, so codigoservicio follows
        // the length field directly.
        if(lbin > 0) {
            advance(cursor, lbin);
            labels.add("bin"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 3);
        labels.add("codigoservicio"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("cifrado"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("idclave"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("lpeta"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        int lpeta = Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        // peta follows the same rule as bin: a length of "0000" omits the label and the advance.
        if(lpeta > 0){
            advance(cursor, lpeta);
            labels.add("peta"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 4);
        labels.add("estado"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 30);
        labels.add("codigosaccion"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        // el inicio del cursor pasa al carácter siguiente al bloque leído
        cursor.setStart(cursor.getEnd()+1);

        // This peeks 6 positions past the end, from the start just set. The block is only read
        // when the whole span is below data.length.
        if(cursor.getStart() < data.length && cursor.getEnd()+6 < data.length){
            String datosCifrados = recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()+6);

            // si el bloque contiene el separador @ no se añade
            if(!datosCifrados.contains("@")){
                advance(cursor, 6);
                labels.add("numerocifrado");values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
            }
        }

        // This advance runs whether or not numerocifrado was read, so the position skipped depends
        // on which branch was taken.
        advance(cursor, 1);

        // el inicio del cursor pasa al carácter siguiente al bloque leído
        cursor.setStart(cursor.getEnd()+1);

        // The same '@' test as the numerocifrado block, this time for the 16-wide PIN block.
        if(cursor.getStart() < data.length && cursor.getEnd()+16 < data.length) {
            String bloquePin = recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd() + 16);

            // si el bloque contiene el separador @ no se añade
            if(!bloquePin.contains("@")) {
                advance(cursor, 16);
                labels.add("bloquepincifrado");
                // The value stored is the peeked string from start to end+16. It is not a fresh
                // read after advance(cursor, 16).
                values.add(bloquePin);

                advance(cursor, 2);
                if (hasMoreData(data, cursor)) {
                    labels.add("zonaclavepin");
                    values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
                }

                advance(cursor, 1);
                if (hasMoreData(data, cursor)) {
                    labels.add("digitospin");
                    values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
                }
            }
        }

        // Unlike parseFullCardRecord, the advance for cajonpinpad here is unconditional. Only the
        // label depends on hasMoreData.
        advance(cursor,2);
        if (hasMoreData(data, cursor)) {
            labels.add("cajonpinpad");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 1);

        advance(cursor, 2);
        // idioma and modoSeleccion are added without any data check, so they always appear in the
        // result.
        labels.add("idioma"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("modoSeleccion"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);

        // In this layout the proprietary length field is 3 wide, so a value such as "012" gives a
        // 12-wide datospropietarios.
        advance(cursor, 3);
        if (hasMoreData(data, cursor)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
            // No try here: a non-numeric length throws NumberFormatException out of the method.
            // The cursor is left after datospropietarios, so importe is framed from there.
            advance(cursor, Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd())));
            labels.add("datospropietarios");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 1);

        // The advance for each trailing field always runs, and the check only decides whether the
        // label is added. Because of this, later fields keep moving forward even when an earlier
        // one is omitted.
        advance(cursor, 10);
        if (hasMoreData(data, cursor)) {
            labels.add("importe");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 1);

        advance(cursor, 2);
        if (hasMoreData(data, cursor)) {
            labels.add("indiceAutenticacion");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 5);
        if (hasMoreData(data, cursor)) {
            labels.add("algoritmoFirma");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 8);
        if (hasMoreData(data, cursor)) {
            labels.add("firmaMensajeMAC");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        // Returns the fields found, built from the aligned label and value lists.
        return buildXml(labels, values);
    }

    /**
     * Parses a record that carries the card number, expiry and cvc2/cvv2 directly. Two optional
     * length-prefixed blocks follow the fixed fields: proprietary data and encrypted card data.
     * After that come the amount and signature fields.
     */
    public static String parseEncryptedCardRecord(byte[] baMsg) {

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0, 3);
        labels.add("id");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("longitud");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("flagcontrol");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("ultimointentochip");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 2);
        labels.add("lbin");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        int lbin_int = Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, lbin_int);
        labels.add("bin");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("cifradotarjeta");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("idclave");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("lnumt");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        // lnumt is four digits and sizes numerotarjeta. For example, "0016" gives a 16-wide card
        // number field.
        int lnumt_int = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lnumt_int);
        labels.add("numerotarjeta");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // Fixed widths follow: 4 for caducidad, 5 for cvc2cvv2, 6 for the encrypted random number,
        // then 2 each for idioma and cajon.
        advance(c, 4);
        labels.add("caducidad");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 5);
        labels.add("cvc2cvv2");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 6);
        labels.add("numeroaleatoriocifrado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 2);
        labels.add("idioma");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 2);
        labels.add("cajon");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);

        advance(c, 2);
        // The 2-wide ldatospropietarios is only read if data remains. Its value then sizes
        // datospropietarios, and parseInt failures propagate.
        if(hasMoreData(baMsg, c)) {
            labels.add("ldatospropietarios");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
            advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd())));

            labels.add("datospropietarios");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 1);

        advance(c, 2);
        // The encrypted card data block is also prefixed by a 2-wide length. Reading it moves the
        // cursor by that parsed amount.
        if(hasMoreData(baMsg, c)) {
            labels.add("ldatostarjeta");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
            advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd())));
            labels.add("datostarjetacifrados");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
            // After the encrypted block, the cursor is advanced by baMsg.length - end - 1. With
            // 200 bytes and end at 150, that is a width of 49.
            advance(c, baMsg.length-c.getEnd()-1);
        }

        advance(c, 1);

        advance(c, 10);
        // Each trailing field is advanced past first and then added only if hasMoreData accepts
        // the new cursor position.
        if(hasMoreData(baMsg, c)) {
            labels.add("importe");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 1);

        advance(c, 2);
        if(hasMoreData(baMsg, c)){
            labels.add("indiceAutenticacion");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 5);
        if(hasMoreData(baMsg, c)){
            labels.add("algoritmoFirma");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 8);
        if(hasMoreData(baMsg, c)){
            labels.add("firmaMensajeMAC");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // Returns the built string with only the fields that passed their checks.
        return buildXml(labels, values);
    }

    /**
     * Parses a chip card record: flags, card type, bin, track 2 and peta. These are followed by an
     * optional random number and an optional 32-wide AID, then the common language, proprietary,
     * amount and signature tail.
     */
    public static String parseChipCardRecord(byte[] baMsg) {

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0,3);
        labels.add("id");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("longitud");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("flagcontrol");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("chip");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("caducada");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("tipotarjeta");
        // tipotarjeta is kept in a local because it later decides, with lbin, whether the AID is
        // read.
        String tipotarjeta = recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd());
        values.add(tipotarjeta);

        advance(c, 2);
        labels.add("lbin");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int lbinLenInt = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lbinLenInt);
        labels.add("bin");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 3);
        labels.add("codigoservicio");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("cifrado");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("idclave");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("lpista2");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int lpista2LenInt = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lpista2LenInt);
        labels.add("pista2");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("lpeta");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int lpetaLenInt = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, lpetaLenInt);
        labels.add("peta");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 4);
        labels.add("estado");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // Here the hasMoreData check runs before the 6-wide advance, on the position of estado.
        // When it fails, the cursor stays at estado.
        if(hasMoreData(baMsg, c)) {
            advance(c, 6);
            labels.add("NUMALEATORIO");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        // All three conditions must hold. For example, an lbin of "00" skips the AID even on a
        // long message. Because && short-circuits, tipotarjeta is only parsed as an int when the
        // first two tests pass, and a non-numeric tipotarjeta then throws NumberFormatException.
        if (baMsg.length > c.getEnd()+32 && // con 32 caracteres dentro
                lbinLenInt!=0 &&           // si la longitud del bin es distinta de 0
                Integer.parseInt(tipotarjeta)>0){   // el tipo de tarjeta sea mayor que 0
            advance(c, 32);
            labels.add("AID");
            values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // cajon is read without a check, wherever the cursor lies after the optional random number
        // and AID.
        advance(c,2);
        labels.add("cajon");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);

        advance(c, 2);
        labels.add("idioma");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);
        labels.add("modoSeleccion");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 1);

        // The 3-wide proprietary length, as in the contactless layout.
        advance(c, 3);
        if(hasMoreData(baMsg, c)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd())));
            labels.add("datospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            // Same width rule as the other layouts: baMsg.length - end - 1, for example 90 - 70 -
            // 1 = 19.
            advance(c, baMsg.length - c.getEnd() - 1);
        }

        advance(c, 1);

        advance(c, 10);
        if(hasMoreData(baMsg, c)) {
            labels.add("importe");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c, 1);

        advance(c, 2);
        if(hasMoreData(baMsg, c)){
            labels.add("indiceAutenticacion");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 5);
        if(hasMoreData(baMsg, c)){
            labels.add("algoritmoFirma");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c, 8);
        if(hasMoreData(baMsg, c)){
            labels.add("firmaMensajeMAC");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // Returns the chip record fields.
        return buildXml(labels, values);
    }

    /**
     * Package-private parser for a record with card type, bin, both tracks, a random number,
     * language and cajon, followed by the common optional tail. Unlike the chip layout,
     * NUMALEATORIO is read unconditionally here.
     */
    static String parseRandomCardRecord(byte[] data) {

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        ParseCursor cursor = new ParseCursor(0, 3);

        labels.add("id"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("longitud"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("tipotarjeta"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 2);
        labels.add("lbin"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        // lbin is read from the 2-wide field after tipotarjeta. For example, "08" gives an 8-wide
        // bin.
        int lbin = Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, lbin);
        labels.add("bin"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 3);
        labels.add("codigoservicio"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("cifrado"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);
        labels.add("idclave"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("lpista1"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        int lpista1_int = Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, lpista1_int);
        labels.add("pista1"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("lpista2"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        // pista2's four-digit length is parsed the same way as pista1's, and both widths can be
        // zero.
        int lpista2_int = Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, lpista2_int);
        labels.add("pista2"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 4);
        labels.add("estado"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 6);
        labels.add("NUMALEATORIO");values.add( recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 2);
        labels.add("idioma"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 2);
        labels.add("cajon"); values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);

        // The 2-wide proprietary length is only read if data remains. Its parsed value sizes the
        // following block.
        advance(cursor, 2);
        if (hasMoreData(data, cursor)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
            advance(cursor, Integer.parseInt(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd())));
            labels.add("datospropietarios");
            values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
            // The cursor is advanced by data.length - end - 1 after the proprietary data, as in
            // the other layouts.
            advance(cursor, data.length - cursor.getEnd() - 1);
        }

        advance(cursor,1);

        // importe is 10 wide and, like the later fields, is advanced past whether or not it is
        // added.
        advance(cursor, 10);
        if(hasMoreData(data, cursor)) {
            labels.add("importe");values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor,1);

        advance(cursor, 2);
        if(hasMoreData(data, cursor)) {
            labels.add("indiceAutenticacion");values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 5);
        if(hasMoreData(data, cursor)){
            labels.add("algoritmoFirma");values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 8);
        if(hasMoreData(data, cursor)){
            labels.add("firmaMensajeMAC");values.add(recuperaStringPosiciones(data, cursor.getStart(), cursor.getEnd()));
        }

        // Returns the fields that were present.
        return buildXml(labels, values);
    }

    /**
     * Parses a device information record. A fixed header of serial number, versions, maker, model
     * and software name is followed by a count of cajones. For each cajon, one of two block
     * layouts is read, chosen by the first character of that cajon's number.
     */
    public static String parseDeviceInfoRecord(byte[] baMsg) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        /* 3 bytes: id */
        ParseCursor c = new ParseCursor(0,3);
        labels.add("id");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("longitud");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // Fixed widths follow: 11 for numserie, 8 for buffer, 3 each for the key and parameter
        // versions, 2 for maker and model, 4 for functions, 8 for the software name, 4 for its
        // version, and 3 for the PUP version.
        advance(c,11);
        labels.add("numserie");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,8);
        labels.add("buffer");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("clavepublica");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("clavepista");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("versionparam");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("fabricante");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("modelo");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("funcionalidades");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,8);
        labels.add("nombresoft");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("versionsoft");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("versionpup");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("cajones");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // Objects.requireNonNull throws NullPointerException if the read returns null. A
        // non-numeric count throws NumberFormatException. For example, "02" gives two loop passes.
        int nCajones = Integer.parseInt(Objects.requireNonNull(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd())));

        if(nCajones > 0){   // hay más información
            int i = 0;
            // i is appended to the label names in the first branch, so repeated blocks get
            // distinct labels such as numcajon0 and numcajon1.
            while (i < nCajones){
                advance(c,2);
                labels.add("numcajon"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

                // A cajon number starting with '0' selects the length-prefixed block. Any other
                // first character selects the certificate block.
                if(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()).startsWith("0")){
                    // Width 2+1 frames the block length, which is parsed next and also compared
                    // against the message length before any data is read.
                    advance(c,2+1);
                    labels.add("longitudDatosCajon"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    int longitudDatosCajonInt = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

                    // solo se leen los datos del cajón si caben en el mensaje
                    if((c.getEnd()+longitudDatosCajonInt) < baMsg.length){
                        advance(c,2+1);
                        labels.add("versionCI"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                        advance(c,5+1);
                        labels.add("VCCdelaCI"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                        advance(c,5+1);
                        labels.add("VCCdelaCA"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

                        // The three mandatory subfields use 2+1+5+1+5+1 = 15 positions. A block
                        // length of 30 leaves 15: VCCdelaCTC takes 6 (leaves 9), VCCdeClavePin
                        // takes 6 (leaves 3), indiceCPin takes 2 (leaves 1), and VCCMac and
                        // indiceCMac are skipped.
                        longitudDatosCajonInt = longitudDatosCajonInt-(2+1+5+1+5+1);
                        // Each optional subfield is read only if the remaining length covers its
                        // width (6, or 2 for the indexes), and its width is then subtracted. This
                        // keeps the fixed order CTC, PIN key, PIN index, MAC, MAC index.
                        if(longitudDatosCajonInt>=5+1){
                            advance(c,5+1);
                            labels.add("VCCdelaCTC"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                            longitudDatosCajonInt = longitudDatosCajonInt-(5+1);
                        }
                        if(longitudDatosCajonInt>=5+1){
                            advance(c,5+1);
                            labels.add("VCCdeClavePin"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                            longitudDatosCajonInt = longitudDatosCajonInt-(5+1);
                        }
                        if(longitudDatosCajonInt>=1+1){
                            advance(c,1+1);
                            labels.add("indiceCPin"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                            longitudDatosCajonInt = longitudDatosCajonInt-(1+1);
                        }
                        if(longitudDatosCajonInt>=5+1){
                            advance(c,5+1);
                            labels.add("VCCMac"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                            longitudDatosCajonInt = longitudDatosCajonInt-(5+1);
                        }
                        if(longitudDatosCajonInt>=1+1){
                            advance(c,1+1);
                            labels.add("indiceCMac"+i);values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                        }
                    }

                } else {
                    // This branch adds labels without the i suffix, so two such cajones produce
                    // repeated label names in the lists.
                    advance(c,3);
                    labels.add("versionClaveRSAfabricante");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,3);
                    labels.add("versionClaveRSAProcesador");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,3);
                    labels.add("lenCertificado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    // The 3-wide lenCertificado sizes the certificate field. For example, "256"
                    // gives advance(c, 256).
                    advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd())));
                    labels.add("certificado");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,3);
                    labels.add("versionCI");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,5+1);
                    labels.add("VCCdelaCI");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,5+1);
                    labels.add("VCCdelaCA");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,5+1);
                    labels.add("VCCdelaCTC");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                    advance(c,5+1);
                    labels.add("VCCdeClavePin");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
                }
                // i advances once per cajon whichever branch ran, so the loop always runs exactly
                // nCajones times.
                i++;
            }
        }

        // Returns the device fields, including each cajon's subfields.
        return buildXml(labels, values);
    }

    /**
     * Parses a fixed-width process record. Every field is read unconditionally, so a short message
     * relies on how recuperaStringPosiciones handles out-of-range positions.
     */
    public static String parseProcessRecord(byte[] baMsg) {

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0,3);
        labels.add("id"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("longitud"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("indicadorproceso"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,11);
        labels.add("numeroserie"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("fabricante"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("cajon"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // The widths are 8 for rn2, 6 for vcc and 8 for mac1, each read right after cajon in that
        // order.
        advance(c, 8);
        labels.add("rn2"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 6);
        labels.add("vcc"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c, 8);
        labels.add("mac1"); values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // Returns the nine process fields.
        return buildXml(labels, values);
    }

    /**
     * Returns whatever parseReadState gives for the same bytes, without any field walk here.
     */
    static String parseDefaultRecord(byte[] data) {
        return parseReadState(data);
    }

    /**
     * Reads only three fields: the 3-wide id, the 4-wide longitud and a 4-wide indicadorproceso.
     */
    static String parseHeaderRecord(byte[] baMsg) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0,3);
        labels.add("id");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("longitud");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("indicadorproceso");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        return buildXml(labels, values);
    }

    /**
     * Parses a card status record with the same fixed fields as parseRandomCardRecord, plus the
     * flagcontrol, chip and caducada flags before tipotarjeta. Its proprietary length is 3 wide
     * instead of 2.
     */
    static String parseCardStatusRecord(byte[] baMsg) {
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0,3);
        labels.add("id");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("longitud");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("flagcontrol");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("chip");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("caducada");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("tipotarjeta");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("lbin");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        // The 2-wide lbin sizes the bin. As elsewhere, a non-numeric value throws out of the
        // method.
        int iLbin = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,iLbin);
        labels.add("bin");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,3);
        labels.add("codigoservicio");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("cifrado");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);
        labels.add("idclave");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("lpista1");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int iLpista1 = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        // iLpista1 and iLpista2 size the two tracks. For example, "0040" gives a 40-wide pista1.
        advance(c,iLpista1);
        labels.add("pista1");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("lpista2");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        int iLpista2 = Integer.parseInt(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,iLpista2);
        labels.add("pista2");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,4);
        labels.add("estado");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,6);
        // In this layout the random number label is lowercase numeroaleatorio, while the chip and
        // random layouts use NUMALEATORIO.
        labels.add("numeroaleatorio");

        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);
        labels.add("idioma");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,2);

        labels.add("cajon");
        values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));

        advance(c,1);

        advance(c, 3);
        // The 3-wide proprietary length is only read if data remains. Its value then sizes
        // datospropietarios.
        if(hasMoreData(baMsg, c)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd())));
            labels.add("datospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            // The cursor is advanced by baMsg.length - end - 1, the same rule as in the other
            // layouts.
            advance(c, baMsg.length - c.getEnd() - 1);
        }

        advance(c,1);

        // The optional tail follows: 10 for importe, 2 for the authentication index, 5 for the
        // algorithm and 8 for the MAC. Each is advanced past whether or not it is added.
        advance(c, 10);
        if(hasMoreData(baMsg, c)) {
            labels.add("importe");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c,1);

        advance(c,2);
        if(hasMoreData(baMsg, c)) {
            labels.add("indiceAutenticacion");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c,5);
        if(hasMoreData(baMsg, c)){
            labels.add("algoritmoFirma");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        advance(c,8);
        if(hasMoreData(baMsg, c)){
            labels.add("firmaMensajeMAC");values.add(recuperaStringPosiciones(baMsg,c.getStart(),c.getEnd()));
        }

        // Returns the card status fields.
        return buildXml(labels, values);
    }

    /**
     * Parses a contactless record that carries a length-prefixed respa block in place of tracks.
     * Whether a signature block follows numerocifrado is decided up front by counting '@'
     * characters in the whole message.
     */
    public static String parseRespaRecord(byte[] baMsg) {

        // contar los separadores @ del mensaje
        int arroba_count = 0;
        // The bytes are decoded with the platform default charset, and every character of the
        // result is checked for '@'.
        String s = new String(baMsg);
        for(int i = 0; i < s.length(); i++){
            if(s.charAt(i) == '@'){
                arroba_count++;
            }
        }

        // comprobar los separadores, indican si viene firmados o no
        boolean respaFirmado;
        // Only a count of exactly 2 marks the record as signed. Counts of 0, 1 or 3 all take the
        // unsigned layout.
        if(arroba_count == 2){  // hay firma
            respaFirmado = true;
        } else {                // no hay firma
            respaFirmado = false;
        }

        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();

        ParseCursor c = new ParseCursor(0,3);
        labels.add("id");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 4);
        labels.add("longitud");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("contactless");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 2);
        labels.add("lbin");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        int lbin = Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, lbin);
        labels.add("bin");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 3);
        labels.add("codigoservicio");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("cifradopistas");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("idclave");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 4);
        labels.add("lrespa");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        // lrespa is four digits. For example, "0120" gives a 120-wide respa field.
        int lrespa = Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, lrespa);
        labels.add("respa");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 4);
        labels.add("estado");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 30);
        labels.add("codigosaccion");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 6);
        labels.add("numerocifrado");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        // In the signed layout, one position is skipped, then a 4-wide tipoinformacion and a
        // 4-wide signature length are read. The length sizes the firma field.
        if(respaFirmado) {

            advance(c, 1);

            advance(c, 4);
            labels.add("tipoinformacion");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

            advance(c, 4);
            labels.add("longitudFirma");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            // For example, iLongFirma of "0064" gives advance(c, 64) for the signature.
            int iLongFirma = Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

            advance(c, iLongFirma);
            labels.add("firma");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        // cajon is read right after numerocifrado or after the signature, depending on
        // respaFirmado.
        advance(c, 2);
        labels.add("cajon");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);

        advance(c, 2);
        labels.add("idioma");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);
        labels.add("modoSeleccion");
        values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));

        advance(c, 1);

        // In this layout the proprietary length is 2 wide and only read if data remains.
        advance(c, 2);
        if(hasMoreData(baMsg, c)) {
            labels.add("ldatospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            advance(c, Integer.parseInt(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd())));
            labels.add("datospropietarios");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
            // The cursor is advanced by baMsg.length - end - 1 after the proprietary data.
            advance(c, baMsg.length - c.getEnd() - 1);
        }

        advance(c, 1);

        // The amount and signature fields follow the same advance-then-check pattern as the other
        // layouts.
        advance(c, 10);
        if(hasMoreData(baMsg, c)) {
            labels.add("importe");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c, 1);

        advance(c, 2);
        if(hasMoreData(baMsg, c)) {
            labels.add("indiceAutenticacion");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c, 5);
        if(hasMoreData(baMsg, c)){
            labels.add("algoritmoFirma");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        advance(c, 8);
        if(hasMoreData(baMsg, c)){
            labels.add("firmaMensajeMAC");
            values.add(recuperaStringPosiciones(baMsg, c.getStart(), c.getEnd()));
        }

        // Returns the respa record fields, including the signature fields only when respaFirmado
        // is true.
        return buildXml(labels, values);
    }
}
