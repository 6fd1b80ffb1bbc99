/*
 * Turns a raw PUP response byte array into a tagged string, with one public static method per
 * record layout: card read, contactless, card data, chip track and terminal info. Each method
 * walks the array with its own ParseCursor, created at (0, 3). For each field it appends a name to
 * tags and the text between the cursor's start and end to values, keeping the two lists
 * index-aligned. It then calls advance with the width of the next field, which is often a number
 * just read from a preceding length field. Trailing optional fields are gated by length
 * comparisons or hasMoreData, and each method finally returns buildXml's result for the two lists.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Internal parser primitives for PUP response records.
 */
class PupRecordParser extends PupChipMessageParser {

    /**
     * Parses the card read layout: a fixed header, single-width flags, then bin, pista1 and
     * pista2, each sized by the length field read just before it. A pin block section follows only
     * when the array extends more than 16 positions past the current end. That section holds
     * independently checked subfields and a proprietary-data tail. A NumberFormatException from
     * that tail is logged instead of thrown; one from lbin, lpista1 or lpista2 reaches the caller.
     */
    public static String parseCardReadRecord(byte[] recuperaResponse) {
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ParseCursor cursor = new ParseCursor(0, 3);

        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("flagcontrol");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("ultimointentochip");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("tarjetacaducada");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // The lbin text just stored is parsed again and used as the width of bin, so "06" makes
        // the next slice six wide. Non-numeric text throws NumberFormatException out of this
        // method.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);

        tags.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("lpista1");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // Same length-then-data pattern as lbin: the parsed lpista1 value sizes pista1, and the
        // advance by 4 after it positions on lpista2.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("pista1");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("lpista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("pista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);

        tags.add("numerocifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

        // Example: with a 100-byte array, an end of 83 passes (100 > 99) and the 16-wide pin block
        // is read, while an end of 84 fails and every field below is left out.
        if (recuperaResponse.length > cursor.getEnd() + 16) {
            advance(cursor, 16);

            tags.add("bloquepincifrado");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

            // These checks do not depend on one another, so each compares against whatever end the
            // previous step left. When aceptacionmoviles is skipped because exactly two positions
            // remain, the one-wide digitospin check (length > end + 1) still passes.
            if (recuperaResponse.length > cursor.getEnd() + 2) {
                advance(cursor, 2);

                tags.add("zonaclavepin");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            }

            if (recuperaResponse.length > cursor.getEnd() + 12) {
                advance(cursor, 12);

                tags.add("autenticaciontitular");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            }

            if (recuperaResponse.length > cursor.getEnd() + 2) {
                advance(cursor, 2);

                tags.add("aceptacionmoviles");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            }

            if (recuperaResponse.length > cursor.getEnd() + 1) {
                advance(cursor, 1);

                tags.add("digitospin");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            }

            if (recuperaResponse.length > cursor.getEnd() + 2) {
                advance(cursor, 2);

                tags.add("cajonpinpad");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            }

            // Steps over a one-wide field that is never recorded, then positions on the two-wide
            // length of the proprietary data.
            advance(cursor, 1);
            advance(cursor, 2);

            // Both conditions must hold. For a 120-byte array with an end of 119, end + 1 equals
            // the length and the proprietary block is not attempted.
            if (cursor.getEnd() + 1 != recuperaResponse.length && hasMoreData(recuperaResponse, cursor)) {
                tags.add("ldatospropietarios");
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

                // The try covers parsing ldatospropietarios and reading the data slice it sizes. A
                // non-numeric length therefore stops here instead of failing the whole record.
                try {
                    advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

                    tags.add("datospropietarios");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

                    // Advances by the count of positions after the current end (length - end - 1).
                    // For example, a 120-byte array with an end of 100 gives 19.
                    advance(cursor, recuperaResponse.length - cursor.getEnd() - 1);
                } catch (NumberFormatException ex) {
                    // By this point ldatospropietarios is already in the lists but
                    // datospropietarios is not, and the method still returns the tags gathered so
                    // far.
                    Log.e("Numberformatexception", "no se ha podido recuperar el mensaje");
                }
            }
        }

        return buildXml(tags, values);
    }

    /**
     * Parses the contactless layout. There are no flag or expiry fields, and bin and peta are
     * recorded only when their length field is above zero. The fixed-width tail fields are each
     * recorded only when hasMoreData allows, but the cursor advances past every one of them either
     * way, so the offsets of later fields do not depend on which were present.
     */
    public static String parseContactlessRecord(byte[] recuperaResponse) {
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ParseCursor cursor = new ParseCursor(0, 3);

        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // lbin is parsed separately so that a zero length can skip bin entirely. With "00" there
        // is no bin tag, and the advance by 3 below starts from the lbin field instead of from
        // bin.
        final int lbin = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        if (lbin > 0) {
            advance(cursor, lbin);

            tags.add("bin");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        // Runs whether or not bin was read, and positions on the three-wide codigoservicio.
        advance(cursor, 3);

        tags.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("lpeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // Same zero check as lbin: lpeta "00" leaves out the peta tag, and the advance by 4 below
        // starts from lpeta.
        final int lpeta = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        if (lpeta > 0) {
            advance(cursor, lpeta);

            tags.add("peta");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 4);

        tags.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // estado takes the four positions set above; this advance gives codigosaccion a width of
        // 30.
        advance(cursor, 30);

        tags.add("codigosaccion");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);

        // Only the recording is conditional. The advance that follows runs regardless, so
        // numerocifrado's width of 6 is always consumed.
        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("numerocifrado");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 16);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("bloquepincifrado");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 2);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("zonaclavepin");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 1);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("digitospin");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 2);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("cajonpinpad");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        // Skips an unrecorded one-wide field, then positions on the two-wide proprietary length.
        advance(cursor, 1);
        advance(cursor, 2);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            // Unlike the card read parser, this parseInt is not caught, so a non-numeric
            // ldatospropietarios throws NumberFormatException to the caller.
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

            tags.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            advance(cursor, recuperaResponse.length - cursor.getEnd() - 1);
        }

        return buildXml(tags, values);
    }

    /**
     * Parses the card data layout. A fixed header is followed by bin and numerotarjeta, each sized
     * by the length field before it, then caducidad, cvc2cvv2 and NUMALEATORIO. Two optional
     * length-prefixed sections come last: proprietary data and datostarjetacifrados. A non-numeric
     * length anywhere throws NumberFormatException out of the method.
     */
    public static String parseCardDataRecord(byte[] recuperaResponse) {
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ParseCursor cursor = new ParseCursor(0, 3);

        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("flagcontrol");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("ultimointentochip");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // There is no zero check here, unlike parseContactlessRecord, so a bin tag is always added
        // whatever lbin says.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 1);

        tags.add("cifradotarjeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("lnumt");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // lnumt is parsed to size numerotarjeta. caducidad is then four wide, cvc2cvv2 five and
        // NUMALEATORIO six.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("numerotarjeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("caducidad");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 5);

        tags.add("cvc2cvv2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);

        tags.add("NUMALEATORIO");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // As in the other layouts, an unrecorded one-wide field is skipped before the two-wide
        // proprietary length.
        advance(cursor, 1);
        advance(cursor, 2);

        // When this block is skipped the cursor is still on the proprietary length field, and the
        // two advances below move on from there instead of from datospropietarios.
        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

            tags.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        // Skips another unrecorded one-wide field and positions on the two-wide ldatostarjeta
        // length.
        advance(cursor, 1);
        advance(cursor, 2);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("ldatostarjeta");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            // The parsed ldatostarjeta value becomes the width of datostarjetacifrados.
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

            tags.add("datostarjetacifrados");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            advance(cursor, recuperaResponse.length - cursor.getEnd() - 1);
        }

        return buildXml(tags, values);
    }

    /**
     * Parses the chip track layout: header and flags, tipotarjeta, then bin and pista2, each sized
     * by its length field. NUMALEATORIO follows, then an AID recorded only when hasMoreData
     * allows, then an optional proprietary block. A non-numeric length throws
     * NumberFormatException to the caller.
     */
    public static String parseChipTrackRecord(byte[] recuperaResponse) {
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ParseCursor cursor = new ParseCursor(0, 3);

        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("flagcontrol");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("chip");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("caducada");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("tipotarjeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 3);
        tags.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);

        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("lpista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // lpista2 sizes pista2, and the advance by 6 after it sets NUMALEATORIO's width.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

        tags.add("pista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);

        tags.add("NUMALEATORIO");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // AID is 14 wide. The cursor is moved past it even when hasMoreData rejects recording it.
        advance(cursor, 14);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("AID");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        }
        // Skips an unrecorded one-wide field and then reaches the two-wide proprietary length.
        advance(cursor, 1);
        advance(cursor, 2);

        if (hasMoreData(recuperaResponse, cursor)) {
            tags.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));

            tags.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
            advance(cursor, recuperaResponse.length - cursor.getEnd() - 1);
        }

        return buildXml(tags, values);
    }

    /**
     * Parses the terminal info layout: a run of fixed-width fields up to versionpup, then a
     * two-wide cajones count. It loops once per slot, and the first character of each slot
     * identifier chooses between two sub-layouts. A non-numeric count or length throws
     * NumberFormatException.
     */
    public static String parseTerminalInfoRecord(byte[] recuperaResponse) {
        ArrayList<String> tags = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        ParseCursor cursor = new ParseCursor(0, 3);

        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // numserie is 11 wide, and the fixed widths that follow run through buffer (8) up to
        // versionpup (3).
        advance(cursor, 11);

        tags.add("numserie");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 8);

        tags.add("buffer");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);

        tags.add("clavepublica");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);

        tags.add("clavepista");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);

        tags.add("versionparam");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("fabricante");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("modelo");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("funcionalidades");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 8);

        tags.add("nombresoft");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);

        tags.add("versionsoft");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);

        tags.add("versionpup");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);

        tags.add("cajones");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
        // requireNonNull throws NullPointerException when the slice comes back null, before
        // parseInt sees it. A count of zero or less yields no slot fields.
        final int cajones = Integer.parseInt(Objects.requireNonNull(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));
        if (cajones > 0) {
            // i starts at 0, so the first slot's tags end in 0, as in "numcajon0".
            for (int i = 0; i < cajones; i++) {
                advance(cursor, 2);
                tags.add("numcajon" + i);
                values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                // The same two-wide slice as numcajon is read again to choose the sub-layout
                // below.
                String identificador = RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd());
                // Identifiers starting with "0" carry a length that decides which optional fields
                // follow. Any other first character selects the fixed certificate layout in the
                // else branch.
                if (identificador.startsWith("0")) {
                    int lVcertificado;
                    advance(cursor, 3);
                    tags.add("longitudDatosCajon" + i);
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    // lVcertificado counts every field after it in this slot, including versionCI
                    // and the two VCC values, which is why 15 is subtracted below.
                    lVcertificado = Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 3);
                    tags.add("versionCI" + i);
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));

                    advance(cursor, 6);
                    tags.add("VCCdelaCI" + i);
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 6);
                    tags.add("VCCdelaCA" + i);
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    // Examples: a length of 29 leaves 14, enough for VCCdelaCTC (8 left),
                    // VCCdeClavePin (2 left) and indiceCPin. A length of 21 leaves 6, enough for
                    // VCCdelaCTC only. A length of 17 leaves 2, so only indiceCPin is read.
                    int remainder = lVcertificado - 15; // restamos versionCI (3), VCCdelaCI (6) y VCCdelaCA (6)
                    if (remainder >= 6) {
                        advance(cursor, 6);
                        tags.add("VCCdelaCTC" + i);
                        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                        remainder -= 6;
                    }
                    if (remainder >= 6) {
                        advance(cursor, 6);
                        tags.add("VCCdeClavePin" + i);
                        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                        remainder -= 6;
                    }
                    // remainder is not reduced after indiceCPin, because no field is checked after
                    // it.
                    if (remainder >= 2) {
                        advance(cursor, 2);
                        tags.add("indiceCPin" + i);
                        values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    }
                } else {
                    // Tags in this branch carry no slot index. Two slots whose identifiers do not
                    // start with "0" therefore add repeated names such as "certificado" to the
                    // lists.
                    advance(cursor, 3);
                    tags.add("versionClaveRSAfabricante");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 3);
                    tags.add("versionClaveRSAProcesador");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 3);
                    tags.add("lenCertificado");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    // lenCertificado is three wide, and its parsed value becomes the width of
                    // certificado. The four VCC fields after versionCI are each six wide.
                    advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd())));
                    tags.add("certificado");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 3);
                    tags.add("versionCI");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 6);
                    tags.add("VCCdelaCI");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 6);
                    tags.add("VCCdelaCA");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 6);
                    tags.add("VCCdelaCTC");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                    advance(cursor, 6);
                    tags.add("VCCdeClavePin");
                    values.add(RedCLSPupUtils.recuperaStringPosiciones(recuperaResponse, cursor.getStart(), cursor.getEnd()));
                }
            }
        }
        // Every slot's fields have been appended in slot order, so buildXml receives tags and
        // values in the order they appear in the array.
        return buildXml(tags, values);
    }
}
