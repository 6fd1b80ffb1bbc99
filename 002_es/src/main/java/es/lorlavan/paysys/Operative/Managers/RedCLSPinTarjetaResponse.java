/*
 * Holds a card PIN response: the response code and description, merchant and terminal identifiers,
 * the PIN block, the key zone index and the PIN length. The package-private constructor fills
 * every field through setters, and callers read them back through getters. Only setResponseCode is
 * public and setResponseDescription package-private, so those are the only fields that can change
 * after construction. Gson can map the same fields by their @SerializedName keys.
 */
package es.lorlavan.paysys.Operative.Managers;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class RedCLSPinTarjetaResponse {
    @SerializedName("responseCode")
    private String responseCode;
    @SerializedName("responseDescription")
    private String responseDescription;
    @SerializedName("comercio")
    private String comercio;
    @SerializedName("terminal")
    private String terminal;
    @SerializedName("bloquePIN")
    private String bloquePIN;
    @SerializedName("indiceZonaClave")
    private String indiceZonaClave;
    @SerializedName("longitudPIN")
    private int longitudPIN;

    /**
     * Stores values in field order with no checks, so null strings and any int for longitudPIN are
     * kept as given.
     */
    RedCLSPinTarjetaResponse(String responseCode, String responseDescription, String comercio, String terminal, String bloquePIN, String indiceZonaClave, int longitudPIN) {
        setResponseCode(responseCode);
        setResponseDescription(responseDescription);
        setComercio(comercio);
        setTerminal(terminal);
        setBloquePIN(bloquePIN);
        setIndiceZonaClave(indiceZonaClave);
        setLongitudPIN(longitudPIN);
    }

    private void setComercio(String comercio) {
        this.comercio = comercio;
    }

    public String getComercio() {
        return comercio;
    }

    private void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public String getBloquePIN() {
        return bloquePIN;
    }

    private void setBloquePIN(String bloquePIN) {
        this.bloquePIN = bloquePIN;
    }

    public String getIndiceZonaClave() {
        return indiceZonaClave;
    }

    private void setIndiceZonaClave(String indiceZonaClave) {
        this.indiceZonaClave = indiceZonaClave;
    }

    public int getLongitudPIN() {
        return longitudPIN;
    }

    private void setLongitudPIN(int longitudPIN) {
        this.longitudPIN = longitudPIN;
    }

    /**
     * Lists all seven fields and quotes even the int longitudPIN.
     */
    @NonNull
    @Override
    public String toString() {
        return "RedCLSPinTarjetaResponse{" +
                ", responseCode='" + getResponseCode() + '\'' +
                ", responseDescription='" + getResponseDescription() + '\'' +
                ", comercio='" + getComercio() + '\'' +
                ", terminal='" + getTerminal() + '\'' +
                ", bloquePin='" + getBloquePIN() + '\'' +
                ", indiceZonaClave='" + getIndiceZonaClave() + '\'' +
                ", longitudPIN='" + getLongitudPIN() + '\'' +
                '}';
    }
}
