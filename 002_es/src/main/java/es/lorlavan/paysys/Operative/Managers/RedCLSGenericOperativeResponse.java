package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Clase que representa la respuesta para una petición
 */



@SuppressLint("ParcelCreator")
public abstract class RedCLSGenericOperativeResponse implements Parcelable {

    /**
     * status is OK only when built from a normal response; exception responses store the
     * exception's error code instead.
     */
    public static final int OK = 0;

    public static final int KO = -1;


    protected static final String PAY022 = "PAY022";
    protected static final String SIS0327 = "SIS0327";
    public static final String ERROR_CODE_NEW="codeNew";

    public static final int TELECARGA_FINALIZADA = 4013;

    /**
     * -1 equals KO, so a response built without arguments reads as failed until a status is set.
     */
    private int status = -1;
    private String response = null;
    private String msgKO = null;
    private String stackTraceKO = null;
    /**
     * errorCodeNew is never assigned in this class and is not parcelled, so it is only seen in
     * toString.
     */
    private Integer errorCodeNew = null;

    /**
     * constructor sin parametrizar
     */
    protected RedCLSGenericOperativeResponse() {}

    /**
     * constructor para usar el parcelable.
     *
     * @param parcel parcel de origen
     */
    public RedCLSGenericOperativeResponse(final Parcel parcel) {
        // Read order must match writeToParcel exactly: status, response, msgKO, stackTraceKO.
        setStatus(parcel.readInt());
        setResponse(parcel.readString());
        setMsgKO(parcel.readString());
        setStackTraceKO(parcel.readString());
    }

    /**
     * constructor parametrizado para respuestas normales
     *
     * @param response respuesta
     */
    public RedCLSGenericOperativeResponse(final String response) {
        this.setStatus(OK);
        this.setResponse(response);
    }

    /**
     * constructor parametrizado para respuestas con excepcion
     *
     * @param rex excepcion
     */
    public RedCLSGenericOperativeResponse(final RedCLSProcesoErroneoException rex) {
        this.fillWithException(rex);
    }

    /**
     * @param rex excepcion
     */
    public void fillWithException(final RedCLSProcesoErroneoException rex) {
        this.setStatus(rex.getErrorCode());
        this.setMsgKO(rex.getMsgReturn());
        // response carries the error code as text, so callers reading only getResponse still see
        // the failure code.
        this.setResponse(rex.getErrorCode() + "");

        this.setStackTraceKO(rex);
    }
    /**
     * Get status.
     *
     * @return status
     */
    public int getStatus() {

        return this.status;
    }

    /**
     * Get response.
     *
     * @return response
     */
    public String getResponse() {
        return this.response;
    }

    /**
     * Set status.
     *
     * @param status status
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * Set response.
     *
     * @param response response
     */
    protected void setResponse(final String response) {
        this.response = response;
    }

    /**
     * @return msgKO
     */
    public String getMsgKO() {
        return this.msgKO;
    }

    /**
     * @param msgKO msgKO
     */
    public void setMsgKO(final String msgKO) {
        this.msgKO = msgKO;
    }

    /**
     * @return stackTraceKO
     */
    public String getStackTraceKO() {
        return this.stackTraceKO;
    }

    /**
     * @param stackTraceKO stackTraceKO
     */
    protected void setStackTraceKO(final String stackTraceKO) {
        this.stackTraceKO = stackTraceKO;
    }

    /**
     * @param ex excepcion
     */
    protected void setStackTraceKO(final Exception ex) {
        // Keeps the full stack trace as text so it survives parcelling, where the exception object
        // itself is not carried.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        this.stackTraceKO = stringWriter.toString();
    }


    /** Este metodo es para implementar el parcelable.
     */
    @Override
    public int describeContents() {

        return 0;
    }

    /** Metodo de parcelable
     * @param dest parcel de destino
     * @param flags flags
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.getStatus());
        dest.writeString(this.getResponse());
        dest.writeString(this.getMsgKO());
        dest.writeString(this.getStackTraceKO());
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("RedCLSGenericOperativeResponse{");
        sb.append("status=").append(status);
        sb.append(", response='").append(response).append('\'');
        sb.append(", msgKO='").append(msgKO).append('\'');
        sb.append(", stackTraceKO='").append(stackTraceKO).append('\'');
        sb.append(", codeNew=").append(errorCodeNew);
        sb.append('}');
        return sb.toString();
    }
}
