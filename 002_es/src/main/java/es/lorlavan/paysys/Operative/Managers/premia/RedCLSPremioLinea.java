/*
 * Describes one print line of a RedCLSPremio: a line type, an alignment and the list of
 * RedCLSPremioLineaTexto pieces that make up the line.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.List;

public class RedCLSPremioLinea implements Serializable {
    private String tipoLinea;

    private String alignLinea;

    /**
     * Unlike the lists in RedCLSPremio and RedCLSPremiaResponse, this one has no initialiser and
     * stays null until setListaTextos is called.
     */
    private List<RedCLSPremioLineaTexto> listaTextos;

    public String getTipoLinea() {
        return tipoLinea;
    }

    public void setTipoLinea(String tipoLinea) {
        this.tipoLinea = tipoLinea;
    }

    public String getAlignLinea() {
        return alignLinea;
    }

    public void setAlignLinea(String alignLinea) {
        this.alignLinea = alignLinea;
    }

    public List<RedCLSPremioLineaTexto> getListaTextos() {
        return listaTextos;
    }

    public void setListaTextos(List<RedCLSPremioLineaTexto> listaTextos) {
        this.listaTextos = listaTextos;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Linea{");
        sb.append("\ntipo='").append(getTipoLinea()).append('\'');
        sb.append("\nalign='").append(getAlignLinea()).append('\'');
        // The null check lets toString work before any texts are set. Each text is appended
        // through its own toString.
        if (getListaTextos() != null) {
            for (int i = 0; i < getListaTextos().size(); i++) {
                sb.append("\n");
                sb.append(getListaTextos().get(i));
            }
        }
        return sb.toString();
    }

}
