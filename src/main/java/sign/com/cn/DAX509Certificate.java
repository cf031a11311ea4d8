/*
 * Parses one DER-encoded X.509 certificate with Bouncy Castle and returns its issuer, subject,
 * validity dates, serial number, signature, public key and extensions as strings or bytes. Both
 * public constructors read the first ASN.1 object, cast it to a sequence and store the resulting
 * structure in the instance and in the static lastCert, which the static extension lookups read
 * instead of an instance. Failures throw NetSignException with a numeric code and put the same
 * code into the static errCode. Instance getters first reject a null cert with 1003.
 */
package sign.com.cn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * X.509数字证书解析类
 */
public class DAX509Certificate{

	private static String FileName = null;
	// 本实例的证书
	private X509CertificateStructure cert = null;
	/**
	 * The certificate parsed last, by any instance: the one the static getCertExtensionValue
	 * answers for.
	 */
	private static X509CertificateStructure lastCert = null;
	
	/**
	 * Shared by every instance and by the static methods, so it holds the code of the most recent
	 * failure anywhere; it is only ever set to error codes, never back to 0.
	 */
	private static int errCode = 0;
	private static String errStr;

	/**
	 * 构造方法
	 * @param is
	 * 					证书二进制数据流
	 * @throws NetSignException
	 * 					错误检测
	 */
	public DAX509Certificate(InputStream is) throws NetSignException {
		try {
			byte[] buffer = is.readAllBytes();
			ByteArrayInputStream bIn = new ByteArrayInputStream( buffer); 
			ASN1InputStream dIn = new ASN1InputStream(bIn); 
			// readObject takes only the first ASN.1 object, so trailing bytes are ignored; input
			// that is not a sequence fails the cast and ends in 1001.
			ASN1Sequence asn1Obj = (ASN1Sequence) dIn.readObject();
			cert = lastCert = new X509CertificateStructure(asn1Obj);
		} catch(Exception e) {
			errCode = 1001;
			errStr = "DAX509Certificate 11 ERROR";
			// Any exception from reading, the cast or building the structure becomes code 1001;
			// only the code is passed on, not the cause.
			throw new NetSignException(errCode);
		}
	}
	/**
	 * 构造方法
	 * @param buffer
	 * 						证书数据数组
	 * @throws NetSignException
	 * 						错误检测
	 */
	public DAX509Certificate(byte[] buffer) throws NetSignException {
		// lastCert is assigned only after parsing succeeds, so on failure the previously parsed
		// certificate stays in place. Failures map to 1002.
		try {
			// A null buffer makes this constructor throw a NullPointerException, which the catch
			// below turns into 1002.
			ByteArrayInputStream bIn = new ByteArrayInputStream(buffer);
			ASN1InputStream dIn = new ASN1InputStream(bIn);
			ASN1Sequence asn1Obj = (ASN1Sequence) dIn.readObject();
			cert = lastCert = new X509CertificateStructure(asn1Obj);
		}catch(Exception e) {
			errCode = 1002;
			errStr = "DAX509Certificate 22 ERROR";
			throw new NetSignException(errCode);
		}
	}
	
	private DAX509Certificate() throws NetSignException {
		
	}
	
	/**
	 * 获取证书颁发者。
	 * @return 						证书颁发者。
	 * @throws  NetSignException 	错误检测
	 */
	public  String getIssuerDN() throws NetSignException  {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getIssuerDN cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		try {
			// Text form of the issuer name from Bouncy Castle; a runtime failure in this block is
			// reported as 1010.
			str = cert.getIssuer().toString();
			if( str == null ) {
				errCode = 1004;
				errStr = "getIssuerDN get data null  ERROR";
				throw new NetSignException(errCode);
			}
		}catch(Exception e) {
			errCode = 1010;
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书有效期结束时间。
	 * @return 						证书有效期结束时间
	 * @throws  NetSignException 	错误检测
	 */
	public  String getNotAfter() throws NetSignException  {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getNotAfter cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		// Outside any try, so a runtime exception from the date lookup reaches the caller as is
		// rather than as a NetSignException; the value is the string form of Bouncy Castle's Time.
		str = cert.getEndDate().getTime();
		if( str == null ) {
			errCode = 1005;
			errStr = "getNotAfter get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书有效期开始时间。
	 * @return 						证书有效期开始时间
	 * @throws  NetSignException 	错误检测
	 */
	public  String getNotBefore() throws NetSignException  {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getNotBefore cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		str = cert.getStartDate().getTime();
		if( str == null ) {
			errCode = 1006;
			errStr = "getNotBefore get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书序列号。
	 * @return 						证书序列号。
	 * @throws  NetSignException 	错误检测
	 */
	public  String getSerialNumber() throws NetSignException  {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getSerialNumber cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		// Lowercase hex without leading zeros: serial 4096 gives "1000" and 255 gives "ff"; a
		// negative serial would carry a leading minus sign.
		str = cert.getSerialNumber().getValue().toString(16);
		if( str == null ) {
			errCode = 1007;
			errStr = "getSerialNumber get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}	

	/**
	 * 获取证书的签名数据。
	 * @return 						证书的签名数据
	 * @throws  NetSignException 	错误检测
	 */
	public  byte[] getSignData() throws NetSignException  {
		byte[] str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getSignData cert == null  ERROR";
			throw new NetSignException(errCode);
		}		
			
		// getBytes returns the content of the signature bit string, the raw signature value
		// without the unused-bits count.
		str = cert.getSignature().getBytes();
		if( str == null ) {
			errCode = 1008;
			errStr = "getSignData get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书使用的签名算法的OID。
	 * @return 						证书使用的签名算法的OID
	 * @throws NetSignException 	错误检测
	 */
	public  String getSigAlgOID() throws NetSignException   {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getSigAlgOID cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		str = cert.getSignatureAlgorithm().getObjectId().getId();
		if( str == null ) {
			errCode = 1009;
			errStr = "getSigAlgOID get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书所有者名称。
	 * @return
	 * @throws NetSignException
	 */
	public  String getSubjectDN() throws NetSignException  {
		String str = null;		
		if(cert == null) {
			errCode = 1003;
			errStr = "getSubjectDN cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		try {
			// As in getIssuerDN, a runtime failure in this block becomes 1012, and errStr then
			// carries its message.
			str = cert.getSubject().toString();			
			if( str == null ) {
				errCode = 1011;
				errStr = "getSubjectDN get data null  ERROR";
				throw new NetSignException(errCode);
			}
		}catch(Exception e) {
			errCode = 1012;
			errStr = "getSubjectDN get data " + " ERROR" + e.getMessage();
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书的公钥数据。
	 * @return
	 * @throws NetSignException
	 */
	public  byte[] getPublicData() throws NetSignException {
		byte[] str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getPublicData cert == null  ERROR";
			throw new NetSignException(errCode);
		}		
		SubjectPublicKeyInfo pukinfo =  cert.getSubjectPublicKeyInfo();
		// Only the contents of the subjectPublicKey bit string, not the whole
		// SubjectPublicKeyInfo; for RSA these bytes are the DER RSAPublicKey.
		str = pukinfo.getPublicKeyData().getBytes();
		if( str == null ) {
			errCode = 1013;
			errStr = "getPublicData get data null  ERROR";
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书的公钥算法OID。
	 * @return
	 * @throws NetSignException
	 */
	public  String getPublicOID() throws NetSignException {
		String str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getPublicOID cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		// Fetched outside the try, so only failures in the OID lookup below map to 1014.
		SubjectPublicKeyInfo pukinfo =  cert.getSubjectPublicKeyInfo();
		try {
			str = pukinfo.getAlgorithmId().getObjectId().getId();
		}catch(Exception e) {
			errCode = 1014;
			errStr = "getPublicOID get data " + " ERROR" + e.getMessage();
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * 获取证书的编码数据。
	 * @return
	 * @throws NetSignException
	 */
	public  byte[] getEncodeData() throws NetSignException {
		byte[] str = null;
		if(cert == null) {
			errCode = 1003;
			errStr = "getEncodeData cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		try{			
			// Produced by encoding the stored structure, not copied from the bytes the constructor
			// read.
			str = cert.getEncoded();
		}catch(Exception e) {
			errCode = 1015;
			errStr = "getEncodeData get data " + " ERROR" + e.getMessage();
			throw new NetSignException(errCode);
		}
		return str;
	}

	/**
	 * Static and reads lastCert, so it answers for whichever certificate was parsed
	 * last. For the CRL distribution points OID it returns the first point as text; for any other
	 * OID it returns the extension value as hex.
	 */
	public  static String getCertExtensionValue(String OIDValue) throws NetSignException {
		if(lastCert == null) {
			errCode = 1003;
			errStr = "getCertExtensionValue cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		
		// Null when the certificate has no extensions; the CRL path then throws from
		// getExtensionBytes, and other OIDs fail at the lookup below.
		X509Extensions ext = lastCert.getTBSCertificate().getExtensions();
		ASN1InputStream dIn = null;

		ASN1Sequence seq = null;
		try {
			if (OIDValue.equalsIgnoreCase("2.5.29.31")) {
				byte[] byContent = getExtensionBytes("2.5.29.31",ext);
				// If the extension is absent, byContent is null and control falls through to the
				// generic lookup below, which then finds no extension to read.
				if (byContent != null) {
					try {
						dIn = new ASN1InputStream(new ByteArrayInputStream(byContent));
						seq = (ASN1Sequence) dIn.readObject();
						// The extension value is a sequence of distribution points, each itself a
						// sequence whose first element must be a tagged object or the cast fails.
						int dpCount = seq.size();
						for (int i = 0; i < dpCount; i++) {
							ASN1Sequence point1 = (ASN1Sequence) seq.getObjectAt(i);
							Object objectAt = (DERTaggedObject) point1.getObjectAt(0);
							System.out.println("CRL分布点" + (i + 1) + ":");
							// 逐层解开标签对象，取出最内层的值
							while (objectAt instanceof DERTaggedObject
									&& !((DERTaggedObject) objectAt).isEmpty())
								if (objectAt instanceof DERTaggedObject)
									objectAt = ((DERTaggedObject) objectAt).getObject();
							// The innermost value must be an octet string, or the cast throws; its
							// bytes become text in the platform's default charset.
							DEROctetString os = (DEROctetString) objectAt;
							String str = new String(os.getOctets());						
							return str;
						}
					}catch (Exception e) {
						errCode = 1016;
						errStr = "getCertExtensionValue get data " + " ERROR" + e.getMessage();
						throw new NetSignException(errCode);
					}
				}		
			}
			// A malformed OID string makes this constructor throw, which ends in 1017.
			DERObjectIdentifier derOid= new DERObjectIdentifier(OIDValue);
			X509Extension item = null;
			// Null when the certificate lacks this extension; the next call then throws and the
			// result is 1017.
			item = ext.getExtension(derOid);
			item.isCritical();
			ASN1OctetString value = item.getValue();			
			// Hex of the extension's octet-string contents, that is, the DER of the extension
			// value: bytes 0x30 0x03 give "3003".
			return ByteToHexString(value.getOctets());
		}catch (Exception e) {
			errCode = 1017;
			errStr = "getCertExtensionValue  Get" + OIDValue + "  " + e.getMessage();
			throw new NetSignException(errCode);
			
		}
	}
	/**
	 * 本类中使用的内部函数
	 * @param oid
	 * @param exts
	 * @return
	 * @throws NetSignException 
	 */
	public static byte[] getExtensionBytes(String oid, X509Extensions exts) throws NetSignException {
		// Requires that some certificate has been parsed, although only exts is read.
		if(lastCert == null) {
			errCode = 1003;
			errStr = "getExtensionBytes cert == null  ERROR";
			throw new NetSignException(errCode);
		}
		
		if (exts != null) {
			X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
			if (ext != null) {
				return ext.getValue().getOctets();
			} else {	
				// For an absent extension the method returns null without throwing, but errCode is
				// still left at 1018.
				errCode = 1018;			
				errStr = "getExtensionBytes exts == null  ERROR";
				return null;
			}
		} else {
			errCode = 1019;
			errStr = "getExtensionBytes ext == null  ERROR";
			throw new NetSignException(errCode);
		}
	}

	/**
	 * 本类中使用的内部函数
	 * @param value
	 * @return
	 */
	
	public static String ByteToHexString(byte[] value) {		
		// Each byte is mapped to 0..255 and written as two lowercase hex digits, so -1 becomes
		// 255, giving "ff", and 10 becomes "0a"; an empty array gives an empty string.
		int len = value.length;
		int i = 0;
		String result = "";
		String tmpStr = "";
		while (i < len) {
			tmpStr = Integer.toHexString((value[i] >= 0) ? value[i] : (256 + value[i]));
			if (tmpStr.length() == 1)
				tmpStr = "0" + tmpStr;
			result += tmpStr;
			i++;
		}
		return result;
	}
	
	/**
	 * Not tied to this instance: it reports the shared errCode.
	 */
	public int getErrorCode() {
		return DAX509Certificate.errCode;
	}
}
