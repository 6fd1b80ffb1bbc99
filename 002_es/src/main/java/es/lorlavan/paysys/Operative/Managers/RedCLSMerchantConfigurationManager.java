/*
 * Runs a merchant's device-enrollment flow on Android (automatic login, access request, device
 * activation and login without credentials) and keeps its progress in a shared LTPreferences
 * store. It also moves per-user and "libprefs" entries out of plain preference files, deletes
 * those files, and fetches entity and terminal profile settings over HTTP. All members are static,
 * so the latest caller's context and one lazily created LTPreferences handle are shared by every
 * call. autoLogin saves the state, access-request data and request code before calling
 * setActivationCode, which proceeds only when that state reads back as SOLICITUD_ENVIADA. Plain
 * login, password change, terminal addition and disabling are passed to RedCLSEnrollmentLibrary.
 */
package es.lorlavan.paysys.Operative.Managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.DTO.RedCLSChangePassData;
import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSCifradoUtil;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.ListenerLoginTrans;
import es.lorlavan.paysys.clientServicesSSM.LoginTransState;
import es.lorlavan.paysys.clientServicesSSM.LoginTransTasks;
import es.lorlavan.paysys.clientServicesSSM.RedCLSChangePassSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;
import es.lorlavan.paysys.clientServicesSSM.RedCLSEnrollmentLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginSsmResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginTransAutoLoginData;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.LTPreferences;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransAutologinResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransDeviceActivationData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransLoginResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransPetNuevoTerminal;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.RedCLSLoginTransSolicitudAccesoResponse;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCConection;
import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;
import es.lorlavan.paysys.logger.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance members, so every caller shares the same context, activation code and
 * LTPreferences handle below.
 */
public class RedCLSMerchantConfigurationManager {

	protected static final String TAG = "RedCLSMerchantConfigurationManager";
    /**
     * Set, trimmed, by setActivationCode only while the state is SOLICITUD_ENVIADA; it keeps the
     * last such value until the process ends.
     */
    public static String activationCode;
    /**
     * Overwritten by most entry points with the caller's context; removeUserPrefs and the failure
     * listeners read whichever context was stored last, so removeUserPrefs needs some earlier call
     * to have set it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Created once by ensureLtPreferences from the first context passed in; later contexts do not
     * replace it.
     */
    private static LTPreferences ltPreferences;


    /**
     * Deletes the user's preference file and the shared "libprefs" file straight from the app's
     * shared_prefs directory, without going through SharedPreferences. A null userName deletes
     * only libprefs.
     */
    public static void removeUserPrefs(String userName) {
        try {
            File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            if(prefsDir.exists() && prefsDir.isDirectory()){
                if(userName!=null)
                {
                    // Uses the same hashed name as getPrefNameFromUserName. If hashing throws,
                    // control jumps to the catch, so neither the user file nor libprefs is
                    // deleted.
                    String userPrefsName= RedCLSCifradoUtil.SHA(userName) ;

                    // The plain and the encrypted user preferences share this one XML file, since
                    // both are opened under the same name in secureUpdateUserPrefs, so this delete
                    // removes both.
                    File userPrefsFile=new File(prefsDir.getPath()+"/"+userPrefsName+".xml");
                    Logger.writeToFile("deleted userPrefsFile (" + userPrefsFile.getName() + "): " + userPrefsFile.delete());
                }

                // Runs whether or not a user name was given, but only when the shared_prefs
                // directory exists.
                File libprefsFile=new File(prefsDir.getPath()+"/libprefs.xml");
                Logger.writeToFile("deleted libprefs: " + libprefsFile.delete());
            }else{
                Logger.writeToFile("no hay preferencias que borrar");

            }
        } catch (RedCLSCifradoException e) {
            Log.e(TAG, "Error: Imposible to get preferences name by user.");
        }
    }

    /**
     * Opens an EncryptedSharedPreferences store whose file name is the given userName argument.
     * Any failure, for example a keystore error, returns null instead of throwing, so callers must
     * check for null.
     */
    public static SharedPreferences getEncryptedSharedPrefs(Context context, String userName) {
        SharedPreferences sharedPreferencesLibprefs;
        try{

            // Creates or reuses the Android Keystore key under the library's default alias with
            // AES-256-GCM. All stores opened here share this one key.
            MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            // Keys are encrypted deterministically (AES-256-SIV) so lookups still work, and values
            // with AES-256-GCM. The backing file is the ordinary shared-preferences file of that
            // name.
            sharedPreferencesLibprefs = EncryptedSharedPreferences.create(
                    context,
                    userName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            return sharedPreferencesLibprefs;

        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Moves known entries from plain storage into encrypted storage. Six user keys move into the
     * encrypted view of the user's own file, and libprefs keys move into LTPreferences. It also
     * sets the static context and LTPreferences handle. Any exception stops the migration at that
     * point, and only a log line records it.
     */
    public static void secureUpdateUserPrefs(Context context, String userName) {
        RedCLSMerchantConfigurationManager.context=context;
        ensureLtPreferences(context);
        /**
         * Migrate user data
         */
        try {
            // Plain and encrypted handles below use this same name, so both address one file: the
            // encrypted wrapper writes encrypted entries beside the plain ones.
            String SharedPreferencesName= RedCLSMerchantConfigurationManager.getPrefNameFromUserName(userName) ;
            SharedPreferences defaultUserSharedPreferences = context.getSharedPreferences(SharedPreferencesName,Context.MODE_PRIVATE);
            SharedPreferences sharedPreferencesUser = getEncryptedSharedPrefs(context, SharedPreferencesName);
            // If the encrypted file cannot be opened, the user keys are left in the plain file
            // and nothing is moved or removed.
            if (sharedPreferencesUser == null) {
                sharedPreferencesUser = defaultUserSharedPreferences;
            }
            // getAll on the plain handle also returns the already encrypted entries, but their
            // keys are ciphertext, so they never match the short names checked below.
            Map<String, ?> allDataUser = sharedPreferencesUser == defaultUserSharedPreferences ? new HashMap<String, Object>() : defaultUserSharedPreferences.getAll();

            SharedPreferences.Editor mEditorUser = defaultUserSharedPreferences.edit();
            for (Map.Entry<String, ?> entry : allDataUser.entrySet()) {
                // Matching ignores case, but the value is always written back under the lower-case
                // key and as a string, whatever its original type. For example, a plain "U" entry
                // becomes encrypted "u".
                if (entry.getKey().equalsIgnoreCase("u")) {
                    sharedPreferencesUser.edit().putString("u", entry.getValue().toString()).apply();
                    // The plain entry is removed only after its encrypted copy is written, so a
                    // failure in between leaves the value in the plain file rather than losing it.
                    mEditorUser.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ui")) {
                    sharedPreferencesUser.edit().putString("ui", entry.getValue().toString()).apply();
                    mEditorUser.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ti")) {
                    sharedPreferencesUser.edit().putString("ti", entry.getValue().toString()).apply();
                    mEditorUser.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ai")) {
                    sharedPreferencesUser.edit().putString("ai", entry.getValue().toString()).apply();
                    mEditorUser.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ca")) {
                    sharedPreferencesUser.edit().putString("ca", entry.getValue().toString()).apply();
                    mEditorUser.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("dc")) {
                    sharedPreferencesUser.edit().putString("dc", entry.getValue().toString()).apply();
                    mEditorUser.remove(entry.getKey()).apply();
                }
            }

            /**
             * Migrate lt preferences
             */
            SharedPreferences defaultSharedPreferencesLt = context.getSharedPreferences("libprefs",Context.MODE_PRIVATE);

            // libprefs is read as a plain file. Each recognised key is passed to the matching
            // LTPreferences setter.
            Map<String, ?> allDataLt = defaultSharedPreferencesLt.getAll();
            SharedPreferences.Editor  mEditorLt = defaultSharedPreferencesLt.edit();

            for (Map.Entry<String, ?> entry : allDataLt.entrySet()) {
                // "cc" and "cf" are copied but, unlike the other keys, are not removed from
                // libprefs, so they stay in the plain file after migration.
                if (entry.getKey().equalsIgnoreCase("cc")) {
                    ltPreferences.saveCipher(entry.getValue().toString());
                }
                if (entry.getKey().equalsIgnoreCase("cf")) {
                    ltPreferences.savesign(entry.getValue().toString());
                }
                if (entry.getKey().equalsIgnoreCase("idt")) {
                    // A value that does not parse as a number throws NumberFormatException, which
                    // ends the loop via the outer catch. Entries handled before it stay migrated
                    // and later ones stay in libprefs.
                    ltPreferences.saveIdTerm(Long.parseLong(entry.getValue().toString()));
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("st")) {
                    ltPreferences.saveLTState(Integer.parseInt(entry.getValue().toString()));
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("cs")) {
                    ltPreferences.saveCS(entry.getValue().toString());
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("sh")) {
                    ltPreferences.saveSessionHeader(entry.getValue().toString());
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ss")) {
                    ltPreferences.saveSession(entry.getValue().toString());
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("ltr")) {
                    ltPreferences.saveLTResponse(entry.getValue().toString());
                    mEditorLt.remove(entry.getKey()).apply();
                }
                if (entry.getKey().equalsIgnoreCase("sad")) {
                    ltPreferences.saveSAData(entry.getValue().toString());
                    mEditorLt.remove(entry.getKey()).apply();
                }
                // This "dc" lives in libprefs and is stored as an int control digit. It is
                // separate from the user file's "dc", which is copied as a string.
                if (entry.getKey().equalsIgnoreCase("dc")) {
                    ltPreferences.saveControlDigit(Integer.parseInt(entry.getValue().toString()));
                    mEditorLt.remove(entry.getKey()).apply();
                }
            }

        } catch (Exception e) {
            Logger.writeToFile("No se han podido actualizar las preferencias de manera segura");
        }

    }

    /**
     * Lazily creates the shared LTPreferences handle. Every method that reads or writes login
     * state calls this first, because the field starts as null.
     */
    static void ensureLtPreferences(Context context){
        if(ltPreferences==null) {
            ltPreferences = LTPreferences.getInstance(context);
        }

    }

    /**
     * Returns the code stored by setActivationCode, or null if it has not run with the
     * SOLICITUD_ENVIADA state.
     */
    public static String getActivationCode() {
        return activationCode;
    }


    /**
     * Both login variants and changePass only forward to RedCLSEnrollmentLibrary and do not touch
     * the static context or LTPreferences.
     */
    public static RedCLSLoginSsmResponse login(RedCLSLoginData redCLSLoginData) {
	    return RedCLSEnrollmentLibrary.loginWithSSM(redCLSLoginData);
    }

    public static RedCLSLoginSsmResponse loginDemo() {
        return RedCLSEnrollmentLibrary.loginWithSSMDemo();
    }



    public static RedCLSChangePassSsmResponse changePass(RedCLSChangePassData redCLSChangePassData) {
	    return RedCLSEnrollmentLibrary.changePassWithSSM(redCLSChangePassData);
    }

    /**
     * Sends the auto-login request and, on server code 0, records the access request and goes
     * straight on to device activation through setActivationCode. Every failure comes back as a
     * response built from a RedCLSProcesoErroneoException with a numeric code instead of being
     * thrown.
     */
    public static RedCLSLoginTransLoginResponse autoLogin(Context actualContext, RedCLSLoginTransAutoLoginData data) {
        context=actualContext;
        ensureLtPreferences(context);

        RedCLSLoginTransAutologinResponse autLoginResponse;
        HttpsURLConnection request = null;

        String peticion = data.getPetition();


        try {
            // POSTs the petition as "datoEntrada" to the login-trans service path "/autoLogin",
            // reusing the session of the earlier login response.
            request = RedCLSHttpPetition.sendHttps(actualContext,RedCLSClientServicesSSMUtils.dameURLSSMLoginTrans(), "/autoLogin",
                    "datoEntrada", peticion, data.loginResponse.getSession());
        } catch (RedCLSServerInaccesibleException e) {
            // Unreachable server maps to code 1010 and no connectivity to 1004. Both return at
            // once without touching LTPreferences.
            Logger.writeToFile("Respuesta autoLogin errónea: 1010");
            autLoginResponse = new RedCLSLoginTransAutologinResponse();
            autLoginResponse.setCode(1010);
            autLoginResponse.setDesc("ERROR: Inaccesible server");

            RedCLSProcesoErroneoException processError = new RedCLSProcesoErroneoException("Se ha producido un error en la comunicación con el webservice", 1010);

            return new RedCLSLoginTransLoginResponse(actualContext, processError);
        } catch (RedCLSNoConnectionException e) {
            Logger.writeToFile("Respuesta autoLogin errónea: 1004");
            autLoginResponse = new RedCLSLoginTransAutologinResponse();
            autLoginResponse.setCode(1004);
            autLoginResponse.setDesc("ERROR: No Connection");

            RedCLSProcesoErroneoException processError = new RedCLSProcesoErroneoException("No se detecta conexión a internet", 1004);

            return new RedCLSLoginTransLoginResponse(actualContext, processError);
        }

        ResponseData responseData = new ResponseData();
        RedCLSLoginTransLoginResponse loginTransResponse;
        JSONObject responseJson;
        // A null connection without an exception is reported as code 41.
        if (request != null) {
            // A null parse result means the HTTP exchange failed. The status message and code that
            // the parser put into responseData become the error.
            responseJson = RedCLSJSONParser.proccessResponseFromHttpURLConnection(request, responseData);
            if (responseJson == null) {
                return new RedCLSLoginTransLoginResponse(actualContext, new RedCLSProcesoErroneoException(responseData.getStatusMsg(), responseData.getStatusCode()));
            }
            Log.d("respuesta autologin", responseJson.toString());
            Gson gson = new Gson();
            // The body is decoded twice: first as a PetitionData envelope, then its "mensaje"
            // string is itself parsed as the auto-login response.
            PetitionData respuestaXDes = gson.fromJson(responseJson.toString(), PetitionData.class);
            autLoginResponse = gson.fromJson(respuestaXDes.getMensaje(), RedCLSLoginTransAutologinResponse.class);
            // Only code 0 counts as success. Any other value returns an error carrying the
            // server's own code and description.
            if (autLoginResponse.getCode() == 0) {
                String mmsg = data.getMSG(actualContext, autLoginResponse.getDatosActivacion().getCodAct());
                // Must run before setActivationCode, which reads the state back and proceeds only
                // if it maps to SOLICITUD_ENVIADA. getCurrentLoginTransState maps only the stored
                // value 1 to that state.
                ltPreferences.saveLTState(LoginTransState.SOLICITUD_ENVIADA.ordinal());
                RedCLSLoginTransSolicitudAccesoData saData = new RedCLSLoginTransSolicitudAccesoData(actualContext);
                saData.setFuc(autLoginResponse.getDatosActivacion().getFuc());
                // The terminal arrives as a string. A non-numeric value throws
                // NumberFormatException, which autoLogin does not catch.
                saData.setTerminal(Integer.parseInt(autLoginResponse.getDatosActivacion().getTerminal()));
                saData.setTipo(autLoginResponse.getDatosActivacion().getTipo());

                RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoSSM = new RedCLSLoginTransSolicitudAccesoResponse();
                solicitudAccesoSSM.setCodSolicitud(autLoginResponse.getDatosActivacion().getIdSolicitud() + "");

                Logger.writeToFile("saveSAData autologin " + saData.toString()+" - "+gson.toJson(saData));

                // setActivationCode reads both values back: the access data as JSON to rebuild the
                // activation request, and the request code, parsed as a long, as idSolicitud.
                ltPreferences.saveSAData(gson.toJson(saData));
                ltPreferences.saveCS(solicitudAccesoSSM.getCodSolicitud());
                // Uses the message built from the returned activation code, not a code typed by
                // the user, so no manual entry step is needed.
                loginTransResponse = setActivationCode(mmsg, actualContext);

                String sesionHeader = ltPreferences.getSesionHeader();
                // A null stored session header becomes an empty string, so callers always get a
                // non-null jsession on success.
                if (sesionHeader != null) {
                    loginTransResponse.setJsession(ltPreferences.getSesionHeader());
                } else {
                    loginTransResponse.setJsession("");
                }

                Logger.writeToFile("Respuesta autoLogin: " + loginTransResponse.toString());

                return loginTransResponse;
            } else {
                Logger.writeToFile("Respuesta autoLogin errónea: " + autLoginResponse.getCode());

                RedCLSProcesoErroneoException processError = new RedCLSProcesoErroneoException(autLoginResponse.getDesc(), autLoginResponse.getCode());

                return new RedCLSLoginTransLoginResponse(actualContext, processError);
            }

        } else {
            Logger.writeToFile("Respuesta autoLogin errónea: 41");

            autLoginResponse = new RedCLSLoginTransAutologinResponse();
            autLoginResponse.setCode(41);
            autLoginResponse.setDesc("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp());

            RedCLSProcesoErroneoException processError = new RedCLSProcesoErroneoException("ERROR: HTTP Error CODE:" + responseData.getRespuestaHttp(), 41);

            return new RedCLSLoginTransLoginResponse(actualContext, processError);
        }
    }

    /**
     * Forwards the access request to RedCLSEnrollmentLibrary and then stores the request data as
     * JSON and the returned request code in LTPreferences, which setActivationCode later reads.
     * The state itself is not changed here.
     */
    public static RedCLSLoginTransSolicitudAccesoResponse solicitudAcceso(Context context1, RedCLSLoginTransSolicitudAccesoData data) {
	    context=context1;

        // The request is sent before anything is stored, so a failure while saving cannot stop the
        // request itself.
        RedCLSLoginTransSolicitudAccesoResponse solicitudAccesoSSM= RedCLSEnrollmentLibrary.solicitudAccesoSSM(context, data);
        try {

            Gson gson = new Gson();
            String saData = gson.toJson(data);
            Logger.writeToFile("saveSAData solicitudAcceso " + saData+" - "+data.toString());
            if(ltPreferences==null){
                ensureLtPreferences(context);
            }
            ltPreferences.saveSAData(saData);
            ltPreferences.saveCS(solicitudAccesoSSM.getCodSolicitud());
        } catch (Exception e) {
            // Any exception while storing is logged with its stack trace. The library's response
            // is still returned unchanged.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String exceptionAsString = sw.toString();
            Logger.writeToFile("Exception saveSAData solicitudAcceso: " + e.getLocalizedMessage()+"\n"+exceptionAsString);


        }

        return solicitudAccesoSSM;
    }

    /**
     * Sends the device-activation request built from the stored access-request data. It then
     * returns the login response saved in LTPreferences, or an access-request-not-confirmed error
     * when the state is wrong or that saved response cannot be read as JSON.
     */
    public static RedCLSLoginTransLoginResponse setActivationCode(String activationCode, Context actualContext) {
	    RedCLSMerchantConfigurationManager.context=actualContext;
        ensureLtPreferences(context);
        RedCLSProcesoErroneoException processError;
        // Read before the state check. Its value is used only inside the SOLICITUD_ENVIADA branch.
        String saData = ltPreferences.getSAData();

        Gson gson = new Gson();
        if (getCurrentLoginTransState(context) == LoginTransState.SOLICITUD_ENVIADA) {
            // activationCode must not be null here, since it is trimmed. Surrounding spaces are
            // dropped before it is stored, e.g. " 1234 " becomes "1234".
            RedCLSMerchantConfigurationManager.activationCode = activationCode.trim();
            RedCLSLoginTransSolicitudAccesoData accesoData = gson.fromJson(saData, RedCLSLoginTransSolicitudAccesoData.class);

            RedCLSLoginTransDeviceActivationData deviceActData = new RedCLSLoginTransDeviceActivationData();
            deviceActData.setFuc(accesoData.getFuc());
            deviceActData.setTerminal(accesoData.getTerminal());
            deviceActData.setTipo(accesoData.getTipo());
            deviceActData.setIdDisp(accesoData.getIdDisp());
            deviceActData.setSo(accesoData.getSO());
            deviceActData.setBundle(accesoData.getBundle());
            deviceActData.setVersionLib(accesoData.getVersionLib());
            deviceActData.setVersionApp(accesoData.getVersionApp());
            // The stored request code must be numeric text, as it is parsed as a long. The
            // timestamp is the current epoch time in milliseconds.
            deviceActData.setIdSolicitud(Long.parseLong(ltPreferences.getCS()));
            deviceActData.setTimestamp(System.currentTimeMillis());
            // The listener only logs failures. The error object it builds is not passed back, so
            // the outcome is read from LTPreferences afterwards.
            LoginTransTasks.sendDeviceActivation(actualContext, deviceActData, new ListenerLoginTrans() {
                @Override
                public void onReceiveResponse() {

                }

                @Override
                public void onFail(RedCLSProcesoErroneoException error) {
                    ensureLtPreferences(context);
                    RedCLSLoginTransLoginResponse response = new RedCLSLoginTransLoginResponse(context, error);
                    Logger.writeToFile("On fail sendDeviceActivation: " + response.getJSonFronDataError().toString());
                }
            });


            // Whatever LTPreferences holds as the login response once sendDeviceActivation returns
            // becomes the result.
            String responseStr = ltPreferences.getLtresponse();
            JSONObject jResponse;
            RedCLSLoginTransLoginResponse response;
            try {
                jResponse = new JSONObject(responseStr);
                response = new RedCLSLoginTransLoginResponse(jResponse, actualContext);

                return response;
            } catch (JSONException | NullPointerException e) {
                Logger.writeToFile("Exception creating loginTransResponse form json object");
            }
        }
        processError = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED, "No se ha realizado una solicitud de acceso o esta ha sido erronea");

        return new RedCLSLoginTransLoginResponse(actualContext, processError);
    }

    /**
     * Logs in with no user credentials. Online it returns whatever LoginTransTasks.sendSesion
     * returns. Offline it rebuilds the last login response saved in LTPreferences.
     */
    public static RedCLSLoginTransLoginResponse loginWithoutUser(Context actualContext) {
        try {
            Logger.writeToFile("Peticion loginWithoutUser. Hay conexion: " + RedCLSiTPVPCUtils.hasConnection(actualContext));
            if(ltPreferences==null){
                ensureLtPreferences(actualContext);
            }
            RedCLSLoginTransLoginResponse response;
            // Connectivity is checked again here, separately from the check in the log line above.
            if (RedCLSiTPVPCUtils.hasConnection(actualContext)) {

                return LoginTransTasks.sendSesion(actualContext, new ListenerLoginTrans() {
                    @Override
                    public void onReceiveResponse() {
                        Logger.writeToFile("loginWithoutUser realizado correctamente");
                    }

                    @Override
                    public void onFail(RedCLSProcesoErroneoException error) {
                        ensureLtPreferences(context);
                        Logger.writeToFile("Respuesta login sin credenciales errónea: " + error.getErrorCode() +" "+error.getMsgReturn());

                    }
                });
            } else {
                // No network call is made offline. The result depends entirely on an earlier
                // successful login having left a response in LTPreferences.
                String responseStr = ltPreferences.getLtresponse();
                JSONObject jResponse;
                try {
                    jResponse = new JSONObject(responseStr);
                    Logger.writeToFile("respuesta Autenticacion sin conexion: " + jResponse);
                    response = new RedCLSLoginTransLoginResponse(jResponse, actualContext);
                } catch (JSONException e) {
                    // Stored text that is not valid JSON is reported as code 1004 (no internet
                    // connection) and the stack trace is logged.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    Logger.writeToFile("Imposible autenticarse sin conexion" + sw);
                    RedCLSProcesoErroneoException processError = RedCLSErrorCodes.getExceptionFromCode(1004, "No se detecta conexión a internet");
                    response = new RedCLSLoginTransLoginResponse(actualContext, processError);
                }

            }
            return response;
        }catch (Exception e){
            // Any other exception, from either branch, is logged and reported as an access request
            // not confirmed.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String exceptionAsString = sw.toString();
            Logger.writeToFile("Exception loginWithoutUser: " + e.getLocalizedMessage()+"\n"+exceptionAsString);
            RedCLSProcesoErroneoException e1 = RedCLSErrorCodes.getExceptionFromCode(RedCLSErrorCodes.STATUS_KO_ACCESS_REQUEST_NOT_CONFIRMED, "No se ha realizado una solicitud de acceso o esta ha sido erronea");
            return new RedCLSLoginTransLoginResponse(actualContext, e1);
        }
    }

    /**
     * Stamps the request with the terminal id saved in LTPreferences before forwarding it, which
     * overwrites any id the caller set.
     */
    public static es.lorlavan.paysys.clientServicesSSM.logintransparente.data.ResponseData addTerminal(Context actualContext, RedCLSLoginTransPetNuevoTerminal data) {
        context=actualContext;
        ensureLtPreferences(context);

        data.setIdTerm(ltPreferences.getIDTerm());

        return RedCLSEnrollmentLibrary.addTerminal(actualContext, data);
    }

    public static boolean disableLoginTrans(Context actualContext) {

        return RedCLSEnrollmentLibrary.disableLoginTrans(actualContext);
    }

    /**
     * Converts the integer state in LTPreferences into the enum: 1 gives SOLICITUD_ENVIADA, 2
     * gives CODIGO_ACTIVADO, any other value gives NO_DISPONIBLE.
     */
    public static LoginTransState getCurrentLoginTransState(Context actualContext) {
        context=actualContext;
	    ensureLtPreferences(context);
        switch (ltPreferences.getLTState()) {

            case 1:
                return LoginTransState.SOLICITUD_ENVIADA;
            case 2:
                return LoginTransState.CODIGO_ACTIVADO;
            default:
                return LoginTransState.NO_DISPONIBLE;
        }
    }

    /**
     * Asks the password-recovery service to remind the user. Returns the connection's result, or
     * false when it throws RedCLSProcesoErroneoException.
     */
    public static boolean recordarPassword(Context actualContext, String user) {
        context=actualContext;
        try {
            RedCLSiTPVPCConection connection = new RedCLSiTPVPCConection(ServiceEndpoints.getRecoverPasswordUrl(), ServiceEndpoints.getNamespaceUrl().toString());
            // JSONObject.quote adds quotes and escapes the name, so a user of ab"c produces
            // {"data":{"usuario":"ab\"c"}}.
            final String peticion = "{\"data\":{\"usuario\":" + JSONObject.quote(user) + "}}";
            Log.d("peticion recordar pass", peticion);
            return connection.peticionTPVPCRecordarDatos(ServiceEndpoints.getRecoverPasswordUrl(), peticion);
        } catch (RedCLSProcesoErroneoException e) {
            Log.e("RedCLSMerchantConfigurationManager", e.getMsgReturn());
            return false;
        }

    }

    /**
     * Requests the entity profile for the terminal's merchant. A response without
     * "respuestaPerfil", or no response at all, gives the all-false profile with a zero amount. A
     * response that cannot be parsed gives the no-argument profile.
     */
    public static RedCLSPerfilResponse peticionPerfilEntidad(RedCLSTerminalData terminalData) {
        JSONObject json = new JSONObject();
        JSONObject jsonInfo = new JSONObject();
        JSONObject iJson = new JSONObject();
        try {
            // The body is
            // {"info":{"peticionPerfil":{"comercio":…,"entidad":…,"tipoEntidad":"0"}}}, with the
            // merchant code widened by formatFuc.
            iJson.put("comercio", formatFuc(terminalData.getFuc()));
            iJson.put("entidad", terminalData.getCsb());
            iJson.put("tipoEntidad", "0");

            json.put("peticionPerfil", iJson);
            jsonInfo.put("info", json);
        } catch (JSONException e) {
            Logger.writeToFile("Exception setting perfilEntidad params");
        }

        Log.d("peticion perfil", jsonInfo.toString());
        Logger.writeToFile("peticion perfil: " + jsonInfo.toString());
        JSONObject jresponse = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getEntityProfileUrl(), jsonInfo.toString());
        if (jresponse != null) {
            Log.d("respuesta perfil", jresponse.toString());
            Logger.writeToFile("respuesta perfil: " + jresponse.toString());
            try {
                // The reply must be wrapped in "info". Its absence throws JSONException and leads
                // to the no-argument profile.
                jresponse = jresponse.getJSONObject("info");

                if (jresponse.has("respuestaPerfil")) {

                    return new RedCLSPerfilResponse(jresponse.getJSONObject("respuestaPerfil"));
                } else {

                    return new RedCLSPerfilResponse(false, false, false, false, false, false, BigDecimal.ZERO, false);
                }

            } catch (JSONException e) {
                Logger.writeToFile("Exception getting response from perfilEntidad");
                return new RedCLSPerfilResponse();
            }
        } else {
            android.util.Log.w("Error consulta perfil", "No se ha recibido respuesta perfil Entidad");
            Logger.writeToFile("ERROR: No se ha recibido respuesta perfil Entidad");
            return new RedCLSPerfilResponse(false, false, false, false, false, false, BigDecimal.ZERO, false);
        }
    }

    /**
     * Requests terminal settings with a signed, flat JSON body. The reply's "perfilEntidad", plus
     * "perfilComercio" when present, builds the profile. Missing data and missing replies give the
     * all-false profile, and parse errors give the no-argument one.
     */
    public static RedCLSPerfilResponse peticionTerminalSettings(RedCLSTerminalData terminalData) {
        JSONObject jsonInfo = new JSONObject();
        // Format used, for example, for 5 March 2024 at 14:07:09: "20240305 140709". It uses the
        // device time zone with ASCII digits, and it is part of the signed string.
        String timestamp = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.US).format(new Date());
        String sing = null;
        try {
            // The signature is the SHA-256 of merchant code, terminal, timestamp and merchant key
            // joined with no separators. If hashing throws, sing stays null.
            sing = CifradoUtil.sha256(terminalData.getFuc()+terminalData.getTerminal()+timestamp+terminalData.getMerchantKey() );
        } catch (Exception e) {
            Log.e("Cannot calculate sign", "sha256 no calculated");
        }

        try {
            jsonInfo.put("comercio", terminalData.getFuc());
            jsonInfo.put("terminal", terminalData.getTerminal());
            jsonInfo.put("timestamp", timestamp);
            // With org.json a null value removes the key, so a failed signature sends the request
            // with no "firma" field at all.
            jsonInfo.put("firma", sing);

        } catch (JSONException e) {
            Logger.writeToFile("Exception setting terminalSettings params");
        }

        Log.d("peticion terminalSettings", jsonInfo.toString());
        Logger.writeToFile("peticion terminalSettings: " + jsonInfo.toString());
        JSONObject jresponse = RedCLSHttpPetition.sendJsonString(ServiceEndpoints.getTerminalSettingsUrl(), jsonInfo.toString());
        if (jresponse != null) {
            Log.d("respuesta terminalSettings", jresponse.toString());
            Logger.writeToFile("respuesta terminalSettings: " + jresponse.toString());
            try {

                // Unlike the entity-profile call, this reply is read at top level with no "info"
                // wrapper. "perfilComercio" is used only together with "perfilEntidad".
                if (jresponse.has("perfilEntidad")) {

                    if (jresponse.has("perfilComercio")) {
                        return new RedCLSPerfilResponse(jresponse.getJSONObject("perfilEntidad"), jresponse.getJSONObject("perfilComercio"));
                    } else {
                        return new RedCLSPerfilResponse(jresponse.getJSONObject("perfilEntidad"));
                    }
                } else {

                    return new RedCLSPerfilResponse(false, false, false, false, false, false, BigDecimal.ZERO, false);
                }


            } catch (JSONException e) {
                Logger.writeToFile("Exception getting response from terminalSettings");
                return new RedCLSPerfilResponse();
            }


        } else {
            android.util.Log.w("Error terminalSettings", "No se ha recibido respuesta terminalSettings");
            Logger.writeToFile("ERROR: No se ha recibido respuesta terminalSettings");
            return new RedCLSPerfilResponse(false, false, false, false, false, false, BigDecimal.ZERO, false);
        }

    }

    /**
     * Widens a short merchant code by inserting "00" in front and "0000" after its third
     * character. Non-empty codes shorter than 15 characters need at least three characters, or
     * substring throws.
     */
    private static String formatFuc(String fuc) {
        if (!fuc.isEmpty() && fuc.length() < 15) {

            // For example, "123456789" becomes "00" + "123" + "0000" + "456789" =
            // "001230000456789", 15 characters. Empty strings and codes of 15 or more characters
            // are returned unchanged.
            return "00" + fuc.substring(0, 3) + "0000" + fuc.substring(3);

        } else {
            return fuc;
        }
    }

    /**
     * Derives the preference file name by hashing the user name. If hashing fails it falls back to
     * the raw name, while removeUserPrefs deletes nothing in that case.
     */
    public static String getPrefNameFromUserName(String iUserName) {
        try {
            return RedCLSCifradoUtil.SHA(iUserName);
        } catch (RedCLSCifradoException e) {
            Log.e("RedCLSMerchantConfigurationManager", "Error: Imposible to get preferences name by user.");
            return iUserName;
        }
    }

}
