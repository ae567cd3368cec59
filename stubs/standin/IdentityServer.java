/*
 * Loads a certificate and RSA private key, then answers a keyInit frame in one of two ways: if
 * bytes 27 to 46 of its body do not match the certificate's SHA-1, it returns the certificate;
 * otherwise it RSA-decrypts the client's secret, draws a session id and a server random, and
 * expands HMAC-SHA1 output into MAC keys, cipher keys and IVs. These fields are null until a
 * handshake answer succeeds, so read and reply depend on answer running first. Each handshake
 * answer also resets both sequence counters, which read and reply then step from one.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;

/**
 * STAND-IN for the identity-check server that KSClient's cross-authentication talks to, a remote
 * service not part of this library. It answers keyInit with the certificate (type 10) or with the
 * handshake (type 2), reads the client's data frames (type 3) and writes its own, with the JDK's
 * RSA, SHA-1 and HMAC-SHA1 and BouncyCastle's SEED, not the library's classes.
 */
public class IdentityServer {
	private final SecureRandom random = new SecureRandom();
	private final byte[] certificate;
	private final PrivateKey privateKey;
	private byte[] sid, clientMacKey, serverMacKey, clientKey, serverKey, clientIv, serverIv;
	private int clientSeq, serverSeq;

	public IdentityServer(String certPath, String pkcs8PemPath) throws Exception {
		try (InputStream in = new FileInputStream(certPath)) {
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
		}
		String pem = new String(Files.readAllBytes(Paths.get(pkcs8PemPath)), StandardCharsets.US_ASCII);
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""))));
	}

	/** Answers a keyInit frame. */
	public byte[] answer(byte[] keyInit) throws Exception {
		byte[] body = Arrays.copyOfRange(keyInit, 5, keyInit.length);
		byte[] pid = Arrays.copyOfRange(body, 3, 23);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		if (!Arrays.areEqual(Arrays.copyOfRange(body, 27, 47), sha1(certificate))) {
			out.write(pid.length);
			out.write(pid);
			out.write(1);
			out.write(certificate.length >> 8);
			out.write(certificate.length);
			out.write(certificate);
			return frame(10, out.toByteArray());
		}

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		byte[] secret = rsa.doFinal(body, 48, body[47] & 0xFF);

		sid = new byte[16];
		random.nextBytes(sid);
		byte[] serverRandom = new byte[20];
		random.nextBytes(serverRandom);

		out.write(pid.length);
		out.write(pid);
		out.write(sid.length);
		out.write(sid);
		byte[] data = Arrays.concatenate(out.toByteArray(), serverRandom);
		byte[] keyBlock = pHash(hmac(secret, data), data, 104);
		ByteBuffer keys = ByteBuffer.wrap(keyBlock);
		keys.get(clientMacKey = new byte[20]).get(serverMacKey = new byte[20]);
		keys.get(clientKey = new byte[16]).get(serverKey = new byte[16]);
		keys.get(clientIv = new byte[16]).get(serverIv = new byte[16]);
		clientSeq = 0;
		serverSeq = 0;

		byte[] answer = Arrays.concatenate(new byte[] { 2, 0 }, out.toByteArray(), new byte[] { 1, 33, 0 }, serverRandom);
		byte[] mac = hmac(serverMacKey, sha1(Arrays.concatenate(body, answer)));
		return frame(2, Arrays.concatenate(answer, mac));
	}

	/** Reads a client data frame: checks its MAC, sequence and padding, and returns the data. */
	public byte[] read(byte[] frame) throws Exception {
		int macOff = frame.length - 20;
		byte[] mac = hmac(clientMacKey, Arrays.copyOfRange(frame, 5, macOff));
		if (frame[0] != 3 || !MessageDigest.isEqual(mac, Arrays.copyOfRange(frame, macOff, frame.length)))
			throw new GeneralSecurityException("Bad frame MAC");

		ByteBuffer in = ByteBuffer.wrap(frame, 6 + sid.length, macOff - 6 - sid.length);
		byte[] enc = new byte[in.getShort() & 0xFFFF];
		in.get(enc);
		ByteBuffer plain = ByteBuffer.wrap(E2EClient.seedCbc(false, clientKey, clientIv, enc));
		if (plain.getInt() != ++clientSeq)
			throw new GeneralSecurityException("Bad sequence");
		byte[] data = new byte[plain.getShort()];
		plain.get(data);
		int pad = enc.length - 6 - data.length;
		while (plain.hasRemaining()) {
			if (plain.get() != pad)
				throw new GeneralSecurityException("Bad padding");
		}
		return data;
	}

	/** Writes a server data frame holding the data, as KSClient.decrypt reads it. */
	public byte[] reply(byte[] data) throws Exception {
		int pad = 16 - (data.length + 6) % 16;
		ByteBuffer plain = ByteBuffer.allocate(6 + data.length + pad);
		plain.putInt(++serverSeq).putShort((short) data.length).put(data);
		while (plain.hasRemaining())
			plain.put((byte) pad);
		byte[] enc = E2EClient.seedCbc(true, serverKey, serverIv, plain.array());

		ByteBuffer body = ByteBuffer.allocate(1 + sid.length + 2 + enc.length);
		body.put((byte) sid.length).put(sid).putShort((short) enc.length).put(enc);
		return frame(3, Arrays.concatenate(body.array(), hmac(serverMacKey, body.array())));
	}

	private static byte[] frame(int type, byte[] body) {
		return ByteBuffer.allocate(5 + body.length).put((byte) type).put((byte) 2).put((byte) 0)
				.putShort((short) body.length).put(body).array();
	}

	private static byte[] pHash(byte[] secret, byte[] seed, int length) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a = hmac(secret, seed); out.size() < length; a = hmac(secret, a))
			out.write(hmac(secret, Arrays.concatenate(a, seed)));
		return out.toByteArray();
	}

	private static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(data);
	}

	private static byte[] sha1(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}
}
