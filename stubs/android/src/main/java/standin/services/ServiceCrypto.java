// Stand-in for the services' side of the ciphers they share with the library: hashes, HMAC, 3DES/AES of the SSM data and the mobile-message cipher.
package standin.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class ServiceCrypto {

    /**
     * The 16-byte white-box transform that wraps the mobile messages (forward when forward is
     * true, else reverse). The library holds it; whoever starts the stand-in hands it in.
     */
    public interface Transform {
        byte[] apply(byte[] constant, byte[] data, byte[] tweak, boolean forward) throws Exception;
    }

    /** The two transform constants the services and the library share. */
    private static final byte[] C1 = hex("7AE0E3025B3A7D979F7F8B7B05FD8D27BD98CAE1E27CF294D73C81FDEF4E66BA8A272429EB5F7C6BF3979128AF55B582");
    private static final byte[] C2 = hex("B74BF2B4EE885A2900F0C311A1840345DD0261659454FA8ED196E8A6CBAEEC36264BD3B5C2F4D405E6EA8534D43DC18E");
    private static final String SALT = "5CAE294FEC35242FCD8534F24C3A17C88A6515DDE3C36EDEDE8DB6766E20E805";
    private static final SecureRandom RANDOM = new SecureRandom();

    private ServiceCrypto() {
    }

    static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static String randomDigits(int digits) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    private static String digest(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-1, lower-case hex: the SSM "hc" signatures and password hashes. */
    static String sha1(String text) {
        return digest("SHA-1", text);
    }

    /** SHA-256, lower-case hex: the signatures of the JSON envelopes. */
    static String sha256(String text) {
        return digest("SHA-256", text);
    }

    /** HMAC-SHA256, upper-case hex. */
    static String hmac(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().withUpperCase().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] key(String material, int length) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8)), length);
    }

    /** 3DES (key: first 24 bytes of SHA-256 of the material), Base64. */
    static String tdes(boolean encrypt, String data, String material) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key(material, 24), "DESede"));
            return encrypt ? Base64.getEncoder().encodeToString(c.doFinal(data.getBytes(StandardCharsets.UTF_8)))
                    : new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] aes(boolean encrypt, byte[] data, byte[] key) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    /** Opens the AES (key: SHA-256 of the material) Base64 data of an SSM request; null if it does not open. */
    static String openAes(String data, String material) {
        try {
            return new String(aes(false, Base64.getDecoder().decode(data), key(material, 32)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The key that an activation code derives (PBKDF2-HMAC-SHA256), upper-case hex. */
    static String derive(String code) {
        try {
            PBEKeySpec spec = new PBEKeySpec(code.toCharArray(), hex(SALT), 13529, 256);
            return HexFormat.of().withUpperCase().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message the library opens with its decryptMobileMessage(message, keyHex, tweakHex). */
    static String sealMobile(Transform wb, String plain, String keyHex, String tweakHex) throws Exception {
        byte[] tweak = hex(tweakHex);
        byte[] inner = wb.apply(C1, plain.getBytes(StandardCharsets.UTF_8), tweak, false);
        return Base64.getEncoder().encodeToString(wb.apply(C2, aes(true, inner, hex(keyHex)), tweak, true));
    }

    /** Opens what the library seals with its encryptMobileMessage(message, keyHex, tweakHex); null if it does not open. */
    static String openMobile(Transform wb, String sealed, String keyHex, String tweakHex) {
        try {
            byte[] tweak = hex(tweakHex);
            byte[] inner = aes(false, wb.apply(C2, Base64.getDecoder().decode(sealed), tweak, true), hex(keyHex));
            return new String(wb.apply(C1, inner, tweak, false), StandardCharsets.UTF_8).replace("\0", " ").trim();
        } catch (Exception e) {
            return null;
        }
    }

    static String upper(String s) {
        return s.toUpperCase(Locale.ROOT);
    }
}
