package com.dalleria.ks;

import java.util.Locale;

import org.bouncycastle.util.encoders.Hex;

/**
 * 바이트 배열을 16진수 문자열로 변환하는 클래스
 */
public class KSHex {

	public static String encodeUpper(byte[] in) {
		return Hex.toHexString(in).toUpperCase(Locale.ROOT);
	}
}
