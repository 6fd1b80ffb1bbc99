package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to initiate init of a pinpad
 */
@SuppressLint("ParcelCreator")
public class RedCLSInitPinPadResponse extends RedCLSGenericOperativeResponse {
    //Attributes

    private String descFabricante;
    private String descFabricante2;
    private String modeloPinpad;
    private String descModeloPinpad;
    private String numeroSerie;
    private String versAppPinpad;
    private String versSDK;
    private int estadoUltimaCargaClaves;
    private List<Cajon> cajones;
    /**
     * Defaults to 4 until the response parser sets another connection type.
     */
    private int tipoConexion = 4;

    /**
     * Retorna el tipo de conexion utilizado
     *
     * @return Retorna el tipo de conexion utilizado
     */
    public int getTipoConexion() {
        return tipoConexion;
    }

    /**
     * @param tipoConexion tipo de conexion
     */
    void setTipoConexion(final int tipoConexion) {
        this.tipoConexion = tipoConexion;
    }

    /**
     * Returns the String that represents the manufacturer
     * @return the String that represents the manufacturer
     */
    public String getCodFabricante() {
        // Despite the name, this getter returns descFabricante, the manufacturer code; the
        // description lives in descFabricante2.
        return this.descFabricante;
    }

    /**
     * @param descFabricante the String to set
     */
    void setCodFabricante(final String descFabricante) {
        this.descFabricante = descFabricante;
    }

    /**
     *
     * @return  Nombre del fabricante
     */
    public String getDescFabricante() {
        // Values longer than 10 characters are cut to their first 10, e.g. "ABCDEFGHIJK" gives
        // "ABCDEFGHIJ"; exactly 10 is returned whole. A null value throws here.
        if (descFabricante2.length() > 10)
            return descFabricante2.substring(0, 10);
        else
            return descFabricante2;
    }

    /**
     *
     * @param descFabricante2 descFabricante2
     */
    void setDescFabricante(final String descFabricante2) {
        this.descFabricante2 = descFabricante2;
    }

    /**
     *
     * @return modeloPinpad
     */
    public String getModeloPinpad() {
        return this.modeloPinpad;
    }

    /**
     *
     * @param modeloPinpad modeloPinpad
     */
    void setModeloPinpad(final String modeloPinpad) {
        this.modeloPinpad = modeloPinpad;
    }

    /**
     *
     * @return descModeloPinpad
     */
    public String getDescModeloPinpad() {
        // Same truncation rule as getDescFabricante: over 10 characters keeps the first 10; null
        // throws.
        if (descModeloPinpad.length() > 10)
            return descModeloPinpad.substring(0, 10);
        else
            return descModeloPinpad;
    }

    /**
     * @param descModeloPinpad descModeloPinpad
     */
    void setDescModeloPinpad(final String descModeloPinpad) {
        this.descModeloPinpad = descModeloPinpad;
    }

    /**
     * Gets the string representing the pinpad serial number
     * @return the string representing the pinpad serial number
     */
    public String getNumeroSerie() {
        return this.numeroSerie;
    }

    /**
     * @param numeroSerie the serial number of the pinpad
     */
    void setNumeroSerie(final String numeroSerie) {
        this.numeroSerie = numeroSerie;
    }

    /**
     *
     * @return versAppPinpad
     */
    public String getVersAppPinpad() {
        return this.versAppPinpad;
    }

    /**
     *
     * @param versAppPinpad versAppPinpad
     */
    void setVersAppPinpad(final String versAppPinpad) {
        this.versAppPinpad = versAppPinpad;
    }

    /**
     *
     * @return versSDK
     */
    public String getVersSDK() {
        return this.versSDK;
    }

    /**
     * @param versSDK versSDK
     */
    void setVersSDK(final String versSDK) {
        this.versSDK = versSDK;
    }

    /**
     *
     * @return estadoUltimaCargaClaves
     */
    public int getEstadoUltimaCargaClaves() {
        return this.estadoUltimaCargaClaves;
    }

    /**
     *
     * @param estadoUltimaCargaClaves estadoUltimaCargaClaves
     */
    void setEstadoUltimaCargaClaves(final int estadoUltimaCargaClaves) {
        this.estadoUltimaCargaClaves = estadoUltimaCargaClaves;
    }

    /**
     * Get list of keys
     * @return List Cajon, List of keys
     */
    public List<Cajon> getCajones() {
        // Returns a fresh empty list when unset, so additions to it are not kept in the response.
        if (cajones == null)
            return new ArrayList<>();
        else
            return this.cajones;
    }

    /**
     * Sets a list with the state of the keys
     * @param cajones List Cajon
     */
    void setCajones(final List<Cajon> cajones) {
        this.cajones = cajones;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    RedCLSInitPinPadResponse() {
        super();
    }

    /**
     * constructor parametrizado.
     *
     * @param rex RedCLSProcesoerroneoException
     */
    RedCLSInitPinPadResponse(final RedCLSProcesoErroneoException rex) {
        super(rex);
    }

    /**
     * Constructor of the class
     * @param response response
     */

    RedCLSInitPinPadResponse(final String response) {
        super(response);
    }

    @Override
    @NonNull
    public String toString() {
        // Error responses print only status and message, hiding the pinpad fields.
        if (getMsgKO() != null) {
            return "Status=" + getStatus() + ", MSGKO=" + getMsgKO();
        }

        StringBuilder textoParaMostrar = new StringBuilder("RedCLSInitPinPadResponse{" +
                ", codFabricante='" + descFabricante + '\'' +
                ", descFabricante='" + descFabricante2 + '\'' +
                ", modeloPinpad='" + modeloPinpad + '\'' +
                ", descModeloPinpad='" + descModeloPinpad + '\'' +
                ", numeroSerie='" + numeroSerie + '\'' +
                ", versAppPinpad='" + versAppPinpad + '\'' +
                ", versSDK='" + versSDK + '\'' +
                ", estadoUltimaCargaClaves=" + estadoUltimaCargaClaves +
                ", tipoConexion=" + tipoConexion);

        if (!getCajones().isEmpty()) {
            // Safe to iterate the field directly because getCajones was non-empty only when
            // cajones is not null.
            for (Cajon cajon : cajones) {
                textoParaMostrar.append(", cajon ").append(cajon.getCajonClave()).append("= ").append(cajon.toString());
            }
        }
        textoParaMostrar.append('}');


        return textoParaMostrar.toString();
    }

    /**
     * Representa el estado de cada una de las claves de un pinpad
     *
     */
    public class Cajon {
        //Atributos.

        private int cajonClave;
        private String versionClave;
        private String versionCI;
        private String valorCI;
        private String valorCA;
        private String valorCTC;
        private String valorCPin;
        /**
         * -1 marks that no PIN key index was reported for this key slot.
         */
        private int indiceCPin = -1;
        /**
         * Defaults to 1 until the parser sets the real load state.
         */
        private int estadoCargaClaves = 1;

        Cajon() {
            super();
        }

        public int getCajonClave() {
            return cajonClave;
        }

        /**
         * Set Integer that represents the box´s key
         * @param cajonClave Integer that represents the box´s key
         */
        void setCajonClave(final int cajonClave) {
            this.cajonClave = cajonClave;
        }

        public String getVersionCI() {
            return this.versionCI;
        }

        /**
         * Set String that represents the version of CI key
         * @param versionCI String that represents the version of CI key
         */
        void setVersionCI(final String versionCI) {
            this.versionCI = versionCI;
        }

        /**
         * @return the String that represents de CI key
         */
        public String getValorCI() {
            return this.valorCI;
        }

        /**
         * Set a String that represents de CI key
         * @param valorCI a String that represents de CI key
         */
        void setValorCI(final String valorCI) {
            this.valorCI = valorCI;
        }

        public String getValorCA() {
            return this.valorCA;
        }

        /**
         * Set a String with the CA key
         * @param valorCA a String with the CA key
         */
        void setValorCA(final String valorCA) {
            this.valorCA = valorCA;
        }

        public String getValorCTC() {
            return this.valorCTC;
        }

        /**
         * Set a String with the CTC key
         * @param valorCTC a String with the CTC key
         */
        void setValorCTC(final String valorCTC) {
            this.valorCTC = valorCTC;
        }

        public String getValorCPin() {
            return this.valorCPin;
        }

        /**
         * Set a String with the CPin key
         * @param valorCPin a String with the CPin key
         */
        void setValorCPin(final String valorCPin) {
            this.valorCPin = valorCPin;
        }

        public int getIndiceCPin() {
            return this.indiceCPin;
        }

        /**
         * Set an int with the CPin index
         * @param indiceCPin an int with the CPin index
         */
        void setIndiceCPin(final int indiceCPin) {
            this.indiceCPin = indiceCPin;
        }

        public int getEstadoCargaClaves() {
            return this.estadoCargaClaves;
        }

        /**
         * Set an int with the state of the load of keys
         * @param estadoCargaClaves estadoCargaClaves
         */
        void setEstadoCargaClaves(final int estadoCargaClaves) {
            this.estadoCargaClaves = estadoCargaClaves;
        }

        public String getVersionClave() {
            return this.versionClave;
        }

        /**
         * Set a String with the keys version
         * @param versionClave  a String with the keys version
         */
        void setVersionClave(final String versionClave) {
            this.versionClave = versionClave;
        }

        @Override
        public String toString() {

            // Uses the enclosing response's error state, so every key slot prints the same error
            // text when msgKO is set.
            if (getMsgKO() != null) {
                return "Status=" + getStatus() + "MSGKO=" + getMsgKO();
            }

            return "Cajon{" +
                    "cajonClave=" + cajonClave +
                    ", versionClave='" + this.getVersionClave() + '\'' +
                    ", versionCI='" + this.getVersionCI() + '\'' +
                    ", valorCI='" + valorCI + '\'' +
                    ", valorCA='" + valorCA + '\'' +
                    ", valorCTC='" + valorCTC + '\'' +
                    ", valorCPin='" + valorCPin + '\'' +
                    ", indiceCPin=" + indiceCPin +
                    ", estadoCargaClaves=" + estadoCargaClaves +
                    '}';


        }
    }
}
