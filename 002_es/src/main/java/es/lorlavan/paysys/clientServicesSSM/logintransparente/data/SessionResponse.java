package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Respuesta session
 * Los valores de los campos los proporciona el servidor.
 */

public class SessionResponse {

    /***
     * Código del resultado obtenido en el login.
     */
    private int code;

    /**
     * Código nuevo recibido.
     */
    private int codeNew;

    /**
     * Descripción recibida.
     */
    private String desc;

    /**
     * Identificador de la sesión obtenida.
     */
    private String idSesion;

    /**
     * Cabecera de la sesión.
     */
    private String headerSession;

    /**
     * Constructor por defecto
     */
    public SessionResponse() {}

    /**
     * Constructor de la session response con código, sesión y cabecera.
     * @param code
     * @param sesion
     * @param headerSession
     */
    public SessionResponse(int code,
                           String sesion,
                           String headerSession) {
        this.code = code;
        this.idSesion = sesion;
        this.headerSession = headerSession;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSession() {
        return idSesion;
    }

    public void setSession(String sesion) {
        this.idSesion = sesion;
    }

    public int getCodeNew() {
        return codeNew;
    }

    protected void setCodeNew(int codeNew) {
        this.codeNew = codeNew;
    }

    public String getDesc() {
        return desc;
    }

    protected void setDesc(String desc) {
        this.desc = desc;
    }

    public void setHeaderSession(String headerSession) {
        this.headerSession = headerSession;
    }

    public  String getHeaderSession() {
        return headerSession;
    }

    @Override
    public String toString() {
        return "SessionResponse{" +
                "code=" + code +
                ", session='" + idSesion + '\'' +
                '}';
    }
}
