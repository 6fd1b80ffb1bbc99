/*
 * Holds one card tap record as plain strings, filled either from a JSONObject or from a Parcel,
 * and exposes it only through getters. The JSON constructor reads each of the 21 keys only when
 * that key is present, so absent keys stay null. When a read throws JSONException, it writes a log
 * entry through Logger instead of propagating the error. writeToParcel and readFromParcel move the
 * same 21 strings in the same order, which lets CREATOR rebuild an equal record on the receiving
 * side.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Tap implements Parcelable {

    /**
     * There are no setters. Besides the two constructors, only code in this package can assign
     * these package-private fields.
     */
    String aditionalInfo;
    String tapId;
    String tapType;
    String tapDate;
    String sysDate;
    String operatorId;
    String serialNumberDevice;
    String modelDevice;
    String manufacterDevice;
    /**
     * Amount and currency are kept as the text received; nothing in this class parses them as
     * numbers.
     */
    String amount;
    String currency;
    String accessPermitIndicator;
    String cardBin;
    String panLastPosition;
    String zone;
    String line;
    String stop;
    String cardToken;
    String accessPointId;
    String cardDate;
    String operationTerminalNumber;

    public String getAditionalInfo() {
        return aditionalInfo;
    }

    public String getTapId() {
        return tapId;
    }

    public String getTapType() {
        return tapType;
    }

    public String getTapDate() {
        return tapDate;
    }

    public String getSysDate() {
        return sysDate;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getSerialNumberDevice() {
        return serialNumberDevice;
    }

    public String getModelDevice() {
        return modelDevice;
    }

    public String getManufacterDevice() {
        return manufacterDevice;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAccessPermitIndicator() {
        return accessPermitIndicator;
    }

    public String getCardBin() {
        return cardBin;
    }

    public String getPanLastPosition() {
        return panLastPosition;
    }

    public String getZone() {
        return zone;
    }

    public String getLine() {
        return line;
    }

    public String getStop() {
        return stop;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getCardDate() {
        return cardDate;
    }

    public String getOperationTerminalNumber() {
        return operationTerminalNumber;
    }

    /**
     * Keys are read one at a time in this order. If getString throws, the fields assigned before
     * the failing key keep their values, and that field and all later ones stay null. The
     * exception is logged, not rethrown, so the caller still gets a partly filled Tap.
     */
    public Tap(JSONObject jsonObject) {
        try {
            this.aditionalInfo = jsonObject.has("aditionalInfo") ? jsonObject.getString("aditionalInfo") : null;
            this.tapId = jsonObject.has("tapId") ? jsonObject.getString("tapId") : null;
            this.tapType = jsonObject.has("tapType") ? jsonObject.getString("tapType") : null;
            this.tapDate = jsonObject.has("tapDate") ? jsonObject.getString("tapDate") : null;
            this.sysDate = jsonObject.has("sysDate") ? jsonObject.getString("sysDate") : null;
            this.operatorId = jsonObject.has("operatorId") ? jsonObject.getString("operatorId") : null;
            this.serialNumberDevice = jsonObject.has("serialNumberDevice") ? jsonObject.getString("serialNumberDevice") : null;
            this.modelDevice = jsonObject.has("modelDevice") ? jsonObject.getString("modelDevice") : null;
            this.manufacterDevice = jsonObject.has("manufacterDevice") ? jsonObject.getString("manufacterDevice") : null;
            this.amount = jsonObject.has("amount") ? jsonObject.getString("amount") : null;
            this.currency = jsonObject.has("currency") ? jsonObject.getString("currency") : null;
            this.accessPermitIndicator = jsonObject.has("accessPermitIndicator") ? jsonObject.getString("accessPermitIndicator") : null;
            this.cardBin = jsonObject.has("cardBin") ? jsonObject.getString("cardBin") : null;
            this.panLastPosition = jsonObject.has("panLastPosition") ? jsonObject.getString("panLastPosition") : null;
            this.zone = jsonObject.has("zone") ? jsonObject.getString("zone") : null;
            this.line = jsonObject.has("line") ? jsonObject.getString("line") : null;
            this.stop = jsonObject.has("stop") ? jsonObject.getString("stop") : null;
            this.cardToken = jsonObject.has("cardToken") ? jsonObject.getString("cardToken") : null;
            this.accessPointId = jsonObject.has("accessPointId") ? jsonObject.getString("accessPointId") : null;
            this.cardDate = jsonObject.has("cardDate") ? jsonObject.getString("cardDate") : null;
            this.operationTerminalNumber = jsonObject.has("operationTerminalNumber") ? jsonObject.getString("operationTerminalNumber") : null;
        } catch (JSONException jsonException) {
            // The stack trace is rendered into a string so the log line written through Logger
            // carries both the message and the full trace.
            StringWriter sw = new StringWriter();
            jsonException.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            Logger.writeToFile("No se ha podido crear el tap: " + jsonException.getLocalizedMessage() + "\n" + stackTrace);
        }

    }

    /**
     * Protected, so records from outside this package are rebuilt through CREATOR, which delegates
     * here.
     */
    protected Tap(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android uses this static field to unparcel Tap objects: createFromParcel reads one record,
     * and newArray only allocates an empty array.
     */
    public static final Creator<Tap> CREATOR = new Creator<Tap>() {
        @Override
        public Tap createFromParcel(Parcel in) {
            return new Tap(in);
        }

        @Override
        public Tap[] newArray(int size) {
            return new Tap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getAditionalInfo());
        dest.writeString(this.getTapId());
        dest.writeString(this.getTapType());
        dest.writeString(this.getTapDate());
        dest.writeString(this.getSysDate());
        dest.writeString(this.getOperatorId());
        dest.writeString(this.getSerialNumberDevice());
        dest.writeString(this.getModelDevice());
        dest.writeString(this.getManufacterDevice());
        dest.writeString(this.getAmount());
        dest.writeString(this.getCurrency());
        dest.writeString(this.getAccessPermitIndicator());
        dest.writeString(this.getCardBin());
        dest.writeString(this.getPanLastPosition());
        dest.writeString(this.getZone());
        dest.writeString(this.getLine());
        dest.writeString(this.getStop());
        dest.writeString(this.getCardToken());
        dest.writeString(this.getAccessPointId());
        dest.writeString(this.getCardDate());
        dest.writeString(this.getOperationTerminalNumber());
    }

    /**
     * Must read the strings in exactly the order writeToParcel wrote them; a mismatch silently
     * puts values into the wrong fields.
     */
    private void readFromParcel(Parcel in){
        this.aditionalInfo = in.readString();
        this.tapId = in.readString();
        this.tapType = in.readString();
        this.tapDate = in.readString();
        this.sysDate = in.readString();
        this.operatorId = in.readString();
        this.serialNumberDevice = in.readString();
        this.modelDevice = in.readString();
        this.manufacterDevice = in.readString();
        this.amount = in.readString();
        this.currency = in.readString();
        this.accessPermitIndicator = in.readString();
        this.cardBin = in.readString();
        this.panLastPosition = in.readString();
        this.zone = in.readString();
        this.line = in.readString();
        this.stop = in.readString();
        this.cardToken = in.readString();
        this.accessPointId = in.readString();
        this.cardDate = in.readString();
        this.operationTerminalNumber = in.readString();
    }

    @Override
    @NonNull
    public String toString() {
        return "Tap{" +
                "aditionalInfo='" + this.getAditionalInfo() + '\'' +
                ", tapId='" + this.getTapId() + '\'' +
                ", tapType='" + this.getTapType() + '\'' +
                ", tapDate='" + this.getTapDate() + '\'' +
                ", sysDate='" + this.getSysDate() + '\'' +
                ", operatorId='" + this.getOperatorId() + '\'' +
                ", serialNumberDevice='" + this.getSerialNumberDevice() + '\'' +
                ", modelDevice='" + this.getModelDevice() + '\'' +
                ", manufactureDevice='" + this.getManufacterDevice() + '\'' +
                ", amount='" + this.getAmount() + '\'' +
                ", currency='" + this.getCurrency() + '\'' +
                ", accessPermitIndicator='" + this.getAccessPermitIndicator() + '\'' +
                ", cardBin='" + this.getCardBin() + '\'' +
                ", panLastPosition='" + this.getPanLastPosition() + '\'' +
                ", zone='" + this.getZone() + '\'' +
                ", line='" + this.getLine() + '\'' +
                ", stop='" + this.getStop() + '\'' +
                ", cardToken='" + this.getCardToken() + '\'' +
                ", accessPointId='" + this.getAccessPointId() + '\'' +
                ", cardDate='" + this.getCardDate() + '\'' +
                ", operationTerminalNumber='" + this.getOperationTerminalNumber() + '\'' +
                '}';
    }
}
