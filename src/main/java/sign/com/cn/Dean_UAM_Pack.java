/*
 * Builds and parses the length-prefixed binary messages exchanged with a signing server, and
 * carries them over a pool of sockets held in the DTSVS arrays. Most pack methods write a 4-byte
 * big-endian command code and then each field. A byte array is written as a 4-byte length plus its
 * bytes, and an int as length 4 plus its value. The unpack methods walk the same layout, and many
 * return null or throw NetSignException(UnPackErr) when the declared lengths do not match the
 * buffer. Dtsvs_Transport picks a random device and socket, holds that slot's semaphore across one
 * SVS_Send and SVS_Receive, and returns the reply frame. A failed read or write calls SVS_Repair,
 * which reconnects the slot and repeats a login handshake with a password derived by PackKey. A
 * device whose repair fails is stamped in HsmFlage and skipped until DTSVS.REPAIRTIME seconds have
 * passed.
 */
package sign.com.cn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import com.bratavik.exception.GeneralException;

public class Dean_UAM_Pack {
	/**
	 * Base value from which UnPackErr is derived; it is private and read only on the next line.
	 */
	private static int NetSignPackErr = 0x00010;
	/**
	 * Error code 0x11 (0x10 + 1). It is thrown in NetSignException when a reply's declared field
	 * lengths do not add up to the buffer length, or when UnPkg_getErrorCode gets a buffer that is
	 * not exactly 8 bytes.
	 */
	private static int UnPackErr = NetSignPackErr + 1;
	private static int MAX_RSA_MODULUS_LEN = 256;
	private static int MAX_RSA_PRIME_LEN = 128;

	/**
	 * Per-device marker read by Dtsvs_Transport. A value of 0 means the device may be selected.
	 * Any other value is the System.currentTimeMillis() time at which a repair of that device
	 * failed, and the device is retried only after more than DTSVS.REPAIRTIME seconds have passed
	 * since that stamp. SVS_Receive, SVS_Send and Dtsvs_Transport write it without locking.
	 */
	private static long HsmFlage[] = new long[DTSVS.DEVICENUM];
	/**
	 * One fair single-permit semaphore per device and socket slot. The thread holding the permit
	 * owns that slot's socket and streams, so one request's write and its matching read cannot
	 * interleave with another thread's on the same connection. Dtsvs_Transport only takes permits
	 * with tryAcquire, never with a blocking acquire.
	 */
	private static Semaphore[][] socketSemaphore = new Semaphore[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];
	static {
		// Fills every slot at class load, so Dtsvs_Transport can call tryAcquire on any index
		// without a null check. The arrays are sized from DTSVS.DEVICENUM and DTSVS.SOCKETNUM.
		for (Semaphore[] device : socketSemaphore)
			for (int i = 0; i < device.length; i++)
				device[i] = new Semaphore(1, true);
	}
	/**
	 * Per-slot counter that SVS_Repair sets back to 0 after a successful handshake; nothing in
	 * this class increments it.
	 */
	private static int repairTimes[][] = new int[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];

	/**
	 * Encodes n as 4 bytes, most significant first, the form used for every command code and
	 * length word. For example, 300 becomes {0x00, 0x00, 0x01, 0x2C} and -1 becomes four 0xFF
	 * bytes.
	 */
	private static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) (n & 0xff);
		b[2] = (byte) (n >> 8 & 0xff);
		b[1] = (byte) (n >> 16 & 0xff);
		b[0] = (byte) (n >> 24 & 0xff);
		return b;
	}

	/**
	 * Inverse of intToBytes: reads b[0..3] as a big-endian int. Each byte is masked with 0xff so
	 * that a negative byte is not sign-extended into the higher bits, and {0x00, 0x00, 0x01, 0x2C}
	 * gives 300. b must hold at least 4 bytes, and only the first 4 are read.
	 */
	private static int bytesToInt(byte[] b) {
		return b[3] & 0xff | (b[2] & 0xff) << 8 | (b[1] & 0xff) << 16 | (b[0] & 0xff) << 24;
	}

	/**
	 * Two-byte form of x with the high byte first, so 300 gives {1, 44}. Values above 32767 yield
	 * null, so any caller must check the result.
	 */
	private static byte[] inttoByteArray(int x) {
		byte[] rv = null;
		if (x <= 32767) {
			rv = new byte[2];
			rv[0] = (byte) (x / 256);
			rv[1] = (byte) x;
		}
		return rv;
	}

	/**
	 * Same two-byte encoding with the byte order reversed, low byte first, so 300 gives {44, 1}.
	 * Values above 32767 yield null.
	 */
	private static byte[] inttoByteCharArray(int x) {
		byte[] rv = null;
		if (x <= 32767) {
			rv = new byte[2];
			rv[1] = (byte) (x / 256);
			rv[0] = (byte) x;
		}
		return rv;
	}

	/**
	 * Builds a detached-sign request: command REQ_DETACHED_SIGN, then subjectID and plainData each
	 * as a length plus bytes, then algoType as length 4 plus its value. Here the subject comes
	 * first. pack_REQ_DETACHED_SIGN sends the same command with the plain text first, so the two
	 * are not interchangeable. A null array throws NullPointerException when its length is read.
	 */
	public static byte[] pack_DetachSign(byte[] subjectID, byte[] plainData, int algoType) {
		int packHeadLen = 8;
		int subjectIDLen = 4;
		int plainDataLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		// Twenty fixed bytes (the command, three length words and the algoType value) plus both
		// payloads. A 3-byte subjectID and a 10-byte plainData give a 33-byte buffer, and the last
		// copy ends exactly at index 32.
		retByteLen = packHeadLen + subjectID.length + subjectIDLen + plainData.length + plainDataLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_DETACHED_SIGN), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(subjectID.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subjectID, 0, retByte, flag, subjectID.length);
		flag += subjectID.length;
		System.arraycopy(intToBytes(plainData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainData, 0, retByte, flag, plainData.length);
		flag += plainData.length;
		// Integer fields also carry a length word, always 4, so the receiver can read every field
		// the same way.
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Reads the first 4 bytes as a message type, and returns 0 if it equals RES_DETACHED_SIGN.
	 * Otherwise an 8-byte buffer is read as a type word plus a code word and the code word is
	 * returned. A buffer of any other length returns the type word itself. For example, {0,0,0,7,
	 * 0,0,0,42}, with 7 not equal to RES_DETACHED_SIGN, returns 42. Input shorter than 4 bytes
	 * makes the copy throw.
	 */
	public static int unpack_VerifyMacByKy(byte[] plain) {
		byte[] retByte = null;
		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 0, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == Dean_UAM_Const.RES_DETACHED_SIGN) {
			return 0;
		} else {
			if (plain.length == 8) {
				retByte = new byte[4];
				System.arraycopy(plain, 4, retByte, 0, 4);
				lenInt = Dean_UAM_Pack.bytesToInt(retByte);
			}

			return lenInt;
		}
	}

	/**
	 * Same logic as unpack_VerifyMacByKy: 0 for a RES_DETACHED_SIGN type, the second word for an
	 * 8-byte reply, otherwise the type word.
	 */
	public static int unpack_VerifyMacByK(byte[] plain) {
		byte[] retByte = null;
		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 0, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == Dean_UAM_Const.RES_DETACHED_SIGN) {
			return 0;
		} else {
			if (plain.length == 8) {
				retByte = new byte[4];
				System.arraycopy(plain, 4, retByte, 0, 4);
				lenInt = Dean_UAM_Pack.bytesToInt(retByte);
			}
			return lenInt;
		}
	}

	/**
	 * Extracts the payload of a reply laid out as a type word, a length word and the payload. The
	 * payload is returned only when the length word is positive and equals plain.length - 8. A
	 * 20-byte reply declaring 12 yields the 12 bytes from offset 8. A mismatch or an empty payload
	 * yields null, not an exception. Input shorter than 8 bytes makes the copy throw.
	 */
	public static byte[] Unpkg_Data_CreateTSRequest(byte[] plain) {
		byte[] CreateTSRequest = null;

		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 4, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == (plain.length - 8) && lenInt > 0) {
			CreateTSRequest = new byte[lenInt];
			System.arraycopy(plain, 8, CreateTSRequest, 0, lenInt);
		}
		return CreateTSRequest;
	}

	/**
	 * Same length-checked extraction as Unpkg_Data_CreateTSRequest: returns the bytes after the
	 * 8-byte header, or null when the declared length is zero, negative or not equal to the
	 * remaining byte count.
	 */
	public static byte[] Unpkg_Data_CreateTSReponse(byte[] plain) {
		byte[] CreateTSReponse = null;

		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 4, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == (plain.length - 8) && lenInt > 0) {
			CreateTSReponse = new byte[lenInt];
			System.arraycopy(plain, 8, CreateTSReponse, 0, lenInt);
		}
		return CreateTSReponse;
	}

	/**
	 * Returns the signature payload after the 8-byte header under the same rule: the declared
	 * length must be positive and equal to plain.length - 8, otherwise the result is null.
	 */
	public static byte[] unpack_DetachSign(byte[] plain) {
		byte[] retByte = null;

		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 4, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == (plain.length - 8) && lenInt > 0) {
			retByte = new byte[lenInt];
			System.arraycopy(plain, 8, retByte, 0, lenInt);
		}

		return retByte;
	}

	/**
	 * Applies the same header rule to a detached-verify reply and returns the payload whole,
	 * without splitting it; UnPkg_Res_DetachedVerify is the method that separates the fields.
	 */
	public static byte[] unpack_RES_DETACHED_VERIFY(byte[] plain) {
		byte[] retByte = null;

		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 4, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == (plain.length - 8) && lenInt > 0) {
			retByte = new byte[lenInt];
			System.arraycopy(plain, 8, retByte, 0, lenInt);
		}

		return retByte;
	}

	/**
	 * Walks a reply made of a type word, a status word, the signature length and bytes, then the
	 * time length and bytes, and returns only the signature. With a signLen of 64, the time length
	 * word is read at offset 76 and the time bytes start at 80. The status word and time bytes are
	 * read but not acted on. A length word larger than the remaining input makes a copy throw.
	 */
	public static byte[] UnPkg_Data_RawSign_Tie(byte[] inData) {
		byte[] sign1 = null;
		byte[] time1 = null;
		int retErr = 0;

		int signLen = 0;
		int timeLen = 0;

		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		retErr = bytesToInt(tmpData);

		System.arraycopy(inData, 8, tmpData, 0, 4);
		signLen = bytesToInt(tmpData);
		sign1 = new byte[signLen];
		System.arraycopy(inData, 12, sign1, 0, signLen);

		System.arraycopy(inData, 12 + signLen, tmpData, 0, 4);
		timeLen = bytesToInt(tmpData);
		time1 = new byte[timeLen];
		System.arraycopy(inData, (16 + signLen), time1, 0, timeLen);

		if (inData.length != (16 + signLen + timeLen)) {
		}
	  return sign1; 
	}
	  
	 /**
	  * Returns the first 4 bytes of a message as a big-endian type code. A null buffer, or one
	  * shorter than 4 bytes, makes System.arraycopy throw.
	  */
	 public static int getMsgType(byte inData[]){
		 byte[] msgTypeByte = new byte[4];
		 int msgTypeInt = 0;
		int inDataLen=0;
		if (inData != null)
			inDataLen = inData.length;
		System.arraycopy(inData, 0, msgTypeByte, 0, 4);
		msgTypeInt = Dean_UAM_Pack.bytesToInt(msgTypeByte);
	return msgTypeInt;
	 }
	
	 /**
	  * Builds a time-stamp request: command REQ_TS_REQUEST, then bankNum, pucInData, uiReqType,
	  * pucTSExt and uiHashAlgID in that order. Each array is written as a length plus bytes and
	  * each int as length 4 plus its value.
	  */
	 public static byte[] pack_REQ_TS_REQUEST(byte[] bankNum,byte[] pucInData,int uiReqType,byte[] pucTSExt,int uiHashAlgID) {
		 	byte[] retByte = null;
			
		 	int packHeadLen =8;
			int DeviceIDLen = 4;
			int inDataLen = 4;
			int uiReqTypeLen = 4;
			int pucTSExtLen = 4;
			int uiHashAlgIDLen = 4;
			int flag = 0;
			int retByteLen = 0;
		 
			// Eight 4-byte words make 32 fixed bytes: the command, three array lengths, two value
			// lengths and two values. The local names do not match the words one for one, but the
			// sum does. A 4-byte bankNum, a 32-byte pucInData and an empty pucTSExt give 68 bytes.
			retByteLen  = packHeadLen + bankNum.length + DeviceIDLen + pucInData.length + inDataLen + uiReqTypeLen + pucTSExtLen + pucTSExt.length + uiHashAlgIDLen + uiHashAlgIDLen;
			retByte = new byte[retByteLen];
			flag = 0;
			System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TS_REQUEST), 0, retByte, flag, 4);
			
		 	flag += 4;
			System.arraycopy(intToBytes(bankNum.length), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(bankNum, 0, retByte, flag, bankNum.length);
			 
		 	flag += bankNum.length;
			System.arraycopy(intToBytes(pucInData.length), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(pucInData, 0, retByte, flag, pucInData.length);
			
		 	flag += pucInData.length;
			System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(intToBytes(uiReqType), 0, retByte, flag, uiReqTypeLen);

		 	flag += uiReqTypeLen;
			System.arraycopy(intToBytes(pucTSExt.length), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(pucTSExt, 0, retByte, flag, pucTSExt.length);

		 	flag += pucTSExt.length;
			System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(intToBytes(uiHashAlgID), 0, retByte, flag, uiHashAlgIDLen);
			
		return retByte;
	 }
	 
	 /**
	  * Builds a time-stamp response request: command REQ_TS_RESPONSE, bankNum and pucTSRequest as
	  * length-prefixed arrays, then uiSignatureAlgID as length 4 plus its value. That is 20 fixed
	  * bytes plus the two arrays.
	  */
	 public static byte[] pack_REQ_TS_RESPONSE(byte[] bankNum,byte[] pucTSRequest,int uiSignatureAlgID) 	{
			byte[] retByte = null;
		 	int packHeadLen =8;
			int DeviceIDLen = 4;
			int inDataLen = 4;
			int uiSignatureAlgIDLen = 4;
			int flag = 0;
			int retByteLen = 0;
		 
			retByteLen  = packHeadLen + bankNum.length + DeviceIDLen + pucTSRequest.length + inDataLen + uiSignatureAlgIDLen;
			retByte = new byte[retByteLen];
			flag = 0;
			System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TS_RESPONSE), 0, retByte, flag, 4);
			
		 	flag += 4;
			System.arraycopy(intToBytes(bankNum.length), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(bankNum, 0, retByte, flag, bankNum.length);
			 
		 	flag += bankNum.length;
			System.arraycopy(intToBytes(pucTSRequest.length), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(pucTSRequest, 0, retByte, flag, pucTSRequest.length);
			
		 	flag += pucTSRequest.length;
			System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
			flag += 4;
			System.arraycopy(intToBytes(uiSignatureAlgID), 0, retByte, flag, uiSignatureAlgIDLen);
		return retByte;
	 }
	 
	 /**
	  * Builds a time-stamp verify request with no bank field: the response bytes, then the hash
	  * and signature algorithm ids each as length 4 plus value, then the certificate. There are 28
	  * fixed bytes, so a 500-byte response and an 800-byte certificate give 1328 bytes.
	  */
	 public static  byte[] pack_REQ_TS_VERIFY(byte[] pucTSResponse,int uiHashAlgID,int uiSignatureAlgID,byte[] pucTSCert){
			 byte[] retByte = null;
			 int packHeadLen =8;
			 int uiHashAlgIDLen = 4;
			 int uiSignatureAlgIDLen = 4;
			 int pucTSCertLen = 4;
			 int flag = 0;
			 int retByteLen = 0;
			 
			 retByteLen  = packHeadLen + pucTSResponse.length + uiHashAlgIDLen + uiHashAlgIDLen + uiSignatureAlgIDLen + uiSignatureAlgIDLen+ pucTSCertLen+pucTSCert.length ;
			 retByte = new byte[retByteLen];
			 flag = 0;
			 System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TS_VERIFY), 0, retByte, flag, 4);
			 flag += 4;
			 System.arraycopy(intToBytes(pucTSResponse.length), 0, retByte, flag,4);
			 flag += 4;
			 System.arraycopy(pucTSResponse, 0, retByte, flag, pucTSResponse.length);
			 flag += pucTSResponse.length;
			 System.arraycopy(intToBytes(4), 0, retByte, flag,4);
			 flag += 4;
			 System.arraycopy(intToBytes(uiHashAlgID), 0, retByte, flag, 4);
			 flag += 4;
			 System.arraycopy(intToBytes(4), 0, retByte, flag,4);
			 flag += 4;
			 System.arraycopy(intToBytes(uiSignatureAlgID), 0, retByte, flag, 4);
			 flag += 4;
			 System.arraycopy(intToBytes(pucTSCert.length), 0, retByte, flag,4);
			 flag += 4;
			 System.arraycopy(pucTSCert, 0, retByte, flag,pucTSCert.length);
		return retByte;
	 }
	 
	 /**
	  * Smallest request shape: command REQ_TS_INFO, the response length, then the response bytes,
	  * 8 + pucTSResponse.length in all.
	  */
	 public static byte[] pack_REQ_TS_INFO(byte[] pucTSResponse) {
			byte[] retByte = null;

		 	int packHeadLen =8;
			int retByteLen = 0;
		 
			retByteLen  = packHeadLen + pucTSResponse.length;
			retByte = new byte[retByteLen];
		 			
			System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TS_INFO), 0, retByte, 0, 4);
		 	System.arraycopy(intToBytes(pucTSResponse.length), 0, retByte, 4,4);
		 	System.arraycopy(pucTSResponse, 0, retByte, 8, pucTSResponse.length);
		return retByte;
	 }
	 
	 /**
	  * Asks for one item of a time-stamp response: the response as a length-prefixed array, then
	  * uiItemnumber as length 4 plus value, with 16 fixed bytes.
	  */
	 public static byte[] pack_REQ_TS_DETAIL(byte[] pucTSResponse,int uiItemnumber) {
			byte[] retByte = null;

		 	int packHeadLen =8;
		 	int pucTSResponseLen = 4;
		 	int uiItemnumberLen = 4;	
		 	int flag = 0;
			int retByteLen = 0;
		 
			retByteLen  = packHeadLen + pucTSResponse.length + pucTSResponseLen + uiItemnumberLen;
			retByte = new byte[retByteLen];
			flag = 0;
			System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TS_DETAIL), 0, retByte, flag,4);
			 
			flag += 4;
			System.arraycopy(intToBytes(pucTSResponse.length), 0, retByte, flag,4);
			flag += 4;
			System.arraycopy(pucTSResponse, 0, retByte, flag, pucTSResponse.length);
			flag += pucTSResponse.length;
			System.arraycopy(intToBytes(4), 0, retByte, flag,4);
			flag += 4;
			System.arraycopy(intToBytes(uiItemnumber), 0, retByte, flag,uiItemnumberLen);
		return retByte;
	 }	 
	 
	/**
	 * Same layout and the same command code as pack_DetachSign, but plainText comes before
	 * subject.
	 */
	public static byte[] pack_REQ_DETACHED_SIGN(byte[] plainText, byte[] subject, int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int subjectLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + subject.length + subjectLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_DETACHED_SIGN), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);
		flag += subject.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Builds an attached-sign request in a layout of its own: command 0x9255 at offset 0, a
	 * total-length word at 4, then hashFlag at 8 with no length word before it. Next come the
	 * subject length at 12 and the subject bytes at 16, then the plain length and the plain bytes.
	 */
	public static byte[] Pkg_Data_AttachedSign(byte[] plain, String subject, int hashFlag) throws NetSignException {
		byte[] retData = null;
		// The 20 covers the five 4-byte words. subject.length() counts chars, which matches the
		// ISO-8859-1 byte count only while every char belongs to that charset.
		retData = new byte[plain.length + subject.length() + 20];

		byte[] cmd = intToBytes(0x9255);
		// The length word counts every byte after the first 8: hashFlag 4, subject length 4, the
		// subject, plain length 4 and the plain bytes. A subject "CN" with 10 plain bytes gives 24
		// here and a 32-byte buffer.
		byte[] inDataLen = intToBytes(8 + subject.length() + 4 + plain.length);
		byte[] addLen = intToBytes(hashFlag);
		byte[] subjectLen = intToBytes(subject.length());
		byte[] plainLen = intToBytes(plain.length);
		// intToBytes always returns 4 bytes, so each 'N - length' offset is simply the start of
		// the word: 0, 4, 8 and 12.
		System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
		System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
		System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
		System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);

		
		try {
			// The plain length and plain bytes are placed after the encoded subject, so both
			// offsets move with the subject's ISO-8859-1 byte count.
			System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16,
					subject.getBytes("ISO-8859-1").length);
			System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
					plainLen.length);
			System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
		} catch (Exception e) {

			// An encoding failure is only printed. The method still returns the buffer, and any
			// field not yet written is left as zeros.
			System.out.println("errorCode:" + e.getMessage());
		}

		return retData;
	}

	
	/**
	 * Builds a detached-verify request with the literal command 0x5002, not a Dean_UAM_Const
	 * value. plainText and signData follow as length-prefixed arrays, then needCert as length 4
	 * plus value, with 20 fixed bytes in all.
	 */
	public static byte[] pack_REQ_DETACHED_VERIFY(byte[] plainText, byte[] signData, int needCert) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int needCertLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + needCertLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(0x5002), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(needCert), 0, retByte, flag, needCertLen);

		return retByte;
	}

	/**
	 * Same byte layout as pack_REQ_DETACHED_VERIFY; only the literal command code differs, 0x5003.
	 */
	public static byte[] pack_REQ_DETACHED_VERIFYNOCHECKCERT(byte[] plainText, byte[] signData, int needCert) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int needCertLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + needCertLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(0x5003), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(needCert), 0, retByte, flag, needCertLen);

		return retByte;
	}

	/**
	 * Attached-sign request in the order plainText, subject, algoType. It uses the same layout as
	 * pack_REQ_DETACHED_SIGN under the REQ_ATTACHED_SIGN command.
	 */
	public static byte[] pack_REQ_ATTACHED_SIGN(byte[] plainText, byte[] subject, int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int subjectLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + subject.length + subjectLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_ATTACHED_SIGN), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);
		flag += subject.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Attached-verify request: only the signed data as a length plus bytes, then needCert as
	 * length 4 plus value, with 16 fixed bytes.
	 */
	public static byte[] pack_REQ_ATTACHED_VERIFY(byte[] signData, int needCert) {
		int packHeadLen = 8;
		int signDataLen = 4;
		int needCertLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + signData.length + signDataLen + needCertLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_ATTACHED_VERIFY), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(needCert), 0, retByte, flag, needCertLen);

		return retByte;
	}

	/**
	 * Same 16-fixed-byte layout as pack_REQ_ATTACHED_VERIFY, under REQ_ATTACHED_VERIFYNOCHECKCERT.
	 */
	public static byte[] pack_REQ_ATTACHED_VERIFYNOCHECKCERT(byte[] signData, int needCert) {
		int packHeadLen = 8;
		int signDataLen = 4;
		int needCertLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + signData.length + signDataLen + needCertLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_ATTACHED_VERIFYNOCHECKCERT), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(needCert), 0, retByte, flag, needCertLen);

		return retByte;
	}

	/**
	 * Raw-signature request with the same plainText, subject, algoType layout and 20 fixed bytes
	 * as pack_REQ_DETACHED_SIGN.
	 */
	public static byte[] pack_REQ_RAW_SIGNATURE(byte[] plainText, byte[] subject, int algoType) {

		int packHeadLen = 8;
		int plainTextLen = 4;
		int subjectLen = 4;
		int algoTypeLen = 4;
		int flag = 0;

		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + subject.length + subjectLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_SIGNATURE), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);
		flag += subject.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Raw-verify request: plainText, signData and cert as length-prefixed arrays, then algoType as
	 * length 4 plus value. Six words make 24 fixed bytes, so 32 plain bytes, a 64-byte signature
	 * and a 700-byte certificate give 820 bytes.
	 */
	public static byte[] pack_REQ_RAW_VERIFY(byte[] plainText, byte[] signData, byte[] cert, int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int certLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + cert.length
				+ certLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_VERIFY), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);
		flag += cert.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Pre-hash signing variant: plainText and subject only. There is no algorithm field, so the
	 * packet ends right after the subject bytes, with 16 fixed bytes.
	 */
	public static byte[] pack_REQ_RAW_SIGNATUREPREHASH(byte[] plainText, byte[] subject) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int subjectLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + subject.length + subjectLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_SIGNATUREPREHASH), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);

		return retByte;
	}

	/**
	 * Pre-hash verify variant: plainText, signData and cert with no trailing algorithm field, and
	 * 16 fixed bytes.
	 */
	public static byte[] pack_REQ_RAW_VERIFYPREHASH(byte[] plainText, byte[] signData, byte[] cert) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int certLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + cert.length
				+ certLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_VERIFYPREHASH), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);

		return retByte;
	}

	/**
	 * Same layout as pack_REQ_RAW_VERIFY, under the REQ_RAW_VERIFYNOCHECKCERT command.
	 */
	public static byte[] pack_REQ_RAW_VERIFYNOCHECKCERT(byte[] plainText, byte[] signData, byte[] cert, int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int certLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + cert.length
				+ certLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_VERIFYNOCHECKCERT), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);
		flag += cert.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Same layout as pack_REQ_RAW_SIGNATURE, under REQ_RAW_SIGNATUREADDTIME.
	 */
	public static byte[] pack_REQ_RAW_SIGNATUREADDTIME(byte[] plainText, byte[] subject, int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int subjectLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + subject.length + subjectLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_SIGNATUREADDTIME), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);
		flag += subject.length;
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Raw-verify request that also carries a time string between the certificate and algoType, for
	 * 28 fixed bytes. The length word and the copy both use time.length(), but the bytes come from
	 * time.getBytes() in the platform default charset. time must therefore encode to exactly one
	 * byte per character; a 14-character ASCII string fills 14 bytes.
	 */
	public static byte[] pack_REQ_RAW_VERIFYADDTIME(byte[] plainText, byte[] signData, byte[] cert, String time,
			int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int certLen = 4;
		int timeLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + cert.length
				+ certLen + time.length() + timeLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_VERIFYADDTIME), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);
		flag += cert.length;
		System.arraycopy(intToBytes(time.length()), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(time.getBytes(), 0, retByte, flag, time.length());
		flag += time.length();
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Same layout as pack_REQ_RAW_VERIFYADDTIME, with the same one-byte-per-character rule for
	 * time, under REQ_RAW_VERIFYNOCHECKADDTIME.
	 */
	public static byte[] pack_REQ_RAW_VERIFYNOCHECKADDTIME(byte[] plainText, byte[] signData, byte[] cert, String time,
			int algoType) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int signDataLen = 4;
		int certLen = 4;
		int timeLen = 4;
		int algoTypeLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + signData.length + signDataLen + cert.length
				+ certLen + time.length() + timeLen + algoTypeLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_RAW_VERIFYNOCHECKADDTIME), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);
		flag += cert.length;
		System.arraycopy(intToBytes(time.length()), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(time.getBytes(), 0, retByte, flag, time.length());
		flag += time.length();
		System.arraycopy(intToBytes(4), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(algoType), 0, retByte, flag, algoTypeLen);

		return retByte;
	}

	/**
	 * Envelope-encode request: plainText then cert, each as a length plus bytes, with no trailing
	 * integer and 16 fixed bytes.
	 */
	public static byte[] pack_REQ_EVP_ENCODE(byte[] plainText, byte[] cert) {
		int packHeadLen = 8;
		int plainTextLen = 4;
		int certLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + plainText.length + plainTextLen + cert.length + certLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_EVP_ENCODE), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(plainText.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(plainText, 0, retByte, flag, plainText.length);
		flag += plainText.length;
		System.arraycopy(intToBytes(cert.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(cert, 0, retByte, flag, cert.length);

		return retByte;
	}

	/**
	 * Envelope-decode request: subject first, then the envelope bytes, each length-prefixed, with
	 * 16 fixed bytes.
	 */
	public static byte[] pack_REQ_EVP_DECODE(byte[] subject, byte[] evp) {
		int packHeadLen = 8;
		int subjectLen = 4;
		int evpLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + subject.length + subjectLen + evp.length + evpLen;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_EVP_DECODE), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(subject.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(subject, 0, retByte, flag, subject.length);
		flag += subject.length;
		System.arraycopy(intToBytes(evp.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(evp, 0, retByte, flag, evp.length);

		return retByte;
	}

	/**
	 * Token request with four length-prefixed arrays in the order appName, userName, signData,
	 * certData. The command and four length words make 20 fixed bytes; here packHeadLen also
	 * covers certData's length word.
	 */
	public static byte[] pack_REQ_TOKEN_GEN(byte[] appName, byte[] userName, byte[] signData, byte[] certData) {
		int packHeadLen = 8;
		int appNameLen = 4;
		int userNameLen = 4;
		int signDataLen = 4;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + appName.length + appNameLen + userName.length + userNameLen + signData.length
				+ signDataLen + certData.length;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TOKEN_GEN), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(appName.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(appName, 0, retByte, flag, appName.length);
		flag += appName.length;
		System.arraycopy(intToBytes(userName.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(userName, 0, retByte, flag, userName.length);
		flag += userName.length;
		System.arraycopy(intToBytes(signData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(signData, 0, retByte, flag, signData.length);
		flag += signData.length;
		System.arraycopy(intToBytes(certData.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(certData, 0, retByte, flag, certData.length);

		return retByte;
	}

	/**
	 * Token lookup: command REQ_TOKEN_GET, the token id length and the id bytes.
	 */
	public static byte[] pack_REQ_TOKEN_GET(byte[] tokenID) {
		int packHeadLen = 8;
		int flag = 0;
		byte[] retByte = null;
		int retByteLen = 0;

		retByteLen = packHeadLen + tokenID.length;
		retByte = new byte[retByteLen];

		flag = 0;
		System.arraycopy(intToBytes(Dean_UAM_Const.REQ_TOKEN_GET), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(intToBytes(tokenID.length), 0, retByte, flag, 4);
		flag += 4;
		System.arraycopy(tokenID, 0, retByte, flag, tokenID.length);

		return retByte;
	}

	/**
	 * Splits a time-stamp info reply into the issuer name and the time, in that order in the
	 * returned list. The first word is skipped, the issuer length is read at 4, and the time
	 * length comes right after the issuer. With a 5-byte issuer, the time length sits at 13 and
	 * the time bytes start at 17. There is no total-length check: trailing bytes are ignored, and
	 * a short buffer throws an index exception.
	 */
	public static ArrayList<byte[]> Unpkg_Data_GetTSInfo(byte[] fromToServer)
	{
		int pucIssuerNameLen = BigEnd_bytestoInt(fromToServer, 4);
		byte[] pucIssuerName = new byte[pucIssuerNameLen];
		System.arraycopy(fromToServer, 8, pucIssuerName, 0, pucIssuerNameLen);
		int pucTimeLen = BigEnd_bytestoInt(fromToServer, 8 + pucIssuerNameLen);
		byte[] pucTime = new byte[pucTimeLen];
		System.arraycopy(fromToServer, 8 + pucIssuerNameLen + 4, pucTime, 0, pucTimeLen);
		ArrayList<byte[]> retArrayList = new ArrayList<byte[]>();
		retArrayList.add(pucIssuerName);
		retArrayList.add(pucTime);
		return retArrayList;
	}

	/**
	 * Error replies are exactly 8 bytes, a type word and a code word. Any other length throws
	 * NetSignException(UnPackErr); otherwise the code word at offset 4 is returned unchanged,
	 * including 0.
	 */
	public static int UnPkg_getErrorCode(byte[] inData) throws NetSignException {
		byte[] tmpData = new byte[4];

		if (inData.length != 8)
			throw new NetSignException(UnPackErr);

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int result = bytesToInt(tmpData);

		return result;
	}

	/**
	 * A nonzero status word at offset 4 is thrown as a NetSignException carrying that same code.
	 * Otherwise the payload length at 8 and the payload at 12 are read. The buffer must be exactly
	 * 16 + length bytes, which leaves four bytes after the payload that are not read. A 100-byte
	 * payload needs a 116-byte reply.
	 */
	public static byte[] UnPkg_Res_TSRequest(byte[] inData) throws NetSignException {
		byte[] outData = null;
		int retErr = 0;
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		retErr = bytesToInt(tmpData);
		if (retErr != 0) {
			throw new NetSignException(retErr);
		}

		// The total-length check runs after the copy. A length word larger than the input
		// therefore fails inside System.arraycopy with an index exception, not with UnPackErr.
		System.arraycopy(inData, 8, tmpData, 0, 4);
		int outDataLen = bytesToInt(tmpData);
		outData = new byte[outDataLen];
		System.arraycopy(inData, 12, outData, 0, outDataLen);

		if (inData.length != 12 + 4 + outDataLen) {
			throw new NetSignException(UnPackErr);
		}

		return outData;
	}

	/**
	 * Same layout as UnPkg_Res_TSRequest, with the payload at 12 and a total of 16 + length bytes.
	 * The status word at offset 4 is not checked, so a nonzero status does not become an exception
	 * here.
	 */
	public static byte[] UnPkg_RES_TS_RESPONSE(byte[] inData) throws NetSignException {
		byte[] outData = null;
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);

		System.arraycopy(inData, 8, tmpData, 0, 4);
		int outDataLen = bytesToInt(tmpData);
		outData = new byte[outDataLen];
		System.arraycopy(inData, 12, outData, 0, outDataLen);

		if (inData.length != 12 + 4 + outDataLen) {
			throw new NetSignException(UnPackErr);
		}

		return outData;
	}

	/**
	 * Reads a big-endian int directly from m at offset flag, without the copy that bytesToInt
	 * needs; m[flag] through m[flag + 3] must exist. With bytes {0,0,0,5} at offset 8, it returns
	 * 5.
	 */
	public static int BigEnd_bytestoInt(byte[] m, int flag) {
		return ((m[flag] & 0XFF) << 24) | ((m[(flag + 1)] & 0XFF) << 16) | ((m[(flag + 2)] & 0XFF) << 8)
				| (m[(flag + 3)] & 0XFF) << 0;
	}

	/**
	 * Returns a random index from 0 to total - 1 by scaling Math.random(). With total 4 and r =
	 * 0.73, the result is 2. Device and socket choices both use it, so load spreads over the slots
	 * without a shared counter.
	 */
	private static int Dtsvs_Select(int total) {
		double r = 1;
		while (r == 1)
			r = Math.random();
		return (int) (total * r);
	}

	/**
	 * Closes a slot's input stream, output stream and socket, in that order. Any failure,
	 * including a slot that was never created and is still null, stops the sequence. The method
	 * then waits 50 ms and logs the failure instead of rethrowing it, so SVS_Repair goes on to
	 * SVS_Create. An interrupt during the sleep escapes as InterruptedException.
	 */
	private static void SVS_Clear(int num, int devicenum) throws Exception, SocketException {
		try {
			DTSVS.DTSVS_InputStreams[devicenum][num].close();
			DTSVS.DTSVS_OutputStreams[devicenum][num].close();
			DTSVS.DTSVS_Socket[devicenum][num].close();
		} catch (Exception e) {
			Thread.sleep(50);
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Clear()" + "SocketNum: " + num + " Devicenum: "
					+ devicenum + " " + e.getMessage() + "\r\n");
		}
	}

	/**
	 * Opens a new connection for one slot to DTSVS.SerIp[devicenum] on DTSVS.AppPort, with no
	 * proxy and a 1000 ms connect timeout. It stores the socket and both streams in the DTSVS
	 * arrays. DAJCE_SocketState is set to 0 before the attempt and to 1 on failure, and
	 * Dtsvs_Transport skips slots in state 1. Returns 0 on success or when the device has no
	 * address, and 1 on failure. A failure on the last socket of the last device throws
	 * GeneralException instead.
	 */
	private static int SVS_Create(int num, int devicenum) throws Exception {

		String[] serverIP = DTSVS.SerIp;
		int result = 1;
		try {
			DTSVS.DAJCE_SocketState[devicenum][num] = 0;
			if (serverIP[devicenum] != null) {
				DTSVS.DTSVS_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
				DTSVS.DTSVS_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum], DTSVS.AppPort),
						1000);
				DTSVS.DTSVS_InputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num].getInputStream();
				DTSVS.DTSVS_OutputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num].getOutputStream();
			}
			result = 0;
		} catch (Exception e) {
			DTSVS.DAJCE_SocketState[devicenum][num] = 1;
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Create() => Error! " + num + "," + serverIP[devicenum]
					+ "," + e.getMessage() + "\r\n");
			if ((num == DTSVS.SOCKETNUM - 1) && (devicenum == DTSVS.DEVICENUM - 1)) {
				throw new GeneralException("Can't create Socket!" + e.getMessage() + "\r\n");

			}
			result = 1;
		}
		return result;
	}

	/**
	 * 从对象中获取密码
	 *
	 * @return 密码
	 */
	private static String DTSVS_GetPassword() {
		// Returns the 32 lowercase hex characters that PackKey derives from DTSVS.pwd, whose bytes
		// are taken in the platform default charset.
		byte bytepwd[] = PackKey(DTSVS.pwd.getBytes());
		String password = null;
		password = new String(bytepwd);
		return password;
	}

	/**
	 * Pads the last block of the input to 16 bytes, each pad byte holding the pad count.
	 */
	private static byte[] addPad(byte[] data, int insize) {
		byte lastbytes[] = new byte[20];
		int indatablk = 0;
		int pad_bytes = 0;
		int leftbytes = 0;
		int tail_bytes = 0;
		int cfb_block = 16;
		byte outdata[] = new byte[40 + insize]; /* 前面的全拷贝过去，最后16个字节补齐 */

		indatablk = (insize + cfb_block - 1) / cfb_block;
		pad_bytes = cfb_block - (insize % cfb_block);
		if (pad_bytes == cfb_block) {
			indatablk++;
		}
		leftbytes = cfb_block - pad_bytes;
		// tail_bytes is insize rounded down to a multiple of 16. Everything before it is whole
		// blocks, so the padded block starts on a 16-byte boundary.
		tail_bytes = insize - leftbytes;
		System.arraycopy(data, tail_bytes, lastbytes, 0, leftbytes);

		for (int i1 = 0; i1 < pad_bytes; i1++) {
			lastbytes[cfb_block - 1 - i1] = (byte) pad_bytes;
		}
		System.arraycopy(data, 0, outdata, 0, tail_bytes);
		// Worked example with insize 20: pad_bytes = 16 - 4 = 12, leftbytes = 4 and tail_bytes =
		// 16. Bytes 16..19 go to lastbytes[0..3], and lastbytes[4..15] become 12. The output is
		// data[0..15], then that block, then 28 zero bytes, 60 in all. A multiple of 16 gets a
		// whole block of sixteen 16s, and insize 0 gives that block followed by 24 zeros.
		System.arraycopy(lastbytes, 0, outdata, tail_bytes, 16);
		return outdata;
	}

	// XOR-folds the padded 16-byte blocks and mixes the result with a fixed string.
	private static byte[] GenHash(byte[] indata, int insize) {
		// Starts from the first 16-byte block of the padded input and XORs every later block into
		// it. Beyond the padded block there are only zero bytes, and XOR with zeros changes
		// nothing, so the result depends only on the real data. A 5-byte input pads to 5 data
		// bytes and eleven 0x0B bytes in a 45-byte array. blocks is then 2, the second block is
		// zeros, and the result is that padded block XORed with the fixed string.
		byte[] msg = new byte[16];
		byte data[] = new byte[4096];
		String str = "DEANCOMPUTERTECH";
		byte outdata[] = new byte[16];
		data = addPad(indata, insize);
		int blocks = data.length / 16;
		System.arraycopy(data, 0, msg, 0, 16);
		for (int i = 1; i < blocks; i++) {
			for (int j = 0; j < 16; j++) {
				int content1 = (msg[j] ^ data[i * 16 + j]);
				msg[j] = (byte) content1;
			}
		}
		for (int j = 0; j < 16; j++) {
			int content2 = (msg[j] ^ str.charAt(j));
			msg[j] = (byte) content2;
		}
		System.arraycopy(msg, 0, outdata, 0, 16);
		return outdata;
	}

	/**
	 * Turns a password into the 16-byte GenHash value, then into 32 ASCII hex bytes through
	 * HexToAsc. SVS_Repair sends this form in its login packet, through DTSVS_GetPassword.
	 */
	private static byte[] PackKey(byte[] Password) {
		byte OutKey[] = null;
		byte outdata[] = null;
		if ((outdata = GenHash(Password, Password.length)) == null) {
			return null;
		}
		if ((OutKey = HexToAsc(outdata, outdata.length)) == null) {
			return null;
		}
		return OutKey;
	}

	/**
	 * Writes each input byte as two lowercase hex digits, high nibble first, so the output is
	 * twice inlen; 0x3A becomes '3','a'. The shift acts on the sign-extended byte, but masking
	 * with 0x0F still gives the right nibble. For 0xF0 the byte is -16, -16 >> 4 is -1, and -1 &
	 * 0x0F is 15, giving 'f'.
	 */
	private static byte[] HexToAsc(byte[] sour, int inlen) {
		byte dest[] = new byte[inlen * 2];
		int n;
		for (int i = 0; i < inlen * 2; i++) {
			if ((i % 2) != 0)
				n = (sour[i / 2]) & 0x0F;
			else
				n = ((sour[i / 2]) >> 4) & 0x0F;
			
			if (n < 10) {
				int content = '0' + n;
				byte[] data = intToBytes(content);

				// Index 3 of intToBytes is the low byte, which holds the ASCII code of the digit.
				System.arraycopy(data, 3, dest, i, 1);
			} else {
				byte[] data = intToBytes('a' + (n - 10));

				System.arraycopy(data, 3, dest, i, 1);
			}
		}
		return dest;
	}

	/**
	 * Rebuilds one slot and logs in again, in a fixed order. It closes the old streams,
	 * reconnects, sets the read timeout to DTSVS.UserTimeOut seconds and sends the login packet
	 * with the derived password. The reply's first 11 bytes must then read "Hello,host!". Any
	 * failure along the way is rethrown as GeneralException.
	 */
	private static void SVS_Repair(int num, int devicenum) throws GeneralException {
		NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair() => SocketNum: " + num + " Devicenum:" + devicenum
				+ ".\r\n");
		// last is set to num, so the body runs exactly once, for this slot only.
		for (int last = num; num <= last; num++) {
			try {
				SVS_Clear(num, devicenum);
				SVS_Create(num, devicenum);

				int timeout = DTSVS.UserTimeOut;
				// Read timeout in milliseconds; a read in SVS_Receive that waits longer ends in
				// its repair path.
				DTSVS.DTSVS_Socket[devicenum][num].setSoTimeout(timeout * 1000);
				// Creates the semaphore only if the slot has none. Replacing an existing one would
				// lose the permit that the calling thread may be holding.
				if (socketSemaphore[devicenum][num] == null)
					socketSemaphore[devicenum][num] = new Semaphore(1, true);
				String password = DTSVS_GetPassword();
				byte[] init = DtsvsPackage.Pkg_Data(3, 0, null, 0, null, 0, 0, 0, null, null, password, null, 0, null,
						0, null);
				DTSVS.DTSVS_OutputStreams[devicenum][num].write(init);
				DTSVS.DTSVS_OutputStreams[devicenum][num].flush();

				// SVS_Receive calls SVS_Repair itself when a read fails. A failed handshake read
				// therefore starts another repair of the same slot before this call throws.
				byte[] receiveBuff = SVS_Receive(num, devicenum);
				byte[] receiveData = DtsvsPackage.UnPkg_Data_Login(receiveBuff);
				byte[] rv = new byte[11];
				// The handshake reply must hold at least 11 bytes; a shorter one makes this copy
				// throw, and the catch turns that into GeneralException.
				System.arraycopy(receiveData, 0, rv, 0, 11);
				if (!NetSignUtil.compareBytes(rv, "Hello,host!".getBytes())) {
					NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair() => Connecting SVS Error!.\r\n");
					throw new GeneralException("Connecting SVS Error!");
				}
				repairTimes[devicenum][num] = 0;

			} catch (Exception e) {
				NetSignUtil.Debug_Message(
						"----->> SocketService.SVS_Repair() => Connecting SVS Error! " + e.getMessage() + "\r\n");
				throw new GeneralException("Connecting SVS Error!" + e.getMessage());
			}
		}
	}

	/**
	 * Reads one frame: a 4-byte big-endian length, then exactly that many bytes, possibly over
	 * several reads. It returns the length word plus the payload as one array, so a length of 10
	 * arriving as reads of 6 and 4 bytes gives 14 bytes. Any exception, including a read timeout,
	 * leads to a 500 ms pause and a repair of the slot. The frame is not read again, and
	 * GeneralException is thrown either way. If the repair also fails, HsmFlage[devicenum] is
	 * stamped so Dtsvs_Transport avoids the device.
	 */
	private static byte[] SVS_Receive(int num, int devicenum)
			throws IOException, GeneralException, SocketTimeoutException, NetSignException {
		long time2 = 0;
		try {
			byte[] reply = new byte[20000];
			byte[] tmp = new byte[30000];
			byte[] len = new byte[4];
			int recNum = 0;
			int datalen = 0;
			int recvlen = 0;
			int total = 0;
			int tmplen = 0;
			recvlen = DTSVS.DTSVS_InputStreams[devicenum][num].read(len, 0, 4);
			System.arraycopy(len, 0, tmp, total, recvlen);
			total += 4;
			datalen = Bytetoint(len);
			// A frame longer than the 30000-byte staging buffer gets buffers sized to fit: reply
			// grows to datalen and tmp to datalen + 4.
			if (datalen + 4 > tmp.length) {
				reply = new byte[datalen];
				tmp = Arrays.copyOf(tmp, datalen + 4);
			}

			while (true) {
				// Each read asks only for the bytes still missing, so no bytes of a later frame
				// are consumed. reply is reused for each read, and its first recNum bytes are
				// appended at total.
				recNum = DTSVS.DTSVS_InputStreams[devicenum][num].read(reply, 0, datalen - tmplen);

				tmplen += recNum;

				if (tmplen == datalen) {
					System.arraycopy(reply, 0, tmp, total, recNum);
					total += recNum;
					break;
				}

				System.arraycopy(reply, 0, tmp, total, recNum);
				total += recNum;
			}
			// total now equals the prefix plus the payload, which is the exact size of the
			// returned copy.
			total = datalen + 4;

			if ((total == 0) || (total > tmp.length)) {
				NetSignUtil.Debug_Message(
						"----->> SocketService.SVS_Receive()" + num + "," + devicenum + "\r\n");
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
					throw new GeneralException("Receive Data from SVS Error!" + ee.getMessage());
				}
				SVS_Repair(num, devicenum);
				throw new GeneralException("Receive Data from SVS Error!");
			}
			byte rtn[] = new byte[total];
			System.arraycopy(tmp, 0, rtn, 0, total);
			return rtn;
		} catch (Exception e) {
			NetSignUtil.Debug_Message(
					"----->> SocketService.SVS_Receive(1)" + num + "," + devicenum + "\r\n");
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException("Receive Data from SVS sleep Error!" + ee.getMessage());
			}
			try {
				SVS_Repair(num, devicenum);
			} catch (Exception mm) {
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Receive Data from SVS Repair Error!" + e.getMessage());
			}
			throw new GeneralException("Receive Data from SVS Receive Error!" + e.getMessage());
		}
	}

	/**
	 * Big-endian unsigned accumulation: (b + 256) % 256 maps a signed byte to 0..255. So {0, 0, 1,
	 * 0x2C} gives 1 * 256 + 44 = 300, and 0xFF counts as 255, not -1. Four bytes whose first byte
	 * is 0x80 or more wrap to a negative int.
	 */
	private static int Bytetoint(byte[] lenBytes) {
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;
		for (i = 0; i < len; i++) {
			rv = rv * 256 + (lenBytes[i] + 256) % 256;
		}
		return rv;
	}

	/**
	 * Sends one request and returns the reply frame from SVS_Receive, length word included. Each
	 * of at most two rounds picks a random usable device, takes a free socket slot on it with
	 * tryAcquire, then sends, receives and releases. Any exception is logged and starts the next
	 * round, and entering a third round throws NetSignException(0xf505).
	 */
	static byte[] Dtsvs_Transport(byte[] sendData) throws NetSignException {
		int i = 0, m = 0, n = 0, ok = 0, getRes = 0, tryok = 0;
		int socketNum = 0;
		int deviceNum = 0;
		int selectTimes = 0;
		int selectFlag = 0;
		int linkFlag = 0;
		int sleepFlag = 0;
		byte[] recvData = new byte[16];
		int linkToJmj = 0;
		long time2 = 0;
		do {
			// Each round resets the chosen slot and the link flag, while getRes keeps counting
			// across rounds.
			selectTimes = 0;
			linkFlag = 0;
			linkToJmj++;
			socketNum = 0;
			deviceNum = 0;

			// linkToJmj counts rounds: rounds 1 and 2 run, and the third entry throws. The loop
			// ends only through the break after a completed exchange or through this exception.
			if (linkToJmj > 2) {
				NetSignUtil.Debug_Message("----->> SocketService.Transport(0) => Error! try times too more!\r\n");
				throw new NetSignException(0xf505);
			}

			try {
				selectTimes = 0;
				selectFlag = 0;
				do {
					// Caps device selection at three picks per slot; with DEVICENUM 2 and
					// SOCKETNUM 4 that is 24 picks. Reaching the cap leaves selectFlag at 0, so
					// the round ends without sending anything.
					if (selectTimes >= DTSVS.DEVICENUM * DTSVS.SOCKETNUM * 3)
						break;
					selectTimes++;
					deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
					socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
					// A zero stamp means the device is in service. A stamped device is skipped
					// until REPAIRTIME seconds have passed; after that, every socket on it is
					// repaired in turn before it can be chosen again.
					if (HsmFlage[deviceNum] == 0)
						selectFlag = 1;
					else {
						time2 = System.currentTimeMillis();
						if (time2 - HsmFlage[deviceNum] > DTSVS.REPAIRTIME * 1000) {
							i = 0;
							do {
								sleepFlag = 0;
								while (true) {
									// Up to three tryAcquire attempts, 50 ms apart. A socket still
									// busy after that ends the repair run, and the device is
									// stamped again below.
									if (socketSemaphore[deviceNum][i].tryAcquire())
										break;
									sleepFlag++;
									if (sleepFlag > 2)
										break;
									Thread.sleep(50);
								}
								if (sleepFlag > 2) {
									selectFlag = 0;
									break;
								}
								try {
									SVS_Repair(i, deviceNum);
									// The permit is released on both the success and failure
									// paths, so a failed repair never leaves the slot locked.
									socketSemaphore[deviceNum][i].release();
								} catch (Exception e) {
									socketSemaphore[deviceNum][i].release();
									break;
								}
								i++;
							} while (i != DTSVS.SOCKETNUM);
							// Only a repair of every socket clears the stamp. A partial run stamps
							// the device again with the current time, which restarts the
							// REPAIRTIME wait.
							if (i == DTSVS.SOCKETNUM) {
								HsmFlage[deviceNum] = 0;
								selectFlag = 1;
							} else {
								selectFlag = 0;
								time2 = System.currentTimeMillis();
								HsmFlage[deviceNum] = time2;
							}
						}
					}

				} while (selectFlag == 0);

				if (selectFlag != 0) {
					do {
						// Takes the chosen slot without blocking. A slot in DAJCE_SocketState 1,
						// meaning its last SVS_Create failed, is released and another random slot
						// is drawn. A busy slot also causes a new draw, after 50 ms. More than 100
						// * SOCKETNUM misses (400 when SOCKETNUM is 4) throws GeneralException,
						// which the outer catch logs before the next round.
						if (socketSemaphore[deviceNum][socketNum].tryAcquire()) {
							if (DTSVS.DAJCE_SocketState[deviceNum][socketNum] == 1) {
								socketSemaphore[deviceNum][socketNum].release();
								getRes++;
								if (getRes > 100 * DTSVS.SOCKETNUM) {
									NetSignUtil.Debug_Message(
											"----->> SocketService.Transport(2) => Error! try times too more!\r\n");
									throw new GeneralException("Transport(2) Data Error! try times too more!");
								}
								Thread.sleep(50);
								deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
								socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
							} else {
								getRes = 0;
								linkFlag = 2;
								break;
							}
						} else {
							getRes++;
							if (getRes > 100 * DTSVS.SOCKETNUM) {
								NetSignUtil.Debug_Message(
										"----->> SocketService.Transport(1) => Error! try times too more!\r\n");
								throw new GeneralException("Transport(1) Data Error! try times too more!");
							}
							Thread.sleep(50);
							deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
							socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
						}
					} while (true);

					// The permit is held from acquisition through SVS_Send and SVS_Receive, so the
					// reply read belongs to this request. It is released before the loop is left.
					if (linkFlag == 2) {
						time2 = System.currentTimeMillis();
						SVS_Send(sendData, socketNum, deviceNum);
						recvData = SVS_Receive(socketNum, deviceNum);
						time2 = System.currentTimeMillis();
						socketSemaphore[deviceNum][socketNum].release();
						time2 = System.currentTimeMillis();
						break;
					}

				}

			} catch (Exception e) {

				// If the failure happened while the slot was held, the permit is returned here so
				// other threads can still use the slot.
				if (linkFlag == 2) {
					socketSemaphore[deviceNum][socketNum].release();
				}
				NetSignUtil.Debug_Message("----->> SocketService.Transport() => Error! " + e.getMessage() + "\r\n");
			}

		} while (true);

		return recvData;
	}

	/**
	 * Writes a whole request and flushes. On failure it waits 500 ms, repairs the slot and writes
	 * once more. If the repair or the second write fails, the device is stamped in HsmFlage so
	 * Dtsvs_Transport avoids it, and GeneralException is thrown. The caller must hold the slot's
	 * semaphore.
	 */
	private static void SVS_Send(byte[] sendData, int num, int devicenum)
			throws IOException, GeneralException {
		long time2 = 0;
		try {
			DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
			DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
		} catch (Exception e) {
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Send() => Error! " + e.getMessage() + "\r\n");
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException("Send Data to SVS Error!" + ee.getMessage());
			}

			try {
				SVS_Repair(num, devicenum);
				DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
				DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
			} catch (Exception ee) {
				NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair()" + num + "," + devicenum + ","
						+ e.getMessage() + "\r\n");
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to SVS Error!" + ee.getMessage());
			}
		}
	}

	/**
	 * Reads the signature length at offset 4 and the signature from offset 8, skipping the type
	 * word. The reply must be exactly 8 + length bytes, or UnPackErr is thrown. The signature is
	 * stored as SIGN_TEXT.
	 */
	public static NetSignResult UnPkg_Res_DetachedSign(byte[] inData) throws NetSignException {
		byte[] signData = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int signDataLen = bytesToInt(tmpData);
		signData = new byte[signDataLen];
		System.arraycopy(inData, 8, signData, 0, signDataLen);

		if (inData.length != 8 + signDataLen)
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.SIGN_TEXT, signData);
		return result;
	}

	/**
	 * Parses seven length-prefixed fields after the type word: plain text, signer subject, serial
	 * number, issuer, start time, end time and certificate. Each field starts right after the
	 * previous one ends, so the constant in each offset grows by 4. With a 10-byte plain text, the
	 * subject length is at 18 and the subject at 22. The total must be 32 plus all field lengths.
	 * The certificate counts toward that check but is not stored.
	 */
	public static NetSignResult UnPkg_Res_DetachedVerify(byte[] inData) throws NetSignException {
		byte[] plainText = null;
		byte[] subject = null;
		byte[] certsn = null;
		byte[] issuer = null;
		byte[] startime = null;
		byte[] endtime = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int plainLen = bytesToInt(tmpData);
		plainText = new byte[plainLen];
		System.arraycopy(inData, 8, plainText, 0, plainLen);

		System.arraycopy(inData, 8 + plainLen, tmpData, 0, 4);
		int subjectLen = bytesToInt(tmpData);
		subject = new byte[subjectLen];
		System.arraycopy(inData, 12 + plainLen, subject, 0, subjectLen);

		System.arraycopy(inData, 12 + plainLen + subjectLen, tmpData, 0, 4);
		int certsnLen = bytesToInt(tmpData);
		certsn = new byte[certsnLen];
		System.arraycopy(inData, 16 + plainLen + subjectLen, certsn, 0, certsnLen);

		System.arraycopy(inData, 16 + plainLen + subjectLen + certsnLen, tmpData, 0, 4);
		int issuerLen = bytesToInt(tmpData);
		issuer = new byte[issuerLen];
		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen, issuer, 0, issuerLen);

		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen + issuerLen, tmpData, 0, 4);
		int starttimeLen = bytesToInt(tmpData);
		startime = new byte[starttimeLen];
		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen, startime, 0, starttimeLen);

		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, tmpData, 0, 4);
		int endtimeLen = bytesToInt(tmpData);
		endtime = new byte[endtimeLen];
		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, endtime, 0,
				endtimeLen);

		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen, tmpData,
				0, 4);
		int returnCertLen = bytesToInt(tmpData);
		byte[] returnCert = new byte[returnCertLen];
		System.arraycopy(inData, 32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen,
				returnCert, 0, returnCertLen);

		if (inData.length != (32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen
				+ returnCertLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);
		result.setByteArrayResult(NetSignResult.SIGN_SUBJECT, subject);
		result.setByteArrayResult(NetSignResult.SIGN_SER_NUMBER, certsn);
		result.setByteArrayResult(NetSignResult.SIGN_ISSUER_SUBJECT, issuer);
		result.setByteArrayResult(NetSignResult.SIGN_START_TIME, startime);
		result.setByteArrayResult(NetSignResult.SIGN_END_TIME, endtime);
		return result;
	}

	/**
	 * Same seven-field layout and length rule as UnPkg_Res_DetachedVerify, except that the
	 * returned certificate is also stored, under SIGN_CERT.
	 */
	public static NetSignResult UnPkg_RES_DETACHED_VERIFYNOCHECKCERT(byte[] inData) throws NetSignException {
		byte[] plainText = null;
		byte[] subject = null;
		byte[] certsn = null;
		byte[] issuer = null;
		byte[] startime = null;
		byte[] endtime = null;
		byte[] returnCert = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int plainLen = bytesToInt(tmpData);
		plainText = new byte[plainLen];
		System.arraycopy(inData, 8, plainText, 0, plainLen);

		System.arraycopy(inData, 8 + plainLen, tmpData, 0, 4);
		int subjectLen = bytesToInt(tmpData);
		subject = new byte[subjectLen];
		System.arraycopy(inData, 12 + plainLen, subject, 0, subjectLen);

		System.arraycopy(inData, 12 + plainLen + subjectLen, tmpData, 0, 4);
		int certsnLen = bytesToInt(tmpData);
		certsn = new byte[certsnLen];
		System.arraycopy(inData, 16 + plainLen + subjectLen, certsn, 0, certsnLen);

		System.arraycopy(inData, 16 + plainLen + subjectLen + certsnLen, tmpData, 0, 4);
		int issuerLen = bytesToInt(tmpData);
		issuer = new byte[issuerLen];
		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen, issuer, 0, issuerLen);

		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen + issuerLen, tmpData, 0, 4);
		int starttimeLen = bytesToInt(tmpData);
		startime = new byte[starttimeLen];
		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen, startime, 0, starttimeLen);

		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, tmpData, 0, 4);
		int endtimeLen = bytesToInt(tmpData);
		endtime = new byte[endtimeLen];
		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, endtime, 0,
				endtimeLen);

		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen, tmpData,
				0, 4);
		int returnCertLen = bytesToInt(tmpData);
		returnCert = new byte[returnCertLen];
		System.arraycopy(inData, 32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen,
				returnCert, 0, returnCertLen);

		if (inData.length != (32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen
				+ returnCertLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);
		result.setByteArrayResult(NetSignResult.SIGN_SUBJECT, subject);
		result.setByteArrayResult(NetSignResult.SIGN_SER_NUMBER, certsn);
		result.setByteArrayResult(NetSignResult.SIGN_ISSUER_SUBJECT, issuer);
		result.setByteArrayResult(NetSignResult.SIGN_START_TIME, startime);
		result.setByteArrayResult(NetSignResult.SIGN_END_TIME, endtime);
		result.setByteArrayResult(NetSignResult.SIGN_CERT, returnCert);
		return result;
	}

	/**
	 * Same single-field parse as UnPkg_Res_DetachedSign: length at 4, signature at 8, an exact
	 * total of 8 + length, stored as SIGN_TEXT.
	 */
	public static NetSignResult UnPkg_Res_AttachedSign(byte[] inData) throws NetSignException {
		byte[] signData = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int signDataLen = bytesToInt(tmpData);
		signData = new byte[signDataLen];
		System.arraycopy(inData, 8, signData, 0, signDataLen);

		if (inData.length != 8 + signDataLen)
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.SIGN_TEXT, signData);
		return result;
	}

	/**
	 * Same seven-field layout as UnPkg_Res_DetachedVerify; the certificate takes part only in the
	 * length check.
	 */
	public static NetSignResult UnPkg_Res_AttachedVerify(byte[] inData) throws NetSignException {
		byte[] plainText = null;
		byte[] subject = null;
		byte[] certsn = null;
		byte[] issuer = null;
		byte[] startime = null;
		byte[] endtime = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int plainLen = bytesToInt(tmpData);
		plainText = new byte[plainLen];
		System.arraycopy(inData, 8, plainText, 0, plainLen);

		System.arraycopy(inData, 8 + plainLen, tmpData, 0, 4);
		int subjectLen = bytesToInt(tmpData);
		subject = new byte[subjectLen];
		System.arraycopy(inData, 12 + plainLen, subject, 0, subjectLen);

		System.arraycopy(inData, 12 + plainLen + subjectLen, tmpData, 0, 4);
		int certsnLen = bytesToInt(tmpData);
		certsn = new byte[certsnLen];
		System.arraycopy(inData, 16 + plainLen + subjectLen, certsn, 0, certsnLen);

		System.arraycopy(inData, 16 + plainLen + subjectLen + certsnLen, tmpData, 0, 4);
		int issuerLen = bytesToInt(tmpData);
		issuer = new byte[issuerLen];
		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen, issuer, 0, issuerLen);

		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen + issuerLen, tmpData, 0, 4);
		int starttimeLen = bytesToInt(tmpData);
		startime = new byte[starttimeLen];
		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen, startime, 0, starttimeLen);

		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, tmpData, 0, 4);
		int endtimeLen = bytesToInt(tmpData);
		endtime = new byte[endtimeLen];
		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, endtime, 0,
				endtimeLen);

		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen, tmpData,
				0, 4);
		int returnCertLen = bytesToInt(tmpData);
		byte[] returnCert = new byte[returnCertLen];
		System.arraycopy(inData, 32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen,
				returnCert, 0, returnCertLen);

		if (inData.length != (32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen
				+ returnCertLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);
		result.setByteArrayResult(NetSignResult.SIGN_SUBJECT, subject);
		result.setByteArrayResult(NetSignResult.SIGN_SER_NUMBER, certsn);
		result.setByteArrayResult(NetSignResult.SIGN_ISSUER_SUBJECT, issuer);
		result.setByteArrayResult(NetSignResult.SIGN_START_TIME, startime);
		result.setByteArrayResult(NetSignResult.SIGN_END_TIME, endtime);
		return result;
	}

	/**
	 * Same parse as UnPkg_Res_AttachedVerify, with the certificate used only in the length check.
	 */
	public static NetSignResult UnPkg_Res_AttachedVerify_NoCheckCert(byte[] inData) throws NetSignException {
		byte[] plainText = null;
		byte[] subject = null;
		byte[] certsn = null;
		byte[] issuer = null;
		byte[] startime = null;
		byte[] endtime = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int plainLen = bytesToInt(tmpData);
		plainText = new byte[plainLen];
		System.arraycopy(inData, 8, plainText, 0, plainLen);

		System.arraycopy(inData, 8 + plainLen, tmpData, 0, 4);
		int subjectLen = bytesToInt(tmpData);
		subject = new byte[subjectLen];
		System.arraycopy(inData, 12 + plainLen, subject, 0, subjectLen);

		System.arraycopy(inData, 12 + plainLen + subjectLen, tmpData, 0, 4);
		int certsnLen = bytesToInt(tmpData);
		certsn = new byte[certsnLen];
		System.arraycopy(inData, 16 + plainLen + subjectLen, certsn, 0, certsnLen);

		System.arraycopy(inData, 16 + plainLen + subjectLen + certsnLen, tmpData, 0, 4);
		int issuerLen = bytesToInt(tmpData);
		issuer = new byte[issuerLen];
		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen, issuer, 0, issuerLen);

		System.arraycopy(inData, 20 + plainLen + subjectLen + certsnLen + issuerLen, tmpData, 0, 4);
		int starttimeLen = bytesToInt(tmpData);
		startime = new byte[starttimeLen];
		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen, startime, 0, starttimeLen);

		System.arraycopy(inData, 24 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, tmpData, 0, 4);
		int endtimeLen = bytesToInt(tmpData);
		endtime = new byte[endtimeLen];
		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen, endtime, 0,
				endtimeLen);

		System.arraycopy(inData, 28 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen, tmpData,
				0, 4);
		int returnCertLen = bytesToInt(tmpData);
		byte[] returnCert = new byte[returnCertLen];
		System.arraycopy(inData, 32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen,
				returnCert, 0, returnCertLen);

		if (inData.length != (32 + plainLen + subjectLen + certsnLen + issuerLen + starttimeLen + endtimeLen
				+ returnCertLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);
		result.setByteArrayResult(NetSignResult.SIGN_SUBJECT, subject);
		result.setByteArrayResult(NetSignResult.SIGN_SER_NUMBER, certsn);
		result.setByteArrayResult(NetSignResult.SIGN_ISSUER_SUBJECT, issuer);
		result.setByteArrayResult(NetSignResult.SIGN_START_TIME, startime);
		result.setByteArrayResult(NetSignResult.SIGN_END_TIME, endtime);
		return result;
	}

	/**
	 * Single-field signature parse: the total must be exactly 8 + length or UnPackErr is thrown,
	 * and the signature is stored as SIGN_TEXT.
	 */
	public static NetSignResult UnPkg_Res_RawSignature(byte[] inData) throws NetSignException {
		byte[] signData = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int signDataLen = bytesToInt(tmpData);
		signData = new byte[signDataLen];
		System.arraycopy(inData, 8, signData, 0, signDataLen);

		if (inData.length != (8 + signDataLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.SIGN_TEXT, signData);
		return result;
	}

	/**
	 * Returns the payload after the 8-byte header when the declared length is positive and matches
	 * the rest of the buffer, and null otherwise.
	 */
	public static byte[] Unpkg_Data_GetTSDetail(byte[] plain) {
		byte[] GetTSDetail = null;

		byte[] lenByte = new byte[4];
		int lenInt = 0;

		System.arraycopy(plain, 4, lenByte, 0, 4);
		lenInt = Dean_UAM_Pack.bytesToInt(lenByte);

		if (lenInt == (plain.length - 8) && lenInt > 0) {
			GetTSDetail = new byte[lenInt];
			System.arraycopy(plain, 8, GetTSDetail, 0, lenInt);
		}
		return GetTSDetail;
	}

	/**
	 * Success is signalled by a reply of exactly 4 bytes; any other length throws UnPackErr. The
	 * value of those 4 bytes is not examined, and the returned result carries no fields.
	 */
	public static NetSignResult UnPkg_Res_RawVerify_NoCheckCert(byte[] inData) throws NetSignException {

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 0, tmpData, 0, 4);

		if (inData.length != 4) {
			throw new NetSignException(UnPackErr);
		}

		return result;
	}

	/**
	 * Parses a signature and then a time, each length-prefixed, after the type word. With a
	 * 64-byte signature and a 14-byte time, the time length is at 72 and the time at 76, and the
	 * reply must be 90 bytes. The time bytes become a String in the platform default charset,
	 * stored under TIME_TEXT.
	 */
	public static NetSignResult UnPkg_Res_RawSignature_AddTime(byte[] inData) throws NetSignException {
		byte[] sign1 = null;
		byte[] time1 = null;

		int signLen = 0;
		int timeLen = 0;
		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		signLen = bytesToInt(tmpData);
		sign1 = new byte[signLen];
		System.arraycopy(inData, 8, sign1, 0, signLen);

		System.arraycopy(inData, 8 + signLen, tmpData, 0, 4);
		timeLen = bytesToInt(tmpData);
		time1 = new byte[timeLen];
		System.arraycopy(inData, (12 + signLen), time1, 0, timeLen);

		if (inData.length != (12 + signLen + timeLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign1);
		String timeData = new String(time1);
		result.setStringResult(NetSignResult.TIME_TEXT, timeData);
		return result;
	}

	/**
	 * Same 4-byte success rule as UnPkg_Res_RawVerify_NoCheckCert: the reply must be exactly 4
	 * bytes or UnPackErr is thrown, and the result is empty.
	 */
	public static NetSignResult UnPkg_Res_RawVerify_AddTime(byte[] inData) throws NetSignException {

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 0, tmpData, 0, 4);

		if (inData.length != 4) {
			throw new NetSignException(UnPackErr);
		}

		return result;
	}

    /**
     * Also accepts only an exact 4-byte reply, and returns a result with no fields.
     */
    public static NetSignResult UnPkg_Res_RawVerifyNoCheck_AddTime(byte[] inData) throws NetSignException {

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 0, tmpData, 0, 4);

		if (inData.length != 4)
			throw new NetSignException(UnPackErr);

		return result;
	}
	
	/**
	 * Envelope result: length at 4, envelope bytes at 8, an exact total of 8 + length, stored as
	 * EVP_TEXT.
	 */
	public static NetSignResult UnPkg_Res_EvpEncode(byte[] inData) throws NetSignException {
		byte[] evpData = null;

		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int evpLen = bytesToInt(tmpData);
		evpData = new byte[evpLen];
		System.arraycopy(inData, 8, evpData, 0, evpLen);

		if (inData.length != 8 + evpLen)
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.EVP_TEXT, evpData);
		return result;
	}

	/**
	 * Parses five length-prefixed fields in the order issuer, serial number, subject, time, plain
	 * text; the reply must be 24 plus their lengths. Unlike UnPkg_Res_RawSignature_AddTime, the
	 * time is stored as bytes under TIME_TEXT, not as a String.
	 */
	public static NetSignResult UnPkg_Res_EvpDecode(byte[] inData) throws NetSignException {
		byte[] issuer = null;
		byte[] serialNumber = null;
		byte[] subject = null;
		byte[] time = null;
		byte[] plainText = null;
		NetSignResult result = new NetSignResult();
		byte[] tmpData = new byte[4];

		System.arraycopy(inData, 4, tmpData, 0, 4);
		int issuerLen = bytesToInt(tmpData);
		issuer = new byte[issuerLen];
		System.arraycopy(inData, 8, issuer, 0, issuerLen);

		System.arraycopy(inData, 8 + issuerLen, tmpData, 0, 4);
		int serialNumberLen = bytesToInt(tmpData);
		serialNumber = new byte[serialNumberLen];
		System.arraycopy(inData, 12 + issuerLen, serialNumber, 0, serialNumberLen);

		System.arraycopy(inData, 12 + issuerLen + serialNumberLen, tmpData, 0, 4);
		int subjectLen = bytesToInt(tmpData);
		subject = new byte[subjectLen];
		System.arraycopy(inData, 16 + issuerLen + serialNumberLen, subject, 0, subjectLen);

		System.arraycopy(inData, 16 + issuerLen + serialNumberLen + subjectLen, tmpData, 0, 4);
		int timeLen = bytesToInt(tmpData);
		time = new byte[timeLen];
		System.arraycopy(inData, 20 + issuerLen + serialNumberLen + subjectLen, time, 0, timeLen);

		System.arraycopy(inData, 20 + issuerLen + serialNumberLen + subjectLen + timeLen, tmpData, 0, 4);
		int plainLen = bytesToInt(tmpData);
		plainText = new byte[plainLen];
		System.arraycopy(inData, 24 + issuerLen + serialNumberLen + subjectLen + timeLen, plainText, 0, plainLen);

		if (inData.length != (24 + issuerLen + serialNumberLen + subjectLen + timeLen + plainLen))
			throw new NetSignException(UnPackErr);

		result.setByteArrayResult(NetSignResult.SIGN_SER_NUMBER, serialNumber);
		result.setByteArrayResult(NetSignResult.SIGN_SUBJECT, subject);
		result.setByteArrayResult(NetSignResult.TIME_TEXT, time);
		result.setByteArrayResult(NetSignResult.SIGN_ISSUER_SUBJECT, issuer);
		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);
		return result;
	}

	/**
	 * Returns the token id found after the 8-byte header. There is no total-length check: trailing
	 * bytes are ignored, and a length word that runs past the buffer makes the copy throw.
	 */
	public static byte[] Unpkg_RES_TOKEN_GEN(byte[] inData) {
		byte[] tmpData = new byte[4];
		System.arraycopy(inData, 4, tmpData, 0, 4);
		int tokenIDLen = bytesToInt(tmpData);
		byte[] tokenID = new byte[tokenIDLen];
		System.arraycopy(inData, 8, tokenID, 0, tokenIDLen);
		return tokenID;
	}

	/**
	 * Same unchecked extraction as Unpkg_RES_TOKEN_GEN, returning the token data.
	 */
	public static byte[] Unpkg_RES_TOKEN_GET(byte[] inData) {
		byte[] tmpData = new byte[4];
		System.arraycopy(inData, 4, tmpData, 0, 4);
		int tokenDataLen = bytesToInt(tmpData);
		byte[] tokenData = new byte[tokenDataLen];
		System.arraycopy(inData, 8, tokenData, 0, tokenDataLen);
		return tokenData;
	}

}
