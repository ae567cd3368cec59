package com.dalleria.ks;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.junit.Test;

import standin.IdentityServer;

public class KSClientTest {
	static final String CERT = "stubs/keys/ks-server.crt";

	static IdentityServer server() throws Exception {
		return new IdentityServer(CERT, "stubs/keys/ks-server.key");
	}

	static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void crossAuthenticationRoundTrip() throws Exception {
		IdentityServer server = server();
		KSClient client = new KSClient();
		assertEquals(-100, client.keyFinal(server.answer(client.keyInit())));
		assertEquals(1, client.keyFinal(Base64.getEncoder().encodeToString(server.answer(client.keyInit()))));

		for (String message : new String[] { "first message", "a second, longer message of 32 b" })
			assertArrayEquals(bytes(message), server.read(KSBase64.decode(client.encryptB64(bytes(message)))));
		for (String reply : new String[] { "reply one", "reply two" })
			assertArrayEquals(bytes(reply), client.decryptB64(new String(KSBase64.encode(server.reply(bytes(reply))))));
	}

	@Test
	public void replayAndChangedFrameAreRefused() throws Exception {
		IdentityServer server = server();
		KSClient client = new KSClient();
		client.keyFinal(server.answer(client.keyInit()));
		client.keyFinal(server.answer(client.keyInit()));
		client.seqCheckOn();

		byte[] reply = server.reply(bytes("once"));
		assertArrayEquals(bytes("once"), client.decrypt(reply));
		assertEquals("Replay dectection", assertThrows(KSException.class, () -> client.decrypt(reply)).getMessage());

		byte[] changed = server.reply(bytes("changed"));
		changed[changed.length - 25] ^= 1;
		assertEquals("Bad mac", assertThrows(KSException.class, () -> client.decrypt(changed)).getMessage());
	}

	@Test
	public void knownCertificateFinishesInOneRound() throws Exception {
		byte[] cert;
		try (FileInputStream in = new FileInputStream(CERT)) {
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded();
		}
		IdentityServer server = server();
		KSClient client = new KSClient(cert);
		assertEquals(1, client.keyFinal(server.answer(client.keyInit())));
		assertArrayEquals(bytes("hello"), server.read(client.encrypt(bytes("hello"))));
	}
}
