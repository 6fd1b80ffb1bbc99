package es.lorlavan.paysys.clientServicesSSM.logintransparente.data;

/**
 * Sobre de las peticiones y respuestas del Login Transparente: el mensaje JSON y su firma.
 */
public class PetitionData {

    private String mensaje;
    private String firma;

    public PetitionData() {
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getFirma() {
        return firma;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }
}
