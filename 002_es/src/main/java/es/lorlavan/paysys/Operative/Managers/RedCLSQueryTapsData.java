package es.lorlavan.paysys.Operative.Managers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Query parameters for taps; both dates may be null, and null dates are omitted from the request.
 */
public class RedCLSQueryTapsData {

    private RedCLSTerminalData terminalData;
    private Date initDate;
    private Date finalDate;
    private String operatorId;

    /**
     * @param terminalData terminalData of type {@link RedCLSTerminalData}
     *                     It's the terminal data
     * @param initDate     initDate of type {@link Date}
     *                     It's the date will be used in the query
     * @param finalDate    finalDate of type {@link Date}
     *                     It's the date will be used in the query
     * @param operatorId   operatorId of type {@link String}
     */
    public RedCLSQueryTapsData(RedCLSTerminalData terminalData, Date initDate, Date finalDate, String operatorId) {
        this.terminalData = terminalData;
        this.operatorId = operatorId;
        this.initDate = initDate;
        this.finalDate = finalDate;
    }

    /**
     * No date range: both dates stay null.
     */
    public RedCLSQueryTapsData(RedCLSTerminalData terminalData, String operatorId) {
        this(terminalData, null, null, operatorId);
    }

    public Date getInitDate() {
        return initDate;
    }

    public Date getFinalDate() {
        return finalDate;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    @Override
    public String toString() {
        // Same pattern as the request dates in queryTaps.
        SimpleDateFormat fechaFormatSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return "RedCLSQueryTapsData{" +
                "initDate='" + (initDate != null ? fechaFormatSend.format(initDate) : "") + '\'' +
                ", finalDate='" + (finalDate != null ? fechaFormatSend.format(finalDate) : "") + '\'' +
                ", operatorId='" + operatorId + '\'' +
                ", terminalData=" + terminalData.toString() +
                '}';
    }

}
