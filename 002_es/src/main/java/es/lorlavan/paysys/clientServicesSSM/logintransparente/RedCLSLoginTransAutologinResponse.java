/*
 * Serializable holder for an autologin result: a numeric code, a description, and a
 * datosActivacion record with the activation values. The no-argument constructor leaves that
 * record null. The five-argument constructor builds the record and leaves code at 0 and desc null,
 * so setCode and setDesc fill those two fields afterwards.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.io.Serializable;

/**
 * Respuesta del autologin de LT con los datos de activación.
 */
public class RedCLSLoginTransAutologinResponse implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;

    private int code;
    private String desc;

    private datosActivacion datosActivacion;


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

    public RedCLSLoginTransAutologinResponse(){

    }


    /**
     * The arguments arrive as tipo then idSolicitud but are passed to datosActivacion in the
     * reverse order, with idSolicitud widened from int to long.
     */
    public RedCLSLoginTransAutologinResponse(String codAct, String fuc, String terminal,
                                             int tipo, int idSolicitud){
        this.datosActivacion = new datosActivacion(codAct, fuc, terminal, idSolicitud, tipo);
    }

    /**
     * Returns null for objects built with the no-argument constructor.
     */
    public datosActivacion getDatosActivacion() {
        return datosActivacion;
    }

    @Override
    public String toString() {
        // The nested record's toString is appended first, followed directly by code and desc, with
        // no separator between the parts.
        StringBuffer sb = new StringBuffer("RedCLSLoginTransAutologinResponse{");
        sb.append("datosActivacion=").append(datosActivacion);
        sb.append("code=").append(code);
        sb.append("desc=").append(desc);
        sb.append('}');
        return sb.toString();
    }

    /**
     * This is an inner, non-static class, so each instance holds a reference to its outer
     * response. Both this class and that outer class are Serializable.
     */
    public class datosActivacion implements Serializable {
        private String codAct;
        private String fuc;
        private String terminal;
        private long idSolicitud;
        /**
         * The -1 initializer is always replaced, because the only constructor assigns tipo.
         */
        private int tipo = -1;

        public datosActivacion(String codAct, String fuc, String terminal, long idSolicitud, int tipo){
            this.codAct = codAct;
            this.fuc = fuc;
            this.terminal = terminal;
            this.tipo = tipo;
            this.idSolicitud = idSolicitud;
        }

        public String getCodAct(){
            return this.codAct;
        }

        public String getFuc(){
            return this.fuc;
        }

        public String getTerminal(){
            return this.terminal;
        }

        public long getIdSolicitud(){
            return this.idSolicitud;
        }

        public int getTipo(){
            return this.tipo;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("");
            sb.append("codAct='").append(codAct).append('\'');
            sb.append(", fuc='").append(fuc).append('\'');
            sb.append(", terminal='").append(terminal).append('\'');
            sb.append(", idSolicitud=").append(idSolicitud);
            sb.append(", tipo=").append(tipo);
            sb.append('}');

            return sb.toString();
        }
    }
    
}
