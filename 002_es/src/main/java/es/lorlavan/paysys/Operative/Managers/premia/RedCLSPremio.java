/*
 * Plain Serializable holder for one entry in RedCLSPremiaResponse: six string attributes plus a
 * list of RedCLSPremioLinea lines. Those lines in turn hold RedCLSPremioLineaTexto pieces, so the
 * parent's toString prints this whole subtree through this class.
 */
package es.lorlavan.paysys.Operative.Managers.premia;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RedCLSPremio implements Serializable {
    /**
     * Every attribute is kept as raw text and nothing here parses or checks it. Callers must
     * convert numeric-looking values such as unidades or ordenPremio themselves.
     */
    private String tipoPremio;
    private String posicionTicketPremio;
    private String ordenPremio;
    private String idPremio;
    private String idPromo;
    private String unidades;
    /**
     * Starts as an empty ArrayList, so getLineas is non-null unless setLineas stores null. The
     * getter returns the live list.
     */
    private List<RedCLSPremioLinea> lineas = new ArrayList<>();

    public String getTipoPremio() {
        return tipoPremio;
    }

    public void setTipoPremio(String tipoPremio) {
        this.tipoPremio = tipoPremio;
    }

    public String getPosicionTicketPremio() {
        return posicionTicketPremio;
    }

    public void setPosicionTicketPremio(String posicionTicketPremio) {
        this.posicionTicketPremio = posicionTicketPremio;
    }

    public String getOrdenPremio() {
        return ordenPremio;
    }

    public void setOrdenPremio(String ordenPremio) {
        this.ordenPremio = ordenPremio;
    }

    public String getIdPremio() {
        return idPremio;
    }

    public void setIdPremio(String idPremio) {
        this.idPremio = idPremio;
    }

    public String getIdPromo() {
        return idPromo;
    }

    public void setIdPromo(String idPromo) {
        this.idPromo = idPromo;
    }

    public String getUnidades() {
        return unidades;
    }

    public void setUnidades(String unidades) {
        this.unidades = unidades;
    }

    public List<RedCLSPremioLinea> getLineas() {
        return lineas;
    }

    public void setLineas(List<RedCLSPremioLinea> lineas) {
        this.lineas = lineas;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Premio{");
        sb.append("\ntipo='").append(getTipoPremio()).append('\'');
        sb.append("\nposicionTicket='").append(getPosicionTicketPremio()).append('\'');
        sb.append("\norden='").append(getOrdenPremio()).append('\'');
        sb.append("\nidPremio='").append(getIdPremio()).append('\'');
        sb.append("\nidPromo='").append(getIdPromo()).append('\'');
        sb.append("\nunidades='").append(getUnidades()).append('\'');
        // Each line is printed on its own line through RedCLSPremioLinea.toString. A null list
        // stored via setLineas makes this loop throw.
        for (int i = 0; i < getLineas().size(); i++) {
            sb.append("\n");
            sb.append(getLineas().get(i).toString());
        }
        return sb.toString();
    }

}
