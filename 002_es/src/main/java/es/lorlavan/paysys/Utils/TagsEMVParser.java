/*
 * Walks a BER-TLV hex string one field at a time and puts each tag and its value into a flat map.
 * The value of a constructed tag is parsed again recursively, so nested tags land in the same map.
 * A truncated or non-hex field stops parsing, and everything read before it is kept.
 */
package es.lorlavan.paysys.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lee los datos EMV en BER-TLV (texto hexadecimal): etiqueta en mayusculas -> valor en hexadecimal.
 * Las etiquetas construidas se guardan y tambien se leen por dentro.
 */
public class TagsEMVParser {

    public Map<String, String> parse(String data) {
        Map<String, String> tags = new HashMap<>();
        if (data != null) {
            parse(data.trim().toUpperCase(Locale.ROOT), tags);
        }
        return tags;
    }

    private static void parse(String hex, Map<String, String> tags) {
        int pos = 0;
        try {
            // Four hex characters are the smallest possible tag plus length, so a shorter
            // remainder is ignored.
            while (pos + 4 <= hex.length()) {
                int tagStart = pos;
                int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                pos += 2;
                // If the low five bits are all set, the tag continues, and more bytes are read
                // while bit 8 is set: 9F 02 gives tag "9F02".
                if ((first & 0x1F) == 0x1F) {
                    int next;
                    do {
                        next = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                        pos += 2;
                    } while ((next & 0x80) != 0);
                }
                String tag = hex.substring(tagStart, pos);
                int length = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                pos += 2;
                // In long form the low bits give the count of length bytes that follow: 81 B4
                // means one byte, 0xB4, which is a length of 180.
                if (length > 0x80) {
                    int numBytes = length & 0x7F;
                    length = Integer.parseInt(hex.substring(pos, pos + 2 * numBytes), 16);
                    pos += 2 * numBytes;
                }
                String value = hex.substring(pos, pos + 2 * length);
                pos += 2 * length;
                // A tag seen again, including inside a constructed value, overwrites the earlier
                // entry.
                tags.put(tag, value);
                // Bit 6 of the first tag byte marks a constructed tag, for example 0x70 or 0x77.
                if ((first & 0x20) != 0) {
                    parse(value, tags);
                }
            }
        } catch (RuntimeException e) {
            Log.w("TagsEMVParser", "Datos EMV incompletos en la posicion " + pos);
        }
    }
}
