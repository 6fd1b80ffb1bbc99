/*
 * Holds the result of a terms-and-conditions query: a response code, a description and an optional
 * list of entries, each with user, fuc, terms version, terms URL and acceptance date. The manager
 * builds error responses (1010, 1004) with the two-argument constructor, so those carry a null
 * list, and fills successful ones from the server's JSON through Gson.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import java.io.Serializable;
import java.util.List;

/**
 * Se obtienen los datos historicos de los terminos y condiciones.<br/>
 * Se obtiene un:
 * <ul>
 * <li>code: código de respuesta<br/>
 * <li>description: descripción adcional de la respuesta<br/>
 * <li>listaHistorico: lista con todos los datos obtenidos en la consulta del usuario.<br/>
 * </li>
 * </ul>
 *
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataRequest
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse
 @see RedCLSTermsAndCondQueryVersionData
 @see RedCLSTermsAndCondAcceptPetitionData
 @see RedCLSTermsAndCondAcceptPetitionResponse
 @see RedCLSTermsAndConditionsManager
 */


public class RedCLSTermsAndCondQueryVersionResponse implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;


    private int respCode;
    private String respDesc;
    /**
     * Null whenever the two-argument constructor was used; callers of getListadoHistorico must
     * check for null before iterating.
     */
    private List<listadoTerminos> listadoTerminos;

    public RedCLSTermsAndCondQueryVersionResponse(int respCode, String respDesc, List<listadoTerminos> listadoHistorico) {
        this.respCode = respCode;
        this.respDesc = respDesc;
        // Keeps the caller's list reference as given, so later changes to that list show through
        // this object.
        this.listadoTerminos = listadoHistorico;
    }




    public RedCLSTermsAndCondQueryVersionResponse(int respCode, String respDesc) {
        this(respCode, respDesc, null);
    }


    /**
     * Has no setters, so its fields are filled only by reflection-based deserialization such as
     * the Gson call in the manager.
     */
    public class listadoTerminos implements Serializable {

        private String nombreUsuario;
        private String fuc;
        private String versionTYC;
        private String urlTYC;
        private String fechaAceptacion;

        public String getNombreUsuario() {
            return nombreUsuario;
        }

        public String getFuc() {
            return fuc;
        }

        public String getVersionTYC() {
            return versionTYC;
        }

        public String getUrlTYC() {
            return urlTYC;
        }

        public String getFechaAceptacion() {
            return fechaAceptacion;
        }

        @Override
        public String toString() {
            return "ListadoHistorico{" +
                    "nombreUsuario='" + nombreUsuario + '\'' +
                    ", fuc='" + fuc + '\'' +
                    ", versionTYC='" + versionTYC + '\'' +
                    ", urlTYC='" + urlTYC + '\'' +
                    ", fechaAceptacion='" + fechaAceptacion + '\'' +
                    '}';
        }
    }


    public int getCode() {
        return respCode;
    }

    public String getDescription() {
        return respDesc;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<listadoTerminos> getListadoHistorico() {
        return listadoTerminos;
    }

    @Override
    public String toString() {
        String elemListado = "";
        // A null list returns only the marker text, dropping code and description; an empty list
        // still prints the full form with an empty listing.
        if (listadoTerminos != null) {
            for (listadoTerminos elem : listadoTerminos) {
                // Each entry ends with a newline, so two entries give two lines inside the braces.
                elemListado += elem.toString() + "\n";
            }
        } else {
            return "listado no parseado";
        }
        return "RedCLSTermsAndCondQueryVersionResponse{" +
                "respCode=" + respCode +
                ", respDesc='" + respDesc + '\'' +
                ", listadoHistorico=" + elemListado +
                '}';
    }
}
