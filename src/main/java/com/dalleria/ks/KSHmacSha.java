package com.dalleria.ks;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * HMAC-SHA1 클래스
 */
public class KSHmacSha {
	private HMac mac = new HMac(new SHA1Digest());

	public KSHmacSha(byte[] key) {
		mac.init(new KeyParameter(key));
	}

	public void update(byte[] in) {
		mac.update(in, 0, in.length);
	}

	public byte[] doFinal() {
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}
}
