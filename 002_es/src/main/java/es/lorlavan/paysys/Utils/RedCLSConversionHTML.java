package es.lorlavan.paysys.Utils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Convierte las entidades HTML/XML (&lt; &gt; &amp; &quot; &#...;) de una respuesta en sus caracteres.
 */
public class RedCLSConversionHTML {

    @SuppressWarnings("deprecation")
    public static String realizarConversionDeHtml(String texto) {
        return StringEscapeUtils.unescapeXml(texto);
    }
}
