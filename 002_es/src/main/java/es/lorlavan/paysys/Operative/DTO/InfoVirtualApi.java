/*
 * Top-level Gson target for a list response: result carries the outcome block and data holds the
 * DataVirtualApi with the operations.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class InfoVirtualApi {
    @SerializedName("result")
    private ResultDataVirtualApi result;

    /**
     * Null when the response has no "data" key.
     */
    @SerializedName("data")
    private DataVirtualApi data;

    public ResultDataVirtualApi getResult() {
        return result;
    }

    public void setResult(ResultDataVirtualApi result) {
        this.result = result;
    }

    public DataVirtualApi getData() {
        return data;
    }

    public void setData(DataVirtualApi data) {
        this.data = data;
    }
}
