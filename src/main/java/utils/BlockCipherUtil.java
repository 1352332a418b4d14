/*
 * Encrypts and decrypts byte arrays by running three DES passes on each 8-byte block (encrypt,
 * decrypt, encrypt with key offsets 0, 8, 0), as in two-key triple DES. Both methods share one
 * DesCipher and use a lock around it.
 */
package utils;

public final class BlockCipherUtil {

   private static DesCipher cipher = new DesCipher();

   /**
    * Empty array used only as a monitor, because both methods rekey the shared cipher inside every
    * block.
    */
   private static int[] lock = new int[0];

    public static final byte[] key =new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	public static byte[] encrypt(byte[] plain, byte[] key) {
		final int length = plain.length;
		// Zero-filled output always has one more block than the whole blocks of input: 10 bytes
		// become 16, and 16 bytes become 24.
		final byte[] dest = new byte[(length / 8 + 1) * 8];
		final byte[] source = new byte[(length / 8 + 1) * 8];
		System.arraycopy(plain, 0, source, 0, length);
		synchronized (BlockCipherUtil.lock) {
				int count = length / 8 + 1;
				for (int i = 0; i < count; ++i) {
					BlockCipherUtil.cipher.setKey(key, 0);
					BlockCipherUtil.cipher.encryptBlock(source, i * 8, dest,
							i * 8);
					BlockCipherUtil.cipher.setKey(key, 8);
					BlockCipherUtil.cipher.decryptBlock(dest, i * 8, dest,
							i * 8);
					BlockCipherUtil.cipher.setKey(key, 0);
					BlockCipherUtil.cipher.encryptBlock(dest, i * 8, dest,
							i * 8);
				}
				return dest;
		}
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		final int size = data.length;
		final byte[] dest = new byte[(size / 8 + 1) * 8];
		final byte[] source = new byte[(size / 8 + 1) * 8];
		System.arraycopy(data, 0, source, 0, size);
		synchronized (lock) {
				int count = size / 8 + 1;
				for (int i = 0; i < count; ++i) {
					// Reverses encrypt's passes: decrypt, encrypt, decrypt with key offsets 0, 8,
					// 0.
					cipher.setKey(key, 0);
					cipher
							.decryptBlock(source, i * 8, dest, i * 8);
					cipher.setKey(key, 8);
					cipher.encryptBlock(dest, i * 8, dest, i * 8);
					cipher.setKey(key, 0);
					cipher
							.decryptBlock(dest, i * 8, dest, i * 8);
				}
		}
		// the plain text ends at the first zero byte
		final int dsize = dest.length;
		int length;
		for (length = 0; length < dsize && dest[length] != 0; ++length) {
		}
		final byte[] plain = new byte[length];
		System.arraycopy(dest, 0, plain, 0, length);
		return plain;
	}
  
}
