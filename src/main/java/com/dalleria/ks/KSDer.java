package com.dalleria.ks;

import java.util.Arrays;

/**
 * ASN.1 DER 디코딩 클래스
 */
public class KSDer {
	static final int TAG_OBJECTIDENTIFIER = 0x06;
	static final int TAG_IA5STRING = 0x16;
	static final int TAG_SEQUENCE = 0x30;

	/**
	 * SEQUENCE 헤더를 읽는다. ret은 헤더(태그와 길이) 길이, len은 내용 길이.
	 */
	public KSDerType dSEQUENCE(byte[] in, int inOff) throws KSException {
		KSDerType dt = decode(in, inOff, TAG_SEQUENCE);
		dt.ret -= dt.len;
		return dt;
	}

	/**
	 * OBJECT IDENTIFIER를 읽는다. ret은 요소 전체 길이, dest와 len은 내용.
	 */
	public KSDerType dOBJECTIDENTIFIER(byte[] in, int inOff) throws KSException {
		return decode(in, inOff, TAG_OBJECTIDENTIFIER);
	}

	/**
	 * IA5String을 읽는다. ret은 요소 전체 길이, dest와 len은 내용.
	 */
	public KSDerType dIA5STRING(byte[] in, int inOff) throws KSException {
		return decode(in, inOff, TAG_IA5STRING);
	}

	public int cint(byte b) {
		return b & 0xFF;
	}

	private KSDerType decode(byte[] in, int inOff, int tag) throws KSException {
		if (inOff + 2 > in.length || cint(in[inOff]) != tag)
			throw new KSException("Invalid tag : expected " + tag);

		int pos = inOff + 1;
		int len = cint(in[pos++]);
		if (len > 0x7F) {
			int n = len & 0x7F;
			if (n > 3 || pos + n > in.length)
				throw new KSException("Invalid length");
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | cint(in[pos++]);
		}
		if (pos + len > in.length)
			throw new KSException("Invalid length");

		KSDerType dt = new KSDerType();
		dt.len = len;
		dt.ret = pos - inOff + len;
		dt.dest = Arrays.copyOfRange(in, pos, pos + len);
		return dt;
	}
}
