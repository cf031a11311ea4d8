/*
 * Builds binary request frames as byte arrays and extracts payloads from reply byte arrays.
 * Pkg_Data picks a builder from a type code. Each builder fills a zero-initialised buffer with
 * big-endian 4-byte integers from inttoByteArray and the caller's byte fields. Most frames start
 * with a command word and a count of the bytes after those first 8. UnPkg_Data picks a parser from
 * a second set of codes, and most parsers return everything after a 12-byte reply header. Every
 * method is static and works only on its arguments; the switches do not read the code fields.
 */
package sign.com.cn;

public class DtsvsPackage {
	/**
	 * PKGDATA_ values select a builder in Pkg_Data and UNPKGDATA_ values select a parser in
	 * UnPkg_Data. The switch cases repeat these numbers as literals, so reassigning one of these
	 * non-final fields does not change dispatch.
	 */
	public static int PKGDATA_LOGIN = 3;
	public static int UNPKGDATA_LOGIN = 4;
	public static int PKGDATA_LOGOUT = 5;
	public static int PKGDATA_SIGN_DATA = 6;
	public static int UNPKGDATA_SIGN_DATA = 7;
	public static int PKGDATA_VERIFY_SIGN_DATA = 8;
	public static int UNPKGDATA_VERIFY_SIGN_DATA = 9;
	public static int PKGDATA_ENVELOPE_ENC_DATA = 10;
	public static int UNPKGDATA_ENVELOPE_ENC_DATA = 11;
	public static int PKGDATA_ENVELOPE_DEC_DATA = 12;
	public static int UNPKGDATA_ENVELOPE_DEC_DATA = 13;
	public static int PKGDATA_CERT_DECODE_VERIFY_DATA = 14;
	public static int UNPKGDATA_CERT_DECODE_VERIFY_DATA = 15;
	public static int PKGDATA_GET_PUBLIC_KEY = 16;
	public static int UNPKGDATA_GET_PUBLIC_KEY = 17;
	public static int PKGDATA_GEN_TRUE_RAND_DATA = 18;
	public static int UNPKGDATA_GEN_TRUE_RAND_DATA = 19;
	public static int PKGDATA_P7_SIGN_DATA = 20;
	public static int UNPKGDATA_P7_SIGN_DATA = 21;
	public static int PKGDATA_P7_VERIFY_SIGN_DATA = 22;
	public static int UNPKGDATA_P7_VERIFY_SIGN_DATA = 23;

	public DtsvsPackage(){
		
	}

	/**
	 * Each case reads only the parameters its builder needs and ignores the rest. Any array
	 * parameter the chosen builder uses must be non-null, because the builders read its length. An
	 * unmatched TypeFlag, including any UNPKGDATA_ code, yields null.
	 */
	public static byte[] Pkg_Data(int TypeFlag, int nRandomDataLen,
			byte[] pKey33, int nKeyLen, byte[] pInData, int nInDataLen,
			int nKeyNumber, int nModulus, byte[] pPublicKey,
			byte[] pPrivateKey, String Password, byte[] pKey, int nIVLen,
			byte[] IV, int UserPwdLen, byte[] UserPwd) {
		byte[] OutputData = null;
		switch (TypeFlag) {
		case 3:  
			OutputData = Pkg_Data_Login(Password);
			break;
		case 5:
			OutputData = Pkg_Data_Logout();
			break;
		case 6:
			OutputData = Pkg_Data_SignData(pKey33, nKeyLen, pInData,
					nInDataLen, UserPwdLen, UserPwd);
			break;
		// Cases 8, 10 and 22 pass nRandomDataLen through as the verify level, which the builder
		// writes into the third header word at offsets 8 to 11.
		case 8: 
			OutputData = Pkg_Data_VerifySignData(nRandomDataLen, pKey33,
					nKeyLen, pInData, nInDataLen);
			break;
		case 10:
			OutputData = Pkg_Data_EnvelopeEncod(nRandomDataLen, pKey33,
					nKeyLen, pInData, nInDataLen);
			break;
		// The envelope-decode builder takes its parameters in a different order. Here pInData and
		// nInDataLen become the name field and its length, nIVLen becomes the data length, and IV
		// becomes the data itself.
		case 12:
			OutputData = Pkg_Data_EnvelopeDecod(pInData, nInDataLen, nIVLen,
					IV, UserPwdLen, UserPwd);
			break;
		case 14:
			OutputData = Pkg_Data_CertDecodeVerify(pKey33, nKeyLen);
			break;
		case 16:
			OutputData = Pkg_Data_Get_PublicKey(pKey33, nKeyLen,
					UserPwdLen, UserPwd);
			break;
		case 18:
			OutputData = Pkg_Data_GenerateTrueRandData(nRandomDataLen);
			break;
		case 20:
			OutputData = Pkg_Data_P7SignData(pKey33, nKeyLen, pInData,
					nInDataLen, UserPwdLen, UserPwd);
			break;
		case 22:
			OutputData = Pkg_Data_P7VerifySignData(nRandomDataLen, pInData,
					nInDataLen);
			break;
		default:
			OutputData = null;
		}
		return OutputData;
	}

	/**
	 * Dispatches reply parsing on the UNPKGDATA_ codes. Any other flag, including the PKGDATA_
	 * codes, returns null without touching InPutData.
	 */
	public static byte[] UnPkg_Data(int TypeFlag, byte[] InPutData) {

		byte[] OutputData = null;
		switch (TypeFlag) {
		case 4:
			OutputData = UnPkg_Data_Login(InPutData);
			break;
		case 7:
			OutputData = UnPkg_Data_SignData(InPutData);
			break;
		case 9:
			OutputData = UnPkg_Data_VerifySignData(InPutData);
			break;
		case 11:
			OutputData = UnPkg_Data_EnvelopeEncod(InPutData);
			break;
		case 13:
			OutputData = UnPkg_Data_EnvelopeDecod(InPutData);
			break;
		case 15:
			OutputData = UnPkg_Data_CertDecodeVerify(InPutData);
			break;
		case 17:
			OutputData = UnPkg_Data_Get_PublicKey(InPutData);
			break;
		case 19:
			OutputData = UnPkg_Data_GenerateTrueRandData(InPutData);
			break;
		case 21:
			OutputData = UnPkg_Data_P7SignData(InPutData);
			break;
		case 23:
			OutputData = UnPkg_Data_P7VerifySignData(InPutData);
			break;
		default:
			OutputData = null;
		}
		return OutputData;
	}

	/**
	 * Produces a fixed 12-byte request: command bytes 0,0,0x61,0, then a count of 4, then the
	 * requested byte count. For nRandomDataLen 16 the frame is 0 0 0x61 0 | 0 0 0 4 | 0 0 0 16.
	 */
	public static byte[] Pkg_Data_GenerateTrueRandData(int nRandomDataLen) {
		byte[] pOutData1 = new byte[(8 + 4)];
		byte[] login = { 0, 0, 0x61, 0 };
		byte[] datalen = inttoByteArray(4);
		byte[] RandomDataLen = inttoByteArray(nRandomDataLen);
		// Each field is copied so that it ends at its slot's end offset, which right-aligns it.
		// With the 4-byte arrays from inttoByteArray, the start offsets here are simply 0, 4 and
		// 8.
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(RandomDataLen, 0, pOutData1,
				12 - RandomDataLen.length, RandomDataLen.length);
		return pOutData1;
	}

	/**
	 * Returns the bytes after the 12-byte reply header, so a 20-byte reply yields 8 bytes. A reply
	 * of 12 bytes or fewer leaves the result null and the loop does not run. A null reply raises a
	 * NullPointerException, which is printed, and the method also returns null.
	 */
	static byte[] UnPkg_Data_GenerateTrueRandData(byte[] InPutData) {
		byte[] pRandomData = null;
		try {			
			if (InPutData.length > 8 + 4) {				
				pRandomData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
			     pRandomData[i - 12] = InPutData[i];
			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pRandomData;
	}

	/**
	 * Produces a 53-byte frame: the command word 0,1,0,0, a count of 45 (53 minus the 8 header
	 * bytes), the 13-byte greeting at offsets 8 to 20, and the password right-aligned to end at
	 * offset 53. A 32-byte password fills offsets 21 to 52 exactly. A shorter password leaves zero
	 * bytes between the greeting and its first byte.
	 */
	static byte[] Pkg_Data_Login(String Password) {
		byte[] pOutData1 = new byte[53];
		byte[] login = { 0, 1, 0, 0 };
		byte[] datalen = inttoByteArray(45);
		byte[] hello = "Hello,server!".getBytes();
		// The password is encoded with the platform default charset, so its byte count, not its
		// character count, sets where it starts. A null Password throws here.
		byte[] password = Password.getBytes();
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(hello, 0, pOutData1, 21 - hello.length, 13);
		System.arraycopy(password, 0, pOutData1, 53 - password.length,
				password.length);
		return pOutData1;
	}

	/**
	 * Returns everything after the 4-byte reply header; for example, a 10-byte reply yields 6
	 * bytes. Replies of 4 bytes or fewer give null, and a null reply is printed and gives null.
	 */
	public static byte[] UnPkg_Data_Login(byte[] InPutData) {
		byte[] password = null;
		try {
			if (InPutData.length > 4) {
				password = new byte[InPutData.length - 4];
			}
			for (int i = 4; i < InPutData.length; i++) {
				password[i - 4] = InPutData[i];
			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return password;
	}

	/**
	 * The logout frame is only the 4-byte command word 0,2,0,0, with no count field.
	 */
	public static byte[] Pkg_Data_Logout() {
		byte[] logout = { 0, 2, 0, 0 };
		return logout;
	}

	/**
	 * Layout: command word (3 << 14) | 6 = 49158, the count, a zero flag word at 8, the name
	 * length at 12 and the name from 16, then a 4-byte password length and the password. The
	 * buffer is sized from appNameLen and nPwdLen but filled from appName.length and Pwd.length,
	 * so each pair must agree. A 5-byte name and a 6-byte password give a 31-byte frame with a
	 * count of 23.
	 */
	static byte[] Pkg_Data_Get_PublicKey(byte[] appName, int appNameLen,
			int nPwdLen, byte[] Pwd) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + appNameLen + 4 + nPwdLen];
		byte[] login = inttoByteArray((3 << 14) | 6);
		byte[] datalen = inttoByteArray(12 + appName.length + Pwd.length);
		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] keyLen = inttoByteArray(appNameLen);
		byte[] userpwdLen = inttoByteArray(nPwdLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(keyLen, 0, pOutData1, 16 - keyLen.length,
				keyLen.length);
		System.arraycopy(appName, 0, pOutData1, 16, appName.length);
		// The password length field ends where the password begins, at 20 plus the name length.
		// For an n-byte name it occupies offsets 16+n to 19+n.
		System.arraycopy(userpwdLen, 0, pOutData1, 20 + appName.length
				- userpwdLen.length, userpwdLen.length);
		System.arraycopy(Pwd, 0, pOutData1, 20 + appName.length, Pwd.length);
		return pOutData1;
	}

	/**
	 * Strips the 12-byte reply header and returns the rest. Short or null replies give null.
	 */
	static byte[] UnPkg_Data_Get_PublicKey(byte[] InPutData) {
		byte[] PublicKey = null;
		try {
			if (InPutData.length > 12) {
				PublicKey = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				PublicKey[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return PublicKey;
	}

	/**
	 * Layout: command word (3 << 14) | 1, the count, a zero flag, then name length and name,
	 * password length and password, data length and data. A 4-byte name, a 6-byte password and 10
	 * data bytes give a 44-byte buffer and a count of 36. The password sits at 24 to 29, the data
	 * length at 30 to 33 and the data at 34 to 43. The count and length words come from the int
	 * parameters while the copies use the array lengths, so the two must match.
	 */
	static byte[] Pkg_Data_SignData(byte[] appName, int appNameLen,
			byte[] pInData, int nInDataLen, int nPwdLen, byte[] Pwd) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + appName.length + 4 + Pwd.length + 4
				+ pInData.length];
		byte[] login = inttoByteArray((3 << 14) | 1);
		byte[] datalen = inttoByteArray(16 + pInData.length + appNameLen
				+ nPwdLen);
		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] KeyLen = inttoByteArray(appNameLen);
		byte[] UserPwdLen = inttoByteArray(nPwdLen);
		byte[] InDataLen = inttoByteArray(nInDataLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(KeyLen, 0, pOutData1, 16 - KeyLen.length,
				KeyLen.length);
		System.arraycopy(appName, 0, pOutData1, 16, appName.length);
		System.arraycopy(UserPwdLen, 0, pOutData1, 20 + appName.length
				- UserPwdLen.length, UserPwdLen.length);
		System.arraycopy(Pwd, 0, pOutData1, 20 + appName.length, Pwd.length);
		System.arraycopy(InDataLen, 0, pOutData1, 24 + appName.length
				+ Pwd.length - InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 24 + appName.length
				+ Pwd.length, pInData.length);
		return pOutData1;
	}

	/**
	 * Returns the reply after its 12-byte header. Replies of 12 bytes or fewer give null.
	 */
	static byte[] UnPkg_Data_SignData(byte[] InPutData) {
		byte[] pSignData = null;
		try {
			if (InPutData.length > 12) {
				pSignData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				pSignData[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pSignData;
	}

	/**
	 * Same layout and offsets as Pkg_Data_SignData; only the command word differs, (3 << 14) | 8.
	 */
	static byte[] Pkg_Data_P7SignData(byte[] appName, int appNameLen,
			byte[] pInData, int nInDataLen, int nPwdLen, byte[] Pwd) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + appName.length + 4 + Pwd.length + 4
				+ pInData.length];
		byte[] login = inttoByteArray((3 << 14) | 8);
		byte[] datalen = inttoByteArray(16 + pInData.length + appNameLen
				+ nPwdLen);
		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] KeyLen = inttoByteArray(appNameLen);
		byte[] UserPwdLen = inttoByteArray(nPwdLen);
		byte[] InDataLen = inttoByteArray(nInDataLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(KeyLen, 0, pOutData1, 16 - KeyLen.length,
				KeyLen.length);
		System.arraycopy(appName, 0, pOutData1, 16, appName.length);
		System.arraycopy(UserPwdLen, 0, pOutData1, 20 + appName.length
				- UserPwdLen.length, UserPwdLen.length);
		System.arraycopy(Pwd, 0, pOutData1, 20 + appName.length, Pwd.length);
		System.arraycopy(InDataLen, 0, pOutData1, 24 + appName.length
				+ Pwd.length - InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 24 + appName.length
				+ Pwd.length, pInData.length);
		return pOutData1;
	}

	/**
	 * Same header stripping as UnPkg_Data_SignData: a 30-byte reply gives 18 bytes.
	 */
	static byte[] UnPkg_Data_P7SignData(byte[] InPutData) {
		byte[] pSignData = null;
		try {
			if (InPutData.length > 12) {
				pSignData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				pSignData[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pSignData;
	}

	/**
	 * Layout: command word (3 << 14) | 2, the count, VerifyLevel in the third word, the
	 * certificate length and certificate from 16, then the data length and data. A 100-byte
	 * certificate with 20 data bytes gives a 140-byte frame and a count of 132. The count and
	 * length words come from nUserCertLen and nInDataLen, while the copies use the array lengths.
	 */
	static byte[] Pkg_Data_VerifySignData(int VerifyLevel, byte[] UserCert,
			int nUserCertLen, byte[] pInData, int nInDataLen) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + UserCert.length + 4
				+ pInData.length];

		byte[] login = inttoByteArray((3 << 14) | 2);
		byte[] datalen = inttoByteArray(12 + pInData.length + nUserCertLen);

		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);
		byte[] CertLen = inttoByteArray(nUserCertLen);
		byte[] InDataLen = inttoByteArray(nInDataLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(CertLen, 0, pOutData1, 16 - CertLen.length,
				CertLen.length);
		System.arraycopy(UserCert, 0, pOutData1, 16, UserCert.length);
		System.arraycopy(InDataLen, 0, pOutData1, 20 + UserCert.length
				- InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 20 + UserCert.length,
				pInData.length);
		return pOutData1;
	}

	/**
	 * Returns the reply after its 12-byte header, or null for a short or null reply.
	 */
	static byte[] UnPkg_Data_VerifySignData(byte[] InPutData) {
		byte[] pSignData = null;
		try {
			if (InPutData.length > 12) {
				pSignData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				pSignData[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pSignData;
	}

	/**
	 * Layout: command word (3 << 14) | 9, a count of 8 plus the data length, VerifyLevel at 8, the
	 * data length at 12 and the data from 16. It carries no certificate or name field, so 20 data
	 * bytes give a 36-byte frame with a count of 28.
	 */
	static byte[] Pkg_Data_P7VerifySignData(int VerifyLevel, byte[] pInData,
			int nInDataLen) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + pInData.length];

		byte[] login = inttoByteArray((3 << 14) | 9);
		byte[] datalen = inttoByteArray(8 + pInData.length);

		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);

		byte[] InDataLen = inttoByteArray(nInDataLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(InDataLen, 0, pOutData1, 16 - InDataLen.length,
				InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 16, pInData.length);
		return pOutData1;
	}

	/**
	 * Returns only reply bytes 4 to 7 instead of stripping a header. A reply shorter than 8 bytes
	 * throws an IndexOutOfBoundsException and a null reply throws a NullPointerException; neither
	 * is caught here.
	 */
	static byte[] UnPkg_Data_P7VerifySignData(byte[] InPutData) {
		byte[] pSignData = new byte[4];
		System.arraycopy(InPutData, 4, pSignData, 0, 4);
		return pSignData;
	}

	/**
	 * Same layout as Pkg_Data_VerifySignData under command word (3 << 14) | 3, with the
	 * certificate ahead of the data and VerifyLevel in the third word.
	 */
	static byte[] Pkg_Data_EnvelopeEncod(int VerifyLevel, byte[] Cert,
			int nCertLen, byte[] pInData, int nInDataLen) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + Cert.length + 4
				+ pInData.length];
		byte[] login = inttoByteArray((3 << 14) | 3);
		byte[] datalen = inttoByteArray(12 + pInData.length + nCertLen);
		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);
		byte[] CertLen = inttoByteArray(nCertLen);
		byte[] InDataLen = inttoByteArray(nInDataLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(CertLen, 0, pOutData1, 16 - CertLen.length,
				CertLen.length);
		System.arraycopy(Cert, 0, pOutData1, 16, Cert.length);
		System.arraycopy(InDataLen, 0, pOutData1, 20 + Cert.length
				- InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 20 + Cert.length,
				pInData.length);
		return pOutData1;
	}

	/**
	 * Returns the reply after its 12-byte header, or null for a short or null reply.
	 */
	static byte[] UnPkg_Data_EnvelopeEncod(byte[] InPutData) {
		byte[] pSignData = null;
		try {
			if (InPutData.length > 12) {
				pSignData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				pSignData[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pSignData;
	}

	/**
	 * Command word (3 << 14) | 4, then a zero flag, name length and name, password length and
	 * password, then data length and data, in the same order as the signing request. A 3-byte
	 * name, an 8-byte password and 16 data bytes give a 51-byte frame with a count of 43. The
	 * count adds appNameLen, while the buffer uses appName.length.
	 */
	static byte[] Pkg_Data_EnvelopeDecod(byte[] appName, int appNameLen,
			int nInDataLen, byte[] pInData, int nPwdLen, byte[] Pwd) {
		byte[] pOutData1 = new byte[8 + 4 + 4 + appName.length + 4
				+ pInData.length + 4 + Pwd.length];

		byte[] login = inttoByteArray((3 << 14) | 4);
		byte[] datalen = inttoByteArray(16 + pInData.length + appNameLen
				+ Pwd.length);

		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] appLen = inttoByteArray(appNameLen);
		byte[] InDataLen = inttoByteArray(nInDataLen);
		byte[] userpwdLen = inttoByteArray(nPwdLen);

		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);

		System.arraycopy(appLen, 0, pOutData1, 16 - appLen.length,
				appLen.length);
		System.arraycopy(appName, 0, pOutData1, 16, appName.length);
		System.arraycopy(userpwdLen, 0, pOutData1, 20 + appName.length
				- userpwdLen.length, userpwdLen.length);
		System.arraycopy(Pwd, 0, pOutData1, 20 + appName.length, Pwd.length);
		System.arraycopy(InDataLen, 0, pOutData1, 24 + appName.length
				+ Pwd.length - InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, pOutData1, 24 + appName.length
				+ Pwd.length, pInData.length);
		return pOutData1;
	}

	/**
	 * Returns the reply after its 12-byte header, or null for a short or null reply.
	 */
	static byte[] UnPkg_Data_EnvelopeDecod(byte[] InPutData) {
		byte[] pSignData = null;
		try {
			if (InPutData.length > 12) {
				pSignData = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				pSignData[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return pSignData;
	}

	/**
	 * Layout: command word (3 << 14) | 7, a count of 8 plus nCertLen, a zero flag, the certificate
	 * length, then the certificate from 16. A 50-byte certificate gives a 66-byte frame with a
	 * count of 58.
	 */
	static byte[] Pkg_Data_CertDecodeVerify(byte[] Cert, int nCertLen) {
		byte[] pOutData1 = new byte[8 + 8 + Cert.length];
		byte[] login = inttoByteArray((3 << 14) | 7);
		byte[] datalen = inttoByteArray(8 + nCertLen);

		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] CertLen = inttoByteArray(nCertLen);
		System.arraycopy(login, 0, pOutData1, 4 - login.length, login.length);
		System.arraycopy(datalen, 0, pOutData1, 8 - datalen.length,
				datalen.length);
		System.arraycopy(bKeyChangeFlag, 0, pOutData1, 12
				- bKeyChangeFlag.length, bKeyChangeFlag.length);
		System.arraycopy(CertLen, 0, pOutData1, 16 - CertLen.length,
				CertLen.length);
		System.arraycopy(Cert, 0, pOutData1, 16, Cert.length);
		return pOutData1;
	}

	/**
	 * Strips the 12-byte reply header in the same way as the other parsers.
	 */
	static byte[] UnPkg_Data_CertDecodeVerify(byte[] InPutData) {
		byte[] PublicKey = null;
		try {
			if (InPutData.length > 12) {
				PublicKey = new byte[InPutData.length - 12];
			}
			for (int i = 12; i < InPutData.length; i++) {
				PublicKey[i - 12] = InPutData[i];

			}
		} catch (NullPointerException e) {
			System.err.println(e);
		}
		return PublicKey;
	}

	// converts a Java int to a four byte network byte order array
	private static byte[] inttoByteArray(int x) {
		byte[] rv = null;

		if (x > 0x7fffffff) {
			return rv;
		}

		// For non-negative x, each cast keeps the low 8 bits of a scaled-down copy, so 300
		// gives {0,0,1,44}.
		rv = new byte[4];
		// Example: the command word (3 << 14) | 1 = 49153 encodes as {0,0,0xC0,1}, because 49153 /
		// 256 = 192 and the low byte is 1.
		rv[0] = (byte) (x / 256 / 256 / 256);
		rv[1] = (byte) (x / 256 / 256);
		rv[2] = (byte) (x / 256);
		rv[3] = (byte) x;

		return rv;
	}

}
