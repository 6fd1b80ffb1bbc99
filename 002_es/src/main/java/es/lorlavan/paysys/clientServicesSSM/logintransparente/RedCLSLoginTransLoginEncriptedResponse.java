/*
 * Carries the login response as an encrypted payload plus a session value that still has to be
 * signed. The result code and description come from RedCLSLoginSsmResponse.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;

import java.io.Serializable;

/**
 * Adds only the two string fields; code and desc are inherited and reached through the superclass
 * getters.
 */
public class RedCLSLoginTransLoginEncriptedResponse extends RedCLSLoginSsmResponse implements Serializable {

    private static final long serialVersionUID = 2672548061581175426L;

    private String encriptedMessage;
    private String sessionToSign;

    public String getEncriptedMessage() {
        return encriptedMessage;
    }

    public void setEncriptedMessage(String encriptedMessage) {
        this.encriptedMessage = encriptedMessage;
    }

    public String getSessionToSign() {
        return sessionToSign;
    }

    public void setSessionToSign(String sessionToSign) {
        this.sessionToSign = sessionToSign;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("RedCLSLoginTransLoginEncriptedResponse{");
        sb.append("encriptedMessage='").append(encriptedMessage).append('\'');
        sb.append(", sessionToSign='").append(sessionToSign).append('\'');
        // Code and description are read through the inherited getters because this class has no
        // fields of its own for them.
        sb.append(", CODE ='").append(getCode()).append('\'');
        sb.append(", DESC='").append(getDesc()).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
