package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import java.io.Serializable;

/**
 * Respuesta que se obtiene al realizar una petición al servicio de aceptación de términos (/aceptaTerminos)
 * Se obtiene un código y una descripción:
 * <ul>
 * <li>code: código de respuesta.<br/>
 * <li>description: descripción adicional de la respuesta.</li>
 * </ul>
 *
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataRequest
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse
 @see RedCLSTermsAndCondAcceptPetitionData
 @see RedCLSTermsAndCondQueryVersionData
 @see RedCLSTermsAndConditionsManager
 */
public class RedCLSTermsAndCondAcceptPetitionResponse implements Serializable {

    /**
     * The field names code and respDesc are the JSON keys Gson reads when this class is built from
     * the server message.
     */
    private static final long serialVersionUID = 8730856959016539376L;
    private int code;
    private String respDesc;

    /**
     * The manager also builds this directly for local errors: 1010 for an inaccessible server and
     * 1004 for no connection.
     */
    public RedCLSTermsAndCondAcceptPetitionResponse(int codigo, String descripcion) {
        code = codigo;
        this.respDesc = descripcion;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return respDesc;
    }

    @Override
    public String toString() {
        return "RedCLSTermsAndCondAcceptPetitionResponse{" +
                "code=" + code +
                ", description='" + respDesc + '\'' +
                '}';
    }
}
