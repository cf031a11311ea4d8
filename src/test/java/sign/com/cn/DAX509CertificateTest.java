/*
 * Builds certificates with SignServer and checks each DAX509Certificate getter against the JDK's
 * own parse of the same DER bytes, including from a stream that delivers them in two parts. It
 * then checks the static extension lookup, and the codes thrown for an absent extension and for
 * bytes that are not a certificate.
 */
package sign.com.cn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;

import stubs.SignServer;
import support.StandIn;

/** The fields of a certificate, read by DAX509Certificate. */
public class DAX509CertificateTest {

	@Test
	public void fields() throws Exception {
		byte[] der = new SignServer(StandIn.SUBJECT, "x").certificate();
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		// a stream that has not all of the certificate available at once
		DAX509Certificate c = new DAX509Certificate(new SequenceInputStream(new ByteArrayInputStream(der, 0, 10),
				new ByteArrayInputStream(der, 10, der.length - 10)));
		assertEquals(StandIn.SUBJECT, c.getSubjectDN());
		assertEquals(StandIn.SUBJECT, c.getIssuerDN());
		// Serial numbers come as lower-case hex without padding, the same as
		// BigInteger.toString(16).
		assertEquals(x.getSerialNumber().toString(16), c.getSerialNumber());
		assertEquals(x.getSigAlgOID(), c.getSigAlgOID());
		// This OID is rsaEncryption, so the key SignServer makes is RSA.
		assertEquals("1.2.840.113549.1.1.1", c.getPublicOID());
		assertArrayEquals(x.getSignature(), c.getSignData());
		assertArrayEquals(der, c.getEncodeData());
		assertArrayEquals(der, new DAX509Certificate(der).getEncodeData());
		// each instance answers for its own certificate
		DAX509Certificate other = new DAX509Certificate(new SignServer("CN=Other", "x").certificate());
		// Parsing a second certificate leaves the first instance's fields as they were.
		assertEquals("CN=Other", other.getSubjectDN());
		assertEquals(StandIn.SUBJECT, c.getSubjectDN());
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Validity times read as yyyyMMddHHmmss in UTC followed by the literal text GMT+00:00.
		assertEquals(utc.format(x.getNotBefore()) + "GMT+00:00", c.getNotBefore());
		assertEquals(utc.format(x.getNotAfter()) + "GMT+00:00", c.getNotAfter());
		// basic constraints, cA true, of the certificate parsed last
		assertEquals("30030101ff", DAX509Certificate.getCertExtensionValue("2.5.29.19"));
		try {
			DAX509Certificate.getCertExtensionValue("2.5.29.31");
			fail("no CRL distribution points");
		} catch (NetSignException e) {
			assertEquals(1017, e.getErrorCode());
		}
		try {
			new DAX509Certificate("not a certificate".getBytes());
			fail("parsed");
		} catch (NetSignException e) {
			assertEquals(1002, e.getErrorCode());
		}
	}
}
