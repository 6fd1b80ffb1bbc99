/*
 * Stores small byte values in a private preferences file. Each value is encrypted with the public
 * half of an RSA key pair kept in the Android keystore under one fixed alias, and decrypted with
 * the private half on read. KeyStorageHelper forwards every call to a KeyStorageImpl, which here
 * is always a KeyStorageHelper_SDK; that object's init must run first because it opens the
 * preferences and creates the key pair when none exists. setData encrypts and stores Base64 text,
 * and getData reverses that, except for the terminal id, which is read as a plain Long or String.
 * Reading the sign, cipher or terminal id entry removes it, and a keystore or cipher failure in
 * either path deletes the key pair itself.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import es.lorlavan.paysys.logger.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Facade that makes sure init has been attempted before any data call reaches the implementation.
 */
class KeyStorageHelper {
    static final String LOG_TAG = KeyStorageHelper.class.getSimpleName();
    /**
     * Starts as the keystore-backed implementation; the constructor may swap it for a fresh
     * instance of the same class.
     */
    private KeyStorageImpl keyStorage = new KeyStorageHelper_SDK();
    /**
     * Same file name as LTPreferences.PREFERENCES_FILE, so both classes name the same preferences
     * file.
     */
    private static final String PREFERENCES_FILE = "libprefs";

    /**
     * init is first called inside a try. If it returns false or throws, a new instance is created
     * and init is called once more outside any try. An exception from that second call reaches the
     * caller, and its return value is ignored.
     */
    KeyStorageHelper(Context context) {
        boolean ok = false;
        try {
            ok = keyStorage.init(context);
        }catch (Exception ex){
            Log.e(LOG_TAG, "KeyStorage initialisation error:" + ex.getMessage(), ex);
        }

        if(!ok){
            keyStorage = new KeyStorageHelper_SDK();
            keyStorage.init(context);
        }

    }

    void setData(String dataType, byte[] data) {
        keyStorage.setData(dataType, data);
    }

    byte[] getData(String dataType) {
        return keyStorage.getData(dataType);
    }

    /**
     * Looks only at the preferences entry, not at the keystore pair, so it can be true while
     * getData still returns null.
     */
    boolean hasKey(String dataType){
        return keyStorage.hasKey(dataType);
    }

    /**
     * Contract for the storage back end: init prepares storage and reports whether the keystore
     * could be read, and the data methods rely on init having run.
     */
    interface KeyStorageImpl {
        boolean init(Context context);
        void setData(String dataType, byte[] data);
        byte[] getData(String dataType);
        boolean hasKey(String dataType);
    }

    static class KeyStorageHelper_SDK implements KeyStorageImpl {

        private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
        private static final String KEY_ALGORITHM_RSA = "RSA";
        private SharedPreferences preferences;
        /**
         * One alias for every data type, so all stored values depend on a single key pair, and
         * deleting that pair affects each of them.
         */
        private String alias = "ltalias";

        @SuppressLint({"NewApi", "TrulyRandom"})
        @Override
        public boolean init(Context context) {

            preferences = context.getSharedPreferences(
                    PREFERENCES_FILE, Context.MODE_PRIVATE);

            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);

                // Key pair already present: nothing to create
                if (keyStore.getKey(alias, null) != null && keyStore.getCertificate(alias) != null &&
                        keyStore.getCertificate(alias).getPublicKey() != null) {
                    return true;
                }
            } catch (Exception ex) {
                return false;
            }

            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            end.add(Calendar.YEAR, 10);
            // The pair is created for decryption with PKCS#1 padding; setData encrypts with the
            // certificate's public key, and getData decrypts with the private key.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build();
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                kpg.initialize(spec);
                kpg.generateKeyPair();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
                try {
                    keyStore.deleteEntry(alias);
                } catch (Exception ex) {
                    es.lorlavan.paysys.Utils.Log.e("KeyStorageHelper", "error init");
                }
            }

            try{
                // This check only logs whether the key lives in secure hardware. If the key is
                // absent, the check is skipped.
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
                if (key == null) { return true; }
                KeyChain.isBoundKeyAlgorithm(KEY_ALGORITHM_RSA);
                KeyInfo keyInfo = null;
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                keyInfo = factory.getKeySpec(key, KeyInfo.class);
                boolean hardwareBacked = keyInfo.isInsideSecureHardware();
                Log.d(LOG_TAG, "Hardware-Backed Keystore Supported: " + hardwareBacked);
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | InvalidKeySpecException | NoSuchProviderException e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                Logger.writeToFile("Keystorage init error: " + e.getLocalizedMessage() + "\n" + exceptionAsString);
            }

            return true;

        }

        @Override
        public void setData(String dataType, byte[] data) {
            KeyStore ks = null;
            try {
                ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                ks.load(null);
                // With no certificate under the alias, nothing is stored and no error is reported.
                if (ks.getCertificate(alias) == null){return;}
                PublicKey publicKey = ks.getCertificate(alias).getPublicKey();

                if (publicKey == null) {
                    Log.d(LOG_TAG, "Error: Public key was not found in Keystore");
                    return;
                }

                // RSA with PKCS#1 padding encrypts a single block, so input longer than the key's
                // modulus minus 11 bytes fails and lands in the catch below.
                String dataEnc = encrypt(publicKey, data);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(dataType, dataEnc);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();

            }catch(NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException | KeyStoreException | CertificateException | IOException ex){
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                Logger.writeToFile("Keystorage setData error: " + ex.getLocalizedMessage() + "\n" + exceptionAsString);
                try{
                    if (ks != null){ ks.deleteEntry(alias);}
                }catch (Exception ex2){
                    StringWriter sw2 = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw2));
                    String exceptionAsString2 = sw2.toString();
                    Logger.writeToFile("Keystorage setData error2: " + ex.getLocalizedMessage() + "\n" + exceptionAsString2);
                }
            }
        }

        @Override
        public boolean hasKey(String dataType) {
            return preferences.contains(dataType);
        }

        @Override
        public byte[] getData(String dataType) {
            // Returns null when a non-terminal-id entry is absent, because decrypt maps null text
            // to null.
            KeyStore ks = null;
            try{
                ks = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                ks.load(null);

                PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
                byte[] decrypted = new byte[0];


                // The terminal id is kept unencrypted as a Long or a String, so it is read
                // directly without the private key. When the entry is missing or holds any other
                // type, the empty array is returned.
                if(dataType.equalsIgnoreCase(LTPreferences.IDTERM)){
                    Map<String, ?> keys = preferences.getAll();
                    if(keys.containsKey(dataType)) {
                        if (keys.get(dataType).getClass().equals(Long.class)) {
                            Logger.writeToFile("idterm en prefs keystorage: " + preferences.getLong(dataType, -2L));
                            decrypted = String.valueOf(preferences.getLong(dataType, -2L)).getBytes(StandardCharsets.UTF_8);
                        }else if(keys.get(dataType).getClass().equals(String.class)){
                            decrypted = Objects.requireNonNull(preferences.getString(dataType, null)).getBytes(StandardCharsets.UTF_8);
                        }
                    }
                }else {
                    // Other types hold the Base64 RSA text written by setData.
                    String data = preferences.getString(dataType, null);
                    decrypted = decrypt(privateKey, data);
                }
                // Sign, cipher and terminal id values are removed after one read; LTPreferences
                // copies them into its own store when it reads them.
                if(dataType.equalsIgnoreCase(LTPreferences.SIGN) || dataType.equalsIgnoreCase(LTPreferences.IDTERM)){
                    preferences.edit().remove(dataType).apply();
                }else if(dataType.equalsIgnoreCase(LTPreferences.CIPHER)){
                    preferences.edit().remove(dataType).apply();
                }
                return decrypted;

            }catch(KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                    | UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException | IllegalArgumentException ex){
                try{
                    if (ks != null){ ks.deleteEntry(alias);}
                }catch (Exception ex2){
                    ex2.printStackTrace();
                }
                return null;
            }
        }

        @SuppressLint("TrulyRandom")
        private static String encrypt(PublicKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // Base64.DEFAULT inserts line breaks into the output, and decrypt's Base64.decode
            // accepts them.
            Cipher c = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            c.init(Cipher.ENCRYPT_MODE, key);

            byte[] encodedBytes = c.doFinal(data);
            return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
        }

        private static byte[] decrypt(PrivateKey key, String encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

            // null text means nothing was stored for that type; returning null lets getData pass
            // null back.
            if(encryptedData==null){
                return null;
            }
            byte[] encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);
            Cipher c = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            c.init(Cipher.DECRYPT_MODE, key);

            return c.doFinal(encryptedBytes);
        }

    }
}
