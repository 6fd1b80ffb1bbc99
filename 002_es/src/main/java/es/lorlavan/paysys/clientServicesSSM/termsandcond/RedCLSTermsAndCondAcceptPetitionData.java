package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Conjunto de datos utilizados para la petición de aceptación de los terminos y condiciones.<br/>
 * Datos que se deben pasar: <br/>
 * <ul>
 * <li>nombreUsuario: nombre de usuario válido y obtenido mediante el login realizado.<br/>
 * <li>versionTyC: versión de los términos y condiciones que se están aceptando.<br/>
 * <li>timestamp: marca de tiempo de la petición.<br/></li>
 * </ul>
 *
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataRequest
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse
 @see RedCLSTermsAndCondAcceptPetitionResponse
 @see RedCLSTermsAndCondQueryVersionData
 @see RedCLSTermsAndConditionsManager
 */

public class RedCLSTermsAndCondAcceptPetitionData implements Serializable {
    /**
     * This serialVersionUID is the same value used by the other request and response classes in
     * this package.
     */
    private static final long serialVersionUID = 8730856959016539376L;

    private String nombreUsuario;
    private String versionTYC;
    private List<String> listaFuc;
    /**
     * Package-private and not final, so the delayed task posted in the constructor can overwrite
     * it after the object is built.
     */
    String timestamp;


    /**
     * The timestamp is set twice. It holds epoch milliseconds at first, then a formatted date from
     * RedCLSTimeUtil once the delayed task runs.
     */
    public RedCLSTermsAndCondAcceptPetitionData(String nombreUsuario, String versionTYC) {
        this.nombreUsuario = nombreUsuario;
        this.versionTYC = versionTYC;

        final RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(0);
        // The no-argument Handler binds to the calling thread's Looper, so this constructor must
        // run on a thread that has one. The task only runs when that Looper gets to it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // la fecha se sustituye por la obtenida de RedCLSTimeUtil
                timestamp = timeUtil.getFormattedDate();
            }
        }, 1000);
        // mientras no se ejecuta la tarea retrasada se usan los milisegundos del sistema
        if (null == timestamp) {
            timestamp = System.currentTimeMillis() + "";
        }
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect this request. A null
     * list throws here. With the two-argument constructor listaFuc stays null.
     */
    public RedCLSTermsAndCondAcceptPetitionData(List<String> listaFuc, String nombreUsuario, String versionTYC) {
        this(nombreUsuario, versionTYC);
        this.listaFuc = new ArrayList<String>();
        this.listaFuc.addAll(listaFuc);
    }

    public List<String> getFucList() {
        return listaFuc;
    }

    public String getUsername() {
        return nombreUsuario;
    }

    public String getTermsVersion() {
        return versionTYC;
    }

    /**
     * Field names become the JSON keys of the message, so renaming a field changes the wire
     * format. The timestamp format depends on whether the delayed task has already run when this
     * is called.
     */
    public String getPetition(Context context, RedCLSLoginDataResponse loginData) {
        // JSON con los parametros que componen el mensaje
        Gson gson = new Gson();
        String paramsJSON = gson.toJson(this);

        // parametros extra necesarios para calcular la firma
        String signature = "";

        try {
            LTPreferences.getInstance(context);
            // The signature covers the exact JSON string that is sent plus the login extra params.
            // The message is therefore carried as text inside PetitionData, not re-serialized, so
            // the server can hash the same bytes.
            signature = CifradoUtil.sha256(paramsJSON +
                    loginData.getSignatureExtraParams());
        }
        catch (Exception e) {
            // si no se puede calcular la firma se envía vacía
        }
        // On any exception the request still goes out with an empty signature.
        PetitionData petitionData = new PetitionData();
        petitionData.setMensaje(paramsJSON);
        petitionData.setFirma(signature);
        return gson.toJson(petitionData);
    }
}
