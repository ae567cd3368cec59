package com.dalleria.ks;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.junit.Test;

public class KSCertificatePoliciesTest {

	static byte[] policies(PolicyQualifierInfo secondQualifier) throws Exception {
		PolicyInformation notice = new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.5"),
				new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new UserNotice(null, "notice"))));
		PolicyInformation cps = new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.7"),
				new DERSequence(secondQualifier));
		return new CertificatePolicies(new PolicyInformation[] { notice, cps }).getEncoded();
	}

	static byte[] content(ASN1ObjectIdentifier oid) throws Exception {
		byte[] der = oid.getEncoded();
		return Arrays.copyOfRange(der, 2, der.length);
	}

	@Test
	public void parsesPoliciesWithNoticeAndCpsUri() throws Exception {
		char[] path = new char[120];
		Arrays.fill(path, 'p');
		String uri = "https://ca.example/cps/" + new String(path);
		KSCertificatePolicies p = new KSCertificatePolicies(policies(new PolicyQualifierInfo(uri)));

		assertArrayEquals(content(new ASN1ObjectIdentifier("1.2.410.200004.5.1.1.7")), p.policyIdentifier);
		assertArrayEquals(content(PolicyQualifierId.id_qt_cps), p.policyQualifierId);
		assertEquals(uri, new String(p.cPSuri, StandardCharsets.US_ASCII));
	}

	@Test
	public void otherTagsAreRefused() throws Exception {
		byte[] der = policies(new PolicyQualifierInfo(PolicyQualifierId.id_qt_cps, new DERUTF8String("x")));
		assertEquals("Tag is not Qualifier", assertThrows(KSException.class, () -> new KSCertificatePolicies(der)).getMessage());
		assertThrows(KSException.class, () -> new KSCertificatePolicies(new byte[] { 0x31, 0 }));
	}
}
