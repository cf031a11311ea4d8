package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import support.StandIn;

/** S1 in pooled mode: the sockets open when sign_api is built, and Connect/Disconnect ignore the handle. */
public class SignApiPooledTest {

	@Test
	public void pooledSignAndVerify() throws Exception {
		sign_api api = new sign_api(new StandIn(4).ini);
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
