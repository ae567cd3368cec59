package com.dalleria.ks;

/**
 * ASN.1 DER 요소 하나의 디코딩 결과
 */
public class KSDerType {
	/** 내용(content) 길이 */
	public int len;
	/** 읽은 바이트 수 */
	public int ret;
	/** 내용 바이트 */
	public byte[] dest;
}
