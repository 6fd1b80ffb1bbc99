package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson root of a list query reply.
 */
public class VirtualApiTransactionsResponse {

    @SerializedName("info")
    private InfoVirtualApi info;

    public InfoVirtualApi getInfo() {
        return info;
    }
}
