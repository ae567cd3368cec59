package com.dalleria.ks;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * X.509 인증서(DER)를 읽어 공개키를 꺼내는 클래스
 */
public class KSX509Util {
	private X509Certificate cert;

	public KSX509Util(byte[] certificate) throws KSException {
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate));
		} catch (CertificateException e) {
			throw new KSException("Invalid certificate : " + e.getMessage());
		}
	}

	public KSPkcs1PublicKey getPkcs1PublicKey() throws KSException {
		PublicKey key = cert.getPublicKey();
		if (!(key instanceof RSAPublicKey))
			throw new KSException("Not an RSA public key : " + key.getAlgorithm());
		return new KSPkcs1PublicKey((RSAPublicKey) key);
	}
}
