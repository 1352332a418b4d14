package utils;

public final class BlockCipherUtil {

   private static DesCipher mpe = new DesCipher();

   private static int[] userLocks = new int[0];

    public static final byte[] key =new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	public static byte[] encrypt(byte[] plain, byte[] key) {
		final int length = plain.length;
		final byte[] dest = new byte[(length / 8 + 1) * 8];
		final byte[] source = new byte[(length / 8 + 1) * 8];
		System.arraycopy(plain, 0, source, 0, length);
		synchronized (BlockCipherUtil.userLocks) {
				int count = length / 8 + 1;
				for (int i = 0; i < count; ++i) {
					BlockCipherUtil.mpe.setKey(key, 0);
					BlockCipherUtil.mpe.encryptBlock(source, i * 8, dest,
							i * 8);
					BlockCipherUtil.mpe.setKey(key, 8);
					BlockCipherUtil.mpe.decryptBlock(dest, i * 8, dest,
							i * 8);
					BlockCipherUtil.mpe.setKey(key, 0);
					BlockCipherUtil.mpe.encryptBlock(dest, i * 8, dest,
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
		synchronized (userLocks) {
				int count = size / 8 + 1;
				for (int i = 0; i < count; ++i) {
					mpe.setKey(key, 0);
					mpe
							.decryptBlock(source, i * 8, dest, i * 8);
					mpe.setKey(key, 8);
					mpe.encryptBlock(dest, i * 8, dest, i * 8);
					mpe.setKey(key, 0);
					mpe
							.decryptBlock(dest, i * 8, dest, i * 8);
				}
		}
		// the plain text ends at the first zero byte
		final int dsize = dest.length;
		int a;
		for (a = 0; a < dsize && dest[a] != 0; ++a) {
		}
		final byte[] newdest = new byte[a];
		System.arraycopy(dest, 0, newdest, 0, a);
		return newdest;
	}
  
}
