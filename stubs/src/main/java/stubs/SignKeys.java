/*
 * Stand-in for the signing server (stubs/): the cryptography it does for its clients. The real
 * server can't be had here; this one holds a real RSA key pair and a self-signed certificate for
 * one signer subject, made at start, and does the work with BouncyCastle.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import sign.com.cn.Dean_UAM_Const;

public class SignKeys {

	/** Refused request: the code goes back to the client. */
	static class Fault extends RuntimeException {
		final int code;
		Fault(int code) { super("error " + code); this.code = code; }
	}

	/** Indexed by sign_api.DIGEST_*: 1 MD5, 2 SHA1, 3 SHA256, 4 SHA384, 5 SHA512. */
	static final String[] DIGESTS = { null, "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" };
	static final byte[][] HEADS = { null, Dean_UAM_Const.hashHeadMd5, Dean_UAM_Const.hashHeadSha1,
			Dean_UAM_Const.hashHeadSha256, Dean_UAM_Const.hashHeadSha384, Dean_UAM_Const.hashHeadSha512 };

	final X500Name name;
	final KeyPair keys;
	final X509Certificate cert;
	final KeyPair tsaKeys;
	final X509Certificate tsaCert;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final AtomicLong nextToken = new AtomicLong(System.currentTimeMillis());

	public SignKeys(String subject) throws Exception {
		name = new X500Name(subject);
		keys = newKeys();
		cert = certificate(name, keys, false);
		tsaKeys = newKeys();
		tsaCert = certificate(new X500Name("CN=Time_Stamp_Server,O=dean,L=NanChang,C=CN,E=tsa@example.com"), tsaKeys, true);
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static X509Certificate certificate(X500Name who, KeyPair kp, boolean timeStamping) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(who, BigInteger.valueOf(now), new Date(now - 86400000L),
				new Date(now + 3650L * 86400000L), who, kp.getPublic());
		b.addExtension(Extension.basicConstraints, false, new BasicConstraints(!timeStamping));
		if (timeStamping)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	static X509Certificate parse(byte[] der) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new Fault(Dean_UAM_Const.CERT_ERROR);
		}
	}

	/** The subject a request names must be the one this server holds a key for. */
	void holds(String subject) {
		try {
			if (new X500Name(subject.trim()).equals(name))
				return;
		} catch (Exception e) {
			// not a name at all
		}
		throw new Fault(Dean_UAM_Const.RSA_KEY_NUMBER_ERROR);
	}

	/** A certificate passes the check when it is valid today and issued by this server. */
	void check(X509Certificate c) {
		try {
			c.checkValidity();
			c.verify(cert.getPublicKey());
		} catch (Exception e) {
			throw new Fault(Dean_UAM_Const.CERT_ERROR);
		}
	}

	String subjectOf(X509Certificate c) { return X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).toString(); }
	String issuerOf(X509Certificate c) { return X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).toString(); }
	static String serialOf(X509Certificate c) { return c.getSerialNumber().toString(16).toUpperCase(); }

	/** Generalized time as "yyyyMMddHHmmssZ", UTC. */
	static String time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** The JCA name of a sign_api.DIGEST_* number; an unknown one is refused. */
	static String digestName(int algo) {
		if (algo < 1 || algo >= DIGESTS.length)
			throw new Fault(Dean_UAM_Const.HASH_NOTSUPPORT_ERROR);
		return DIGESTS[algo];
	}

	static byte[] digest(int algo, byte[] data) throws Exception {
		return MessageDigest.getInstance(digestName(algo)).digest(data);
	}

	/** The sign_api.DIGEST_* number of a digest, by its length. */
	static int algoOfDigest(byte[] digest) {
		for (int a = 1; a < HEADS.length; a++)
			if (HEADS[a][HEADS[a].length - 1] == digest.length)
				return a;
		throw new Fault(Dean_UAM_Const.INPUT_LEN_ERROR);
	}

	/** PKCS#7 signed data over the text, with or without it, and the signer certificate. */
	byte[] pkcs7(byte[] plain, int algo, boolean attached) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(digestName(algo).replace("-", "") + "withRSA").build(keys.getPrivate()), cert));
		g.addCertificate(new JcaX509CertificateHolder(cert));
		return g.generate(new CMSProcessableByteArray(plain), attached).getEncoded();
	}

	/**
	 * Checks a PKCS#7 signature, detached when plain is given; answers the signer certificate and
	 * the signed text.
	 */
	Object[] verifyPkcs7(byte[] plain, byte[] signed, boolean checkCert) {
		X509Certificate signer;
		byte[] content;
		try {
			CMSSignedData sd = plain == null ? new CMSSignedData(signed)
					: new CMSSignedData(new CMSProcessableByteArray(plain), signed);
			SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h)))
				throw new Fault(Dean_UAM_Const.MSG_COMPARE_ERROR);
			signer = new JcaX509CertificateConverter().getCertificate(h);
			content = plain != null ? plain : (byte[]) sd.getSignedContent().getContent();
		} catch (Fault f) {
			throw f;
		} catch (Exception e) {
			throw new Fault(Dean_UAM_Const.MSG_COMPARE_ERROR);
		}
		if (checkCert)
			check(signer);
		return new Object[] { signer, content };
	}

	/** PKCS#1 v1.5 signature of a DigestInfo. */
	byte[] pkcs1(byte[] digestInfo) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
		return c.doFinal(digestInfo);
	}

	/** Opens a PKCS#1 signature with a public key: the DigestInfo it holds. */
	static byte[] open(byte[] signature, PublicKey key) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(signature);
		} catch (Exception e) {
			throw new Fault(Dean_UAM_Const.MSG_COMPARE_ERROR);
		}
	}

	byte[] rawSign(byte[] plain, int algo) throws Exception {
		return pkcs1(concat(HEADS[algo], digest(algo, plain)));
	}

	byte[] preHashSign(byte[] digest) throws Exception {
		return pkcs1(concat(HEADS[algoOfDigest(digest)], digest));
	}

	/**
	 * Checks a raw signature of the text against a certificate; algo 0 takes any of the digests.
	 * With preHash the text is the digest itself.
	 */
	void rawVerify(byte[] plain, byte[] signature, byte[] certDer, int algo, boolean checkCert, boolean preHash) throws Exception {
		X509Certificate c = parse(certDer);
		if (checkCert)
			check(c);
		byte[] block = open(signature, c.getPublicKey());
		for (int a = 1; a < DIGESTS.length; a++) {
			if (algo != 0 && a != algo)
				continue;
			byte[] d = preHash ? plain : digest(a, plain);
			if (Arrays.equals(block, concat(HEADS[a], d)))
				return;
		}
		throw new Fault(Dean_UAM_Const.MSG_COMPARE_ERROR);
	}

	/** Raw signature over the text followed by the time it is made; answers both. */
	Object[] signWithTime(byte[] plain, int algo) throws Exception {
		String now = time(new Date());
		return new Object[] { rawSign(concat(plain, now.getBytes("ISO-8859-1")), algo), now };
	}

	void verifyWithTime(byte[] plain, byte[] signature, byte[] certDer, String time, int algo, boolean checkCert) throws Exception {
		rawVerify(concat(plain, time.getBytes("ISO-8859-1")), signature, certDer, algo, checkCert, false);
	}

	/** PKCS#7 enveloped data of the text for the certificate's holder. */
	static byte[] envelope(byte[] plain, byte[] certDer) throws Exception {
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(parse(certDer)));
		return g.generate(new CMSProcessableByteArray(plain),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
	}

	/** Opens an envelope made for this server's certificate. */
	byte[] openEnvelope(byte[] evp) {
		RecipientInformation r;
		try {
			r = new CMSEnvelopedData(evp).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
			if (r != null)
				return r.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate()));
		} catch (Exception e) {
			throw new Fault(Dean_UAM_Const.UNPACK_DATA_ERROR);
		}
		throw new Fault(Dean_UAM_Const.RSA_KEY_NUMBER_ERROR);
	}

	/** Stores a token once the signature opens with the certificate sent; answers its id. */
	String genToken(String app, String user, byte[] signature, byte[] certDer) {
		X509Certificate c = parse(certDer);
		open(signature, c.getPublicKey());
		String id = Long.toHexString(nextToken.incrementAndGet()).toUpperCase();
		tokens.put(id, "appName=" + app + ";userName=" + user + ";signer=" + subjectOf(c));
		return id;
	}

	String getToken(String id) {
		String data = tokens.get(id);
		if (data == null)
			throw new Fault(Dean_UAM_Const.INVALID_PARAM_ERROR);
		return data;
	}
}
