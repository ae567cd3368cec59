package com.dalleria.ks;

import org.bouncycastle.crypto.digests.SHA256Digest;

/**
 * SHA-256 해쉬 클래스
 */
public class KSSha2 {

	/**
	 * in의 SHA-256 해쉬를 out에 쓴다. out과 in이 같은 배열이어도 된다.
	 */
	public void digestOut(byte[] out, byte[] in) {
		SHA256Digest digest = new SHA256Digest();
		digest.update(in, 0, in.length);
		digest.doFinal(out, 0);
	}
}
