package com.dalleria.ks;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * PKCS#1 RSA 암호화 클래스
 */
public class KSPkcs1 {

	/**
	 * RSAES-PKCS1-v1_5 암호화
	 */
	public byte[] RsaesPkcs1V15Encrypt(KSPkcs1PublicKey pubKey, byte[] in) throws KSException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey.key);
			return cipher.doFinal(in);
		} catch (GeneralSecurityException e) {
			throw new KSException("RSA encryption failed : " + e.getMessage());
		}
	}
}
