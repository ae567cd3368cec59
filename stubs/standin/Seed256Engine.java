package standin;

import org.bouncycastle.crypto.engines.ARIAEngine;

/**
 * STAND-IN for a SEED-256 block cipher, which no package serves. BouncyCastle's ARIAEngine with the
 * same 256-bit key does the work: it has SEED's 128-bit block, so KSSeed's CBC mode and the callers'
 * padding are exercised as they are, but its output is not that of real SEED-256.
 */
public class Seed256Engine extends ARIAEngine {

	public String getAlgorithmName() {
		return "SEED-256 (stand-in)";
	}
}
