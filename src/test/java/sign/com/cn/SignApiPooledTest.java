package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import support.StandIn;

/** Connecting in pooled mode: the sockets open when sign_api is built, and Connect/Disconnect ignore the handle. */
public class SignApiPooledTest {

	@Test
	public void pooledSignAndVerify() throws Exception {
		StandIn standIn = new StandIn(4);
		// no selectTime (5 s by default), and first a port where nothing listens yet
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Files.write(Paths.get(standIn.ini), new String(Files.readAllBytes(Paths.get(standIn.ini))).replace("selectTime = 5;\n", "")
				.replaceAll("localPlatPort = \\d+", "localPlatPort = " + port).getBytes());
		new sign_api(standIn.ini).raw_signature(null, "down".getBytes(), StandIn.SUBJECT.getBytes(), sign_api.DIGEST_SHA1);
		assertTrue(NetSignResult.errCode != 0);
		// a later sign_api opens the sockets that failed
		standIn.server.listen(port, false);
		sign_api api = new sign_api(standIn.ini);
		assertEquals(0, api.PSBC_Connect(null));
		byte[] plain = "pooled".getBytes();
		for (int i = 0; i < 8; i++) {
			byte[] sig = api.attached_sign(null, plain, StandIn.SUBJECT.getBytes(), sign_api.DIGEST_SHA512)
					.getByteArrayResult(NetSignResult.SIGN_TEXT);
			assertEquals(0, NetSignResult.errCode);
			assertArrayEquals(plain, api.attached_verify(null, sig, 1).getByteArrayResult(NetSignResult.PLAIN_TEXT));
		}
		api.raw_signature(null, plain, "CN=Nobody".getBytes(), sign_api.DIGEST_SHA1);
		assertEquals(Dean_UAM_Const.RSA_KEY_NUMBER_ERROR, NetSignResult.errCode);
		assertEquals(0, api.PSBC_Disconnect(null));
	}
}
