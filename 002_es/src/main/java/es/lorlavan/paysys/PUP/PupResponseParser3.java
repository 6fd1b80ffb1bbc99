/*
 * Turns a terminal response byte array into an XML string of named fields, walking it left to
 * right with a PupResponseParser.ParseCursor window. Both parsers push a key name and the text
 * read from the current window into two parallel lists. They move the window by fixed widths or by
 * lengths read from earlier fields, then hand the lists to buildXml. parseFullResponse2 handles a
 * layout with card-state flags and tolerates a bad track 1 length, while parseResponse2 reads a
 * shorter layout where each length-prefixed field is always recorded. Every length taken from the
 * data passes through checkedLength before the window moves by it.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Utils.Log;

import java.util.ArrayList;

/**
 * Holds only static methods, which rely on advance, hasMoreData and buildXml inherited from
 * PupParser.
 */
class PupResponseParser3 extends PupParser {
    /**
     * Fields are appended in wire order, and keys and values are parallel lists where index i of
     * each forms one pair, so any edit must add exactly one value per key or buildXml pairs the
     * wrong texts.
     */
    static String parseFullResponse2(byte[] response) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // The starting window 0..3 covers the id; after it, the width passed to each advance call
        // is the width of the field recorded next, for example advance(cursor, 4) sizes longitud.
        PupResponseParser.ParseCursor cursor = new PupResponseParser.ParseCursor(0, 3);
        keys.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("flagcontrol");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("chip");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("caducada");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("tipotarjeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        keys.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        // The lbin text is read again and parsed. Non-numeric text throws NumberFormatException
        // out of the method, and a value larger than the bytes left after the window throws
        // IllegalArgumentException.
        int longitudBin = checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd())));
        // A zero bin length leaves the cursor on lbin and records no bin key, so the next
        // advance(cursor, 3) starts right after lbin.
        if (longitudBin > 0) {
            advance(cursor, longitudBin);
            keys.add("bin");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 3);
        keys.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("lpista1");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        // Unlike lbin, the track 1 length is parsed leniently: null, empty or non-numeric text
        // leaves longitud at 0, and only non-numeric text also logs an error, instead of aborting
        // the parse.
        String longitudStr = RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd());
        int longitud = 0;
        if (longitudStr != null && !longitudStr.isEmpty()) {
            try {
                longitud = Integer.parseInt(longitudStr); // Convertir a entero
            } catch (NumberFormatException e) {
                Log.e("PISTA1", "Error al convertir longitudStr a entero: " + e.getMessage());
            }
        }
        advance(cursor, checkedLength(response, cursor, longitud));
        keys.add("pista1");
        // pista1 always gets a value, an empty string when its length is 0, so the key added above
        // keeps its pair even with no track data.
        if (longitud > 0) {
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        } else {
            values.add("");
        }
        advance(cursor, 4);
        keys.add("lpista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        // Same checks as lbin: pista2 is only recorded when its length is above zero, and a bad
        // number ends the parse with an exception; peta below follows the same rule.
        int longitud1 = checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd())));
        if (longitud1 > 0) {
            advance(cursor, longitud1);
            keys.add("pista2");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 4);
        keys.add("lpeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        int longitud2 = checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd())));
        if (longitud2 > 0) {
            advance(cursor, longitud2);
            keys.add("peta");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 4);
        keys.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);
        keys.add("numeroaleatorio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        keys.add("idioma");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));

        // Here the advance sits inside the if, so when hasMoreData rejects the window the cursor
        // stays on idioma and the skips below start from there.
        if (hasMoreData(response, cursor)) {
            advance(cursor, 2);
            keys.add("cajon");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        // The 1-position field is stepped over unread; the 3-position window after it holds the
        // owner-data length.
        advance(cursor, 1);
        advance(cursor, 3);

        if (hasMoreData(response, cursor)) {
            keys.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
            // The owner-data length is bounded by checkedLength, and the window then spans that
            // many positions for datospropietarios; as with cajon, this advance only happens
            // inside the if.
            advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
            keys.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        // Another 1-position field is passed over unread before the 10-position importe.
        advance(cursor, 1);

        // From importe on, each advance runs before its hasMoreData check, so the cursor moves by
        // the field's width whether or not that field is recorded.
        advance(cursor, 10);
        if (hasMoreData(response, cursor)) {
            keys.add("importe");

            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        // A 1-position field is skipped before the 2-position authentication index.
        advance(cursor, 1);
        advance(cursor, 2);
        if (hasMoreData(response, cursor)) {
            keys.add("indiceAutenticacion");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 5);
        if (hasMoreData(response, cursor)) {
            keys.add("algoritmoFirma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 8);
        if (hasMoreData(response, cursor)) {
            keys.add("firmaMensajeMAC");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        // Only keys whose fields were present reach buildXml, so the result can lack bin, pista2,
        // peta, cajon, the owner data and the trailing fields.
        return buildXml(keys, values);
    }

    /**
     * Reads the shorter layout: no flagcontrol, chip or caducada, tipotarjeta right after
     * longitud, and bin, pista1, pista2, peta and cajon recorded every time, even when a length is
     * 0. The random number is keyed NUMALEATORIO here rather than numeroaleatorio, so readers of
     * the XML must expect the key of the variant they parsed.
     */
    static String parseResponse2(byte[] response) {
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        PupResponseParser.ParseCursor cursor = new PupResponseParser.ParseCursor(0, 3);
        keys.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("tipotarjeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        keys.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        // Every length in this method is parsed strictly: non-numeric text throws
        // NumberFormatException, and an out-of-range value throws IllegalArgumentException from
        // checkedLength.
        advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
        keys.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);
        keys.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        keys.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("lpista1");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
        keys.add("pista1");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("lpista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
        keys.add("pista2");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("lpeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
        keys.add("peta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        keys.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);
        keys.add("NUMALEATORIO");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        keys.add("idioma");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));

        advance(cursor, 2);
        keys.add("cajon");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));

        // Only 1 position is skipped, and the owner-data length window that follows is 2 wide
        // here, against 3 in parseFullResponse2.
        advance(cursor, 1);
        advance(cursor, 2);

        if (hasMoreData(response, cursor)) {
            keys.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
            advance(cursor, checkedLength(response, cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()))));
            keys.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        // One more position is skipped; from importe on, the widths and hasMoreData checks match
        // parseFullResponse2.
        advance(cursor, 1);
        advance(cursor, 10);
        if (hasMoreData(response, cursor)) {
            keys.add("importe");

            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 1);
        advance(cursor, 2);
        if (hasMoreData(response, cursor)) {
            keys.add("indiceAutenticacion");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }
        advance(cursor, 5);
        if (hasMoreData(response, cursor)) {
            keys.add("algoritmoFirma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        advance(cursor, 8);
        if (hasMoreData(response, cursor)) {
            keys.add("firmaMensajeMAC");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(response, cursor.getStart(), cursor.getEnd()));
        }

        return buildXml(keys, values);
    }

    /**
     * Bounds a length read from the response against what remains after the window: getEnd() is
     * taken as the last index already read, so response.length - 1 - getEnd() bytes are left. With
     * 40 bytes and end 30, a length of 9 passes and 10 throws; a negative length throws as well.
     */
    private static int checkedLength(byte[] response, PupResponseParser.ParseCursor cursor, int length) {
        if (length < 0 || length > response.length - 1 - cursor.getEnd()) {
            throw new IllegalArgumentException("Longitud de campo fuera de rango: " + length);
        }
        return length;
    }

}
