/*
 * Provides hashing, HMAC, key-derivation and hex helpers, plus the mobile message encryption
 * pipeline. encryptMobileMessage runs the message bytes through a TransformWB forward step, then
 * AES with the given key, then a second TransformWB reverse step, and finally Base64.
 * decryptMobileMessage undoes these steps in the opposite order. Both take the key and IV as hex
 * strings and return null instead of throwing when anything fails.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import es.lorlavan.paysys.Exceptions.RedCLSCifradoException;
import es.lorlavan.paysys.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public class CifradoUtil {

	private static final int itera = 13529;

	/**
	 * Emits two lowercase hex characters per byte, high nibble first; the do-while loop runs
	 * exactly twice and switches to the low nibble after the first pass. Byte 0x3C gives "3c", and
	 * (byte)0xA0 gives "a0" because the sign-extended shift is masked with 0x0F.
	 */
	public static String convertToHex(byte[] data ) {
		StringBuilder sb = new StringBuilder();
		String hex = null;
		for(byte b: data ) {
			int halfByte = (b >>> 4) & 0x0F;
			int twoHalves = 0;
			do {
				hex = (0 <= halfByte && halfByte <= 9) ? String.valueOf((char)( (byte)'0' + halfByte )) : 
					String.valueOf((char)(((byte)'a') + (halfByte-10)));
				sb.append(hex);
				halfByte = b & 0x0F;
			}
			while(twoHalves++ < 1);
		}
	return sb.toString();
	}


	private static String cifrando(final String texto, MessageDigest messageDigest) {
		// The text is encoded as ISO-8859-1, so characters outside that set become '?' before
		// hashing.
		messageDigest.update(texto.getBytes(StandardCharsets.ISO_8859_1), 0, texto.getBytes(StandardCharsets.ISO_8859_1).length);
		return convertToHex(messageDigest.digest());
	}

	public static String SHA(final String texto) throws RedCLSCifradoException {
		try {
			// "SHA" is the Java alias for SHA-1, so the result is 40 hex characters.
			MessageDigest sha = MessageDigest.getInstance("SHA");
			return cifrando(texto,sha);
		} catch( NoSuchAlgorithmException nsae ) {
			throw new RedCLSCifradoException(nsae.getMessage());
		}
	}

	public static String sha256(final String base) throws RedCLSCifradoException  {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The result is 64 lowercase hex characters.
			byte[] hash = digest.digest(base.getBytes(StandardCharsets.ISO_8859_1));
			return convertToHex(hash);

		} catch (Exception ex){
			throw new RedCLSCifradoException(ex.getMessage());
		}
	}

	public static String generaClaveDerivacion (final String password) {
		final String salt= "5CAE294FEC35242FCD8534F24C3A17C88A6515DDE3C36EDEDE8DB6766E20E805";
		// Passes the password, a fixed salt string, 13529 iterations and an output length of 32 to
		// CPbkdf2.derive, then returns CPbkdf2.toHex of the result.
		final byte[] hash = CPbkdf2.derive(password, salt, CifradoUtil.itera, 32);
		return CPbkdf2.toHex(hash);
	}


	/**
	 * Behaves the same as AES.hexToByteArray, including on odd-length or non-hex input.
	 */
	public static byte[] hexToByteArray(String hexString){
		int len = hexString.length();
		byte[] ret = new byte[len/2];
		for(int i=0; i<len; i+=2){
			ret[i/2] = (byte)((Character.digit(hexString.charAt(i), 16)<<4)+Character.digit(hexString.charAt(i+1), 16));
		}
		return ret;
	}

	private static String byteArray2Hex(final byte[] hash) {
		if (hash == null){
			return null;
		}
		// two hex symbols per byte of signature - High and Low
		StringBuilder formatter = new StringBuilder(2 * hash.length);
		for (final byte b : hash)
			formatter.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt(b & 0x0F));
		return formatter.toString();
	}

	public static String firmaDatosHMAC(String mensaje, String key) throws Exception {
		StringBuffer strParametros = new StringBuffer("CifradoUtilParametros de entrada: ");
		String algoritmo = "HmacSHA256";
		strParametros.append("[");
		strParametros.append("mensaje: " + (mensaje != null ? mensaje : "null") );
		strParametros.append(" clave: " + (key != null ? key : "null") );
		strParametros.append("]");
		strParametros.append(" - Algoritmo: " + algoritmo);

		// The UTF-8 bytes of the key are used directly as the HMAC key. A null key or message
		// throws NullPointerException to the caller, and the result is 64 uppercase hex
		// characters.
		SecretKeySpec signingKey = new SecretKeySpec(Objects.requireNonNull(key).getBytes(StandardCharsets.UTF_8), algoritmo);
		Mac mac = Mac.getInstance(signingKey.getAlgorithm());
		mac.init(signingKey);
		byte[] hmacInBytesArr = mac.doFinal(Objects.requireNonNull(mensaje).getBytes(StandardCharsets.UTF_8));

		final String result = byteArray2Hex(hmacInBytesArr).toUpperCase(Locale.ROOT);
		return result;
	}


	public static String encryptMobileMessage(String message, String encKeyHex, String encIVHex) {
		String encryptedMessageBase64 = null;

		try{

			// These two fixed tables configure the two TransformWB instances, and
			// decryptMobileMessage must use the same tables in the same roles.
			byte[] C1=hexToByteArray("7AE0E3025B3A7D979F7F8B7B05FD8D27BD98CAE1E27CF294D73C81FDEF4E66BA8A272429EB5F7C6BF3979128AF55B582");
			byte[] C2=hexToByteArray("B74BF2B4EE885A2900F0C311A1840345DD0261659454FA8ED196E8A6CBAEEC36264BD3B5C2F4D405E6EA8534D43DC18E");
			// The decoded IV goes to both transforms, not to AES, which uses its own IV.
			byte[] T = hexToByteArray(encIVHex);

			TransformWB WB1=new TransformWB(C1);
			TransformWB WB2=new TransformWB(C2);

			// String.getBytes() uses the platform default charset, which is UTF-8 on Android.
			byte [] ofuscatedMessage=WB1.forward(message.getBytes(),T);
			byte [] clearKey=hexToByteArray(encKeyHex);
			byte [] encryptedBytes=AES.encrypt(ofuscatedMessage, clearKey);
			byte [] d=WB2.reverse(encryptedBytes,T);

			// Base64.encode returns ASCII bytes, so turning them into a String is lossless.
			String encryptedMessage = new String(Base64.encode(d));
			encryptedMessageBase64 = encryptedMessage;

		} catch (Exception | NoClassDefFoundError e ) {
			// Ante cualquier error se devuelve null.
		}

		return encryptedMessageBase64;
	}



	public static String decryptMobileMessage(String message, String encKeyHex, String encIVHex){
		String decryptedMessageString = null;

		try {
			byte[] C1=hexToByteArray("7AE0E3025B3A7D979F7F8B7B05FD8D27BD98CAE1E27CF294D73C81FDEF4E66BA8A272429EB5F7C6BF3979128AF55B582");
			byte[] C2=hexToByteArray("B74BF2B4EE885A2900F0C311A1840345DD0261659454FA8ED196E8A6CBAEEC36264BD3B5C2F4D405E6EA8534D43DC18E");
			//IV
			byte[] T=hexToByteArray(encIVHex);

			TransformWB WB1=new TransformWB(C1);
			TransformWB WB2=new TransformWB(C2);

			// Decoding reverses encryption: Base64 decode, WB2.reverse, AES decrypt, then
			// WB1.forward, all with the same IV bytes.
			byte[] secretBA=Base64.decode(message);

			byte [] d1 = WB2.reverse(secretBA, T);

			//KEY
			byte [] clearKey=hexToByteArray(encKeyHex);

			byte [] d2=AES.decrypt(d1, clearKey);
			byte [] d3=WB1.forward(d2, T);
			String decryptedMessage = new String(d3);
			// Every NUL character becomes a space and the ends are trimmed. NULs inside the text
			// stay as spaces, and real leading or trailing spaces are lost too.
			decryptedMessage = decryptedMessage.replace("\0"," ").trim();
			decryptedMessageString = new String(decryptedMessage);

		} catch (Exception | NoClassDefFoundError e) {
			// Unlike encryptMobileMessage, a failure here writes its stack trace through
			// Logger.writeToFile before null is returned.
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Logger.writeToFile("cannot decryptMobileMessage: " + sw);
		}
		return decryptedMessageString;
	}


}
