package com.dalleria.ks;

import java.util.Base64;

/**
 * Base64 인코딩/디코딩 클래스
 */
public class KSBase64 {

	public static byte[] decode(String in) {
		return Base64.getDecoder().decode(in);
	}

	public static byte[] encode(byte[] in) {
		return Base64.getEncoder().encode(in);
	}
}
