package com.dalleria.ks;

import java.security.interfaces.RSAPublicKey;

/**
 * PKCS#1 RSA 공개키
 */
public class KSPkcs1PublicKey {
	RSAPublicKey key;

	KSPkcs1PublicKey(RSAPublicKey key) {
		this.key = key;
	}
}
