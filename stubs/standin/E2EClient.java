package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN for the browser-side E2E client, which runs in the user's browser and is not part of
 * this library. It builds the key block (client random, IV, server random; byte 48 = 0x02 for 256
 * mode) under the server certificate with RSA-OAEP, and encrypts form fields with SEED-CBC under
 * the session key, as the server expects them. Its crypto is the JDK's, BouncyCastle's and the
 * SEED-256 stand-in's, not the library's.
 */
public class E2EClient {
	private final byte[] sessionKey;
	private final byte[] iv = new byte[16];
	/** The transaction ID the server derives from this key block (0 for a 32-byte block). */
	public final long transactionId;
	/** hid_key_data: hex of the encrypted key block. */
	public final String keyData;

	/**
	 * @param serverRandom the hex random, or the response body that WriteSessionRandom wrote
	 * @param blockLength 32, 48, or 64 for 256 mode
	 */
	public E2EClient(String certPath, String serverRandom, int blockLength) throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] clientRandom = new byte[16];
		random.nextBytes(clientRandom);
		random.nextBytes(iv);
		byte[] serverRdk = Hex.decode(serverRandom.replaceAll("<[^>]*>", "").trim());

		byte[] block = new byte[blockLength];
		System.arraycopy(clientRandom, 0, block, 0, 16);
		System.arraycopy(iv, 0, block, 16, 16);
		if (blockLength > 32)
			System.arraycopy(serverRdk, 0, block, 32, 16);
		if (blockLength == 64)
			block[48] = 0x02;

		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		try (InputStream in = new FileInputStream(certPath)) {
			rsa.init(Cipher.ENCRYPT_MODE, CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey());
		}
		keyData = Hex.toHexString(rsa.doFinal(block));

		CRC32 crc = new CRC32();
		crc.update(block, 0, 32);
		transactionId = blockLength > 32 ? crc.getValue() : 0;

		byte[] hash = Arrays.concatenate(serverRdk, clientRandom);
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < 128; i++)
			hash = sha256.digest(hash);
		sessionKey = blockLength == 64 ? hash : Arrays.copyOf(hash, 16);
	}

	/** hid_enc_data for the given "name=value" fields: "E2E_name=hex" joined by "%TK%". */
	public String encData(String... fields) throws Exception {
		StringBuilder data = new StringBuilder();
		for (String field : fields) {
			String[] pair = field.split("=", 2);
			data.append(data.length() == 0 ? "" : "%TK%").append("E2E_").append(pair[0]).append('=').append(encryptField(pair[1]));
		}
		return data.toString();
	}

	/** A field as the browser sends it: version 1, this transaction ID, sequence numbers from 1. */
	public String encryptField(String text) throws Exception {
		return encryptField(1, transactionId, 1, text);
	}

	public String encryptField(int version, long tid, int firstSeq, String text) throws Exception {
		byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
		int len = 5 + 2 * chars.length;
		int pad = 16 - len % 16;
		byte[] plain = new byte[len + pad];
		plain[0] = (byte) version;
		for (int i = 0; i < 4; i++)
			plain[1 + i] = (byte) (tid >>> (24 - 8 * i));
		for (int i = 0; i < chars.length; i++) {
			plain[5 + 2 * i] = (byte) (firstSeq + i);
			plain[6 + 2 * i] = chars[i];
		}
		java.util.Arrays.fill(plain, len, plain.length, (byte) pad);
		return Hex.toHexString(seedCbc(true, sessionKey, iv, plain));
	}

	/** SEED-CBC over whole blocks: SEED-128 for a 16-byte key, the SEED-256 stand-in for 32. */
	static byte[] seedCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		BlockCipher cbc = CBCBlockCipher.newInstance(key.length == 32 ? new Seed256Engine() : new SEEDEngine());
		cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16)
			cbc.processBlock(data, i, out, i);
		return out;
	}
}
