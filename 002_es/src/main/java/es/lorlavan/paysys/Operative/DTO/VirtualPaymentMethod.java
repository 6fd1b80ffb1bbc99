package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one payment method of a virtual terminal (67 Paygold, 68 Bizum).
 */
public class VirtualPaymentMethod {

    @SerializedName("idPaymentMethod")
    private int idPaymentMethod;

    public int getIdPaymentMethod() {
        return idPaymentMethod;
    }
}
