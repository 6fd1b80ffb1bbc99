/*
 * Holds the terminal data and the RTS identifier that queryTicket reads to build its extended
 * ticket request, and setters can replace both after construction.
 */
package es.lorlavan.paysys.Operative.Managers;

public class RedCLSQueryTicketCloudData {

    private RedCLSTerminalData terminalData;
    private String idRts;

    public RedCLSQueryTicketCloudData(RedCLSTerminalData ctrlData, String idRts) {
        this.terminalData = ctrlData;
        this.idRts = idRts;
    }

    public String getIdRts() {
        return idRts;
    }

    public void setIdRts(String idRts) {
        this.idRts = idRts;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public void setTerminalData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }
}
