/*
 * Gson target for a list response's data block: a record count plus the operations array, each
 * element bound to OperationsVirtualApi.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataVirtualApi {

    /**
     * Not derived from operations; it stays 0 when the key is missing.
     */
    @SerializedName("numRecords")
    private int numRecords;

    @SerializedName("operations")
    private List<OperationsVirtualApi> operations;


    public List<OperationsVirtualApi> getOperations() {
        return operations;
    }

    public void setOperations(List<OperationsVirtualApi> operations) {
        this.operations = operations;
    }

    public int getNumRecords() {
        return numRecords;
    }

    public void setNumRecords(int numRecords) {
        this.numRecords = numRecords;
    }
}
