package com.dalleria.touchenkey;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.dalleria.ks.KSException;

import FenneLio.Trace;
import standin.E2EClient;

public class E2ECryptoTest {
	static final String CERT = "stubs/keys/e2e-server.crt";
	static final String KEY = "stubs/keys/e2e-server.key";

	/** The calling web application's own session store. */
	static class MapStorage implements TKSessionStorage {
		Map<String, Object> map = new HashMap<String, Object>();

		public void setSessionObject(Object sessionObject) {
		}

		public Object getAttribute(String attrName) {
			return map.get(attrName);
		}

		public void setAttribute(String attrName, String attrValue) {
			map.put(attrName, attrValue);
		}
	}

	static MockHttpServletRequest form(String keyData, String encData) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		if (keyData != null)
			request.addParameter("hid_key_data", keyData);
		request.addParameter("hid_enc_data", encData);
		return request;
	}

	static void assertError(int code, String message, E2ECrypto e2e) {
		assertEquals(code, e2e.getLastError());
		assertEquals(message, e2e.getLastErrorMessage());
	}

	@Test
	public void sessionRandomIsWrittenKeptAndRenewed() throws Exception {
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse response = new MockHttpServletResponse();
		String random = E2ECrypto.WriteSessionRandom(response, session);
		assertTrue(random.matches("[0-9a-f]{32}"));
		assertEquals("<TEKSRK>" + random + "</TEKSRK>", response.getContentAsString());
		assertEquals(random, E2ECrypto.WriteSessionRandom(new MockHttpServletResponse(), session));

		E2ECrypto.DestorySessionRandom(session);
		assertNull(E2ECrypto.CreateSessionRandom(session, false));
		assertNotEquals(random, E2ECrypto.CreateSessionRandom(session, true));
	}

	@Test
	public void decryptsSubmittedFormInEveryModeAndKeyForm() throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get(KEY)), StandardCharsets.US_ASCII);
		for (int block : new int[] { 32, 48, 64 }) {
			MapStorage storage = new MapStorage();
			String random = E2ECrypto.CreateSessionRandom(storage, true);
			MockHttpSession session = new MockHttpSession();
			session.setAttribute(E2ECrypto.strServerRandomPrefix, random);
			E2EClient client = new E2EClient(CERT, random, block);
			String encData = client.encData("id=alice", "pw=s3cret!");

			for (E2ECrypto e2e : new E2ECrypto[] { new E2ECrypto(form(client.keyData, encData), session, KEY),
					new E2ECrypto(form(client.keyData, encData), storage, pem),
					new E2ECrypto(form(client.keyData, encData), random, KEY) }) {
				assertError(TKReturnCode.RCODE_SUCCESS, "OK", e2e);
				assertEquals("alice", e2e.getDecryptedAttribute("id"));
				assertEquals("s3cret!", e2e.getDecryptedAttribute("pw"));
				assertEquals(encData.split("%TK%")[1], "E2E_pw=" + e2e.getDecryptedHashTable().get("E2E_pw"));
			}
		}
	}

	@Test
	public void keyExchangeThenSingleFields() throws Exception {
		MockHttpSession session = new MockHttpSession();
		E2EClient client = new E2EClient(CERT, E2ECrypto.CreateSessionRandom(session, true), 48);
		E2ECrypto e2e = new E2ECrypto(session);
		assertEquals(TKReturnCode.RCODE_SUCCESS, e2e.E2E_KeyExchange(client.keyData, KEY));
		assertEquals("1234", e2e.decryptE2EField(client.encryptField("1234").toUpperCase()));
		assertEquals("ok", e2e.decryptE2EField(client.encryptField(0x0f, client.transactionId, 1, "ok")));

		assertNull(e2e.decryptE2EField("12zz"));
		assertError(TKReturnCode.RCODE_INVALID_PARAM, "RCODE_INVALID_PARAM", e2e);
		assertNull(e2e.decryptE2EField(client.encryptField(1, client.transactionId + 1, 1, "x")));
		assertError(TKReturnCode.RCODE_MISMATCH_TID, "RCODE_MISMATCH_TID", e2e);
		assertNull(e2e.decryptE2EField(client.encryptField(1, client.transactionId, 2, "xy")));
		assertError(TKReturnCode.RCODE_INVALID_SEQUENCE, "RCODE_INVALID_SEQUENCE", e2e);
		for (String bad : new String[] { client.encryptField(3, client.transactionId, 1, "x"), "abcd", "" }) {
			assertNull(e2e.decryptE2EField(bad));
			assertError(TKReturnCode.RCODE_NOT_SUPPORTED_VERSION, "RCODE_NOT_SUPPORTED_VERSION", e2e);
		}

		// a new exchange on the same instance takes the mode of its own block
		for (int block : new int[] { 64, 48 }) {
			E2EClient next = new E2EClient(CERT, e2e.GetSessionRandom(), block);
			assertEquals(TKReturnCode.RCODE_SUCCESS, e2e.E2E_KeyExchange(next.keyData, KEY));
			assertEquals("again", e2e.decryptE2EField(next.encryptField("again")));
		}
	}

	@Test
	public void formErrorsAreReported() throws Exception {
		MockHttpSession session = new MockHttpSession();
		String random = E2ECrypto.CreateSessionRandom(session, true);
		E2EClient client = new E2EClient(CERT, random, 48);
		String encData = client.encData("pin=0000");

		E2EClient otherSession = new E2EClient(CERT, E2ECrypto.CreateRandomString(), 48);
		assertError(TKReturnCode.RCODE_MISMATCH_SESSION_KEY, "RCODE_MISMATCH_SESSION_KEY",
				new E2ECrypto(form(otherSession.keyData, encData), session, KEY));
		assertError(TKReturnCode.RCODE_NOT_EXIST_CERT, "RCODE_NOT_EXIST_CERT",
				new E2ECrypto(form(client.keyData, encData), session, "stubs/keys/missing.key"));
		assertError(TKReturnCode.RCODE_NULL_CLIENT_KEY, "RCODE_NULL_CLIENT_KEY",
				new E2ECrypto(form(null, encData), session, KEY));
		assertError(TKReturnCode.RCODE_INVALID_CLIENT_KEY, "RCODE_INVALID_CLIENT_KEY",
				new E2ECrypto(form("00" + client.keyData.substring(2), encData), session, KEY));

		E2ECrypto e2e = new E2ECrypto(form(client.keyData, "E2E_pin=" + client.encryptField(1, 0, 1, "0000")), session, KEY);
		assertEquals("", e2e.getDecryptedAttribute("pin"));
		assertError(TKReturnCode.RCODE_MISMATCH_TID, "RCODE_MISMATCH_TID", e2e);
	}

	@Test
	public void rsaOaepRoundTrip() throws Exception {
		byte[] plain = "key block".getBytes(StandardCharsets.US_ASCII);
		TouchEn_Crypto sender = new TouchEn_Crypto();
		sender.setPublicKey(CERT);
		TouchEn_Crypto receiver = new TouchEn_Crypto();
		receiver.setPrivateKey(KEY);
		assertArrayEquals(plain, receiver.RSAOAEPDecrypt(sender.RSAOAEPEncrypt(plain)));
		TouchEn_Crypto protectedKey = new TouchEn_Crypto();
		protectedKey.setPrivateKey("stubs/keys/e2e-server-enc.key", "test-only");
		assertArrayEquals(plain, protectedKey.RSAOAEPDecrypt(sender.RSAOAEPEncrypt(plain)));
		assertThrows(KSException.class, () -> new TouchEn_Crypto().RSAOAEPDecrypt(plain));
	}

	@Test
	public void returnCodesAndModuleInfo() {
		assertEquals("RCODE_EXCEPTION_OCCUR", TKReturnCode.getReturnMessage(TKReturnCode.RCODE_EXCEPTION_OCCUR));
		assertEquals("", TKReturnCode.getReturnMessage(1));
		assertEquals("", TKReturnCode.getReturnMessage(-14));
		assertTrue(TKReturnCode.isFailed(1));
		assertEquals("2.0.3.4", E2ECrypto.getVersion());
		assertEquals("2019.10.23", E2ECrypto.getBuildDate());
		assertEquals("2.0.3.4 - support pem key", E2ECrypto.getDescription());
	}

	@Test
	public void debugTracePrintsHexDumps() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setOut(new PrintStream(trace, true, "UTF-8"));
		try {
			new TouchEn_Crypto().setDebug(true);
			Trace.printInt("n", 0xABCDEF01);
			String random = E2ECrypto.WriteSessionRandom(new MockHttpServletResponse(), new MockHttpSession());
			String printed = trace.toString("UTF-8");
			assertTrue(printed, printed.contains("[n] ABCDEF01"));
			assertTrue(printed, printed.contains("[RandomKey] = " + random));
		} finally {
			Trace.setDebugMode(false);
			System.setOut(out);
		}
		assertTrue(Trace.webPrintHex("t", "AB".getBytes("US-ASCII")).contains("41:42:"));
	}
}
