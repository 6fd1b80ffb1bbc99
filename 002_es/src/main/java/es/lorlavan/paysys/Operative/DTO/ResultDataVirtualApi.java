package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the result block; code 2000 means the query succeeded.
 */
public class ResultDataVirtualApi {

    @SerializedName("code")
    private int code;

    @SerializedName("description")
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
