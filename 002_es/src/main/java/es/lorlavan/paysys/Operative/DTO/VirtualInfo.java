package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson envelope of the request data block.
 */
public class VirtualInfo {

    @SerializedName("data")
    private VirtualData data;

    public void setData(VirtualData data) {
        this.data = data;
    }
}
