import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.dalleria.ks.KSClient;
import com.dalleria.touchenkey.E2ECrypto;

import standin.E2EClient;
import standin.IdentityServer;

/**
 * Short example: the calling web application's part of an E2E form submission, then a
 * cross-authentication round trip, against the stand-ins in stubs/ (spring-test's mocks stand for
 * the servlet container's objects). Arguments: name=value fields to encrypt and decrypt.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length == 0)
			args = new String[] { "id=alice", "pw=s3cret!" };

		// The login page carries the session random; the browser encrypts the fields with it.
		MockHttpSession session = new MockHttpSession();
		MockHttpServletResponse page = new MockHttpServletResponse();
		E2ECrypto.WriteSessionRandom(page, session);
		E2EClient browser = new E2EClient("stubs/keys/e2e-server.crt", page.getContentAsString(), 48);

		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		request.addParameter("hid_key_data", browser.keyData);
		request.addParameter("hid_enc_data", browser.encData(args));

		E2ECrypto e2e = new E2ECrypto(request, session, "stubs/keys/e2e-server.key");
		for (String field : args) {
			String name = field.split("=", 2)[0];
			System.out.println(name + " = " + e2e.getDecryptedAttribute(name));
		}
		System.out.println("E2E result: " + e2e.getLastErrorMessage());

		// Cross-authentication with the identity-check server.
		IdentityServer server = new IdentityServer("stubs/keys/ks-server.crt", "stubs/keys/ks-server.key");
		KSClient client = new KSClient();
		System.out.println("keyFinal: " + client.keyFinal(server.answer(client.keyInit())));
		System.out.println("keyFinal: " + client.keyFinal(server.answer(client.keyInit())));

		String sent = client.encryptB64("hello, identity server".getBytes(StandardCharsets.UTF_8));
		String read = new String(server.read(Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8);
		System.out.println("server read: " + read);
		String reply = Base64.getEncoder().encodeToString(server.reply(("checked: " + read).getBytes(StandardCharsets.UTF_8)));
		System.out.println("client read: " + new String(client.decryptB64(reply), StandardCharsets.UTF_8));
	}
}
