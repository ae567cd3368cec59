package com.dalleria.ks;

import java.security.SecureRandom;

/**
 * 난수 생성 클래스
 */
public class KSRand {
	private static final SecureRandom random = new SecureRandom();

	public byte[] getRandByte(int len) {
		byte[] out = new byte[len];
		random.nextBytes(out);
		return out;
	}
}
