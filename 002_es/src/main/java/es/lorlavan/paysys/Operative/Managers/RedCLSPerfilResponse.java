/*
 * Holds a terminal's operating profile: online permissions such as preauthorization, refunds,
 * manual entry and DCC, a minimum ticket amount, and offline-mode limits, lists and identifiers.
 * An instance comes either from Gson, through the no-argument constructor and the @SerializedName
 * keys, or from two org.json objects. In the second case js supplies the online flags, and the
 * optional jofl supplies the AFT flag and a nested parametrosOffline block. Most setters are
 * private, so after construction only permiteOff, limOpOff and limImpOff can change. Absent keys
 * leave Java defaults (false, 0, null) except where the parser sets its own default.
 */
package es.lorlavan.paysys.Operative.Managers;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCLSPerfilResponse {
    /**
     * Not all Gson keys match the keys the JSONObject constructor reads, which uses devSinOrig,
     * devMultiCom, entradaManual, maxImporte and maxFileSize, so the two construction paths expect
     * differently shaped input.
     */
    @SerializedName("esAlipay")
    private boolean esAlipay;
    @SerializedName("permitePreauto")
    private boolean permitePreauto;
    @SerializedName("permiteDevolSinOrigin")
    private boolean permiteDevolSinOrigin;
    @SerializedName("permiteDevolMultiCom")
    private boolean permiteDevolMultiCom;
    @SerializedName("permiteEntradaManual")
    private boolean permiteEntradaManual;
    @SerializedName("permiteDCC")
    private boolean permiteDCC;
    /**
     * Stays null when the JSON path finds no key or an empty string, but becomes BigDecimal.ZERO
     * after a parse error.
     */
    @SerializedName("importMinTicket")
    private BigDecimal importMinTicket;
    @SerializedName("comercioAFT")
    private boolean comercioAFT;
    @SerializedName("permiteOff")
    private boolean permiteOff;
    /**
     * Filled from parametrosOffline.maxFileSize and returned by getLimOpOff, while
     * getMaxTotalOpOff returns maxTotalOperaciones instead.
     */
    @SerializedName("limOpOff")
    private long limOpOff;
    @SerializedName("limImpOff")
    private double limImpOff;
    @SerializedName("initOffline")
    private boolean initOffline;
    @SerializedName("listaAID")
    private List<String> listaAID;
    @SerializedName("maxTotalImporte")
    private double maxTotalImporte;
    @SerializedName("maxTotalOperaciones")
    private long maxTotalOperaciones;
    @SerializedName("paises")
    private List<String> paises;
    @SerializedName("tiempoMaxSesion")
    private long tiempoMaxSesion;
    @SerializedName("ciersIdRTS")
    private String ciersIdRTS;
    @SerializedName("notificationType")
    private String notificationType;

    public RedCLSPerfilResponse() {
    }

    /**
     * Sets only the eight online fields, so every offline field keeps its Java default:
     * permiteOff() is false and getListaAID() is null.
     */
    RedCLSPerfilResponse(boolean esAlipay, boolean permitePreauto, boolean permiteDevolSinOrigin, boolean permiteDevolMultiCom, boolean permiteEntradaManual, boolean permiteDCC, BigDecimal importMinTicket, boolean comercioAFT) {
        setEsAlipay(esAlipay);
        setPermitePreauto(permitePreauto);
        setPermiteDevolSinOrigin(permiteDevolSinOrigin);
        setPermiteDevolMultiCom(permiteDevolMultiCom);
        setPermiteEntradaManual(permiteEntradaManual);
        setPermiteDCC(permiteDCC);
        setImportMinTicket(importMinTicket);
        setComercioAFT(comercioAFT);
    }

    public RedCLSPerfilResponse(JSONObject js) {
        // Passing no offline object leaves comercioAFT and every offline field at their defaults.
        this(js, null);
    }

    public RedCLSPerfilResponse(JSONObject js, JSONObject jofl) {
        // Each key is read only when present, so a partial object keeps defaults for the rest; a
        // present value that cannot be coerced to the requested type throws JSONException, which
        // skips every later key.
        try {
            if (js.has("esAlipay")) {
                setEsAlipay(js.getBoolean("esAlipay"));
            }
            if (js.has("permitePreauto")) {
                setPermitePreauto(js.getBoolean("permitePreauto"));
            } else {
                // A missing permitePreauto means preauthorization is allowed.
                setPermitePreauto(true);
            }
            // The JSON flag is inverted: devSinOrig=true gives permiteDevolSinOrigin=false,
            // devSinOrig=false gives true, and a missing key allows it.
            if (js.has("devSinOrig")) {
                setPermiteDevolSinOrigin(!js.getBoolean("devSinOrig"));
            } else {
                setPermiteDevolSinOrigin(true);
            }

            if (js.has("devMultiCom")) {
                setPermiteDevolMultiCom(js.getBoolean("devMultiCom"));
            }
            if (js.has("entradaManual")) {
                setPermiteEntradaManual(js.getBoolean("entradaManual"));
            }
            if (js.has("permiteDCC")) {
                setPermiteDCC(js.getBoolean("permiteDCC"));
            }
            // getString returns a number's text form, so the emptiness test covers numeric and
            // string values alike; "12.50" goes through getDouble and BigDecimal.valueOf to 12.5,
            // while a non-numeric string throws and triggers the reset.
            if (js.has("importMinTicket") && !js.getString("importMinTicket").isEmpty()) {
                setImportMinTicket(BigDecimal.valueOf(js.getDouble("importMinTicket")));
            }
            // jofl is optional, and when it is null every branch that reads it is skipped.
            if (jofl != null && jofl.has("comercioAFT")) {
                setComercioAFT(jofl.getBoolean("comercioAFT"));
            }
            if (jofl != null && jofl.has("parametrosOffline")) {
                JSONObject jof = jofl.getJSONObject("parametrosOffline");
                if (jof.has("enable")) {
                    setPermiteOff(jof.getBoolean("enable"));
                }
                if (jof.has("initOffline")) {
                    this.initOffline = jof.getBoolean("initOffline");
                }
                if (jof.has("listaAID")) {
                    // The comma split does no trimming and yields a fixed-size list: "A0,B1"
                    // becomes [A0, B1], a leading space is kept, trailing empty items are dropped,
                    // and an empty string yields one empty entry.
                    this.listaAID = Arrays.asList(jof.getString("listaAID").split(","));
                }
                if (jof.has("maxImporte")) {
                    setLimImpOff(jof.getDouble("maxImporte"));
                }
                if (jof.has("maxFileSize")) {
                    setLimOpOff(jof.getLong("maxFileSize"));
                }
                if (jof.has("maxTotalImporte")) {
                    this.maxTotalImporte = jof.getDouble("maxTotalImporte");
                }
                if (jof.has("maxTotalOperaciones")) {
                    this.maxTotalOperaciones = jof.getLong("maxTotalOperaciones");
                }
                if (jof.has("paises")) {
                    this.paises = Arrays.asList(jof.getString("paises").split(","));
                }
                if (jof.has("tiempoMaxSesion")) {
                    this.tiempoMaxSesion = jof.getLong("tiempoMaxSesion");
                }
                if (jof.has("ciersIdRTS")) {
                    this.ciersIdRTS = jof.getString("ciersIdRTS");
                }
                if (jof.has("notificationType")) {
                    this.notificationType = jof.getString("notificationType");
                }
            }

        } catch (JSONException e) {
            // On a parse error the online flags and importMinTicket of this instance are reset.
            setEsAlipay(false);
            setPermitePreauto(false);
            setPermiteDevolSinOrigin(false);
            setPermiteDevolMultiCom(false);
            setPermiteEntradaManual(false);
            setPermiteDCC(false);
            setImportMinTicket(BigDecimal.ZERO);
            // Only online fields are reset here; offline fields already assigned before the
            // failing key, such as permiteOff or limImpOff, keep their parsed values.
            setComercioAFT(false);

        }
    }

    /**
     * True only when parametrosOffline carried initOffline=true.
     */
    public boolean canInitOffline() {
        return this.initOffline;
    }

    /**
     * Null when no listaAID key was parsed; otherwise it is the fixed-size list from
     * Arrays.asList, so add or remove on it throws UnsupportedOperationException.
     */
    public List<String> getListaAID() {
        return this.listaAID;
    }

    public List<String> getPaises() {
        return this.paises;
    }

    public String getCiersIdRTS() {
        return this.ciersIdRTS;
    }

    public String getNotificationType() {
        return this.notificationType;
    }

    public boolean isPermiteEntradaManual() {
        return permiteEntradaManual;
    }

    private void setPermiteEntradaManual(boolean permiteEntradaManual) {
        this.permiteEntradaManual = permiteEntradaManual;
    }

    public boolean isPermiteDCC() {
        return permiteDCC;
    }

    private void setPermiteDCC(boolean permiteDCC) {
        this.permiteDCC = permiteDCC;
    }

    public boolean isEsAlipay() {
        return esAlipay;
    }

    private void setEsAlipay(boolean esAlipay) {
        this.esAlipay = esAlipay;
    }

    public boolean isPermitePreauto() {
        return permitePreauto;
    }

    private void setPermitePreauto(boolean permitePreauto) {
        this.permitePreauto = permitePreauto;
    }

    public boolean isPermiteDevolSinOrigin() {
        return permiteDevolSinOrigin;
    }

    private void setPermiteDevolSinOrigin(boolean permiteDevolSinOrigin) {
        this.permiteDevolSinOrigin = permiteDevolSinOrigin;
    }

    public boolean isPermiteDevolMultiCom() {
        return permiteDevolMultiCom;
    }

    private void setPermiteDevolMultiCom(boolean permiteDevolMultiCom) {
        this.permiteDevolMultiCom = permiteDevolMultiCom;
    }

    private void setImportMinTicket(BigDecimal importMinTicket) {
        this.importMinTicket = importMinTicket;
    }

    public BigDecimal getImportMinTicket() {
        return importMinTicket;
    }

    public boolean isEsComercioAFT() {
        return comercioAFT;
    }

    private void setComercioAFT(boolean comercioAFT) {
        this.comercioAFT = comercioAFT;
    }

    public boolean permiteOff() {
        return permiteOff;
    }

    /**
     * Unlike the private flag setters, this is public, so callers can change offline enablement
     * after parsing.
     */
    public void setPermiteOff(boolean permiteOff) {
        this.permiteOff = permiteOff;
    }

    public long getLimOpOff() {
        return limOpOff;
    }

    public long getMaxTotalOpOff() {
        return maxTotalOperaciones;
    }

    public double getMaxTotalImporte() {
        return maxTotalImporte;
    }

    public void setLimOpOff(long limOpOff) {
        this.limOpOff = limOpOff;
    }

    public double getLimImpOff() {
        return limImpOff;
    }

    public void setLimImpOff(double limImpOff) {
        this.limImpOff = limImpOff;
    }

    /**
     * Prints only the eight online fields and leaves out the offline limits, lists and
     * identifiers.
     */
    @NonNull
    @Override
    public String toString() {
        return "RedCLSPerfilResponse{" +
                "esAlipay=" + isEsAlipay() +
                ", permitePreauto=" + isPermitePreauto() +
                ", permiteDevolSinOrigin=" + isPermiteDevolSinOrigin() +
                ", permiteDevolMultiCom=" + isPermiteDevolMultiCom() +
                ", permiteEntradaManual=" + isPermiteEntradaManual() +
                ", permiteDCC=" + isPermiteDCC() +
                ", importMinTicket=" + getImportMinTicket() +
                ", esComercioAFT=" + isEsComercioAFT() +
                '}';
    }
}
