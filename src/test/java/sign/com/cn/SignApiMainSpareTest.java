package sign.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import support.StandIn;

/** Connecting in pooled mode with a main and a spare server: a failed socket is reopened from the ini given. */
public class SignApiMainSpareTest {

	@Test
	public void mainServerSocketsAreRepaired() throws Exception {
		StandIn standIn = new StandIn(2);
		Files.write(Paths.get(standIn.ini), new String(Files.readAllBytes(Paths.get(standIn.ini)))
				.replace("ConnectFlag = 0;", "ConnectFlag = 1;").replace("127.0.0.1,;", "127.0.0.1,127.0.0.1,;").getBytes());
		sign_api api = new sign_api(standIn.ini);
		DAJCE.DAJCE_Socket[0][0].close();
		DAJCE.DAJCE_Socket[0][1].close();
		api.raw_signature(null, "main".getBytes(), StandIn.SUBJECT.getBytes(), sign_api.DIGEST_SHA1);
		assertEquals(0, NetSignResult.errCode);
		// the main server's socket was reopened and answered
		assertTrue(DAJCE.DAJCE_Socket[0][0] != null && !DAJCE.DAJCE_Socket[0][0].isClosed()
				|| DAJCE.DAJCE_Socket[0][1] != null && !DAJCE.DAJCE_Socket[0][1].isClosed());
	}
}
