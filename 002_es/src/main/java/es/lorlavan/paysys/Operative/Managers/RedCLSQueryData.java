/*
 * Holds the filters for a payment-terminal query and turns them into a signed XML request for one
 * of four query kinds: daily totals, operations in a date window, a single operation by RTS
 * identifier, or an amount range. Callers fill the fields through the constructors and setters,
 * and the inherited type value then makes generateXML pick one builder. Each builder writes an XML
 * template with #name placeholders. It then computes a signature with
 * RedCLSiTPVPCUtils.generacionFirmaHexSHA over the same values in a fixed order, always with a
 * merchant or terminal key last, and finally swaps the placeholders for the real values. The
 * timestamp and the terminal data come from inherited state that all builders share.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.content.Context;

import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.Utils.TpvLibUtils;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

import java.util.Date;

/**
 * RedCLSQueryData
 * Parametros para consultas:
 * Consultas de totales.
 * Consulta por fecha.
 * Consulta por RTS.
 * Consulta por importe.
 */
public class RedCLSQueryData extends RedCLSGenericOperativeData {

    /**
     * Log tag under which the date and amount-range builders write their notices.
     */
    private static final String TAG = RedCLSQueryData.class.getName();

    /**
     * Start of the query window. Totals read only its day, date queries read its day and hour, and
     * amount-range queries read only its day.
     */
    private Date startDate = null;
    /**
     * End of the window. Date and amount-range queries read it; the totals request ignores it.
     */
    private Date endDate = null;
    /**
     * Page number sent as numpagina by date and amount-range queries. Neither of their signatures
     * includes it.
     */
    private int page = 0;
    /**
     * RTS identifier sent by the RTS query. It is also an input to the date query's signature,
     * although the date XML has no tag for it.
     */
    private String idRts = null;
    /**
     * Upper amount bound, used only by the amount-range query. It is written with two decimals and
     * left out of the signature.
     */
    private double maxAmount = 0;
    /**
     * Lower amount bound, used only by the amount-range query. Like the upper bound, it is not
     * signed.
     */
    private double minAmount = 0;
    /**
     * The filters from here to currencyRate are read only by the date query. Each one fills its
     * own tag, and all except currencyAmount are also signed through computeSignature.
     */
    private String operationType = null;
    private String operationResult = null;
    private String cardData = null;
    private String expirationTime = null;
    private String orderNum = null;
    private String invoice = null;
    private String codResponse = null;
    private String currency = null;
    private String currencyAmount = null;
    private String currencyRate = null;
    /**
     * When true, totals and date queries omit the terminal tag, sign a blank terminal value and
     * use the terminal key instead of the merchant key. The RTS and amount-range builders never
     * read it.
     */
    private boolean centralizada;
    /**
     * Read only by totals. It adds the desgloseMarcas and desgloseVisaMaster tags and switches to
     * the signature that carries "SS" for them.
     */
    private boolean desgloseMarcas;
    /**
     * Read only by totals. It adds the desgloseTurnos tag and puts "S" into both totals
     * signatures.
     */
    private boolean desgloseTurnos;

    public boolean isCentralizada() {
        return centralizada;
    }

    public void setCentralizada(boolean centralizada) {
        this.centralizada = centralizada;
    }

    public boolean isDesgloseMarcas() {
        return desgloseMarcas;
    }

    public void setDesgloseMarcas(boolean desgloseMarcas) {
        this.desgloseMarcas = desgloseMarcas;
    }

    public boolean isDesgloseTurnos() {
        return desgloseTurnos;
    }

    public void setDesgloseTurnos(boolean desgloseTurnos) {
        this.desgloseTurnos = desgloseTurnos;
    }

    public String getOperationType() {
        // Null maps to an empty string here, so unset filters become empty tags and empty
        // signature inputs. Of the filter getters, only getOperationResult returns the raw field,
        // and the builders guard that one themselves.
        return (operationType != null) ? operationType : "";
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(String operationResult) {
        this.operationResult = operationResult;
    }

    public String getCardData() {
        return (cardData != null) ? cardData : "";
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }

    public String getExpirationTime() {
        return (expirationTime != null) ? expirationTime : "";
    }

    public void setExpirationTime(String expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getOrderNum() {
        return (orderNum != null) ? orderNum : "";
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getInvoice() {
        return (invoice != null) ? invoice : "";
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getCodResponse() {
        return (codResponse != null) ? codResponse : "";
    }

    public void setCodResponse(String codResponse) {
        this.codResponse = codResponse;
    }

    public String getCurrency() {
        return (currency != null) ? currency : "";
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrencyAmount() {
        return (currencyAmount != null) ? currencyAmount : "";
    }

    public void setCurrencyAmount(String currencyAmount) {
        this.currencyAmount = currencyAmount;
    }

    public String getCurrencyRate() {
        return (currencyRate != null) ? currencyRate : "";
    }

    public void setCurrencyRate(String currencyRate) {
        this.currencyRate = currencyRate;
    }

    /**
     * Every other constructor chains down to this one, so all instances get the same parent setup
     * before their own fields are set.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData) {
        // The 2 picks the "yyyyMMdd HHmmss" timestamp; RedCLSQueryManager sets the query type
        // before it builds the request.
        super(terminalData, 2);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate) {
        this(terminalData);
        setStartDate(startDate);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate) {
        this(terminalData, startDate);
        setEndDate(endDate);
    }

    /**
     * The flag chosen here decides both the presence of the terminal tag and which key signs
     * totals and date requests.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, boolean centralizada) {
        this(terminalData, startDate);
        setEndDate(endDate);
        setCentralizada(centralizada);
    }

    /**
     * The bounds are passed as min then max and only matter if the query type is later set to the
     * amount range.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount) {
        this(terminalData, startDate, endDate);
        setMaxAmount(maxAmount);
        setMinAmount(minAmount);
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, double minAmount, double maxAmount, int numPag) {
        this(terminalData, startDate, endDate, minAmount, maxAmount);
        setPage(numPag);
    }

    /**
     * Date window plus page, matching the fields the date query uses for paging.
     */
    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate, int page) {
        this(terminalData, startDate, endDate);
        setPage(page);
    }

    // Recuperamos la fecha de inicio
    public Date getStartDate() {
        return startDate;
    }

    // recuperamos la fecha de final
    public Date getEndDate() {
        return endDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int numpage) {
        this.page = numpage;
    }

    public String getIdRts() {
        return (idRts != null) ? idRts : "";
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public double getMinAmount() {
        return minAmount;
    }

    // Metodos de insercion de datos
    public void setIdRts(String id_RTS) {
        this.idRts = id_RTS;
    }

    public void setMaxAmount(double max_amount) {
        this.maxAmount = max_amount;
    }

    public void setMinAmount(double min_amount) {
        this.minAmount = min_amount;
    }

    // *** Metodo principal ***

    @Override
    protected String generateXML(Context context) {
        String xml = null;

        // Type values 2, 3, 5 and 6 select totals, date, RTS and amount-range requests. Any other
        // value leaves xml null, and that null is what the method returns.
        if (type == 2) {
            xml = buildTotalsXML();
        } else if (type == 3) {
            xml = buildDateQueryXML();
        } else if (type == 5) {
            xml = buildRtsQueryXML();
        } else if (type == 6) {
            xml = buildAmountsRangeXML();
        }

        return xml;
    }

    // *** XML ***

    private String computeSignature(String startDateTxt, String endDateTxt, String timestamp) {
        // Builds the date query's signature. Values enter it in this array order, so a new filter
        // has to be placed in both the template and this array. The startDateTxt and endDateTxt
        // arguments must be the same strings written into fechaInicio and fechaFin.
        return RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        (getCardData() != null) ? getCardData() : "",
                        (getExpirationTime() != null) ? getExpirationTime() : "",
                        (getOperationType() != null) ? getOperationType() : "",
                        (getOrderNum() != null) ? getOrderNum() : "",
                        (getIdRts() != null) ? getIdRts() : "",
                        (centralizada) ? "" : getTerminalData().getTerminal(),
                        (getTerminalData().getIdTerminalE() != null) ? getTerminalData().getIdTerminalE() : "",
                        (getInvoice() != null) ? getInvoice() : "",
                        startDateTxt,
                        endDateTxt,
                        (getCodResponse() != null) ? getCodResponse() : "",
                        (getOperationResult() != null) ? getOperationResult() : "",
                        (getCurrency() != null) ? getCurrency() : "",
                        (getCurrencyRate() != null) ? getCurrencyRate() : "",
                        getTerminalData().getFuc(),
                        timestamp,
                        String.valueOf(getTerminalData().getFirmaUnica()),
                        (centralizada) ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
                });
    }

    /**
     * The idTerminal, terminal and breakdown tags appear only when their conditions hold. The
     * signature inputs below follow the same conditions, with an empty string standing in for an
     * absent value.
     */
    private String buildTotalsXML() {
        String xml = "<consultas version='2.4'>";

        xml = xml + "<consultaTotales>" + "<comercio>#comercio</comercio>";

        if (getTerminalData().getIdTerminalE() != null) {
            xml = xml + "<idTerminal>#idTerminal</idTerminal>";
        }

        if (!centralizada) {
            xml = xml + "<terminal>#terminal</terminal>";
        }

        xml = xml + "<fecha>#fecha</fecha>";

        if (desgloseMarcas) {
            xml = xml + "<desgloseMarcas>S</desgloseMarcas>" + "<desgloseVisaMaster>S</desgloseVisaMaster>";
        }

        if (desgloseTurnos) {
            xml = xml + "<desgloseTurnos>S</desgloseTurnos>";
        }

        // tipoFecha is always the fixed value O and is not signed.
        xml = xml + "<tipoFecha>O</tipoFecha>";
        xml = xml + "<timestamp>#timestamp</timestamp>" + "<firmaUnica>#firmaUnica</firmaUnica>" + "<firma>#firma</firma>" + "</consultaTotales></consultas>";

        // Only the start date's year, month and day are used, so a totals query always covers one
        // day.
        String fecha = "" + RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getStartDate());
        String timestamp = getTimestamp();

        // Signature without a brand slot. It is the one sent when desgloseMarcas is false.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        getTerminalData().getFuc(),
                        (centralizada) ? "" : getTerminalData().getTerminal(),
                        (getTerminalData().getIdTerminalE() != null) ? getTerminalData().getIdTerminalE() : "",
                        fecha,
                        (desgloseTurnos) ? "S" : "",
                        timestamp,
                        String.valueOf(getTerminalData().getFirmaUnica()),
                        (centralizada) ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
                });

        // Same inputs as above plus "SS" for the two brand tags. With both flags on, the order is
        // fuc, terminal, idTerminal, fecha, "SS", "S", timestamp, firmaUnica, key.
        String firmaMarcas = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        getTerminalData().getFuc(),
                        (centralizada) ? "" : getTerminalData().getTerminal(),
                        (getTerminalData().getIdTerminalE() != null) ? getTerminalData().getIdTerminalE() : "",
                        fecha,
                        (desgloseMarcas) ? "SS" : "",
                        (desgloseTurnos) ? "S" : "",
                        timestamp,
                        String.valueOf(getTerminalData().getFirmaUnica()),
                        (centralizada) ? getTerminalData().getTerminalKey() : getTerminalData().getMerchantKey()
                });

        // #firmaUnica must be replaced before #firma. Because #firma is a prefix of #firmaUnica,
        // the reverse order would turn the firmaUnica placeholder into the signature followed by
        // "Unica".
        return xml
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#idTerminal", getTerminalData().getIdTerminalE())
                .replaceAll("#fecha", fecha)
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", ((desgloseMarcas) ? firmaMarcas : firma));
    }

    /**
     * Every filter tag is always written, empty when unset, and both the dates and the filters
     * feed computeSignature.
     */
    private String buildDateQueryXML() {
        String xml = "<consultas version='2.4'>";

        xml = xml + "<consulta>" + "<operacion>";

        // Centralised queries send no terminal tag, which matches the blank terminal value that
        // computeSignature uses for them.
        if (!centralizada) {
            xml = xml + "<terminal>#terminal</terminal>";
        }

        xml = xml + "<fechaInicio>#fechaInicio</fechaInicio>" + "<fechaFin>#fechaFin</fechaFin>" + "<resultado>#result</resultado>" + "<tipoOperacion>#type</tipoOperacion>"
                + "<tasaDivisa>#tasaDivisa</tasaDivisa>" + "<codigoRespuesta>#codigoRespuesta</codigoRespuesta>" + "<factura>#factura</factura>"
                + "<numpedido>#numpedido</numpedido>" + "<datosPago>" + "<datosPagoTarjeta>"
                + "<tarjeta>#tarjeta</tarjeta>" + "<caducidad>#caducidad</caducidad>"
                + "</datosPagoTarjeta>" + "</datosPago>"
                + "<importeDivisa>#importeDivisa</importeDivisa>" + "<divisa>#divisa</divisa>" + "</operacion>"
                + "<numpagina>#numpagina</numpagina>" + "<comercio>#comercio</comercio>";

        if (getTerminalData().getIdTerminalE() != null) {
            xml = xml + "<idTerminal>#idTerminal</idTerminal>";
        }

        xml = xml + "<timestamp>#timestamp</timestamp>"
                + "<firmaUnica>#firmaUnica</firmaUnica>" + "<firma>#firma</firma>"
                + "</consulta>" + "</consultas>";

        String begin_hour = RedCLSTimeUtil.getHoraTimestamp(getStartDate());
        String end_hour = RedCLSTimeUtil.getHoraTimestamp(getEndDate());

        // Si ambas horas coinciden se consulta el dia completo
        if (RedCLSTimeUtil.getHoraTimestamp(getStartDate()).equals(RedCLSTimeUtil.getHoraTimestamp(getEndDate()))) {
            // The full-day window starts at 00.00.01. For example, two dates that both format to
            // 10.00.00 give a window from the start day at 00.00.01 to the end day at 23.59.59,
            // while different hours are kept as they are.
            begin_hour = "00.00.01";
            end_hour = "23.59.59";
        }

        // Each string is built once and used both for its tag and for the signature, so the
        // request and its signature agree.
        String fechaInicioTxt = "" + RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getStartDate()) + " " + begin_hour;
        String fechaFinTxt = "" + RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-" + RedCLSTimeUtil.getDiaTimestamp(getEndDate()) + " " + end_hour;
        //Calculo de Firma generica en base a opcionales
        String firma = this.computeSignature(fechaInicioTxt, fechaFinTxt, getTimestamp());

        // This guard mirrors the template: without the terminal tag there is no #terminal
        // placeholder to fill.
        if (!centralizada) {
            xml = xml.replaceAll("#terminal", getTerminalData().getTerminal());
        }

        if (getTerminalData().getIdTerminalE() != null) {
            xml = xml.replaceAll("#idTerminal", getTerminalData().getIdTerminalE());
        }

        // #firmaUnica again comes before #firma for the prefix reason given in totals. The filter
        // placeholders are filled last, and unset filters become empty tags.
        xml = xml.replaceAll("#fechaInicio", fechaInicioTxt)
                .replaceAll("#fechaFin", fechaFinTxt)
                .replaceAll("#numpagina", Integer.toString(getPage()))
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma)
                .replaceAll("#result", (getOperationResult() != null) ? getOperationResult() : "")
                .replaceAll("#type", (getOperationType() != null) ? getOperationType() : "")
                .replaceAll("#tarjeta", (getCardData() != null) ? getCardData() : "")
                .replaceAll("#caducidad", (getExpirationTime() != null) ? getExpirationTime() : "")
                .replaceAll("#numpedido", (getOrderNum() != null) ? getOrderNum() : "")
                .replaceAll("#tasaDivisa", (getCurrencyRate() != null) ? getCurrencyRate() : "")
                .replaceAll("#importeDivisa", (getCurrencyAmount() != null) ? getCurrencyAmount() : "")
                .replaceAll("#divisa", (getCurrency() != null) ? getCurrency() : "")
                .replaceAll("#codigoRespuesta", (getCodResponse() != null) ? getCodResponse() : "")
                .replace("#factura", (getInvoice() != null) ? getInvoice() : "");

        // Only a short notice, without the request content, is written to the error log.
        ConditionalLog.logError(TAG, "peticionConsultaFecha: petición de consulta por fecha generada.");
        Log.i(TAG, "peticionConsultaFecha: La petición está preparada para ser enviada.");

        return xml;
    }

    /**
     * The terminal tag is always sent and the merchant key always signs, whatever centralizada
     * holds.
     */
    private String buildRtsQueryXML() {
        String xml = "<Consultas version='2.4'>";

        xml = xml + "<consulta>" + "<operacion>"
                + "<identificadorRTS>#rts</identificadorRTS>" + "<terminal>#terminal</terminal>"
                + "</operacion>" + "<comercio>#comercio</comercio>";

        if (getTerminalData().getIdTerminalE() != null) {
            xml = xml + "<idTerminal>#idTerminal</idTerminal>";
        }

        xml = xml + "<timestamp>#timestamp</timestamp>"
                + "<firmaUnica>#firmaUnica</firmaUnica>" + "<firma>#firma</firma>"
                + "</consulta>" + "</Consultas>";

        // This timestamp is kept in a variable and used for both the signature and the tag.
        String timestamp = getTimestamp();

        // The RTS request signs, in order, the RTS id, terminal, idTerminal or an empty string,
        // merchant code, timestamp, firmaUnica and merchant key.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        (getIdRts() != null) ? getIdRts() : "",
                        getTerminalData().getTerminal(),
                        (getTerminalData().getIdTerminalE() != null) ? getTerminalData().getIdTerminalE() : "",
                        getTerminalData().getFuc(),
                        timestamp,
                        String.valueOf(getTerminalData().getFirmaUnica()),
                        getTerminalData().getMerchantKey()
                });

        // #firmaUnica is replaced before #firma, because #firma is its prefix.
        return xml
                .replaceAll("#rts", getIdRts())
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#idTerminal", getTerminalData().getIdTerminalE())
                .replaceAll("#timestamp", timestamp)
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma);
    }

    /**
     * Amount-range requests always cover whole days, always include the terminal and always sign
     * with the merchant key.
     */
    private String buildAmountsRangeXML() {
        String xml = "<Consultas version='2.4'>";

        xml = xml + "<consulta>" + "<operacion>"
                + "<terminal>#terminal</terminal>" + "<fechaInicio>#fechaInicio</fechaInicio>"
                + "<fechaFin>#fechaFin</fechaFin>" + "</operacion>" + "<comercio>#comercio</comercio>";

        if (getTerminalData().getIdTerminalE() != null) {
            xml = xml + "<idTerminal>#idTerminal</idTerminal>";
        }

        xml = xml + "<timestamp>#timestamp</timestamp>"
                + "<numpagina>#numpagina</numpagina>" + "<firmaUnica>#firmaUnica</firmaUnica>" + "<firma>#firma</firma>"
                + "<imporMin>#impMin</imporMin>" + "<imporMax>#impMax</imporMax>" + "</consulta>" + "</Consultas>";

        // The hours stored in the dates are ignored: the window always runs from 00.00.01 on the
        // start day to 23.59.59 on the end day.
        String begin_day = RedCLSTimeUtil.getAnoTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getMesTimestamp(getStartDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getStartDate()) + " 00.00.01";

        String end_day = RedCLSTimeUtil.getAnoTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getMesTimestamp(getEndDate()) + "-"
                + RedCLSTimeUtil.getDiaTimestamp(getEndDate()) + " 23.59.59";

        String timestamp = getTimestamp();

        // Neither the page nor the amount bounds are signed; only the terminal data, the two day
        // bounds and the timestamp are.
        String firma = RedCLSiTPVPCUtils.generacionFirmaHexSHA(
                new String[]{
                        getTerminalData().getTerminal(),
                        (getTerminalData().getIdTerminalE() != null) ? getTerminalData().getIdTerminalE() : "",
                        begin_day,
                        end_day,
                        getTerminalData().getFuc(),
                        timestamp,
                        String.valueOf(getTerminalData().getFirmaUnica()),
                        getTerminalData().getMerchantKey()
                });

        // The bounds are formatted by TpvLibUtils.roundDoubleTwoDecimals before they replace
        // #impMin and #impMax. #firmaUnica again comes before #firma.
        xml = xml.replaceAll("#terminal", getTerminalData().getTerminal())
                .replaceAll("#idTerminal", getTerminalData().getIdTerminalE())
                .replaceAll("#fechaInicio", begin_day)
                .replaceAll("#fechaFin", end_day)
                .replaceAll("#comercio", getTerminalData().getFuc())
                .replaceAll("#timestamp", getTimestamp())
                .replaceAll("#numpagina", "" + getPage())
                .replaceAll("#firmaUnica", String.valueOf(getTerminalData().getFirmaUnica()))
                .replaceAll("#firma", firma)
                .replaceAll("#impMin", TpvLibUtils.roundDoubleTwoDecimals(getMinAmount()))
                .replaceAll("#impMax", TpvLibUtils.roundDoubleTwoDecimals(getMaxAmount()));

        ConditionalLog.logError(TAG, xml);
        Log.i(TAG, "generateTPV_PC_AmountsRangeQuery: La petición está preparada para ser enviada.");

        return xml;
    }

    // * Metodo ToString
    @Override
    public String toString() {
        // Lists the query fields as stored, with null shown as "null". The three boolean flags and
        // the terminal data are not included.
        return "RedCLSQueryData{" +
                "startDate=" + startDate +
                ", endDate=" + endDate +
                ", page=" + page +
                ", idRts='" + idRts + '\'' +
                ", maxAmount=" + maxAmount +
                ", minAmount=" + minAmount +
                ", operationType='" + operationType + '\'' +
                ", operationResult='" + operationResult + '\'' +
                ", cardData='" + cardData + '\'' +
                ", expirationTime='" + expirationTime + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", invoice='" + invoice + '\'' +
                ", codResponse='" + codResponse + '\'' +
                ", currency='" + currency + '\'' +
                ", currencyAmount='" + currencyAmount + '\'' +
                ", currencyRate='" + currencyRate + '\'' +
                '}';
    }

}
