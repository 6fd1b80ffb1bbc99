package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson root of a detail query reply.
 */
public class VirtualApiTransactionDetailResponse {

    @SerializedName("info")
    private InfoVirtualApiDetalle info;

    public InfoVirtualApiDetalle getInfo() {
        return info;
    }
}
