/*
 * Holds a transparent-login answer's numeric code and description; the code stays 0 and the
 * description null until they are set.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Respuesta simple del Login Transparente: codigo y descripcion.
 */
public class ResponseData {

    private int code;
    private String desc;

    public ResponseData() {
    }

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
}
