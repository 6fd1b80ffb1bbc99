/*
 * Signature and signature type of a request. They are written through setters and serialised by
 * Gson under the annotated keys.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the request signature and its version.
 */
public class VirtualSignatureData {

    @SerializedName("signature")
    private String signature;

    @SerializedName("signaturetype")
    private String signaturetype;

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignaturetype(String signaturetype) {
        this.signaturetype = signaturetype;
    }
}
