/*
 * Carries the outcome of a taps query, a list of Tap objects plus a status code and a description,
 * and can be passed between Android components as a Parcelable. Instances come from explicit
 * values or from a RedCLSProcesoErroneoException. They are rebuilt from a Parcel through CREATOR
 * and readFromParcel.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.ArrayList;
import java.util.List;

public class RedCLSQueryTapsResponse implements Parcelable {

    private List<Tap> resultTapInfo;

    private String status;

    private String description;

    public List<Tap> getResultTapInfo() {
        return resultTapInfo;
    }


    protected RedCLSQueryTapsResponse(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Stores the list reference as given. toString iterates this list, so it must not be null when
     * the object is printed.
     */
    public RedCLSQueryTapsResponse(List<Tap> resultTapInfo, String status, String description) {
        this.resultTapInfo = resultTapInfo;
        this.status = status;
        this.description = description;
    }

    /**
     * Turns an error into a response: the numeric error code becomes the status string and the
     * list starts empty.
     */
    public RedCLSQueryTapsResponse(RedCLSProcesoErroneoException rcle) {
        this.setStatus(rcle.getErrorCode()  + "");
        this.setDescription(rcle.getMsgReturn());
        this.resultTapInfo = new ArrayList<>();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    @NonNull
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Tap tap : getResultTapInfo()) {
            stringBuilder.append(tap.toString()).append("\n");
        }
        return "RedCLSQueryTapsResponse{" +
                "tapList=" + stringBuilder.toString() +
                ", status=" + getStatus() +
                ", description=" + getDescription() +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getStatus());
        dest.writeString(getDescription());
        dest.writeTypedList(getResultTapInfo());
    }

    public static final Parcelable.Creator<RedCLSQueryTapsResponse> CREATOR = new Parcelable.Creator<RedCLSQueryTapsResponse>() {
        @Override
        public RedCLSQueryTapsResponse createFromParcel(Parcel in) {
            return new RedCLSQueryTapsResponse(in);
        }

        @Override
        public RedCLSQueryTapsResponse[] newArray(int size) {
            return new RedCLSQueryTapsResponse[size];
        }
    };

    private void readFromParcel(Parcel in) {
        this.status = in.readString();
        this.description = in.readString();
        // A fresh list is created because readTypedList fills an existing list, building each item
        // with Tap.CREATOR.
        this.resultTapInfo = new ArrayList<>();
        in.readTypedList(resultTapInfo, Tap.CREATOR);
    }
}
