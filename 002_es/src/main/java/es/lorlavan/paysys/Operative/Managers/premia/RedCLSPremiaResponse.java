/*
 * Holds two amount strings and a list of RedCLSPremio entries. Each entry nests RedCLSPremioLinea
 * lines, and each line nests RedCLSPremioLineaTexto pieces. Every class in that tree is
 * Serializable, so the whole result can be serialized as one object.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedCLSPremiaResponse implements Serializable {
    private String importeOriginal = null;
    private String descuentoImporte = null;
    /**
     * Starts as an empty ArrayList. getPremios returns this same list, so callers can add entries
     * to it directly.
     */
    private List<RedCLSPremio> premios = new ArrayList<>();

    public String getImporteOriginal() {
        return importeOriginal;
    }

    public void setImporteOriginal(String importeOriginal) {
        this.importeOriginal = importeOriginal;
    }

    public void setDescuentoImporte(String descuentoImporte) {
        this.descuentoImporte = descuentoImporte;
    }

    public String getDescuentoImporte() {
        return descuentoImporte;
    }

    public List<RedCLSPremio> getPremios() {
        return premios;
    }

    public void setPremios(List<RedCLSPremio> premios) {
        this.premios = premios;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PremiaResponse{");
        sb.append("\nimporteOriginal='").append(getImporteOriginal()).append('\'');
        sb.append("\ndescuentoImporte='").append(getDescuentoImporte()).append('\'');
        // Walks premios, so it needs a non-null list after setPremios. Each entry starts on a new
        // line.
        for (int i = 0; i < getPremios().size(); i++) {
            sb.append("\n");
            sb.append(", Premios=").append(getPremios().get(i).toString());
        }
        return sb.toString();
    }

}
