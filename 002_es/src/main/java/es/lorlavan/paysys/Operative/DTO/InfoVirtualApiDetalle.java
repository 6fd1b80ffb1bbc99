/*
 * Same result/data shape as InfoVirtualApi, but here "data" is bound to a single
 * OperationsVirtualApi object instead of a list wrapper.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class InfoVirtualApiDetalle {

    @SerializedName("result")
    private ResultDataVirtualApi result;

    /**
     * Gson leaves this null if "data" is absent.
     */
    @SerializedName("data")
    private OperationsVirtualApi data;

    public ResultDataVirtualApi getResult() {
        return result;
    }

    public void setResult(ResultDataVirtualApi result) {
        this.result = result;
    }

    public OperationsVirtualApi getData() {
        return data;
    }

    public void setData(OperationsVirtualApi data) {
        this.data = data;
    }

}
