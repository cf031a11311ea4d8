/*
 * Drives sign_api in direct mode against one StandIn server; the class connects a shared handle
 * from the StandIn ini and disconnects it at the end. Most calls report failure through the static
 * NetSignResult.errCode, set by the last call, so each check reads it right after its call. String
 * fields come back as Base64 and are decoded by a helper. Tests cover a disconnected handle, a
 * reply cut short, wrong digests, certificates, subjects and times, envelopes, and the token
 * calls, which throw GeneralException instead.
 */
package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bratavik.exception.GeneralException;

import stubs.SignServer;
import support.StandIn;

/** The calls of sign_api in direct mode against the stand-in. */
public class SignApiDirectTest {

	static StandIn standIn;
	static sign_api api;
	/**
	 * Shared by all tests; connect opens it and disconnect closes it, so a test that needs a
	 * disconnected handle makes its own.
	 */
	static Dean_UAM_Handle h = new Dean_UAM_Handle();
	static byte[] subject = StandIn.SUBJECT.getBytes();
	static byte[] plain = "12345678123456781234567812345678".getBytes();

	@BeforeClass
	public static void connect() throws Exception {
		standIn = new StandIn(1);
		api = new sign_api(standIn.ini);
		assertEquals(0, api.PSBC_Connect(h));
	}

	@AfterClass
	public static void disconnect() {
		api.PSBC_Disconnect(h);
	}

	/**
	 * Text fields of a result are Base64; the MIME decoder also accepts line breaks in them.
	 */
	static String decoded(NetSignResult r, String name) {
		return new String(Base64.getMimeDecoder().decode(r.getStringResult(name)));
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	public void connectAndDisconnect() {
		Dean_UAM_Handle own = new Dean_UAM_Handle();
		assertEquals(0, api.PSBC_Connect(own));
		api.raw_signature(own, plain, subject, sign_api.DIGEST_SHA1);
		assertEquals(0, NetSignResult.errCode);
		assertEquals(0, api.PSBC_Disconnect(own));
		api.raw_signature(own, plain, subject, sign_api.DIGEST_SHA1);
		assertEquals(Dean_UAM_Const.SOCK_TRANS_ERR, NetSignResult.errCode);
		// PSBC_GetErrCode gives the last code once and then 0, so reading it clears it.
		assertEquals(Dean_UAM_Const.SOCK_TRANS_ERR, api.PSBC_GetErrCode());
		assertEquals(0, api.PSBC_GetErrCode());
		// the failed call released the socket's permit once
		assertEquals(1, own.sem[0].availablePermits());
		// Only the transport failure is checked, so the text is passed as the signature too.
		api.raw_verifyAddTime(own, plain, plain, standIn.cert, "20240101000000Z", sign_api.DIGEST_SHA1);
		assertEquals(Dean_UAM_Const.SOCK_TRANS_ERR, NetSignResult.errCode);
		api.raw_verifyAddTimeNocheckCert(own, plain, plain, standIn.cert, "20240101000000Z", sign_api.DIGEST_SHA1);
		assertEquals(Dean_UAM_Const.SOCK_TRANS_ERR, NetSignResult.errCode);
	}

	@Test
	public void replyCutShortIsNoReply() throws Exception {
		// A one-shot server on a free loopback port with a backlog of 1.
		final ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Reads the request as a 4-byte length followed by that many bytes, then sends the
			// short answer; leaving the try closes the socket.
			try (Socket s = cut.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				in.readFully(new byte[in.readInt()]);
				// a reply of 100 bytes that ends after 12
				s.getOutputStream().write(new byte[] { 0, 0, 0, 100, 0, 0, 0x50, (byte) 0x87, 0, 0, 0, 88 });
			} catch (Exception e) {
				// the test fails on the answer
			}
		}).start();
		String ini = standIn.dir + "/cut.ini";
		// A copy of the StandIn ini whose localPlatPort, whatever its digits, is replaced by the
		// port of the cut server.
		Files.write(Paths.get(ini), new String(Files.readAllBytes(Paths.get(standIn.ini)))
				.replaceAll("localPlatPort = \\d+", "localPlatPort = " + cut.getLocalPort()).getBytes());
		sign_api other = new sign_api(ini);
		Dean_UAM_Handle own = new Dean_UAM_Handle();
		assertEquals(0, other.PSBC_Connect(own));
		other.raw_signature(own, plain, subject, sign_api.DIGEST_SHA1);
		// A reply that ends before its announced length is reported as SOCK_TRANS_ERR, as after a
		// disconnect.
		assertEquals(Dean_UAM_Const.SOCK_TRANS_ERR, NetSignResult.errCode);
		cut.close();
	}

	@Test
	public void detached() throws Exception {
		byte[] sig = api.detached_sign(h, plain, subject, sign_api.DIGEST_SHA256).getByteArrayResult(NetSignResult.SIGN_TEXT);
		NetSignResult v = api.detached_verify(h, plain, sig, 1);
		assertEquals(0, v.getErrCode());
		assertEquals(StandIn.SUBJECT, decoded(v, NetSignResult.SIGN_SUBJECT));
		assertEquals(StandIn.SUBJECT, decoded(v, NetSignResult.SIGN_ISSUER_SUBJECT));
		// The serial number comes back as upper-case hex, so BigInteger's radix-16 form is
		// upper-cased to compare.
		assertEquals(x509(standIn.cert).getSerialNumber().toString(16).toUpperCase(), decoded(v, NetSignResult.SIGN_SER_NUMBER));
		assertArrayEquals(plain, v.getByteArrayResult(NetSignResult.PLAIN_TEXT));
		v = api.detached_verifyNoCheckCert(h, plain, sig, 1);
		// The no-check variant returns the signer certificate, whose Base64 decodes to exactly the
		// StandIn DER bytes.
		assertArrayEquals(standIn.cert, Base64.getMimeDecoder().decode(v.getStringResult(NetSignResult.SIGN_CERT)));
		// the signature covers the text: another text does not verify
		api.detached_verify(h, "other".getBytes(), sig, 1);
		// The result of this call is discarded; only the static code it set is read.
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, NetSignResult.errCode);
	}

	@Test
	public void attachedHandsBackTheText() {
		byte[] sig = api.attached_sign(h, plain, subject, sign_api.DIGEST_SHA1).getByteArrayResult(NetSignResult.SIGN_TEXT);
		NetSignResult v = api.attached_verify(h, sig, 1);
		assertEquals(0, NetSignResult.errCode);
		assertArrayEquals(plain, v.getByteArrayResult(NetSignResult.PLAIN_TEXT));
		assertEquals(StandIn.SUBJECT, decoded(v, NetSignResult.SIGN_SUBJECT));
		assertArrayEquals(plain, api.attached_verifyNoCheckCert(h, sig, 1).getByteArrayResult(NetSignResult.PLAIN_TEXT));
	}

	@Test
	public void raw() throws Exception {
		byte[] sig = api.raw_signature(h, plain, subject, sign_api.DIGEST_SHA1).getByteArrayResult(NetSignResult.SIGN_TEXT);
		// The JDK verifies the raw signature as SHA1withRSA over the text with the signer's key,
		// so it is checked without the server.
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(x509(standIn.cert));
		s.update(plain);
		assertTrue(s.verify(sig));
		api.raw_verify(h, plain, sig, standIn.cert, sign_api.DIGEST_SHA1);
		assertEquals(0, NetSignResult.errCode);
		api.raw_verifyNoCheckCert(h, plain, sig, standIn.cert, sign_api.DIGEST_SHA1);
		assertEquals(0, NetSignResult.errCode);
		// the digest named must be the one signed with
		api.raw_verify(h, plain, sig, standIn.cert, sign_api.DIGEST_SHA256);
		// Naming SHA-256 when verifying a SHA-1 signature fails with MSG_COMPARE_ERROR.
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, NetSignResult.errCode);
		// the unpackers of the type-only raw-verify replies
		Dean_UAM_Pack.UnPkg_Res_RawVerify_NoCheckCert(new byte[] { 0, 0, 0x50, (byte) 0x89 });
		// These calls pass if each unpacker takes its four bytes without throwing.
		Dean_UAM_Pack.UnPkg_Res_RawVerify_AddTime(new byte[] { 0, 0, 0x50, (byte) 0x8b });
		Dean_UAM_Pack.UnPkg_Res_RawVerifyNoCheck_AddTime(new byte[] { 0, 0, 0x50, (byte) 0x8c });
	}

	@Test
	public void rawVerifyAgainstAnotherCertificate() throws Exception {
		byte[] sig = api.raw_signature(h, plain, subject, sign_api.DIGEST_SHA256).getByteArrayResult(NetSignResult.SIGN_TEXT);
		byte[] other = new SignServer("CN=Other", "x").certificate();
		api.raw_verify(h, plain, sig, other, sign_api.DIGEST_SHA256);
		// Against a certificate that did not sign, the checking call fails with CERT_ERROR, while
		// the no-check call reports MSG_COMPARE_ERROR, the code of a signature mismatch elsewhere
		// in these tests.
		assertEquals(Dean_UAM_Const.CERT_ERROR, NetSignResult.errCode);
		api.raw_verifyNoCheckCert(h, plain, sig, other, sign_api.DIGEST_SHA256);
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, NetSignResult.errCode);
	}

	@Test
	public void preHash() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain);
		byte[] sig = api.raw_signaturePreHash(h, digest, subject).getByteArrayResult(NetSignResult.SIGN_TEXT);
		// A signature made over the SHA-256 digest verifies in the JDK as SHA256withRSA over the
		// text itself, so it matches an ordinary signature of the text.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(x509(standIn.cert));
		s.update(plain);
		assertTrue(s.verify(sig));
		api.raw_verifyPreHash(h, digest, sig, standIn.cert);
		assertEquals(0, NetSignResult.errCode);
	}

	@Test
	public void withTime() {
		NetSignResult r = api.raw_signatureAddTime(h, plain, subject, sign_api.DIGEST_SHA256);
		byte[] sig = r.getByteArrayResult(NetSignResult.SIGN_TEXT);
		String time = r.getStringResult(NetSignResult.TIME_TEXT);
		// The time is 14 digits and a Z; the message shows the value if the match fails.
		assertTrue(time, time.matches("\\d{14}Z"));
		api.raw_verifyAddTime(h, plain, sig, standIn.cert, time, sign_api.DIGEST_SHA256);
		assertEquals(0, NetSignResult.errCode);
		api.raw_verifyAddTimeNocheckCert(h, plain, sig, standIn.cert, time, sign_api.DIGEST_SHA256);
		assertEquals(0, NetSignResult.errCode);
		// the signature covers the time too
		api.raw_verifyAddTime(h, plain, sig, standIn.cert, "19990101000000Z", sign_api.DIGEST_SHA256);
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, NetSignResult.errCode);
	}

	@Test
	public void envelope() throws Exception {
		byte[] evp = api.evp_encode(h, plain, standIn.cert).getByteArrayResult(NetSignResult.EVP_TEXT);
		assertEquals(0, NetSignResult.errCode);
		NetSignResult r = api.evp_decode(h, subject, evp);
		assertEquals(0, NetSignResult.errCode);
		assertArrayEquals(plain, r.getByteArrayResult(NetSignResult.PLAIN_TEXT));
		// Decoding the envelope also gives back the certificate's subject, serial number and a
		// time, all in Base64.
		assertEquals(StandIn.SUBJECT, decoded(r, NetSignResult.SIGN_SUBJECT));
		assertEquals(x509(standIn.cert).getSerialNumber().toString(16).toUpperCase(), decoded(r, NetSignResult.SIGN_SER_NUMBER));
		assertTrue(decoded(r, NetSignResult.TIME_TEXT).matches("\\d{14}Z"));
		// only the holder's subject opens it
		api.evp_decode(h, "CN=Nobody".getBytes(), evp);
		// A subject with no key on the server gives RSA_KEY_NUMBER_ERROR, the same code as signing
		// with it in errorPaths.
		assertEquals(Dean_UAM_Const.RSA_KEY_NUMBER_ERROR, NetSignResult.errCode);
	}

	@Test
	public void tokens() throws Exception {
		byte[] sig = api.raw_signature(h, plain, subject, sign_api.DIGEST_SHA1).getByteArrayResult(NetSignResult.SIGN_TEXT);
		// The token id is made from an application name, a user name, a signature and the signer
		// certificate.
		byte[] id = api.genToken(h, "12".getBytes(), "3".getBytes(), sig, standIn.cert);
		String data = new String(api.getToken(h, id));
		// The stored data joins the two names and the certificate subject as name=value pairs
		// separated by semicolons.
		assertEquals("appName=12;userName=3;signer=" + StandIn.SUBJECT, data);
		assertNotEquals(new String(id), new String(api.genToken(h, "12".getBytes(), "3".getBytes(), sig, standIn.cert)));
		// an unknown id fails with the server's code
		try {
			api.getToken(h, "0".getBytes());
			fail("a token for an unknown id");
		} catch (GeneralException e) {
			// The message ends with a colon and the server's INVALID_PARAM_ERROR code.
			assertTrue(e.getMessage(), e.getMessage().endsWith(":" + Dean_UAM_Const.INVALID_PARAM_ERROR));
		}
	}

	@Test
	public void errorPaths() {
		// empty input is refused before anything is sent
		NetSignResult r = api.detached_sign(h, new byte[0], subject, sign_api.DIGEST_SHA1);
		// The code is on the returned result, which carries no signature.
		assertEquals(Dean_UAM_Const.ACC_PARAM_ERROR, r.getErrCode());
		assertNull(r.getByteArrayResult(NetSignResult.SIGN_TEXT));
		// a subject the server holds no key for
		api.detached_sign(h, plain, "CN=Nobody".getBytes(), sign_api.DIGEST_SHA1);
		assertEquals(Dean_UAM_Const.RSA_KEY_NUMBER_ERROR, NetSignResult.errCode);
		// a tampered signature
		byte[] sig = api.detached_sign(h, plain, subject, sign_api.DIGEST_SHA1).getByteArrayResult(NetSignResult.SIGN_TEXT);
		// Flips one bit 40 bytes from the end of the signature.
		sig[sig.length - 40] ^= 1;
		r = api.detached_verify(h, plain, sig, 1);
		assertEquals(Dean_UAM_Const.MSG_COMPARE_ERROR, NetSignResult.errCode);
		// A failed verify leaves the signer subject out of the result.
		assertNull(r.getStringResult(NetSignResult.SIGN_SUBJECT));
	}
}
