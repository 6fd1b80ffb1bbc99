/*
 * Query fields that are written only through setters and read by Gson through the @SerializedName
 * keys. Renaming a Java field therefore keeps its JSON key, but changing an annotation changes the
 * wire format.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the signed request data; fields left null are not serialized.
 */
public class VirtualData {

    @SerializedName("fuc")
    private String fuc;

    @SerializedName("terminal")
    private String terminal;

    @SerializedName("idTransaction")
    private String idTransaction;

    /**
     * Dates are plain strings, and no format is checked here.
     */
    @SerializedName("initialDate")
    private String initialDate;

    @SerializedName("finalDate")
    private String finalDate;

    @SerializedName("date")
    private String date;

    @SerializedName("order")
    private String order;

    public void setFuc(String fuc) {
        this.fuc = fuc;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setIdTransaction(String idTransaction) {
        this.idTransaction = idTransaction;
    }

    public void setInitialDate(String initialDate) {
        this.initialDate = initialDate;
    }

    public void setFinalDate(String finalDate) {
        this.finalDate = finalDate;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
