package utils;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One-block DES as BlockCipherUtil drives it: setKey picks 8 key bytes at an offset, then each
 * call transforms one 8-byte block. The work is done by Bouncy Castle's DESEngine.
 */
public final class DesCipher {

	private final DESEngine engine = new DESEngine();

	private KeyParameter keyParameter;

	public final void setKey(byte[] key, int offset) {
		keyParameter = new KeyParameter(key, offset, 8);
	}

	public final void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		engine.init(true, keyParameter);
		engine.processBlock(in, inOffset, out, outOffset);
	}

	public final void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
		engine.init(false, keyParameter);
		engine.processBlock(in, inOffset, out, outOffset);
	}
}
