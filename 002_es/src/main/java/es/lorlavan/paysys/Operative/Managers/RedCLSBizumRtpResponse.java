/*
 * Mutable bean with three strings that stay null until set. It does no checking or parsing of the
 * status values.
 */
package es.lorlavan.paysys.Operative.Managers;

/**
 * Estado de una peticion Bizum RTP tal como lo devuelve el servicio.
 */
public class RedCLSBizumRtpResponse {

    private String dsRtpDescription;
    private String dsRtpStatus;
    private String dsRtpResponse;

    public String getDsRtpDescription() {
        return dsRtpDescription;
    }

    public void setDsRtpDescription(String dsRtpDescription) {
        this.dsRtpDescription = dsRtpDescription;
    }

    public String getDsRtpStatus() {
        return dsRtpStatus;
    }

    public void setDsRtpStatus(String dsRtpStatus) {
        this.dsRtpStatus = dsRtpStatus;
    }

    public String getDsRtpResponse() {
        return dsRtpResponse;
    }

    public void setDsRtpResponse(String dsRtpResponse) {
        this.dsRtpResponse = dsRtpResponse;
    }
}
