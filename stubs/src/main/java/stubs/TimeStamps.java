/*
 * Stand-in for the signing server (stubs/): its time-stamp service, RFC 3161 requests, responses
 * and their checks with BouncyCastle's tsp, signed with a time-stamping certificate of its own.
 */
package stubs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import sign.com.cn.Dean_UAM_Const;
import sign.com.cn.DtTimeStamp;

public class TimeStamps {

	private static final ASN1ObjectIdentifier SM3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

	private final SignKeys keys;
	private final SecureRandom random = new SecureRandom();

	TimeStamps(SignKeys keys) {
		this.keys = keys;
	}

	/** Commands 0x9400 to 0x9404; the body opens with a zero word, then the parameters. */
	byte[] serve(int cmd, ByteBuffer b) throws Exception {
		b.getInt();
		switch (cmd) {
		case 0x9400: {
			SignServer.lv(b);
			byte[] data = SignServer.lv(b);
			int reqType = SignServer.intField(b);
			SignServer.lv(b);
			int hash = SignServer.intField(b);
			TimeStampRequestGenerator g = new TimeStampRequestGenerator();
			g.setCertReq(reqType == 1);
			return SignServer.lvOut(g.generate(hashOid(hash), digest(hash, data), BigInteger.valueOf(random.nextLong())).getEncoded());
		}
		case 0x9401: {
			SignServer.lv(b);
			TimeStampRequest request = new TimeStampRequest(SignServer.lv(b));
			String alg = SignServer.intField(b) == DtTimeStamp.SGD_SHA1_RSA ? "SHA1withRSA" : "SHA256withRSA";
			TimeStampTokenGenerator tg = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build(alg, keys.tsaKeys.getPrivate(), keys.tsaCert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
			tg.addCertificates(new JcaCertStore(java.util.Collections.singletonList(keys.tsaCert)));
			tg.setTSA(new GeneralName(X500Name.getInstance(keys.tsaCert.getSubjectX500Principal().getEncoded())));
			tg.setAccuracySeconds(1);
			TimeStampResponse r = new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED)
					.generate(request, BigInteger.valueOf(System.currentTimeMillis()), new Date());
			if (r.getTimeStampToken() == null)
				throw new SignKeys.Fault(Dean_UAM_Const.HASH_NOTSUPPORT_ERROR);
			return SignServer.lvOut(r.getEncoded());
		}
		case 0x9402: {
			TimeStampToken t = token(SignServer.lv(b));
			SignServer.intField(b);
			SignServer.intField(b);
			byte[] certDer = SignServer.lv(b);
			try {
				X509CertificateHolder c = certDer.length > 0 ? new X509CertificateHolder(certDer) : signer(t);
				t.validate(new JcaSimpleSignerInfoVerifierBuilder().build(c));
			} catch (Exception e) {
				throw new SignKeys.Fault(Dean_UAM_Const.MSG_COMPARE_ERROR);
			}
			return new byte[0];
		}
		case 0x9403: {
			TimeStampToken t = token(SignServer.lv(b));
			X509CertificateHolder c = signerOrNull(t);
			String issuer = c != null ? c.getSubject().toString() : X500Name.getInstance(t.getTimeStampInfo().getTsa().getName()).toString();
			return SignKeys.concat(SignServer.lvOut(issuer),
					SignServer.lvOut(SignKeys.time(t.getTimeStampInfo().getGenTime())));
		}
		case 0x9404: {
			TimeStampToken t = token(SignServer.lv(b));
			return SignServer.lvOut(detail(t, SignServer.intField(b)));
		}
		default:
			throw new SignKeys.Fault(Dean_UAM_Const.MSG_TYPE_ERR);
		}
	}

	private static ASN1ObjectIdentifier hashOid(int hash) {
		if (hash == DtTimeStamp.SGD_SM3)
			return SM3;
		return hash == DtTimeStamp.SGD_SHA256 ? TSPAlgorithms.SHA256 : TSPAlgorithms.SHA1;
	}

	private static byte[] digest(int hash, byte[] data) throws Exception {
		if (hash == DtTimeStamp.SGD_SM3) {
			SM3Digest d = new SM3Digest();
			d.update(data, 0, data.length);
			byte[] out = new byte[32];
			d.doFinal(out, 0);
			return out;
		}
		return SignKeys.digest(hash == DtTimeStamp.SGD_SHA256 ? 3 : 2, data);
	}

	private static TimeStampToken token(byte[] response) {
		TimeStampToken t = null;
		try {
			t = new TimeStampResponse(response).getTimeStampToken();
		} catch (Exception e) {
			// not a response
		}
		if (t == null)
			throw new SignKeys.Fault(Dean_UAM_Const.UNPACK_DATA_ERROR);
		return t;
	}

	/** The time-stamping certificate the token carries. */
	private static X509CertificateHolder signer(TimeStampToken t) {
		for (Object c : t.getCertificates().getMatches(t.getSID()))
			return (X509CertificateHolder) c;
		throw new SignKeys.Fault(Dean_UAM_Const.CERT_ERROR);
	}

	private static byte[] detail(TimeStampToken t, int item) throws Exception {
		String value = null;
		switch (item) {
		case DtTimeStamp.STF_TIME_OF_STAMP:
			value = SignKeys.time(t.getTimeStampInfo().getGenTime());
			break;
		case DtTimeStamp.STF_ORINGINAL_DATA:
			return t.getTimeStampInfo().getMessageImprintDigest();
		case DtTimeStamp.STF_CERT_OF_TSSERVER:
		case DtTimeStamp.STF_CERTCHAIN_OF_TSSERVER:
			return signer(t).getEncoded();
		case DtTimeStamp.STF_SOURCE_OF_TIME:
			if (t.getTimeStampInfo().getTsa() != null)
				value = X500Name.getInstance(t.getTimeStampInfo().getTsa().getName()).toString();
			break;
		case DtTimeStamp.STF_TIME_PRECISION:
			if (t.getTimeStampInfo().getGenTimeAccuracy() != null)
				value = t.getTimeStampInfo().getGenTimeAccuracy().getSeconds() + "s";
			break;
		case DtTimeStamp.STF_RESPONSE_TYPE:
			value = signerOrNull(t) != null ? "1" : "0";
			break;
		case DtTimeStamp.STF_CN_OF_TSSIGNER:
			value = rdn(t, BCStyle.CN);
			break;
		case DtTimeStamp.STF_SUBJECT_COUNTRY_OF_TSSIGNER:
			value = rdn(t, BCStyle.C);
			break;
		case DtTimeStamp.STF_SUBJECT_ORGNIZATION_OF_TSSIGNER:
			value = rdn(t, BCStyle.O);
			break;
		case DtTimeStamp.STF_SUBJECT_CITY_OF_TSSIGNER:
			value = rdn(t, BCStyle.L);
			break;
		case DtTimeStamp.STF_SUBJECT_EMAIL_OF_TSSIGNER:
			value = rdn(t, BCStyle.E);
			break;
		}
		if (value == null)
			throw new SignKeys.Fault(Dean_UAM_Const.INVALID_PARAM_ERROR);
		return value.getBytes("UTF-8");
	}

	private static X509CertificateHolder signerOrNull(TimeStampToken t) {
		try {
			return signer(t);
		} catch (SignKeys.Fault f) {
			return null;
		}
	}

	private static String rdn(TimeStampToken t, ASN1ObjectIdentifier type) {
		RDN[] r = signer(t).getSubject().getRDNs(type);
		return r.length == 0 ? null : IETFUtils.valueToString(r[0].getFirst().getValue());
	}
}
