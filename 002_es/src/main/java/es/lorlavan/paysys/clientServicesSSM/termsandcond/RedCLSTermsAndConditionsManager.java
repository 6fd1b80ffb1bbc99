package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Administrador de los terminos y condiciones de la licencia.<br/>
 * Métodos estáticos que permiten operar con el servicio de Términos y condiciones.
 *
 @see RedCLSTermsAndCondQueryVersionData
 @see RedCLSTermsAndCondQueryVersionResponse
 @see RedCLSTermsAndCondAcceptPetitionData
 @see RedCLSTermsAndCondAcceptPetitionResponse
 */
public class RedCLSTermsAndConditionsManager {

    private final static String URL_WS_TERMS_AND_COND_REAL = "https://prod.payments.example/WebService/TYCController";
    private final static String URL_WS_TERMS_AND_COND_INTEGRACION = "https://int.payments.example:45443/WebService/TYCController";
    private final static String URL_WS_TERMS_AND_COND_DESARROLLO = "https://dev.payments.example:45443/WebService/TYCController";
    /**
     * Overwritten on every call to aceptTerms or queryTermsVersions with the latest caller's
     * application context.
     */
    private static Context context;

    /**
     * Contiene la petición de aceptación de nuevos Temrinos y condiciones por parte del usuario.
     * Devuelve al finalizar la ejecución:
     * <ul>
     * <li>Nulo si la respuesta HTTP no es correcta</li>
     * <li>Una respuesta de error si el servidor no es accesible o no hay conexión</li>
     * <li>Si la conexión es correcta la respuesta con su código y descripción</li>
     * </ul>
     *
     * @param pContext           Se necesita el contexto para poder usar la información necesaria.
     * @param dataAceptTermnds   {@link RedCLSTermsAndCondAcceptPetitionData}
     * @param lastLoginDataResp2 Datos recibidos en el último login
     * @see RedCLSLoginDataResponse
     * @see RedCLSLoginDataResponse#getSignatureExtraParams()
     * @see ResponseData
     * @see RedCLSHttpPetition
     */
    public static RedCLSTermsAndCondAcceptPetitionResponse aceptTerms(Context pContext, RedCLSTermsAndCondAcceptPetitionData dataAceptTermnds, RedCLSLoginDataResponse lastLoginDataResp2) {
        // Returns null when the HTTP status is not 200. Callers must handle null separately from
        // the 1010 and 1004 error responses.
        context = pContext.getApplicationContext();
        RedCLSTermsAndCondAcceptPetitionResponse resp = null;
        String sTermsConds_WS_PetitionURL = "/aceptaTerminos";


        String petition = dataAceptTermnds.getPetition(context, lastLoginDataResp2);

        Log.d("peticion terms & cond", petition);
        HttpsURLConnection httpsURLConnection = null;
        try {


            // The signed JSON goes in the "datoEntrada" parameter of the request sent to the base
            // URL chosen by environment plus "/aceptaTerminos".
            httpsURLConnection = RedCLSHttpPetition.sendHttps(context, dameURLTermAndConds(), sTermsConds_WS_PetitionURL, "datoEntrada", petition, null);


        } catch (RedCLSServerInaccesibleException e) {

            resp = new RedCLSTermsAndCondAcceptPetitionResponse(1010, "ERROR: Inaccesible server");
            android.util.Log.e("Error", "servidor innaccesible");
            return resp;

        } catch (RedCLSNoConnectionException e) {

            resp = new RedCLSTermsAndCondAcceptPetitionResponse(1004, "ERROR: No Connection");
            android.util.Log.e("Error", "no conncection");
            return resp;

        }

        ResponseData respData = new ResponseData();

        JSONObject jsonObject = RedCLSJSONParser.proccessResponseFromHttpURLConnection(httpsURLConnection, respData);
        if (respData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {


            Log.d("respuesta aceptacion terms", jsonObject.toString() + "");

            // proceso la respuesta
            Gson gson = new Gson();

            // The reply is wrapped like the request. The payload is the JSON string in the message
            // field, which is parsed a second time into the response type.
            PetitionData petitionData = gson.fromJson(jsonObject.toString(), PetitionData.class);
            resp = gson.fromJson(petitionData.getMensaje(), RedCLSTermsAndCondAcceptPetitionResponse.class);

        }


        return resp;
    }


    /**
     * Se solicita la versión de los últimos terminos y condiciones al Servicor Web.<br/>
     * Devuelve al finalizar la ejecución:
     * <ul>
     * <li>Nulo si la respuesta HTTP no es correcta</li>
     * <li>Una respuesta de error si el servidor no es accesible o no hay conexión</li>
     * <li>Los listados generados en el objeto {@link RedCLSTermsAndCondQueryVersionResponse}.</li>
     * </ul>
     *
     * @param pContext         Se necesita el contexto para poder usar la información necesaria.
     * @param dataTermnds      Datos de los terminos y condiciones.
     * @param lastLoginDataRsp Datos recibidos en el último login
     * @see RedCLSLoginDataResponse
     * @see RedCLSLoginDataResponse#getSignatureExtraParams()
     * @see ResponseData
     * @see RedCLSHttpPetition
     */
    public static RedCLSTermsAndCondQueryVersionResponse queryTermsVersions(Context pContext, RedCLSTermsAndCondQueryVersionData dataTermnds, RedCLSLoginDataResponse lastLoginDataRsp) {
        // Same contract as aceptTerms: null on a non-200 status, 1010 when the server cannot be
        // reached, 1004 with no connection.
        context = pContext.getApplicationContext();
        RedCLSTermsAndCondQueryVersionResponse resp = null;

        String sTermsConds_WS_PetitionURL = "/consultaTerminos";

        String petition = dataTermnds.getPetition(lastLoginDataRsp);

        Log.d("peticion t&C query", petition);
        HttpsURLConnection httpsURLConnection = null;
        try {


            httpsURLConnection = RedCLSHttpPetition.sendHttps(context, dameURLTermAndConds(), sTermsConds_WS_PetitionURL, "datoEntrada", petition, null);


        } catch (RedCLSServerInaccesibleException e) {

            return new RedCLSTermsAndCondQueryVersionResponse(1010, "ERROR: Inaccesible server");

        } catch (RedCLSNoConnectionException e) {

            return new RedCLSTermsAndCondQueryVersionResponse(1004, "ERROR: No Connection");

        }

        ResponseData respData = new ResponseData();

        JSONObject jsonObject = RedCLSJSONParser.proccessResponseFromHttpURLConnection(httpsURLConnection, respData);


        // Here the reply is logged before the HTTP status is checked, unlike aceptTerms.
        Log.d("respuesta consulta TYC", jsonObject.toString() + "");

        if (respData.getRespuestaHttp() == HttpURLConnection.HTTP_OK) {


            // proceso la respuesta
            Gson gson = new Gson();

            PetitionData petitionData = gson.fromJson(jsonObject.toString(), PetitionData.class);
            // The message field holds a JSON string, which is parsed into the code, description
            // and list of terms records.
            resp = gson.fromJson(petitionData.getMensaje(), RedCLSTermsAndCondQueryVersionResponse.class);

        }

        return resp;
    }

    /**
     * Collects the FUC of every merchant with isAcceptTYC() false. A null input gives an empty
     * list, never null, and duplicates are kept.
     */
    public static List<String> dameListaComerciosSinAceptar(List<RedCLSMerchantData> pListMerches)
    {
        List<String> lFuc = new ArrayList<String>();
        if (pListMerches != null)
        {
            for (RedCLSMerchantData merchantData : pListMerches)
            {
                if (merchantData.isAcceptTYC() == false)
                {
                    lFuc.add(merchantData.getFuc());
                }
            }
        }
        return lFuc;
    }

    /**
     * Environment mapping: 0 goes to development, 1 and 3 go to integration, and any other value,
     * including negative ones, goes to production.
     */
    private static String dameURLTermAndConds() {
        String sURLAtacar = "";
        if ((RedCLSConfigurationLibrary.getiEntorno() == 0)) {
            sURLAtacar = URL_WS_TERMS_AND_COND_DESARROLLO;
        } else {
            if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                sURLAtacar = URL_WS_TERMS_AND_COND_INTEGRACION;
            } else {
                // el entorno 3 también se envía contra integracion
                if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                    sURLAtacar = URL_WS_TERMS_AND_COND_INTEGRACION;
                } else {
                    sURLAtacar = URL_WS_TERMS_AND_COND_REAL;
                }
            }
        }
        return sURLAtacar;
    }
}
