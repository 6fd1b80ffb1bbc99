/*
 * Encrypts and decrypts byte arrays in 16-byte blocks by reordering bits. The constructor splits a
 * 48-byte key into a 16-byte iv and sixteen 16-bit permutation indices. forward and reverse take a
 * second 32-byte key, which diversify mixes with those indices into one permutation number per
 * block column. doOperation pads the input with zeros, masks each block with the iv before and
 * after the permutation, and returns the padded length, so trailing zeros are never stripped.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.util.ArrayList;

/**
 * Transformación por bloques de 16 bytes basada en permutaciones de bits.
 */
public class TransformWB {
	private byte[] iv;
	private int[] permsIndex;
	private int byte2int(byte b) {
		// Maps a signed byte to 0..255, e.g. -1 gives 256 - 1 = 255.
		return (b < 0) ? 256 - (b * -1) : b;
	}
	private void xor(byte[] block1, byte[] block2) {
		for (int i = 0; i < 16; i++) block2[i] ^= block1[i];
	}
	// Rellena con ceros hasta múltiplo de 16 y procesa cada bloque: xor con iv, permutación, xor con iv.
	private byte[] doOperation(byte[] data, byte[] key, boolean forward) {
		byte[] input = data;
		int nblocks = input.length;
		if (input.length % 16 != 0) {
			// Example: 20 bytes give 20 + 12 = 32, so two blocks after the division below; empty
			// data gives zero blocks and an empty result.
			nblocks += 16 - (input.length % 16);
			input = new byte[nblocks];
			System.arraycopy(data, 0, input, 0, data.length);
		}
		nblocks = nblocks / 16;
		byte[] result = new byte[nblocks * 16];
		byte[] buffer = new byte[16];
		for (int i = 0 ; i < nblocks ; i++) {
			System.arraycopy(input, i * 16, buffer, 0, 16);
			xor(iv, buffer);
			if (forward) forwardPermutation(key, buffer);
			else reversePermutation(key, buffer);
			// The same iv mask on both sides lets reverse undo forward.
			xor(iv, buffer);
			System.arraycopy(buffer, 0, result, i * 16, 16);
		}
		return result;
	}
	// Combina los índices de permutación con la clave; 40320 = 8! permutaciones posibles.
	private int[] diversify(byte[] key) {
		int[] aux = new int[16];
		for (int i = 0 ; i < 16 ; i++)
			aux[i] = (permsIndex[i] ^ (byte2int(key[i * 2]) << 8) + byte2int(key[i * 2 + 1])) % 40320;
		return aux;
	}
	private boolean getBit(byte[] data, int pos) {
		// Bits are counted from the most significant bit, so pos 0 is 0x80 of data[0].
		return ((data[pos / 8] & (0x1 << (7 - (pos % 8)))) != 0) ? true : false;
	}
	private void setBit(byte[] data, int pos, boolean bset) {
		byte bt = (byte)(0x1 << (7 - (pos % 8)));
		if (bset) {
			data[pos / 8] |= bt;
		}
		else {
			data[pos / 8] &= ~bt;
		}
	}
	private byte permutate(int id, ArrayList<Integer> data) {
		byte result = 0;
		ArrayList<Integer> aux = new ArrayList<Integer>();
		for (byte i = 0 ; i < 8 ; i++) aux.add((int) i);
		// Reads id in factorial base: each step takes the remaining bit at id mod size, removes it
		// and divides id by 8, 7, ...; id 0 keeps the original order.
		for (int i = 8 ; aux.size() > 0 ; i--) {
			int nbit = id % aux.size();
			result = (byte) ((result << 1) + (byte)(int)data.get(aux.get(nbit)));
			aux.remove(nbit);
			id = id / i;
		}
		return result;
	}
	private ArrayList<Integer> permutateInv(int id, byte data) {
		int[] result = new int[16];
		ArrayList<Integer> perm = new ArrayList<Integer>();
		for (int i = 0 ; i < 8 ; i++) perm.add(i);
		// Mirrors permutate: the k-th chosen position receives the bit under mask 128 >> k, and
		// only the first 8 entries are filled.
		for (int i = 8, bt = 128 ; perm.size() > 0 ; i--, bt >>>= 1) {
			int nbit = id % perm.size();
			result[(int)(perm.get(nbit))] = ((data & bt) != 0) ? 1 : 0;
			perm.remove(nbit);
			id = id / i;
		}
		ArrayList<Integer> aux = new ArrayList<Integer>();
		for (int i = 0 ; i < 16 ; i++) aux.add(result[i]);
		return aux;
	}
	private void forwardPermutation(byte[] key, byte[] data) {
		int[] perms = diversify(key);
		byte[] result = new byte[16];
		for (int i = 0 ; i < 16 ; i++) {
			ArrayList<Integer> aux = new ArrayList<Integer>();
			// Column i collects bit i of each of the eight 16-bit rows.
			for (int j = 0 ; j < 8 ; j++) aux.add(getBit(data, j * 16 + i) ? 1 : 0);
			result[i] = permutate(perms[i], aux);
		}
		System.arraycopy(result, 0, data, 0, 16);
	}
	private void reversePermutation(byte[] key, byte[] data) {
		int[] perms = diversify(key);
		byte[] result = new byte[16];
		for (int i = 0 ; i < 16 ; i++) {
			ArrayList<Integer> aux = permutateInv(perms[i], data[i]);
			for (int j = 0 ; j < 8 ; j++) setBit(result, j * 16 + i, (int)aux.get(j) == 0 ? false : true);
		}
		System.arraycopy(result, 0, data, 0, 16);
	}
	// Los primeros 16 bytes son el iv; los 32 siguientes, los índices de permutación.
	public TransformWB(byte[] key) throws Exception {
		if (key == null || key.length != 48) throw new Exception("Invalid params");
		iv = new byte[16];
		System.arraycopy(key, 0, iv, 0, 16);
		permsIndex = new int[16];
		for (int i = 0 ; i < 16 ; i++) permsIndex[i] = (byte2int(key[16 + i * 2]) << 8) + byte2int(key[(16 + i * 2) + 1]);
	}
	public byte[] forward(byte[] data, byte[] key) throws Exception {
		if (data == null || key == null || key.length != 32) throw new Exception("Invalid params");
		return doOperation(data, key, true);
	}
	public byte[] reverse(byte[] data, byte[] key) throws Exception {
		if (data == null || key == null || key.length != 32) throw new Exception("Invalid params");
		return doOperation(data, key, false);
	}
}
