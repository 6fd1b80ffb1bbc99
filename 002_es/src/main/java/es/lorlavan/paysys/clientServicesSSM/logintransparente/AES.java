/*
 * Encrypts and decrypts with AES in CBC mode with block padding, using the Bouncy Castle
 * lightweight API, and decodes hex strings. Each encrypt or decrypt call builds a new cipher,
 * initialises it with the given key and a new 16-byte IV array, and runs all the data through
 * cipherData in one pass.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class AES
{
	// Tamaño del IV (bytes)
	private static int LENGTH_BUFFER = 16;

	/**
	 * getOutputSize gives an upper bound. doFinal adds padding when encrypting and strips it when
	 * decrypting, so the real length can be smaller and the buffer is trimmed. Encrypting 20 bytes
	 * gives 32; decrypting those 32 gives 20 again.
	 */
	private static byte[] cipherData(PaddedBufferedBlockCipher cipher, byte[] dataBytes) throws Exception {
		int minSize = cipher.getOutputSize(dataBytes.length);
		byte[] outBuf = new byte[minSize];
		int length1 = cipher.processBytes(dataBytes, 0, dataBytes.length, outBuf, 0);
		int length2 = cipher.doFinal(outBuf, length1);
		int actualLength = length1+length2;
		byte[] cipherBytes = new byte[actualLength];
		System.arraycopy(outBuf, 0, cipherBytes, 0, actualLength);
		return cipherBytes;
	}

	/**
	 * The key must be 16, 24 or 32 bytes long for AES, otherwise init throws. Input whose padding
	 * is invalid makes doFinal throw.
	 */
	static byte[] decrypt(byte[] cipher, byte[] k) throws Exception {

		byte[] iv = new byte[LENGTH_BUFFER];

		PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESEngine()));

		CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(k), iv);

		aes.init(false, ivAndKey);

		return cipherData(aes, cipher);
	}

	public static byte[] encrypt( byte[] clearData, byte[] k) throws Exception {
		byte[] iv = new byte [LENGTH_BUFFER];

		PaddedBufferedBlockCipher aes = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESEngine()));

		CipherParameters ivAndKey = new ParametersWithIV(new KeyParameter(k), iv);

		aes.init(true, ivAndKey);

		return cipherData(aes, clearData);
	}

	/**
	 * Reads two hex digits per byte, high digit first: "0aFF" gives {0x0A, (byte)0xFF}. An odd
	 * length throws on the last character, and a non-hex character makes Character.digit return
	 * -1, which yields a wrong byte without an error.
	 */
	static byte[] hexToByteArray(String hexString){
		int len = hexString.length();
		byte[] ret = new byte[len/2];
		for(int i=0; i<len; i+=2){
			ret[i/2] = (byte)((Character.digit(hexString.charAt(i), 16)<<4)+Character.digit(hexString.charAt(i+1), 16));
		}
		return ret;
	}

}
