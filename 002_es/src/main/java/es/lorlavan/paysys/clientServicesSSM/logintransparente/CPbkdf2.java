/*
 * Derives a PBKDF2-HMAC-SHA256 key from a password and a hexadecimal salt, and formats bytes as
 * upper-case hex.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 con HMAC-SHA256; la sal llega en hexadecimal.
 */
class CPbkdf2 {

	static byte[] derive(String pwd, String salt, int iter, int lenBytes) {
		try {
			// PBEKeySpec takes the key length in bits, so 32 bytes become 256.
			PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), CifradoUtil.hexToByteArray(salt), iter, lenBytes * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] data) {
		return CifradoUtil.convertToHex(data).toUpperCase(Locale.ROOT);
	}
}
