/*
 * Keeps this package's session, terminal and offline values in one preferences store. The store is
 * encrypted with an AES-256 master key when EncryptedSharedPreferences can be built, and is a
 * plain private file otherwise. The single instance, created on the first getInstance call, also
 * owns a KeyStorageHelper. getIDTerm, getSign and getCipher first ask that helper for a value held
 * in the RSA keystore store; any value found is copied here and returned, and later calls find it
 * here. Most other members are get/save pairs over one short key each. The offline doubles and
 * longs are stored as text and parsed back on read.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SharedPreferences para guardar los valores propios del login transparente.
 */
public class LTPreferences {

    /**
     * Short preference keys. CIPHER, SIGN and IDTERM are also the data types passed to
     * KeyStorageHelper, whose getData removes those entries after reading them.
     */
    public final static String CIPHER = "cc";
    public final static String SIGN = "cf";
    public final static String IDTERM = "idt";
    public final static String ESTADO = "st";
    public final static String CODSOLICITUD = "cs";
    public final static String SESSIONHEADER = "sh";
    public final static String SESSION = "ss";
    public final static String LTRESPONSE = "ltr";
    public final static String SOLICITUDACCESODATA = "sad";
    public final static String CONTROL_DIGIT = "dc";
    private final static String OFFLINE_ENABLED = "oe";
    private final static String OFFLINE_NUMAUTO = "ona";
    private final static String OFFLINE_ORDER = "oo";
    private final static String OFFLINE_IDRTS = "orts";
    private final static String OFFLINE_3000 = "o3";
    private final static String OFFLINE_IMPORTE = "oi";
    private final static String OFFLINE_TOTAL_IMPORTE = "oti";
    private final static String OFFLINE_TOTAL_IMPORTE_ACUMULADO = "otia";
    private final static String OFFLINE_NUMOPS = "ono";
    private final static String OFFLINE_TOTAL_NUMOPS = "otno";
    private final static String CAN_INIT_OFFLINE = "cio";
    private final static String OFFLINE_AID_LIST = "aidl";
    private final static String OFFLINE_PAISES_LIST = "pl";
    private final static String OFFLINE_IDRTS_COUNTER = "oic";
    private final static String OFFLINE_CIERS_IDRTS = "oci";
    private final static String OFFLINE_NOTIFICATION_TYPE = "ont";
    /**
     * Values written under OFFLINE_NOTIFICATION_TYPE by saveOnt and returned by getOnt.
     */
    public final static int OFFLINE_NOTIFICATION_TYPE_FICH = 0;
    public final static int OFFLINE_NOTIFICATION_TYPE_OP = 1;

    public final static String USER = "u";
    public final static String USER_NAME = "un";
    public final static String USER_ID = "ui";
    public final static String TERMINAL_ID = "ti";
    public final static String APPLICATION_ID = "ai";
    public final static String ACTIVATION_CODE = "ca";
    /**
     * Created lazily by getInstance and never reset.
     */
    private static LTPreferences instance = null;
    /**
     * Either the encrypted store or, after a failure building it, a plain SharedPreferences; every
     * accessor uses the same API on both.
     */
    private SharedPreferences encryptedPreferences;

    public static final String PREFERENCES_FILE = "libprefs";

    private final KeyStorageHelper keyStorage;


    private LTPreferences(Context context) {
        // Built first, so the keystore pair is created or checked before any value is read from
        // the keystore store.
        keyStorage = new KeyStorageHelper(context);

        try {
            MasterKey mainKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            encryptedPreferences = EncryptedSharedPreferences.create(
                    context,
                    PREFERENCES_FILE,
                    mainKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        }catch (GeneralSecurityException | IOException e) {
            // A GeneralSecurityException or IOException from the master key or the encrypted file
            // switches to plain private storage under the same file name.
            encryptedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        }
    }

    /**
     * Only the context passed on the first call is used to build the instance; contexts passed on
     * later calls are ignored.
     */
    public static LTPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new LTPreferences(context);

        }
        return instance;
    }

    public void saveStringItemToPrefs(String id, String value) {
        encryptedPreferences.edit().putString(id, value).apply();
    }

    public void saveLongItemToPrefs(String id, long value) {
        encryptedPreferences.edit().putLong(id, value).apply();
    }

    public String getStringValueFromPrefs(String id) {
        return encryptedPreferences.getString(id, null);
    }

    /**
     * defValue is an int widened to long, so a caller's default is limited to the int range.
     */
    public long getLongValueFromPrefs(String id, int defValue){
        return encryptedPreferences.getLong(id, defValue);
    }

    public String getActivationCode() {

        return encryptedPreferences.getString(ACTIVATION_CODE, null);
    }

    public void saveIdTerm(long idTerm) {
        encryptedPreferences.edit().putLong(IDTERM, idTerm).apply();
    }

    /**
     * A legacy keystore value is copied into this store on the first read, and the key storage
     * then drops it. Returns -1 when the id is absent. parseLong throws if the stored text is not
     * a number.
     */
    public long getIDTerm() {
        // hasKey is checked first, so getData, which removes the entry and can delete the key pair
        // on error, runs only when an entry exists. For example, a keystore entry "1234" is parsed
        // to 1234, saved here, and then found here on the next call.
        byte[] idTermData = keyStorage.hasKey(IDTERM) ? keyStorage.getData(IDTERM) : null;
        if (idTermData != null) {
            // If getData returns null, the value saved here is used instead.
            long idTerm = Long.parseLong(new String(idTermData));
            saveIdTerm(idTerm);
            return idTerm;
        }
        // A stored -1 cannot be told apart from an absent value; both return -1.
        if (encryptedPreferences.getLong(IDTERM, -1) != -1) {
            return encryptedPreferences.getLong(IDTERM, -1);
        }
        return -1;
    }

    public void savesign(String sign) {
        encryptedPreferences.edit().putString(SIGN, sign).apply();
    }

    public String getSign() {
        // Same flow as getIDTerm. The bytes are decoded with the platform default charset, saved
        // here, and removed from the keystore store by getData.
        byte[] signData = keyStorage.hasKey(SIGN) ? keyStorage.getData(SIGN) : null;
        if (signData != null) {
            String sign = new String(signData);
            savesign(sign);
            return sign;
        }
        if (encryptedPreferences.getString(SIGN, null) != null) {
            return encryptedPreferences.getString(SIGN, null);
        }
        return null;
    }

    public void saveCipher(String cipher) {
        encryptedPreferences.edit().putString(CIPHER, cipher).apply();
    }

    public String getCipher() {
        // Same flow as getSign, for the cipher value.
        byte[] cipherData = keyStorage.hasKey(CIPHER) ? keyStorage.getData(CIPHER) : null;
        if (cipherData != null) {
            String cipher = new String(cipherData);
            saveCipher(cipher);
            return cipher;
        }
        if (encryptedPreferences.getString(CIPHER, null) != null) {
            return encryptedPreferences.getString(CIPHER, null);
        }
        return null;
    }

    public void saveLTState(int state) {
        encryptedPreferences.edit().putInt(ESTADO, state).apply();
    }

    public int getLTState() {
        // -1 means no state has been saved.
        return encryptedPreferences.getInt(ESTADO, -1);
    }

    public void saveCS(String solicitudCod) {
        encryptedPreferences.edit().putString(CODSOLICITUD, solicitudCod).apply();
    }

    public String getCS() {
        return encryptedPreferences.getString(CODSOLICITUD, null);
    }

    public void saveSessionHeader(String value) {
        saveStringItemToPrefs(SESSIONHEADER, value);
    }

    public String getSesionHeader() {
        return getStringValueFromPrefs(SESSIONHEADER);
    }

    public void saveSession(String value) {
        saveStringItemToPrefs(SESSION, value);
    }

    public String getSesion() {
        return getStringValueFromPrefs(SESSION);
    }

    public void saveControlDigit(int value) {
        // Stored as a long and narrowed back to int by getControlDigit, which returns -1 when
        // nothing was saved.
        saveLongItemToPrefs(CONTROL_DIGIT, value);
    }

    public int getControlDigit() {
        return (int) getLongValueFromPrefs(CONTROL_DIGIT, -1);
    }

    public void saveLTResponse(String ltResponseBase64) {
        saveStringItemToPrefs(LTRESPONSE, ltResponseBase64);
    }

    public String getLtresponse() {
        return getStringValueFromPrefs(LTRESPONSE);
    }

    public void saveSAData(String data)  {
        saveStringItemToPrefs(SOLICITUDACCESODATA, data);
    }

    public String getSAData() {
        return getStringValueFromPrefs(SOLICITUDACCESODATA);
    }

    public void saveONA(String value) {
        saveStringItemToPrefs(OFFLINE_NUMAUTO, value);
    }

    public String getONA() {
        return getStringValueFromPrefs(OFFLINE_NUMAUTO);
    }

    public void saveOO(String value) {
        saveStringItemToPrefs(OFFLINE_ORDER, value);
    }

    public String getOO() {
        return getStringValueFromPrefs(OFFLINE_ORDER);
    }

    public void saveOrts(String value) {
        saveStringItemToPrefs(OFFLINE_IDRTS, value);
    }

    public String getOrts() {
        return getStringValueFromPrefs(OFFLINE_IDRTS);
    }

    public void saveO3(byte[] data) {
        // The byte array is stored as hex text through CifradoUtil, because string preferences
        // cannot hold raw bytes.
        saveStringItemToPrefs(OFFLINE_3000, CifradoUtil.convertToHex(data));
    }

    public byte[] getO3() {
        String o3 = getStringValueFromPrefs(OFFLINE_3000);
        // Returns null when nothing was saved, instead of passing null to hexToByteArray.
        if (o3 != null) {
            return CifradoUtil.hexToByteArray(o3);
        } else {
            return null;
        }
    }

    public void saveOi(double oi) {
        saveStringItemToPrefs(OFFLINE_IMPORTE, String.valueOf(oi));
    }

    public double getOi() {
        // Requires a value saved earlier; with none stored, parseDouble receives null and throws.
        return Double.parseDouble(getStringValueFromPrefs(OFFLINE_IMPORTE));
    }

    public void saveOinit(boolean isInit) {
        encryptedPreferences.edit().putBoolean(CAN_INIT_OFFLINE, isInit).apply();
    }

    public boolean getOinit() {
        return encryptedPreferences.getBoolean(CAN_INIT_OFFLINE, false);
    }

    public void saveListaAid(List<String> aidList) {
        if (aidList != null) {
            // Converted to a set, so duplicates collapse and order is lost; a null list removes
            // the key instead.
            Set<String> set = new HashSet<>(aidList);
            encryptedPreferences.edit().putStringSet(OFFLINE_AID_LIST, set).apply();
        } else {
            encryptedPreferences.edit().remove(OFFLINE_AID_LIST).apply();
        }
    }

    public List<String> getAidList() {
        // Returns a new list that is empty when nothing was saved, in whatever order the set
        // yields.
        Set<String> set = encryptedPreferences.getStringSet(OFFLINE_AID_LIST, new HashSet<>());
        return new ArrayList<>(set);
    }

    public void savePaisesAid(List<String> paisList) {
        if (paisList != null) {
            Set<String> set = new HashSet<>(paisList);
            encryptedPreferences.edit().putStringSet(OFFLINE_PAISES_LIST, set).apply();
        } else {
            encryptedPreferences.edit().remove(OFFLINE_PAISES_LIST).apply();
        }
    }

    public void saveCiersIdRTS(String idrts) {
        saveStringItemToPrefs(OFFLINE_CIERS_IDRTS, idrts);
    }

    public String getCiersIdRTS() {
        // Returns the fixed default "079999" when no value has been saved.
        return encryptedPreferences.getString(OFFLINE_CIERS_IDRTS, "079999");
    }

    public List<String> getPaisesList() {
        Set<String> set = encryptedPreferences.getStringSet(OFFLINE_PAISES_LIST, new HashSet<>());
        return new ArrayList<>(set);
    }

    public void saveOti(double oti) {
        saveStringItemToPrefs(OFFLINE_TOTAL_IMPORTE, String.valueOf(oti));
    }

    public double getOti() {
        // Like getOi, this throws when no value has been saved.
        return Double.parseDouble(getStringValueFromPrefs(OFFLINE_TOTAL_IMPORTE));
    }

    public void saveOtia(double otia) {
        saveStringItemToPrefs(OFFLINE_TOTAL_IMPORTE_ACUMULADO, String.valueOf(otia));
    }

    public double getOtia() {
        // Unlike getOti, a missing value yields 0.0 here instead of an exception.
        String importeOtia = getStringValueFromPrefs(OFFLINE_TOTAL_IMPORTE_ACUMULADO);
        if (importeOtia != null) {
            return Double.parseDouble(importeOtia);
        }
        else return 0.0;
    }

    public void saveOno(long ono) {
        saveStringItemToPrefs(OFFLINE_NUMOPS, String.valueOf(ono));
    }

    public long getOno() {
        // Long.parseLong throws NumberFormatException when no value has been saved; getOtno
        // behaves the same.
        return Long.parseLong(getStringValueFromPrefs(OFFLINE_NUMOPS));
    }

    public void saveOtno(long otno) {
        saveStringItemToPrefs(OFFLINE_TOTAL_NUMOPS, String.valueOf(otno));
    }

    public long getOtno() {
        return Long.parseLong(getStringValueFromPrefs(OFFLINE_TOTAL_NUMOPS));
    }

    public int saveOic() {
        // Advances a counter that runs from 0 to 99 and wraps. An absent counter (-1) or 99
        // becomes 0, and any other value n becomes n+1; for example, 41 becomes 42 and 99 becomes
        // 0. The value is read back after apply, which updates memory at once, so the new number
        // is returned.
        if( (getOic() != -1) && (getOic() != 99)){
            encryptedPreferences.edit().putInt(OFFLINE_IDRTS_COUNTER, getOic() + 1).apply();
        }else{
            encryptedPreferences.edit().putInt(OFFLINE_IDRTS_COUNTER, 0).apply();
        }

        return getOic();
    }

    private int getOic() {
        return encryptedPreferences.getInt(OFFLINE_IDRTS_COUNTER, -1);
    }

    public void saveOE(boolean offline) {
        encryptedPreferences.edit().putBoolean(OFFLINE_ENABLED, offline).apply();
    }

    public boolean getOE() {
        return encryptedPreferences.getBoolean(OFFLINE_ENABLED, false);
    }

    public int getOnt() {
        // Defaults to OFFLINE_NOTIFICATION_TYPE_FICH when nothing was saved.
        return encryptedPreferences.getInt(OFFLINE_NOTIFICATION_TYPE, OFFLINE_NOTIFICATION_TYPE_FICH);
    }


    public void saveOnt(String ont) {
        // Any text other than "fichero", compared case-insensitively, selects
        // OFFLINE_NOTIFICATION_TYPE_OP; a null argument throws.
        if(ont.equalsIgnoreCase("fichero")){
            encryptedPreferences.edit().putInt(OFFLINE_NOTIFICATION_TYPE, OFFLINE_NOTIFICATION_TYPE_FICH).apply();
        }else{
            encryptedPreferences.edit().putInt(OFFLINE_NOTIFICATION_TYPE, OFFLINE_NOTIFICATION_TYPE_OP).apply();
        }
    }

    public void clearOfflineData() {
        // Writes -1 to Oi and Ono and 0 to Oti and Otno, so their getters parse without exceptions
        // afterwards. Otia, the two lists and the counter are left as they are.
        saveOi(-1);
        saveOno(-1);
        saveOti(0);
        saveOtno(0);
        saveOinit(false);
    }

    public void clear() {
        // Removes every entry in encryptedPreferences; the KeyStorageHelper entries and the
        // keystore pair are not touched through this call.
        encryptedPreferences.edit().clear().apply();
    }

    public void clearOfflineLoginData() {
        // Storing null removes the key in SharedPreferences, so getLtresponse then returns null.
        saveLTResponse(null);
    }
}
