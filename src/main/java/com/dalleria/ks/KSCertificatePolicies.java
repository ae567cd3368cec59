/*
 * Parses a DER-encoded certificatePolicies value with KSDer by recursive descent. The constructor
 * parses at once. Each d-method returns the number of bytes it consumed from inOff, and its caller
 * adds that to its own position. The policy OID, qualifier OID and IA5 qualifier are copied into
 * fields that each later entry overwrites, so only the last parsed values remain.
 */
package com.dalleria.ks;

/**
 * 정책에 대한 ASN.1 DER 파일 Format 정의 하는 클래스
 * 
 * CertificatePolicies ::= SEQUENCE SIZE (1..MAX) OF PolicyInformation
 * 
 * PolicyInformation ::= SEQUENCE { policyIdentifier CertPolicyId,
 * policyQualifiers SEQUENCE SIZE (1..MAX) OF PolicyQualifierInfo OPTIONAL }
 * 
 * CertPolicyId ::= OBJECT IDENTIFIER
 * 
 * PolicyQualifierInfo ::= SEQUENCE { policyQualifierId PolicyQualifierId,
 * qualifier ANY DEFINED BY policyQualifierId }
 * 
 * PolicyQualifierId ::= OBJECT IDENTIFIER
 */

public class KSCertificatePolicies {
	/**
	 * Total bytes consumed by the constructor's parse.
	 */
	int ret;

	public KSDer der = new KSDer();

	byte[] policyIdentifier = null;
	byte[] policyQualifierId = null;
	byte[] cPSuri = null;

	public KSCertificatePolicies(byte[] buf) throws KSException {
		ret = dCertificatePolicies(buf, 0);
	}

	public int dCertificatePolicies(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;

		dt = der.dSEQUENCE(cert, pos);
		int totLen = dt.len;
		pos += dt.ret;

		// The do-while parses at least one PolicyInformation. It stops once the consumed bytes
		// reach the header plus the content length; with a 2-byte header and length 30, it stops
		// at 32.
		do {
			pos += dPolicyInformation(cert, pos);

			if (pos < 0)
				throw new KSException("Invalid parse");

		} while ((pos - inOff) < (totLen + dt.ret));

		return (pos - inOff);
	}

	public int dPolicyInformation(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;

		dt = der.dSEQUENCE(cert, pos);
		int totLen = dt.len;
		pos += dt.ret;

		pos += dCertPolicyId(cert, pos);

		// Qualifiers are parsed only when bytes remain inside this PolicyInformation after its
		// OID.
		if ((pos - inOff) < (totLen + dt.ret)) {
			dt = der.dSEQUENCE(cert, pos);
			pos += dt.ret;
			if (dt.len > 0) {
				do {
					pos += dPolicyQualifierInfo(cert, pos);
					if (pos < 0)
						throw new KSException("Invalid parse");

				} while ((pos - inOff) < (totLen + dt.ret));
			}
		}

		return (pos - inOff);
	}

	public int dCertPolicyId(byte[] cert, int inOff) throws KSException {
		KSDerType dt = der.dOBJECTIDENTIFIER(cert, inOff);

		policyIdentifier = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyIdentifier, 0, dt.len);

		return dt.ret;
	}

	public int dPolicyQualifierInfo(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;

		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;

		pos += dPolicyQualifierId(cert, pos);

		pos += dQualifier(cert, pos);

		return (pos - inOff);
	}

	public int dPolicyQualifierId(byte[] cert, int inOff) throws KSException {
		KSDerType dt = der.dOBJECTIDENTIFIER(cert, inOff);

		policyQualifierId = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyQualifierId, 0, dt.len);

		return dt.ret;
	}

	public int dQualifier(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;

		// An IA5String qualifier is kept in cPSuri, a SEQUENCE qualifier is stepped over by its
		// header and content length without parsing, and any other tag throws.
		int tag = der.cint(cert[pos]);

		switch (tag) {
		case KSDer.TAG_IA5STRING: {
			dt = der.dIA5STRING(cert, pos);

			cPSuri = new byte[dt.len];
			System.arraycopy(dt.dest, 0, cPSuri, 0, dt.len);

			pos += dt.ret;
			break;
		}
		case KSDer.TAG_SEQUENCE: {
			dt = der.dSEQUENCE(cert, pos);
			pos += dt.ret;
			pos += dt.len;
			break;
		}
		default:
			throw new KSException("Tag is not Qualifier");
		}

		return (pos - inOff);
	}
}
