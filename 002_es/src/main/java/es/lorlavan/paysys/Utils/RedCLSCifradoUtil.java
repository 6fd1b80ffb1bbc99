/*
 * Hashing and encryption helpers for the SSM data. Both 3DES directions build their cipher through
 * tdes, which derives the key with key, so decipherTdes only reverses encryptTdes when both
 * receive the same key material. encryptAES uses the same derivation with a longer key and leaves
 * the cipher work to AES.
 */
package es.lorlavan.paysys.Utils;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.AES;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.CifradoUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hash y cifrado de los datos de los servicios SSM. La clave 3DES son los 24 primeros bytes, y la AES
 * los 32, del SHA-256 (UTF-8) del material de clave; los datos cifrados van en Base64.
 * Si el cifrado falla se devuelve null.
 */
public class RedCLSCifradoUtil {

    private static final String TAG = "RedCLSCifradoUtil";

    public static String SHA(String texto) throws RedCLSCifradoException {
        // Delegates unchanged to CifradoUtil.SHA and keeps its checked exception.
        return CifradoUtil.SHA(texto);
    }

    public static String encryptTdes(String plain, String keyMaterial) {
        try {
            return Base64.getEncoder().encodeToString(tdes(Cipher.ENCRYPT_MODE, keyMaterial)
                    .doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e(TAG, "encryptTdes: " + e.getMessage());
            // Callers have to test for null, since a null input, invalid Base64 or a wrong key all
            // end here.
            return null;
        }
    }

    public static String decipherTdes(String data, String keyMaterial) {
        try {
            return new String(tdes(Cipher.DECRYPT_MODE, keyMaterial).doFinal(Base64.getDecoder().decode(data)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decipherTdes: " + e.getMessage());
            return null;
        }
    }

    public static String encryptAES(String plain, String keyMaterial) {
        try {
            return Base64.getEncoder().encodeToString(AES.encrypt(plain.getBytes(StandardCharsets.UTF_8), key(keyMaterial, 32)));
        } catch (Exception e) {
            Log.e(TAG, "encryptAES: " + e.getMessage());
            return null;
        }
    }

    private static Cipher tdes(int mode, String keyMaterial) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // A fresh Cipher is created on every call, so no cipher state carries over between calls.
        cipher.init(mode, new SecretKeySpec(key(keyMaterial, 24), "DESede"));
        return cipher;
    }

    private static byte[] key(String keyMaterial, int length) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyMaterial.getBytes(StandardCharsets.UTF_8));
        // copyOf truncates the 32-byte digest, so a length of 24 keeps the first 24 bytes and 32
        // keeps all of it.
        return Arrays.copyOf(hash, length);
    }
}
