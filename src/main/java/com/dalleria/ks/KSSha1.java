package com.dalleria.ks;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * SHA-1 해쉬 클래스: update(byte[], int, int), doFinal(byte[], int)
 */
public class KSSha1 extends SHA1Digest {
}
