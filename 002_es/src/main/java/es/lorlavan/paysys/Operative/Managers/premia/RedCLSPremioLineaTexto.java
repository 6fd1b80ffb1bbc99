/*
 * Holds the text of one RedCLSPremioLinea piece, together with optional format and font strings.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;

public class RedCLSPremioLineaTexto implements Serializable {
    /**
     * fmt and font are free text; no value is checked here.
     */
    private String fmt;

    private String font;

    private String textoLinea;

    /**
     * Only the text is required at construction. fmt and font stay null until they are set, and
     * toString prints them as "null" until then.
     */
    public RedCLSPremioLineaTexto(String textoLinea) {
        this.textoLinea = textoLinea;
    }

    public String getFmt() {
        return fmt;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getTextoLinea() {
        return textoLinea;
    }

    public void setTextoLinea(String textoLinea) {
        this.textoLinea = textoLinea;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Texto{");
        sb.append("fmt='").append(getFmt()).append('\'');
        sb.append(", font='").append(getFont()).append('\'');
        sb.append(", texto='").append(getTextoLinea()).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
