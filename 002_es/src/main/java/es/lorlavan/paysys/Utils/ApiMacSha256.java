/*
 * Builds the signed parameter block for virtual requests. Parameters collect in a map, and
 * createMerchantParameters serialises them to JSON and Base64. The one-argument signature method
 * rebuilds that same string and reads the order from DS_MERCHANT_ORDER, so every parameter must be
 * set before signing. Otherwise the signature covers a different payload from the one sent. The
 * three-argument form signs data produced elsewhere.
 */
package es.lorlavan.paysys.Utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Firma HMAC_SHA256_V1 de las peticiones virtuales: los parametros DS_MERCHANT_* van en JSON codificado
 * en Base64; la clave de cada pedido es el pedido cifrado en 3DES-CBC (IV cero, relleno con ceros)
 * con la clave del comercio (Base64), y la firma es el HMAC-SHA256 de los datos con esa clave, en Base64.
 */
public class ApiMacSha256 {

    /**
     * Setting an existing key again replaces its value without changing its position in the map.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    public String createMerchantParameters() {
        return Base64.getEncoder().encodeToString(new JSONObject(parameters).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only reverses the Base64 step and returns the JSON text; the parameter map is left as it is.
     */
    public String decodeMerchantParameters(String data) {
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }

    public String createMerchantSignature(String key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // If no order was set this is null, and String.valueOf in the next method turns it into
        // the text "null" before encryption.
        String order = parameters.get("DS_MERCHANT_ORDER");
        return createMerchantSignature(key, createMerchantParameters(), order);
    }

    public String createMerchantSignature(String key, String data, String order) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        byte[] orderKey = encrypt3DES(String.valueOf(order), Base64.getDecoder().decode(key));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(orderKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] encrypt3DES(String order, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] plain = order.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a whole 8-byte block with trailing zero bytes, which NoPadding requires: a
        // 10-byte order becomes 16 bytes and an 8-byte order stays 8.
        byte[] padded = Arrays.copyOf(plain, (plain.length + 7) / 8 * 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // The merchant key must decode to a length that DESede accepts, or init throws
        // InvalidKeyException to the caller.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(padded);
    }
}
