package com.dalleria.ks;

/**
 * 크로스인증 및 암호 연산 중 발생하는 예외
 */
public class KSException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSException(String message) {
		super(message);
	}
}
