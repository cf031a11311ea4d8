/*
 * Checks the sign_api calls that need no server, SM3 hashing and hex conversion, and that the log
 * sign_api writes under da_log in user.home stops growing once DAJCE's debug switch is off.
 */
package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import support.StandIn;

/** The calls of sign_api that need no server; its log, behind DAJCE's switch. */
public class SignApiLocalTest {

	@Test
	public void sm3AndHex() throws Exception {
		sign_api api = new sign_api(new StandIn(1).ini);
		byte[] digest = api.sm3Whithout_id("abc".getBytes());
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", sign_api.byte2hex(digest));
		// Parsing accepts mixed case and skips the space, giving back the same 32 bytes.
		assertArrayEquals(digest, sign_api.hexStringToByte("66c7f0f4 62eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297DA02B8F4BA8E0"));
	}

	@Test
	public void logFollowsTheSwitch() throws Exception {
		StandIn standIn = new StandIn(1);
		File logs = new File(standIn.dir, "da_log");
		logs.mkdir();
		// user.home is pointed at the temp folder so the log lands in the da_log folder made just
		// above.
		System.setProperty("user.home", standIn.dir.getPath());
		new sign_api(standIn.ini);
		File[] written = logs.listFiles();
		assertEquals(1, written.length);
		assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains("localPlatPort:"));
		long before = written[0].length();
		DAJCE.DAJCE_SetDebug(false);
		new sign_api(standIn.ini);
		assertEquals(before, written[0].length());
	}
}
