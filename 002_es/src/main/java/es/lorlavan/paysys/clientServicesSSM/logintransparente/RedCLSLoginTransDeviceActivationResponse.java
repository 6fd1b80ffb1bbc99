/*
 * Holds the server's answer to device activation: a result code and description, the key material
 * and its parameters (cipher key, signature key, IV, iteration count), and the terminal id
 * assigned by the server. It is a plain data holder; toString hides both key values.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

public class RedCLSLoginTransDeviceActivationResponse {

    private int code;
    private String desc;
    /**
     * These are key values as sent by the server; toString never prints them.
     */
    private String claveCifra;
    private String claveFirma;
    private String iv;
    private long itera;
    private long idTerm;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getClaveCifra() {
        return claveCifra;
    }

    public String getClaveFirma () {
        return claveFirma;
    }

    public void setClaveCifra (String claveCifra) {
        this.claveCifra = claveCifra;
    }

    public void setClaveFirma (String claveFirma) {
        this.claveFirma = claveFirma;
    }

    public String getIV() {
        return iv;
    }

    public void setIV(String iv) {
        this.iv = iv;
    }

    public long getItera() {
        return itera;
    }

    public void setItera(long itera) {
        this.itera = itera;
    }

    public long getIdTerm() {
        return idTerm;
    }

    public void setIdTerm(long idTerm) {
        this.idTerm = idTerm;
    }

    @Override
    public String toString() {
        // Each key shows as "****" when present and as null when absent, so logs reveal only
        // whether a key arrived. The IV, the iteration count and idTerm are printed as they are.
        return "RedCLSLoginTransDeviceActivationResponse{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", claveCifra='" + (claveCifra != null ? "****" : null) + '\'' +
                ", claveFirma='" + (claveFirma != null ? "****" : null) + '\'' +
                ", IV='" + iv + '\'' +
                ", Itera='" + itera + '\'' +
                ", idTerm='" + idTerm + '\'' +
                '}';
    }
}
