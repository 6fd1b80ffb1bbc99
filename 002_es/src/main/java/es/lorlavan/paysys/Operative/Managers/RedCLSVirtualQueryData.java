/*
 * Builds signed query requests for virtual operations in two formats: an XML bulk-monitor message
 * through generateXML, and a JSON API request through generateApiRequest or
 * generateConsultaDetalleApiRequest. The constructors only fill the date range, a single operation
 * date and an optional order; nothing is built until one of the generate methods runs. Each
 * builder draws a fresh random seven-digit transaction id and signs its payload with the
 * terminal's merchant key through ApiMacSha256, passing that id as the third argument. The start
 * and end dates are widened to whole days, from 00.00.00 on the first day to 23.59.59 on the last.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.VirtualApiRequest;
import es.lorlavan.paysys.Operative.DTO.VirtualData;
import es.lorlavan.paysys.Operative.DTO.VirtualInfo;
import es.lorlavan.paysys.Operative.DTO.VirtualSignatureData;
import es.lorlavan.paysys.Utils.ApiMacSha256;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Clase que define los datos para realizar consultas y monitores en la operativa REST.
 */
public class RedCLSVirtualQueryData extends RedCLSGenericOperativeData {

    /**
     * The start and end dates act as a pair: the JSON request sends a range only when both are
     * non-null, while buildMonitorXml reads both with no null check.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * The operation date is kept as the caller's string and copied unchanged into the JSON
     * request, but only when no complete date range is set.
     */
    private String operationDate = null;
    /**
     * This is the caller's order filter, sent only in the JSON request and only when non-null. The
     * XML monitor message puts a random number in Ds_Order instead of this value.
     */
    private String order = null;


    /**
     * Constructor de la clase
     * @param terminalData	Datos del terminal con el que se usará la clase
     */
    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData)
    {
        super(terminalData, 2);
    }


    /**
     * With only a date range and no order, the JSON request filters by dates alone.
     */
    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate)
    {
        this(terminalData);

        this.setStartDate(startDate);
        this.setEndDate(endDate);
    }


    /**
     * Constructor utilizado para hacer la varificación de una operación
     *
     * @param terminalData		terminalData con los datos de la operativa.
     * @param idOper			identificacdor de la operación.
     */
    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, String idOper)
    {
        this(terminalData);

        this.setStartDate(startDate);
        this.setEndDate(endDate);
        this.setOrder(idOper);
    }


    /**
     * Sets no start or end date, so buildSignedApiRequest takes the single-date branch and sends
     * this string as the date.
     */
    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, String operationDate, String idOper)
    {
        this(terminalData);

        this.setOperationDate(operationDate);
        this.setOrder(idOper);
    }


    /**
     * Constructor utilizado para hacer la varificación de una operación
     *
     * @param terminalData		terminalData con los datos de la operativa.
     * @param order			identificacdor de la operación.
     */
    public RedCLSVirtualQueryData(RedCLSTerminalData terminalData, long order)
    {
        // Calls super directly rather than the one-argument constructor; the result is the same
        // because that constructor adds nothing.
        super(terminalData, 2);

        // The numeric order becomes its decimal text, for example 4521L becomes "4521".
        this.setOrder(order + "");
    }


    /**
     * Devuelve la fecha de inicio definida a partir de campo data del objeto
     * @return  Fecha de inicio definida
     */
    public Date getStartDate() {
        return startDate;
    }


    /**
     * Devuelve la fecha de fin definida a partir de campo data del objeto
     * @return  Fecha de fin definida
     */
    public Date getEndDate() {
        return endDate;
    }


    /**
     * Modifica la fecha de inicio
     * @param startDate fecha de inicio a definir
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }


    /**
     * Modifica la fecha de fin
     * @param endDate fecha de fin a definir
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    /**
     * Modifica la fecha de operacion
     * @param operationDate fecha de operaci¢n a definir
     */
    public void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }


    /**
     * Devuelve la fecha de operacion definida a partir de campo data del objeto
     * @return  Fecha de operacion definida
     */
    public String getOperationDate() {
        return operationDate;
    }


    @Override
    protected String generateXML(Context context) {

        // The context is not used, and the returned string may be null when signing fails inside
        // buildMonitorXml.
        return this.buildMonitorXml();
    }

    protected String generateApiRequest() throws RedCLSProcesoErroneoException {

        return this.buildSignedApiRequest();

    }

    protected String generateConsultaDetalleApiRequest() throws RedCLSProcesoErroneoException {

        // Returns JSON built exactly as in generateApiRequest, including a new random transaction
        // id.
        return this.buildSignedApiRequest();
    }

    private String buildSignedApiRequest() throws RedCLSProcesoErroneoException {

        Gson gson = new Gson();

        Random rng = new Random();
        // nextInt(9000000) returns 0 to 8999999, and adding 1000000 gives 1000000 to 9999999, so
        // the id always has seven digits. A draw of 0 gives 1000000. Each call draws again, so two
        // requests for the same query carry different ids and different signatures.
        int nxt = rng.nextInt(9000000) + 1000000;

        String order = nxt + "";

        VirtualInfo vInfo = new VirtualInfo();
        VirtualData vData = new VirtualData();
        VirtualSignatureData virtualSignatureData = new VirtualSignatureData();

        vData.setFuc(this.getTerminalData().getFuc());
        vData.setTerminal(this.getTerminalData().getTerminal());
        vData.setIdTransaction(order);

        // A complete range takes precedence over operationDate. If only one of the two dates is
        // set, this falls through to the single-date branch.
        if (this.getStartDate() != null && this.getEndDate() != null) {
            String timeStampInicio = RedCLSTimeUtil.getAnoTimestamp(this.getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(this.getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(this.getStartDate()) + "-00.00.00";
            String timeStampFin = RedCLSTimeUtil.getAnoTimestamp(this.getEndDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(this.getEndDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(this.getEndDate()) + "-23.59.59";

            vData.setInitialDate(timeStampInicio);
            vData.setFinalDate(timeStampFin);
        } else if (this.getOperationDate() != null) {
            vData.setDate(this.getOperationDate());
        }

        if (this.getOrder() != null) {
            vData.setOrder(this.getOrder());
        }
        vInfo.setData(vData);


        ApiMacSha256 api = new ApiMacSha256();
        String signature = "";

        // The signed text is vData serialized on its own, and the same object is serialized again
        // inside the final request. Any change to vData after this line would leave the signature
        // out of step with the sent data.
        String portStr = gson.toJson(vData);

        try {
            // The random id goes both into vData and into the signature call, which ties the
            // signature to this one request.
            signature = api.createMerchantSignature(this.getTerminalData().getMerchantKey(), portStr, order);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            Log.e("VirtualQueryData", "Excepcion generando queryVirtual: " + e.getLocalizedMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Logger.writeToFile("Excepcion generando queryVirtual: " + sw);

            // A crypto failure is logged to logcat and to the log file with its stack trace, then
            // thrown as the library exception built from code 29, so callers never get an unsigned
            // request.
            throw RedCLSErrorCodes.getExceptionFromCode(29, "Error indeterminado");
        }

        VirtualApiRequest virtualApi = new VirtualApiRequest();
        virtualApi.setInfo(vInfo);
        virtualApi.setSignatureData(virtualSignatureData);
        // The signature is set after the signature data is attached, which works because
        // virtualApi holds a reference to the same object.
        virtualSignatureData.setSignature(signature);
        virtualSignatureData.setSignaturetype("HMAC_SHA256_V1");

        String jsonEntrada = gson.toJson(virtualApi);


        return jsonEntrada;
    }

    /**
     * Builds the inner MonitorMasiva message, signs exactly that text, and then wraps it together
     * with the signature and version in a Messages envelope.
     */
    private String buildMonitorXml() {
        final String LAUNCH_ENVELOPE_BEGIN = "<Version Ds_Version=\"0.0\"><Message><MonitorMasiva>";
        final String LAUNCH_ENVELOPE_END = "</MonitorMasiva></Message></Version>";
        final String XML_ENVELOPE_BEGIN = "<Messages>";
        final String XML_ENVELOPE_END = "</Messages>";
        final String XML_SIGNATURE_BEGIN = "<Signature>";
        final String XML_SIGNATURE_END = "</Signature>";
        final String XML_SIGNATURE_VERSION_BEGIN = "<SignatureVersion>";
        final String XML_SIGNATURE_VERSION_END = "</SignatureVersion>";

        final String ORDER = "<Ds_Order>";
        final String ORDER_END = "</Ds_Order>";
        final String MERCHANTCODE = "<Ds_MerchantCode>";
        final String MERCHANTCODE_END = "</Ds_MerchantCode>";
        final String TERMINAL = "<Ds_Terminal>";
        final String TERMINAL_END = "</Ds_Terminal>";
        final String FECHA_INICIO = "<Ds_Fecha_inicio>";
        final String FECHA_INICIO_END = "</Ds_Fecha_inicio>";
        final String FECHA_FIN = "<Ds_Fecha_fin>";
        final String FECHA_FIN_END = "</Ds_Fecha_fin>";


        // The dates are read without null checks, so this builder depends on the range set by the
        // date constructors.
        String timeStampInicio = RedCLSTimeUtil.getAnoTimestamp(this.getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(this.getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(this.getStartDate()) + "-00.00.00";
        String timeStampFin = RedCLSTimeUtil.getAnoTimestamp(this.getEndDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(this.getEndDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(this.getEndDate()) + "-23.59.59";

        Random r = new Random();
        int randomNumber = r.nextInt(9000000) + 1000000;

        String order = String.valueOf(randomNumber);

        StringBuilder xml = new StringBuilder();

        xml.append(LAUNCH_ENVELOPE_BEGIN);
        xml.append(ORDER);
        // Ds_Order carries the random id that is also passed to createMerchantSignature, not the
        // order field.
        xml.append(order);
        xml.append(ORDER_END);
        xml.append(MERCHANTCODE);
        xml.append(this.getTerminalData().getFuc());
        xml.append(MERCHANTCODE_END);
        xml.append(TERMINAL);
        xml.append(this.getTerminalData().getTerminal());
        xml.append(TERMINAL_END);
        xml.append(FECHA_INICIO);
        xml.append(timeStampInicio);
        xml.append(FECHA_INICIO_END);
        xml.append(FECHA_FIN);
        xml.append(timeStampFin);
        xml.append(FECHA_FIN_END);
        xml.append(LAUNCH_ENVELOPE_END);

        // The snapshot must be taken before the insert on the next line, so the signed text
        // excludes the Messages envelope and the signature elements.
        String rawXML = xml.toString();

        xml.insert(0, XML_ENVELOPE_BEGIN);

        try {
            ApiMacSha256 api = new ApiMacSha256();
            String signature = api.createMerchantSignature(this.getTerminalData().getMerchantKey(), rawXML, order);

            xml.append(XML_SIGNATURE_BEGIN);
            xml.append(signature);
            xml.append(XML_SIGNATURE_END);
            xml.append(XML_SIGNATURE_VERSION_BEGIN);
            xml.append("HMAC_SHA256_V1");
            xml.append(XML_SIGNATURE_VERSION_END);
            // The envelope is closed only on the success path. On a crypto failure the method logs
            // the error and returns null instead of partial XML.
            xml.append(XML_ENVELOPE_END);

        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            Logger.writeToFile("Excepcion generando queryVirtual: " + e.getLocalizedMessage());
            return null;
        }

        return xml.toString();
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    @NonNull
    @Override
    public String toString() {
        // operationDate is left out of this text.
        return "RedCLSVirtualQueryData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", order=" + order +
                '}';
    }
}
