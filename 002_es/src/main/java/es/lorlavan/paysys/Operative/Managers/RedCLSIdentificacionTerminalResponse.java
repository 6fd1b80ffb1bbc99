package es.lorlavan.paysys.Operative.Managers;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Clase que mapea la respuesta de la identificación del terminal
 *
 */
public class RedCLSIdentificacionTerminalResponse {

    //region Private fields

    @SerializedName("responseCode")
    private String responseCode;
    @SerializedName("responseDescription")
    private String responseDescription;
    @SerializedName("desafio")
    private String desafio;

    //endregion

    //region Constructors

    /**
     * Método constructor de clase
     *
     * @param responseCode        código respuesta
     * @param responseDescription descripcion respuesta
     * @param desafio             desafio de la respuesta
     */
    RedCLSIdentificacionTerminalResponse(String responseCode, String responseDescription, String desafio) {
        // The setters used here are private for description and challenge, so only responseCode
        // can change after construction.
        this.setResponseCode(responseCode);
        this.setResponseDescription(responseDescription);
        this.setDesafio(desafio);
    }

    //endregion

    //region Getters and Setters

    /**
     * GETTER de la variable de clase responseCode
     *
     * @return código respuesta
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * SETTER de la variable de clase responseCode
     *
     * @param responseCode código respuesta
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * GETTER de la variable de clase responseDescription
     *
     * @return descripcion respuesta
     */
    public String getResponseDescription() {
        return responseDescription;
    }

    /**
     * SETTER de la variable de clase responseDescription
     *
     * @param responseDescription descripcion respuesta
     */
    private void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    /**
     * GETTER de la variable de clase desafio
     *
     * @return desafio de la respuesta
     */
    public String getDesafio() {
        return desafio;
    }

    /**
     * SETTER de la variable de clase desafio
     *
     * @param desafio desafio de la respuesta
     */
    private void setDesafio(String desafio) {
        this.desafio = desafio;
    }

    //endregion

    /**
     * Personalizamos en este caso el toString de la clase para mostrar los atributos de la clase
     *
     * @return Texto con los datos de la clase
     */
    @Override
    @NonNull
    public String toString() {
        // The text starts with a comma after the brace, unlike the usual field layout.
        return "RedCLSIdentificacionTerminalResponse{" +
                ", responseCode='" + getResponseCode() + '\'' +
                ", responseDescription='" + getResponseDescription() + '\'' +
                ", desafio='" + getDesafio() + '\'' +
                '}';
    }
}
