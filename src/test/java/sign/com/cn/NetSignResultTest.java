/*
 * Stores one byte array and one string in a fresh NetSignResult and reads each back by its name.
 */
package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;

/** A result read back by name. */
public class NetSignResultTest {

	@Test
	public void eachNameGivesItsOwnValue() {
		byte[] sig = { 1, 2, 3, 4, 5 };
		NetSignResult r = new NetSignResult();
		r.setByteArrayResult(NetSignResult.SIGN_TEXT, sig);
		r.setStringResult(NetSignResult.SIGN_SUBJECT, "CN=Signer");
		assertArrayEquals(sig, r.getByteArrayResult(NetSignResult.SIGN_TEXT));
		// A byte value also reads as a standard Base64 string: {1,2,3,4,5} gives "AQIDBAU=".
		assertEquals(Base64.getEncoder().encodeToString(sig), r.getStringResult(NetSignResult.SIGN_TEXT));
		assertEquals("CN=Signer", r.getStringResult(NetSignResult.SIGN_SUBJECT));
		// a name never stored
		assertNull(r.getStringResult(NetSignResult.SIGN_SER_NUMBER));
	}
}
