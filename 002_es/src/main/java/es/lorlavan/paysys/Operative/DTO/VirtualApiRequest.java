package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson root of a query request: the data block and its signature.
 */
public class VirtualApiRequest {

    @SerializedName("info")
    private VirtualInfo info;

    @SerializedName("signatureData")
    private VirtualSignatureData signatureData;

    public void setInfo(VirtualInfo info) {
        this.info = info;
    }

    public void setSignatureData(VirtualSignatureData signatureData) {
        this.signatureData = signatureData;
    }
}
