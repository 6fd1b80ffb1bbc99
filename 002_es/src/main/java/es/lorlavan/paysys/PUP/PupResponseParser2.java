/*
 * Splits a raw PUP response into named fields and returns buildXml's rendering of them. Both
 * methods walk a ParseCursor across the bytes. Each field is read with recuperaStringPosiciones
 * between the cursor's start and end. advance(cursor, n) is then called with either a fixed number
 * or one just read from the response. Tags and values go into two lists filled in step, one entry
 * each per field. parseFullResponse reads the same leading fields under partly different tags and
 * adds numerocifrado. It reads a signature block and owner data only when the response shows them.
 */
package es.lorlavan.paysys.PUP;

import java.util.ArrayList;

/**
 * Clase parser para respuestas del PUP
 */

class PupResponseParser2 extends PupResponseParser{

    /** Parseo de respuestas a pares de etiqueta y valor
     * @param recibido respuesta sin codificar
     * @return respuesta parseada
     */
    public static String parseResponse(byte[] recibido) {

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        // The fields are purely positional, so reordering or changing any advance call shifts
        // every later field.
        ParseCursor cursor = new ParseCursor(0, 3);
        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        // The value just read as lbin is parsed and passed to advance, so the span taken for bin
        // comes from the response; a non-numeric lbin makes Integer.parseInt throw
        // NumberFormatException.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
        tags.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);
        tags.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("cifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("lpeta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        // lpeta sets the span of peta the same way, and codigosaccion below takes a fixed 30.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
        tags.add("peta");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 30);
        tags.add("codigosaccion");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));


        // parseResponse stops at codigosaccion, giving twelve tag and value pairs.
        return buildXml(tags, values);
    }

    /** Parseo de respuestas a pares de etiqueta y valor.
     * Incluye la información de firma si la respuesta contiene dos separadores '@'.
     * Incluye los datos de propietario si quedan datos tras los campos anteriores.
     * @param recibido respuesta sin codificar
     * @return respuesta parseada
     */
    public static String parseFullResponse(byte[] recibido) {
        // new String(byte[]) decodes with the platform default charset; the '@' count runs on that
        // text, while fields are read by byte position.
        String recibidoString = new String(recibido);

        boolean firma = false;
        int contador = 0;
        for(int i = 0; i < recibidoString.length(); i++)
            if(recibidoString.charAt(i) == 64)
                contador++;
        // Only exactly two '@' characters select the signature block: one or three leave firma
        // false.
        if(contador == 2) firma = true;

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        ParseCursor cursor = new ParseCursor(0, 3);
        tags.add("id");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("longitud");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("contactless");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 2);
        tags.add("lbin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        // As in parseResponse, lbin, lrespa, longitudFirma and ldatospropietarios each give the
        // span of the field that follows them.
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
        tags.add("bin");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 3);
        tags.add("codigoservicio");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("cifradopistas");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 1);
        tags.add("idclave");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("lrespa");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
        tags.add("respa");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 4);
        tags.add("estado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 30);
        tags.add("codigosaccion");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        advance(cursor, 6);
        tags.add("numerocifrado");
        values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));

        if(firma) {
            // The advance of 1 passes over a position that is never recorded before
            // tipoinformacion is read.
            advance(cursor, 1);
            advance(cursor, 4);
            tags.add("tipoinformacion");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
            advance(cursor, 4);
            tags.add("longitudFirma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
            tags.add("firma");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
        }

        // These two steps skip fields that are never stored, whether or not the signature block
        // was read.
        advance(cursor, 1);
        advance(cursor, 2);
        // Owner data is added only when hasMoreData returns true for the cursor after those skips;
        // otherwise the result ends at numerocifrado or firma.
        if(hasMoreData(recibido, cursor)) {
            tags.add("ldatospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
            advance(cursor, Integer.parseInt(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd())));
            tags.add("datospropietarios");
            values.add(RedCLSPupUtils.recuperaStringPosiciones(recibido, cursor.getStart(), cursor.getEnd()));
            advance(cursor, recibido.length - cursor.getEnd() - 1);
        }

        // The tag list has 13 entries, plus 3 with a signature and 2 with owner data, so 13, 15,
        // 16 or 18 pairs reach buildXml.
        return buildXml(tags, values);
    }
}
