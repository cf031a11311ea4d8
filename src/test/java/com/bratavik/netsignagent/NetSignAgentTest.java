/*
 * Runs NetSignAgent's static API end to end against one StandIn server. The class setup parses the
 * server's certificate with the JDK, points the agent's log at the server's temp folder and
 * initializes the agent once, so every test shares those sockets, that log and DTSVS's static
 * state. Each test signs, verifies with the matching call and reads fields back from
 * NetSignResult, then changes a text, signature or time and expects a failure. Two tests close
 * sockets in DTSVS's table that later calls must reopen.
 */
package com.bratavik.netsignagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.junit.BeforeClass;
import org.junit.Test;

import sign.com.cn.DAX509Certificate;
import sign.com.cn.Dean_UAM_Const;
import sign.com.cn.DTSVS;
import sign.com.cn.DtTimeStamp;
import sign.com.cn.NetSignResult;
import support.StandIn;

/** The calls of NetSignAgent's API against the stand-in. */
public class NetSignAgentTest {

	static StandIn standIn;
	/**
	 * The same certificate in two forms. The JDK's parse is the reference for serial numbers and
	 * the X509Certificate argument, while standIn.cert holds its DER bytes for the overloads
	 * taking a byte array, so each verify call is tried both ways.
	 */
	static X509Certificate cert;
	static byte[] plain = "plain text to sign".getBytes();
	static String subject = StandIn.SUBJECT;

	@BeforeClass
	public static void initialize() throws Exception {
		standIn = new StandIn(1);
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(standIn.cert));
		// The getter must hand back the path just set; debugSwitchStopsTheLog later looks for the
		// agent's log file in this folder.
		NetSignAgent.SetLogFilePath(standIn.dir.getPath());
		assertEquals(standIn.dir.getPath(), NetSignAgent.GetLogFilePath());
		NetSignAgent.initialize("127.0.0.1", standIn.agentPort, 10, 3, null, null);
	}

	interface Call {
		void run() throws Exception;
	}

	/** The status a call fails with. */
	static int status(Call call) throws Exception {
		// Returns the code of the NetSignException the call throws. A call that returns normally
		// fails the test, and the return 0 only satisfies the compiler since fail throws; any
		// other exception escapes and errors the test.
		try {
			call.run();
		} catch (NetSignException e) {
			return e.getErrorCode();
		}
		fail("no NetSignException");
		return 0;
	}

	@Test
	public void detached() throws Exception {
		// The third argument is null here; emptyInputIsRefusedBeforeSending shows that passing
		// "SHA256" in its place fails with 0xEE20.
		byte[] sig = NetSignAgent.detachedSignature(plain, subject, null).getByteArrayResult(NetSignResult.SIGN_TEXT);
		NetSignResult v = NetSignAgent.detachedVerify(plain, sig, true);
		assertEquals(subject, v.getStringResult(NetSignResult.SIGN_SUBJECT));
		assertEquals(subject, v.getStringResult(NetSignResult.SIGN_ISSUER_SUBJECT));
		// The serial number comes back as upper-case hex, so BigInteger's lower-case radix-16 form
		// is upper-cased to compare, while DAX509Certificate below gives it in lower case.
		assertEquals(cert.getSerialNumber().toString(16).toUpperCase(), v.getStringResult(NetSignResult.SIGN_SER_NUMBER));
		assertEquals(14, v.getStringResult(NetSignResult.SIGN_START_TIME).length());
		assertArrayEquals(plain, v.getByteArrayResult(NetSignResult.PLAIN_TEXT));
		DAX509Certificate signer = v.getSignCert();
		assertNotNull(signer);
		assertEquals(cert.getSerialNumber().toString(16), signer.getSerialNumber());
		assertEquals(subject, signer.getSubjectDN());
		v = NetSignAgent.detachedVerifyNocheckCert(plain, sig, false);
		assertEquals(subject, v.getStringResult(NetSignResult.SIGN_SUBJECT));
		// a signature over another text
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, status(() -> NetSignAgent.detachedVerify("other".getBytes(), sig, true)));
	}

	@Test
	public void attachedVerifyHandsBackTheText() throws Exception {
		// Values 1 to 3 go through attachedSignature's third argument, and each round trip must
		// hand back the same text and signer.
		for (int hash = 1; hash <= 3; hash++) {
			byte[] sig = NetSignAgent.attachedSignature(plain, subject, hash).getByteArrayResult(NetSignResult.SIGN_TEXT);
			NetSignResult v = NetSignAgent.attachedVerify(sig, true);
			assertArrayEquals(plain, v.getByteArrayResult(NetSignResult.PLAIN_TEXT));
			assertEquals(subject, v.getStringResult(NetSignResult.SIGN_SUBJECT));
		}
	}

	@Test
	public void raw() throws Exception {
		byte[] sig = NetSignAgent.rawSignature(plain, subject).getByteArrayResult(NetSignResult.SIGN_TEXT);
		// The verify calls throw on failure, so returning normally is the pass; each is tried with
		// the parsed certificate and with the DER bytes.
		NetSignAgent.rawVerify(plain, sig, cert);
		NetSignAgent.rawVerify(plain, sig, standIn.cert);
		NetSignAgent.rawVerifyNocheckCert(plain, sig, cert);
		NetSignAgent.rawVerifyNocheckCert(plain, sig, standIn.cert);
		// a tampered signature is answered with a non-zero status
		sig[10] ^= 1;
		assertTrue(status(() -> NetSignAgent.rawVerify(plain, sig, cert)) != 0);
	}

	@Test
	public void preHash() throws Exception {
		// The digest is made with SHA-1 here, and rawVerify of the plain text below accepts the
		// signature made over it.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain);
		byte[] sig = NetSignAgent.rawSignatureprehash(digest, subject).getByteArrayResult(NetSignResult.SIGN_TEXT);
		NetSignAgent.rawVerifyprehash(digest, sig, cert);
		NetSignAgent.rawVerifyprehash(digest, sig, standIn.cert);
		// the raw verify of the text checks the same signature
		NetSignAgent.rawVerify(plain, sig, cert);
	}

	@Test
	public void withTime() throws Exception {
		NetSignResult r = NetSignAgent.rawSignatureAddTime(plain, subject);
		byte[] sig = r.getByteArrayResult(NetSignResult.SIGN_TEXT);
		String time = r.getStringResult(NetSignResult.TIME_TEXT);
		NetSignAgent.rawVerifyAddTime(plain, sig, cert, time);
		NetSignAgent.rawVerifyAddTime(plain, sig, standIn.cert, time);
		NetSignAgent.rawVerifyAddTimeNocheckCert(plain, sig, cert, time);
		NetSignAgent.rawVerifyAddTimeNocheckCert(plain, sig, standIn.cert, time);
		// Another time string with the same text and signature fails with MSG_COMPARE_ERROR.
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, status(() -> NetSignAgent.rawVerifyAddTime(plain, sig, cert, "19990101000000Z")));
	}

	@Test
	public void envelope() throws Exception {
		// With an X509Certificate the envelope is read back under EVP_TEXT; with DER bytes the
		// test reads it under SIGN_TEXT, the name that overload's result uses.
		byte[] evp = NetSignAgent.evpEncode(plain, cert).getByteArrayResult(NetSignResult.EVP_TEXT);
		assertArrayEquals(plain, NetSignAgent.evpDecode(subject, evp).getByteArrayResult(NetSignResult.PLAIN_TEXT));
		evp = NetSignAgent.evpEncode(plain, standIn.cert).getByteArrayResult(NetSignResult.SIGN_TEXT);
		assertArrayEquals(plain, NetSignAgent.evpDecode(subject, evp).getByteArrayResult(NetSignResult.PLAIN_TEXT));
		// replies longer than the receive buffer
		byte[] large = new byte[40000];
		evp = NetSignAgent.evpEncode(large, cert).getByteArrayResult(NetSignResult.EVP_TEXT);
		assertArrayEquals(large, NetSignAgent.evpDecode(subject, evp).getByteArrayResult(NetSignResult.PLAIN_TEXT));
	}

	@Test
	public void reconnectRepairsTheFailedSocketAlone() throws Exception {
		Socket[] before = DTSVS.DTSVS_Socket[0].clone();
		before[0].close();
		// The loop runs until slot 0 holds a new socket object, so an agent that never replaces it
		// hangs the test; every call in the loop must also return normally.
		while (DTSVS.DTSVS_Socket[0][0] == before[0])
			NetSignAgent.rawSignature(plain, subject);
		assertEquals(10000, DTSVS.DTSVS_Socket[0][0].getSoTimeout());
		// the other sockets, in use by other threads, stay as they are
		for (int i = 1; i < DTSVS.SOCKETNUM; i++)
			assertSame(before[i], DTSVS.DTSVS_Socket[0][i]);
		// and each socket is still held by one call at a time
		Field semaphores = NetSignAgent.class.getDeclaredField("socketSemaphore");
		semaphores.setAccessible(true);
		for (int i = 0; i < DTSVS.SOCKETNUM; i++)
			assertEquals(1, ((Semaphore[][]) semaphores.get(null))[0][i].availablePermits());
	}

	@Test
	public void emptyInputIsRefusedBeforeSending() throws Exception {
		assertEquals(0xEE20, status(() -> NetSignAgent.rawSignature(new byte[0], subject)));
		assertEquals(0xEE20, status(() -> NetSignAgent.detachedSignature(plain, subject, "SHA256")));
	}

	@Test
	public void debugSwitchStopsTheLog() throws Exception {
		// Exactly one file in the folder starts with the debug file name: the log the agent opened
		// after SetLogFilePath in initialize.
		File[] logs = standIn.dir.listFiles((d, n) -> n.startsWith(DTSVS.DTSVS_DEBUG_FILE_NAME));
		assertEquals(1, logs.length);
		DTSVS.DTSVS_SetDebug(false);
		// The size is read once the switch is off; closing all sockets forces the next call to
		// reconnect, which would write to the log if the switch were on.
		long before = logs[0].length();
		// a reconnect writes log lines when the switch is on
		for (int i = 0; i < DTSVS.SOCKETNUM; i++)
			DTSVS.DTSVS_Socket[0][i].close();
		NetSignAgent.rawSignature(plain, subject);
		assertEquals(before, logs[0].length());
		DTSVS.DTSVS_SetDebug(true);
	}

	@Test
	public void timeStamps() throws Exception {
		DtTimeStamp ts = new NetSignAgent();
		byte[] bank = "0001".getBytes();
		byte[] request = ts.STF_CreateTSRequest(bank, plain, 1, new byte[0], DtTimeStamp.SGD_SHA256);
		byte[] response = ts.STF_CreateTSResponse(bank, request, DtTimeStamp.SGD_SHA256_RSA);
		// The time-stamp server's certificate is taken from the response itself; the next check
		// shows that verifying with null instead also passes.
		byte[] tsCert = ts.STF_GetTSDetail(response, DtTimeStamp.STF_CERT_OF_TSSERVER);
		assertTrue(ts.STF_VerifyTSValidity(response, DtTimeStamp.SGD_SHA256, DtTimeStamp.SGD_SHA256_RSA, tsCert));
		assertTrue(ts.STF_VerifyTSValidity(response, DtTimeStamp.SGD_SHA256, DtTimeStamp.SGD_SHA256_RSA, null));
		// In the list from STF_GetTSInfo, element 1 is the same time string as the
		// STF_TIME_OF_STAMP detail, and element 0 starts with the signer's distinguished name.
		ArrayList<byte[]> info = ts.STF_GetTSInfo(response);
		String time = new String(ts.STF_GetTSDetail(response, DtTimeStamp.STF_TIME_OF_STAMP));
		assertEquals(time, new String(info.get(1)));
		assertTrue(time.matches("\\d{14}Z"));
		assertEquals("Time_Stamp_Server", new String(ts.STF_GetTSDetail(response, DtTimeStamp.STF_CN_OF_TSSIGNER)));
		assertTrue(new String(info.get(0)).startsWith("CN=Time_Stamp_Server"));
		// The original-data item is the SHA-256 digest of the text, not the text, matching
		// SGD_SHA256 in the request.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(plain), ts.STF_GetTSDetail(response, DtTimeStamp.STF_ORINGINAL_DATA));
		// the certificate does not verify another response
		assertTrue(status(() -> ts.STF_VerifyTSValidity(response, DtTimeStamp.SGD_SHA256, DtTimeStamp.SGD_SHA256_RSA, standIn.cert)) != 0);
		byte[] changed = response.clone();
		changed[changed.length - 20] ^= 1;
		assertTrue(status(() -> ts.STF_VerifyTSValidity(changed, DtTimeStamp.SGD_SHA256, DtTimeStamp.SGD_SHA256_RSA, tsCert)) != 0);
	}
}
