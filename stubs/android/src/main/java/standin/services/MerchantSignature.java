// Stand-in for the services' side of the HMAC_SHA256_V1 merchant signature: parameters in Base64 JSON, a per-order key made with 3DES from the terminal key, an HMAC-SHA256 over the data.
package standin.services;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class MerchantSignature {

    private MerchantSignature() {
    }

    public static String sign(String terminalKey, String data, String order) throws GeneralSecurityException {
        byte[] orderBytes = order.getBytes(StandardCharsets.UTF_8);
        Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(terminalKey), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] orderKey = des.doFinal(Arrays.copyOf(orderBytes, (orderBytes.length + 7) / 8 * 8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(orderKey, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** Signatures match when equal as standard or URL-safe Base64. */
    public static boolean same(String a, String b) {
        return a != null && b != null && a.replace('-', '+').replace('_', '/').equals(b.replace('-', '+').replace('_', '/'));
    }
}
