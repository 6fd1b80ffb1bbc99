package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.os.Handler;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Utils.RedCLSTimeUtil;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.io.Serializable;

/**
 * Conjunto de datos usados para una petición de consultar la última versión de los Términos y condiciones por parte del usuario<br/>
 * Los campos que se deben inroducir son:<br/>
 * <ul>
 * <li>nombreUsuario: nombre de usuario válido y obtenido mediante el login realizado<br/>
 * <li>timestamp: marca de tiempo de la petición.<br/></li>
 * </ul>
 *
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataRequest
 @see es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse
 @see RedCLSTermsAndCondQueryVersionResponse
 @see RedCLSTermsAndCondAcceptPetitionData
 @see RedCLSTermsAndCondAcceptPetitionResponse
 @see RedCLSTermsAndConditionsManager
 */

public class RedCLSTermsAndCondQueryVersionData implements Serializable {

    /**
     * Same serialVersionUID as the other classes in this package.
     */
    private static final long serialVersionUID = 8730856959016539376L;

    private String nombreUsuario;
    /**
     * Package-private so the delayed task can replace the initial millisecond value with the
     * formatted date.
     */
    String timestamp;

    /**
     * Same timestamp scheme as the accept request. It starts as epoch milliseconds and becomes a
     * formatted date about one second later, if the creating thread's Looper runs the task.
     */
    public RedCLSTermsAndCondQueryVersionData(String nombreUsuario) {
        this.nombreUsuario = nombreUsuario;
        final RedCLSTimeUtil timeUtil = new RedCLSTimeUtil(0);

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

    public String getUsername() {
        return nombreUsuario;
    }

    /**
     * Unlike the accept request, this takes no Context. Preferences are initialised from the
     * static context in RedCLSMerchantConfigurationManager.
     */
    public String getPetition(RedCLSLoginDataResponse loginData) {

        // se inicializan las preferencias
        LTPreferences.getInstance(RedCLSMerchantConfigurationManager.context);


        // JSON con los parametros que componen el mensaje
        Gson gson = new Gson();
        String paramsJSON = gson.toJson(this);

        // parametros extra necesarios para calcular la firma
        String signature = "";


        // si no se puede calcular la firma se envía vacía
        try {
            // The hash input is the exact JSON sent as the message followed by the login extra
            // params. On failure the signature stays empty.
            signature = CifradoUtil.sha256(paramsJSON + loginData.getSignatureExtraParams());
        } catch (Exception e) {
            e.printStackTrace();
        }

        PetitionData petitionData = new PetitionData();
        petitionData.setMensaje(paramsJSON);
        petitionData.setFirma(signature);

        return gson.toJson(petitionData);
    }
}
