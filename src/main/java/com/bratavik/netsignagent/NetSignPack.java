/*
 * Builds and parses the binary frames exchanged with a signing service, entirely in byte arrays.
 * Each request frame starts with three big-endian 4-byte words: a command code, a length equal to
 * the frame size minus eight, and an extra word holding a digest flag, a certificate flag or zero.
 * Length-prefixed fields such as subject, certificate, signature, data and time text follow.
 * Callers usually go through a Pkg_Data overload, which picks a builder by operation type flag,
 * then pass the service's reply with the same flag to UnPkg_Data or UnPkg_Data_Result. Each
 * UnPkg_Data_ parser first reads the error word at offset 4 and throws NetSignException with that
 * code when it is nonzero. The time-stamp helpers at the end build the same header through
 * GenRetData and packData instead of placing each word by hand.
 */
package com.bratavik.netsignagent;

import java.io.ByteArrayInputStream;
import sign.com.cn.DAX509Certificate;
import sign.com.cn.NetSignResult;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * 数据打包 解包类 - 在内存中打包解包
 *
 */
public class NetSignPack {
	
    /**
     * Operation type flags that match literal case labels in the Pkg_Data, UnPkg_Data and
     * UnPkg_Data_Result switches. The switches compare against the numbers, not these fields, so
     * if a value here changed it would no longer match its case. The switches also accept flags
     * that have no named field here.
     */
    public static int	DETACHSIGN		= 33;					// 分离式签名
    public static int	DETACHVERIFY	= 35;    				// 验证分离式签名
    public static int	RAWSIGN		= 37;					// 签名原文
    public static int	RAWVERIFY		= 39;					// 验证签名原文
    public static int	RAWSIGN_TIME		= 41;					// 签名原文(带时间戳)
    public static int	RAWVERIFY_TIME		= 43;					// 验证签名原文(带时间戳)
	
    /**
     * Local failure codes passed to NetSignException when input or a reply cannot be packed or
     * parsed. They go through the same exception constructor as the nonzero error words read from
     * replies, so callers can tell them apart only by value.
     */
    private static	int	NetSignPackErr			= 0x10;
    private static	int	UnPackErr				= 0x11;
    private static	int	InvalidPackType			= 0x13;
    private static	int	EncodeCertErr			= 0x14;
    private static	int	InvalidParamErr			= 0xEE20;
    private static	int	InvalidResultErr		= 0x16;
	
    /**
     * Writes n as four big-endian bytes, most significant first. For example, 0x9233 becomes 00 00
     * 92 33 and a length of 300 becomes 00 00 01 2C. Every header word and length field in the
     * hand-built frames comes from here, and the parsers read them back with bytesToInt.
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
     * Reads the first four bytes of b as a big-endian int, the inverse of intToBytes: 00 00 92 33
     * gives 0x9233. Masking each byte with 0xFF stops sign extension, so 00 00 00 FF gives 255
     * rather than -1. A first byte of 0x80 or more gives a negative result. Bytes past index 3 are
     * ignored, and an array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] b) {
        int iOutcome = 0;
        byte bLoop;

        for (int i = 0; i < 4; i++) {
            bLoop = b[i];
            iOutcome += (bLoop & 0xFF) << (8 * (3 - i));
        }
        return iOutcome;
    }
	
    /**
     * 
     * @param TypeFlag    操作类型标识
     * @param plain       原文
     * @param sign        签名结果
     * @param subject     证书DN
     * @param digestAlgo  摘要算法标识
     * @param needCert    验分离式原文时是否需要传证书(true/false)
     * @param cert        证书
     * @param timeText    时间戳
     * @return            打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data(int TypeFlag, byte[] plain, byte[] sign, String subject, int digestAlgo, boolean needCert, X509Certificate cert,
                                  String timeText) throws NetSignException, CertificateEncodingException {
        // Dispatcher used when the digest flag is an int. Java picks this overload over the String
        // one by the type of the fifth argument, and the same TypeFlag can lead to a different
        // builder in each. Only plain, sign, subject, digestAlgo and needCert reach the builders
        // here.
        byte[] data = null;
        switch (TypeFlag) {
            case (34):// 附带签名原文
                data = Pkg_Data_AttachedSign(plain, subject, digestAlgo);
                break;
            // Under this overload, flag 36 builds a 0x9256 frame from the signature alone through
            // Pkg_Data_AttachedVerify. The String overload maps 36 to
            // Pkg_Data_DetachVerifyprehash, which writes the same command word but ends with four
            // extra zero bytes.
            case (36):// 验证附带签名原文
                data = Pkg_Data_AttachedVerify(sign, needCert);
                break;
            // Any other flag throws InvalidPackType rather than returning null. This includes the
            // detached and raw flags that the String overload handles.
            default:
                data = null;
                throw new NetSignException(NetSignPack.InvalidPackType);
        }
        return data;
    }
	
    /**
     * 
     * @param TypeFlag    操作类型标识
     * @param plain       原文
     * @param sign        签名结果
     * @param subject     证书DN
     * @param digestAlgo  摘要算法标识
     * @param needCert    验分离式原文时是否需要传证书(true/false)
     * @param cert        证书
     * @param timeText    时间戳
     * @return            打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data(int TypeFlag, byte[] plain, byte[] sign, String subject, String digestAlgo, boolean needCert, X509Certificate cert,
                                  String timeText) throws NetSignException, CertificateEncodingException {
        byte[] data = null;
        // Main dispatcher for the String digest overload: each case passes the relevant arguments
        // to one builder and returns its frame. Flags that pass a certificate use the
        // X509Certificate variants, which call getEncoded and so can throw
        // CertificateEncodingException out of this method.
        switch (TypeFlag) {
            case (33):// 分离式签名
                data = Pkg_Data_DetachSign(plain, subject, digestAlgo);
                break;
            case (35):// 验证分离式签名原文
                data = Pkg_Data_DetachVerify(plain, sign, needCert);
                break;
            case (36):// 验证分离式签名原文
            	data = Pkg_Data_DetachVerifyprehash(sign, needCert);
            	break;
            // Flags 37 and 38 build the same subject-then-data layout, and flags 39 and 40 share
            // the certificate-signature-data layout. In each pair only the command word differs.
            case (37):// 签名原文
                data = Pkg_Data_RawSign(plain, subject);
                break;
            case (38):// 签名原文
            	data = Pkg_Data_RawSignprehash(plain,subject);
            	break;
            case (39):// 验证签名原文
                data = Pkg_Data_RawVerify(plain, sign, cert);
                break;
            case (40):// 验证签名原文
            	data = Pkg_Data_RawVerifyprehash(plain, sign, cert);
            	break;
            case (41):// 带时间戳签名原文
                data = Pkg_Data_RawSign_Time(plain, subject);
                break;
            case (43):// 带时间戳验证签名原文
                data = Pkg_Data_RawVerify_Time(plain, sign, cert, timeText);
                break;
            // Flags 50, 51 and 52 reuse the layouts of 39, 43 and 35 and change only the command
            // word.
            case (50):// 验证签名原文无验证
                data = Pkg_Data_RawVerifyNoCheck(plain, sign, cert);
                break;
            case (51):// 带时间戳验证签名原文无验证
                data = Pkg_Data_RawVerify_TimeNoCheck(plain, sign, cert, timeText);
                break;
            case (52):// 分离式自带证书验证签名原文无验证
                data = Pkg_Data_DetachVerifyNoCheck(plain, sign, needCert);
                break;
            // Flag 60 packs data with a certificate and flag 61 packs data with the subject
            // string. UnPkg_Data parses the replies to both.
            case (60):
                data = Pkg_Data_EvpEncode(plain, cert);
                break;
            case (61):
                data = Pkg_Data_EvpDecode(plain, subject);
                break;
            default:
                data = null;
                throw new NetSignException(NetSignPack.InvalidPackType);
        }
        return data;
    }
	
    /**
     * 
     * @param TypeFlag    操作类型标识
     * @param plain       原文
     * @param sign        签名结果
     * @param subject     证书DN
     * @param digestAlgo  摘要算法标识
     * @param needCert    验分离式原文时是否需要传证书
     * @param cert        证书
     * @param timeText    时间戳
     * @param certByte    证书字节数组
     * @return            打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data(int TypeFlag, byte[] plain, byte[] sign, String subject, String digestAlgo, boolean needCert, X509Certificate cert,
                                  String timeText, byte[] certByte) throws NetSignException, CertificateEncodingException {
        byte[] data = null;
        // Dispatcher for callers that hold the certificate as raw bytes: each flag that carries a
        // certificate takes certByte instead of cert. Flags 33, 35, 37 and the other sign flags
        // are not accepted here, so they fall through to InvalidPackType.
        switch (TypeFlag) {
            case (39):// 验证签名原文
                data = Pkg_Data_RawVerify(plain, sign, certByte);
                break;
            case (40):// 验证签名原文
            	data = Pkg_Data_RawVerifyprehash(plain, sign, certByte);
            	break;
            case (43):// 带时间戳验证签名原文
                data = Pkg_Data_RawVerify_Time(plain, sign, certByte, timeText);
                break;
            case (50):// 验证签名原文无验证
                data = Pkg_Data_RawVerifyNoCheck(plain, sign, certByte);
                break;
            case (51):// 带时间戳验证签名原文无验证
                data = Pkg_Data_RawVerify_TimeNoCheck(plain, sign, certByte, timeText);
                break;
            case (60):
                data = Pkg_Data_EvpEncode(plain, certByte);
                break;
            // Flag 61 carries no certificate, so this case matches the String overload's case
            // exactly.
            case (61):
                data = Pkg_Data_EvpDecode(plain, subject);
                break;
            default:
                data = null;
                throw new NetSignException(NetSignPack.InvalidPackType);
        }
        return data;
    }
	
    /**
     * 解包
     * @param TypeFlag  操作类型标识
     * @param inData    打包后的数据
     * @return          解包后的数据
     * @throws NetSignException
     */
    public static byte[] UnPkg_Data(int TypeFlag, byte[] inData) throws NetSignException {
        // Reply parser for operations whose result is a byte array or nothing. The flag must be
        // the one used to build the request, because each case expects a different reply layout. A
        // reply with a nonzero error word throws from the called parser before any payload is
        // read.
        byte[] retData = null;
        switch (TypeFlag) {
            case (33):// 分离式签名
                retData = UnPkg_Data_DetachSign(inData);
                break;
            case (37):// 签名原文
                retData = UnPkg_Data_RawSign(inData);
                break;
            // Verification replies carry no payload here. The parser only checks the error word,
            // and null is returned on success, so a null return means the service reported no
            // error.
            case (39):// 验证签名原文
                UnPkg_Data_RawVerify(inData);
                retData = null;
                break;
            case (43):// 带时间戳验证签名原文
                UnPkg_Data_RawVerify_Time(inData);
                break;
            // Flags 50 and 51 reuse the parsers for 39 and 43, matching their shared request
            // layouts.
            case (50):// 验证签名原文无验证
                UnPkg_Data_RawVerify(inData);
                break;
            case (51):// 带时间戳验证签名原文无验证
                UnPkg_Data_RawVerify_Time(inData);
                break;
            // Flag 60 returns the whole length-prefixed payload. Flag 61 returns only the second
            // of two length-prefixed fields.
            case (60):
                retData = UnPkg_Data_EvpEncode(inData);
                break;
            case (61):
                retData = UnPkg_Data_EvpDecode(inData);
                break;
            default:
                retData = null;
                throw new NetSignException(NetSignPack.InvalidPackType);
        }
        return retData;
    }
	
    public static NetSignResult UnPkg_Data_Result(int TypeFlag, byte[] inData) throws NetSignException {
        NetSignResult retResult = null;
        // Reply parser for operations that return structured results in a NetSignResult. Flags 35
        // and 52 share the fixed-offset signer parser. Flag 41 reads a signature followed by a
        // time text.
        switch (TypeFlag) {
            case (35):// 验证分离式签名原文
                retResult = UnPkg_Data_DetachVerify(inData);
                break;
            case (41):// 带时间戳签名原文
                retResult = UnPkg_Data_RawSign_Time(inData);
                break;
            case (52):// 分离式自带证书验证签名原文无验证
                retResult = UnPkg_Data_DetachVerify(inData);
                break;
            default:
                retResult = null;
                throw new NetSignException(NetSignPack.InvalidPackType);
        }
        return retResult;
    }
	
    /**
     * 将原文转成byte数组
     * ====================================
     * | 0    4  8    12   16
     * | --------------------------------------
     * |  0x9233  | l | 0 | subjectLen | subject | datalen |data
     *
     * @param plain    原文
     * @param subject   证书DN
     * @param digestAlgo 摘要算法标识
     * @return          转换后的数据
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_DetachSign(byte[] plain, String subject, String digestAlgo) throws NetSignException {
        // A null subject is rejected with InvalidParamErr. A null plain is not checked and throws
        // NullPointerException at plain.length below.
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        // The frame is 20 bytes of header and length fields plus subject and data. Example:
        // subject "CN=A" with 3 data bytes gives 27 bytes, with the subject at offsets 16 to 19,
        // its data length at 20 to 23 and the data at 24 to 26. The subject is counted in chars
        // here and written as ISO-8859-1 bytes below, which gives one byte per char for Latin-1
        // text.
        byte[] retData = new byte[plain.length + subject.length() + 20];
        byte[] cmd = intToBytes(0x9233);
        // The length word counts everything after the first eight bytes: 8 + 4 + 4 + 3 = 19 for
        // the example above, which is the frame size minus eight.
        byte[] inDataLen = intToBytes(8 +subject.length()+ 4 + plain.length);
        // The extra header word is always 0 in this frame.
        byte[] addLen = intToBytes(0);
        byte[] subjectLen = intToBytes(subject.length());
        byte[] plainLen = intToBytes(plain.length);
        // Each 4-byte word is placed so that it ends at the given offset. Because every word is
        // four bytes, 4 - cmd.length is 0, 8 - 4 is 4, and so on. This puts the command at 0, the
        // length at 4, the extra word at 8 and the subject length at 12.
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
        try {
            // If this block throws, the message is printed and the buffer is still returned, with
            // any unfilled bytes left at zero.
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }

    /**
     * 将原文转成byte数组
     * ====================================
     * | 0    4  8    12   16
     * | --------------------------------------
     * |  0x9255  | l | hashFlag | subjectLen | subject | datalen |data
     *
     * @param plain    原文
     * @param subject   证书DN
     * @param hashFlag 摘要算法标识
     * @return          转换后的数据
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_AttachedSign(byte[] plain, String subject, int hashFlag) throws NetSignException {
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + subject.length() + 20];
        // Same layout as Pkg_Data_DetachSign under command 0x9255. The only other difference is
        // that hashFlag goes into the extra header word instead of zero.
        byte[] cmd = intToBytes(0x9255);
        byte[] inDataLen = intToBytes(8 +subject.length()+ 4 + plain.length);
        byte[] addLen = intToBytes(hashFlag);
        byte[] subjectLen = intToBytes(subject.length());
        byte[] plainLen = intToBytes(plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
        try {
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }
	
    /**
     * 将签名数据转成byte数组
     * ====================================
     * | 0    4  8    12   16
     * | --------------------------------------
     * |  0x9256  | l | needCert | signlen | sign
     *
     * @param sign    签名数据
     * @param needCert   是否需要传证书
     * @return          转换后的数据
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_AttachedVerify(byte[] sign, boolean needCert) throws NetSignException {
        int certFlag = 0;
        // The frame is 16 bytes of header words and signature length followed by the signature. A
        // 256-byte signature gives a 272-byte frame with a length word of 264.
        byte[] retData = new byte[sign.length + 16];
        byte[] cmd = intToBytes(0x9256);
        byte[] inDataLen = intToBytes(8  + sign.length);
        // needCert is written into the extra header word as 1 or 0.
        if (needCert)
            certFlag = 1;
        else
            certFlag = 0;
        byte[] addLen = intToBytes(certFlag);
        byte[] signLen = intToBytes(sign.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(signLen, 0, retData, 16 - signLen.length, signLen.length);
        System.arraycopy(sign, 0, retData, 16, sign.length);
        return retData;
    }
	
    /**
     * 解析签名数据
     * @param inData
     * @return
     * @throws NetSignException
     */
    public static byte[] UnPkg_Data_DetachSign(byte[] inData) throws NetSignException {
        int retErr = 0;
        int signLen = 0;
        byte[] tmpData = new byte[4];
        // Reply layout: bytes 4 to 7 hold the service's error word, bytes 8 to 11 the payload
        // length, and the payload starts at 12. The first four bytes are not read. A nonzero error
        // word is thrown as the NetSignException code before the length is read.
        System.arraycopy(inData, 4, tmpData, 0, 4);
        retErr = bytesToInt(tmpData);
        if (retErr != 0) {
            throw new NetSignException(retErr);
        }
        System.arraycopy(inData, 8, tmpData, 0, 4);
        signLen = bytesToInt(tmpData);
        // The reply must be exactly 12 bytes plus the stated length. With a length of 128 only a
        // 140-byte reply is accepted; any extra or missing bytes raise UnPackErr.
        if (inData.length != 12 + signLen) {
            throw new NetSignException(UnPackErr);
        }
        byte[] sign = new byte[signLen];
        System.arraycopy(inData, 12, sign, 0, signLen);
        return sign;
    }
	
    /**
     * 打分离式包验证数据
     * @param plain
     * @param sign
     * @param needCert
     * @return
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_DetachVerify(byte[] plain, byte[] sign, boolean needCert) throws NetSignException {
        int certFlag = 0;
        // After the header come the signature length at 12, the signature from 16, the data length
        // right after the signature, then the data. With a 128-byte signature and 10 data bytes
        // the frame is 158 bytes: data length at 144 to 147 and data at 148 to 157.
        byte[] retData = new byte[plain.length + sign.length + 20];
        byte[] cmd = intToBytes(0x9234);
        byte[] inDataLen = intToBytes(8 + 4 + sign.length + plain.length);
        byte[] plainLen = intToBytes(plain.length);
        if (needCert)
            certFlag = 1;
        else
            certFlag = 0;
        // The certificate flag goes into the extra header word: 1 when needCert is true, otherwise
        // 0.
        byte[] addLen = intToBytes(certFlag);
        byte[] signLen = intToBytes(sign.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(signLen, 0, retData, 16 - signLen.length, signLen.length);
        System.arraycopy(sign, 0, retData, 16, sign.length);
        System.arraycopy(plainLen, 0, retData, 20 + sign.length - plainLen.length, plainLen.length);
        System.arraycopy(plain, 0, retData, 20 + sign.length, plain.length);
        return retData;
    }
    
    /**
     * 打分离式包验证数据(无原文)
     * @param sign
     * @param needCert
     * @return
     * @throws NetSignException
     */
    
    public static byte[] Pkg_Data_DetachVerifyprehash(byte[] sign, boolean needCert)throws NetSignException{
        int certFlag = 0;
        // The buffer reserves 20 fixed bytes but only 16 plus the signature are written, so the
        // frame ends with four zero bytes. Those bytes are counted in the length word (12 +
        // signature length), which keeps it equal to the frame size minus eight.
        byte[] retData = new byte[sign.length + 20];
        // Uses command 0x9256, the same word Pkg_Data_AttachedVerify writes, with the certificate
        // flag in the extra word.
        byte[] cmd = intToBytes(0x9256);
        byte[] inDataLen = intToBytes(8 + 4 + sign.length);
        if (needCert)
            certFlag = 1;
        else
            certFlag = 0;
        byte[] addLen = intToBytes(certFlag);
        byte[] signLen = intToBytes(sign.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(signLen, 0, retData, 16 - signLen.length, signLen.length);
        System.arraycopy(sign, 0, retData, 16, sign.length);
      return retData;
    }

    /**
     * 打分离式包验证数据(无验证)
     * @param plain
     * @param sign
     * @param needCert
     * @return
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_DetachVerifyNoCheck(byte[] plain, byte[] sign, boolean needCert) throws NetSignException {
        int certFlag = 0;
        byte[] retData = new byte[plain.length + sign.length + 20];
        // Same layout as Pkg_Data_DetachVerify with a different command word. UnPkg_Data_Result
        // parses the replies to both with UnPkg_Data_DetachVerify.
        byte[] cmd = intToBytes(0x9303);
        byte[] inDataLen = intToBytes(8 + 4 + sign.length + plain.length);
        byte[] plainLen = intToBytes(plain.length);
        if (needCert)
            certFlag = 1;
        else
            certFlag = 0;
        byte[] addLen = intToBytes(certFlag);
        byte[] signLen = intToBytes(sign.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(addLen, 0, retData, 12 - addLen.length, addLen.length);
        System.arraycopy(signLen, 0, retData, 16 - signLen.length, signLen.length);
        System.arraycopy(sign, 0, retData, 16, sign.length);
        System.arraycopy(plainLen, 0, retData, 20 + sign.length - plainLen.length, plainLen.length);
        System.arraycopy(plain, 0, retData, 20 + sign.length, plain.length);
        return retData;
    }

    public static NetSignResult UnPkg_Data_DetachVerify(byte[] inData) throws NetSignException {
        // Parses a signer-information reply. After the error word check only two sizes are
        // accepted: a 12-byte reply, or a 2656-byte reply whose fields sit at fixed offsets. Any
        // other size throws InvalidResultErr.
        int retErr = 0;
        int i = 0;
        int j = 0;
        byte[] tmpData = new byte[4];
        NetSignResult result = new NetSignResult();
        try {
            System.arraycopy(inData, 4, tmpData, 0, 4);
            retErr = bytesToInt(tmpData);

            if (retErr != 0) {
                throw new NetSignException(retErr);
            }
            // A 12-byte reply has no signer details. The five string results are set to the
            // literal text "null" rather than left unset, and no certificate is attached.
            if (inData.length == 12) {
                result.setStringResult(NetSignResult.SIGN_ISSUER_SUBJECT, "null");
                result.setStringResult(NetSignResult.SIGN_SER_NUMBER, "null");
                result.setStringResult(NetSignResult.SIGN_SUBJECT, "null");
                result.setStringResult(NetSignResult.SIGN_START_TIME, "null");
                result.setStringResult(NetSignResult.SIGN_END_TIME, "null");
            } else if (inData.length == 2656) {
                // i walks to the first zero byte and j counts the bytes passed, giving the string
                // length. A field that starts with a zero byte gives an empty string.
                i = 12;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                // new String without a charset decodes with the platform default charset, so how
                // non-ASCII field bytes read depends on the JVM's setting.
                String tmpStr = new String(inData, 12, j);
                result.setStringResult(NetSignResult.SIGN_ISSUER_SUBJECT, tmpStr);
                i = 268;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 268, j);
                result.setStringResult(NetSignResult.SIGN_SER_NUMBER, tmpStr);
                i = 308;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 308, j);
                result.setStringResult(NetSignResult.SIGN_SUBJECT, tmpStr);
                i = 564;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 564, j - 1);
                result.setStringResult(NetSignResult.SIGN_START_TIME, tmpStr);
                i = 584;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 584, j - 1);
                result.setStringResult(NetSignResult.SIGN_END_TIME, tmpStr);
                j = 0;
                while (i < 2048) {
                    j += 1;
                    i += 1;
                }
                // The certificate is taken from its full 2048-byte slot, including any trailing
                // padding, and passed to DAX509Certificate through a stream.
                byte[] tb = new byte[2048];
                System.arraycopy(inData, 604, tb, 0, 2048);
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(tb);
                    DAX509Certificate cert = new DAX509Certificate(bis);
                    result.setSignCert(cert);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            } else {
                throw new NetSignException(InvalidResultErr);
            }

        } catch (NetSignException e) {
            throw e;
        }
        return result;
    }
	
    /**
     * 打签名原文包
     * @param plain   原文
     * @param subject 证书DN
     * @return        打包结果
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_RawSign(byte[] plain, String subject) throws NetSignException {
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + subject.length() + 20];
        byte[] cmd = intToBytes(0x9231);
        byte[] plainLen = intToBytes(plain.length);
        // The extra header word is fixed at 1. Otherwise the frame matches Pkg_Data_DetachSign's
        // subject-then-data layout, under command 0x9231.
        byte[] digestAlgo = intToBytes(1);
        byte[] subjectLen = intToBytes(subject.length());
        byte[] inDataLen = intToBytes(8 + subject.length() + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
        try {
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }
    /**
     * 打签名原文包
     * @param plain   原文
     * @param subject 证书DN
     * @return        打包结果
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_RawSignprehash(byte[] plain, String subject) throws NetSignException {
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + subject.length() + 20];
        // Same layout and extra word as Pkg_Data_RawSign, under command 0x9253.
        byte[] cmd = intToBytes(0x9253);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(1);
        byte[] subjectLen = intToBytes(subject.length());
        byte[] inDataLen = intToBytes(8 + subject.length() + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
        try {
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }
	
    /**
     * PKG_DATA_EVP_SEAL方式打包，用于数字信封处理
     * @param plain   原文
     * @param cert    证书
     * @return        打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data_EvpEncode(byte[] plain, X509Certificate cert)
        throws NetSignException, CertificateEncodingException {
        // A null certificate is rejected with InvalidParamErr before getEncoded is called.
        // getEncoded is called again for each size and copy, and a failure while sizing escapes as
        // CertificateEncodingException.
        if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        // The envelope frame puts data before the certificate, unlike the subject builders: data
        // length at 12, data from 16, then the DER certificate's length and bytes. With 5 data
        // bytes and a 100-byte certificate the frame is 125 bytes, with the certificate length at
        // 21 to 24 and the certificate at 25 to 124.
        byte[] retData = new byte[plain.length + cert.getEncoded().length + 20];
        byte[] cmd = intToBytes(0x9300);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(1);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(plainLen, 0, retData, 16 - plainLen.length, plainLen.length);
        try {
            System.arraycopy(plain, 0, retData, 16, plain.length);
            System.arraycopy(certLen, 0, retData, 16 + plain.length, certLen.length);
            System.arraycopy(cert.getEncoded(), 0, retData, 16 + certLen.length + plain.length,
                             cert.getEncoded().length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }

    /**
     * 打包证书字节码
     * @param plain 原文
     * @param certByte  证书字节
     * @return  打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data_EvpEncode(byte[] plain, byte[] certByte) throws NetSignException, CertificateEncodingException {
        // Raw-byte form of the envelope builder. certByte is copied as given with no encoding
        // step, so the same offsets apply with certByte.length as the certificate size.
        if (certByte == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + certByte.length + 20];
        byte[] cmd = intToBytes(0x9300);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(1);
        byte[] certLen = intToBytes(certByte.length);
        byte[] inDataLen = intToBytes(8 + certByte.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(plainLen, 0, retData, 16 - plainLen.length, plainLen.length);
        try {
            System.arraycopy(plain, 0, retData, 16, plain.length);
            System.arraycopy(certLen, 0, retData, 16 + plain.length, certLen.length);
            System.arraycopy(certByte, 0, retData, 16 + certLen.length + plain.length, certByte.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }

    /**
     * PKG_DATA_EVP_OPEN打包，用于数字信封解密处理
     *
     * @param plain 原文
     * @param subject   Issuer and Serial Number
     * @return  打包
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_EvpDecode(byte[] plain, String subject) throws NetSignException {
        // Same subject-then-data layout and extra word 1 as Pkg_Data_RawSign, under command
        // 0x9301. A null subject throws InvalidParamErr.
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + subject.length() + 20];
        byte[] cmd = intToBytes(0x9301);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(1);
        byte[] subjectLen = intToBytes(subject.length());
        byte[] inDataLen = intToBytes(8 + subject.length() + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
        try {
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }

    /**
     * 解析打包数据
     * @param inData 打包数据
     * @return byte字节数组
     * @throws NetSignException
     */
    public static byte[] UnPkg_Data_RawSign(byte[] inData) throws NetSignException {
        // Parses the same reply shape as UnPkg_Data_DetachSign: error word at 4, payload length at
        // 8, payload at 12, and the same exact-length check.
        int retErr = 0;
        int signLen = 0;
        byte[] tmpData = new byte[4];
        System.arraycopy(inData, 4, tmpData, 0, 4);
        retErr = bytesToInt(tmpData);
        if (retErr != 0) {
            throw new NetSignException(retErr);
        }
        System.arraycopy(inData, 8, tmpData, 0, 4);
        signLen = bytesToInt(tmpData);
        if (inData.length != 12 + signLen) {
            throw new NetSignException(UnPackErr);
        }
        byte[] sign = new byte[signLen];
        System.arraycopy(inData, 12, sign, 0, signLen);
        return sign;
    }
	
    /**
     * 解析打包数据
     * @param inData 打包数据
     * @return byte字节数组
     * @throws NetSignException
     */
    public static byte[] UnPkg_Data_EvpEncode(byte[] inData) throws NetSignException {
        // Returns the payload of an envelope reply by the same rules: a nonzero error word is
        // thrown, and the total size must equal 12 plus the stated length.
        int retErr = 0;
        int signLen = 0;
        byte[] tmpData = new byte[4];
        System.arraycopy(inData, 4, tmpData, 0, 4);
        retErr = bytesToInt(tmpData);
        if (retErr != 0) {
            throw new NetSignException(retErr);
        }
        System.arraycopy(inData, 8, tmpData, 0, 4);
        signLen = bytesToInt(tmpData);
        if (inData.length != 12 + signLen) {
            throw new NetSignException(UnPackErr);
        }
        byte[] sign = new byte[signLen];
        System.arraycopy(inData, 12, sign, 0, signLen);
        return sign;
    }

    /**
     * 解包
     * @param inData 解包数据包
     * @return 解包数据字节
     * @throws NetSignException
     */
    public static byte[] UnPkg_Data_EvpDecode(byte[] inData) throws NetSignException {
        int retErr = 0;
        byte[] tmpData = new byte[4];
        int pucIssuerNameLen;
        byte[] pucIssuerName;
        byte[] pucTime;
        int pucTimeLen;
        System.arraycopy(inData, 4, tmpData, 0, 4);
        retErr = bytesToInt(tmpData);
        if (retErr != 0) {
            throw new NetSignException(retErr);
        }
        // After the error check, two length-prefixed fields are read starting at offset 8, and
        // only the second is returned.
        pucIssuerNameLen = NetSignPack.BigEnd_bytestoInt(inData, 8);
        pucIssuerName = new byte[pucIssuerNameLen];
        System.arraycopy(inData, 12, pucIssuerName, 0, pucIssuerNameLen);
        // The second field's length sits right after the first field. With a first length of 3,
        // bytes 12 to 14 are the first field, bytes 15 to 18 the second length, and the returned
        // bytes start at 19. The total size is not checked, so extra trailing bytes are ignored.
        pucTimeLen = NetSignPack.BigEnd_bytestoInt(inData, 12+pucIssuerNameLen);
        pucTime = new byte[pucTimeLen];
        System.arraycopy(inData, 12 + pucIssuerNameLen + 4, pucTime, 0, pucTimeLen);
        return pucTime;
    }

    /**
     * 打包验证签名原文
     * ====================================
     * | 0	4  8  12   16    20   24   28   32   36  40
     * | ----------------------------------
     * | 0x9232 | l | add | certLen  | cert | signlen| sign | datalen | data
     * @param plain 原文
     * @param sign  签名文件
     * @param cert  证书
     * @return  打包签名原文
     * @throws NetSignException
     * @throws CertificateEncodingException 
     */
    public static byte[] Pkg_Data_RawVerify(byte[] plain, byte[] sign, X509Certificate cert)
        throws NetSignException, CertificateEncodingException {
        // A null certificate throws InvalidParamErr before any encoding is attempted.
        if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        // After the header come the certificate length at 12, the certificate from 16, then
        // signature length and signature, then data length and data, with 24 fixed bytes in all.
        // With a 500-byte certificate, a 128-byte signature and 10 data bytes the frame is 662
        // bytes: signature length at 516, signature at 520, data length at 648 and data at 652.
        byte[] retData = new byte[plain.length + sign.length + cert.getEncoded().length + 24];
        byte[] cmd = intToBytes(0x9232);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] signLen = intToBytes(sign.length);
        // The length word is 8 + 500 + 4 + 128 + 4 + 10 = 654 for the example, again the frame
        // size minus eight.
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + sign.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        // The extra header word is 0 in each certificate-carrying verify frame.
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(cert.getEncoded(), 0, retData, 16, cert.getEncoded().length);
            System.arraycopy(signLen, 0, retData, 20 + cert.getEncoded().length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + cert.getEncoded().length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + cert.getEncoded().length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + cert.getEncoded().length + sign.length, plain.length);
        } catch (CertificateEncodingException e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;
    }
	
    /**
     * 打包验证签名原文(证书字节)
     * ====================================
     * | 0	4  8  12   16    20   24   28   32   36  40
     * | ----------------------------------
     * | 0x9232 | l | add | certLen  | cert | signlen| sign | datalen | data
     * @param plain 原文
     * @param sign  签名文件
     * @param certByte  证书字节
     * @return  打包签名原文
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data_RawVerify(byte[] plain, byte[] sign, byte[] certByte)
        throws NetSignException, CertificateEncodingException {

        // There is no null check on certByte: a null value throws NullPointerException while
        // sizing the buffer. Layout and offsets match the X509Certificate variant, with
        // certByte.length as the certificate size.
        byte[] retData = new byte[plain.length + sign.length + certByte.length + 24];
        byte[] cmd = intToBytes(0x9232);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(certByte.length);
        byte[] signLen = intToBytes(sign.length);
        byte[] inDataLen = intToBytes(8 + certByte.length + 4 + sign.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(certByte, 0, retData, 16, certByte.length);
            System.arraycopy(signLen, 0, retData, 20 + certByte.length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + certByte.length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + certByte.length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + certByte.length + sign.length, plain.length);
        } catch (Exception e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;
    }
	
    /**
     * 
     * @param plain 原文
     * @param sign 签名
     * @param cert 证书
     * @return byte字节
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data_RawVerifyprehash(byte[] plain, byte[] sign, X509Certificate cert)throws NetSignException, CertificateEncodingException{
    	// Same certificate, signature and data layout as Pkg_Data_RawVerify, under command 0x9254.
    	if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + sign.length + cert.getEncoded().length + 24];
        byte[] cmd = intToBytes(0x9254);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] signLen = intToBytes(sign.length);
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + sign.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(cert.getEncoded(), 0, retData, 16, cert.getEncoded().length);
            System.arraycopy(signLen, 0, retData, 20 + cert.getEncoded().length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + cert.getEncoded().length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + cert.getEncoded().length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + cert.getEncoded().length + sign.length, plain.length);
        } catch (CertificateEncodingException e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;
    }
    /**
     * 
     * @param plain 原文
     * @param sign 签名
     * @param certByte 证书字节
     * @return  打包结果
     * @throws NetSignException
     * @throws CertificateEncodingException
     */
    public static byte[] Pkg_Data_RawVerifyprehash(byte[] plain, byte[] sign, byte[] certByte)throws NetSignException, CertificateEncodingException{
    	 // Raw-byte form of the 0x9254 frame. certByte is copied as given, and a null certByte
    	 // throws NullPointerException while sizing.
    	 byte[] retData = new byte[plain.length + sign.length + certByte.length + 24];
         byte[] cmd = intToBytes(0x9254);
         byte[] plainLen = intToBytes(plain.length);
         byte[] digestAlgo = intToBytes(0);
         byte[] certLen = intToBytes(certByte.length);
         byte[] signLen = intToBytes(sign.length);
         byte[] inDataLen = intToBytes(8 + certByte.length + 4 + sign.length + 4 + plain.length);
         System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
         System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
         System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
         System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
         try {
             System.arraycopy(certByte, 0, retData, 16, certByte.length);
             System.arraycopy(signLen, 0, retData, 20 + certByte.length - signLen.length, signLen.length);
             System.arraycopy(sign, 0, retData, 20 + certByte.length,
                              sign.length);
             System.arraycopy(plainLen, 0, retData, 24 + certByte.length + sign.length - plainLen.length,
                              plainLen.length);
             System.arraycopy(plain, 0, retData, 24 + certByte.length + sign.length, plain.length);
         } catch (Exception e) {
             throw new NetSignException(EncodeCertErr);
         }
         return retData;
    }
    
    /**
     * 打包签名原文解析
     * @param inData 数据包
     * @return 错误代码
     * @throws NetSignException
     */
    
    public static int UnPkg_Data_RawVerify(byte[] inData) throws NetSignException {
        // Verify replies are checked only for the error word: 0 is returned when bytes 4 to 7 are
        // zero, otherwise NetSignException is thrown with that word as its code. The rest of the
        // reply, including its length, is not examined.
        int retErr = 0;
        byte[] tmpData = new byte[4];
        try {
            System.arraycopy(inData, 4, tmpData, 0, 4);
            retErr = bytesToInt(tmpData);
            if (retErr != 0) {
                throw new NetSignException(retErr);
            }
        } catch (NetSignException e) {
            throw e;
        }
        return retErr;
    }

    /**
     * 打包验证签名原文(无验证)
     * ====================================
     * | 0	4  8  12   16    20   24   28   32   36  40
     * | ----------------------------------
     * | 0x9302 | l | add | certLen  | cert | signlen| sign | datalen | data
     * @param plain 原文
     * @param sign  签名文件
     * @param cert  证书
     * @return  打包签名原文
     * @throws NetSignException
     * @throws CertificateEncodingException 
     */
    public static byte[] Pkg_Data_RawVerifyNoCheck(byte[] plain, byte[] sign, X509Certificate cert)
        throws NetSignException, CertificateEncodingException {
        // Same layout as Pkg_Data_RawVerify; only the command word 0x9302 differs.
        if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + sign.length + cert.getEncoded().length + 24];
        byte[] cmd = intToBytes(0x9302);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] signLen = intToBytes(sign.length);
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + sign.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(cert.getEncoded(), 0, retData, 16, cert.getEncoded().length);
            System.arraycopy(signLen, 0, retData, 20 + cert.getEncoded().length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + cert.getEncoded().length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + cert.getEncoded().length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + cert.getEncoded().length + sign.length, plain.length);
        } catch (CertificateEncodingException e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;
    }
	
    /**
     * 打包验证签名原文(无验证)
     * ====================================
     * | 0	4  8  12   16    20   24   28   32   36  40
     * | ----------------------------------
     * | 0x9302 | l | add | certLen  | cert | signlen| sign | datalen | data
     * @param plain 原文
     * @param sign  签名文件
     * @param certByte  证书字节
     * @return  打包签名原文
     * @throws NetSignException
     * @throws CertificateEncodingException 
     */
    public static byte[] Pkg_Data_RawVerifyNoCheck(byte[] plain, byte[] sign, byte[] certByte)
        throws NetSignException, CertificateEncodingException {

        // Raw-byte form of the 0x9302 frame. A null certByte throws NullPointerException while
        // sizing.
        byte[] retData = new byte[plain.length + sign.length + certByte.length + 24];
        byte[] cmd = intToBytes(0x9302);
        byte[] plainLen = intToBytes(plain.length);
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(certByte.length);
        byte[] signLen = intToBytes(sign.length);
        byte[] inDataLen = intToBytes(8 + certByte.length + 4 + sign.length + 4 + plain.length);
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(certByte, 0, retData, 16, certByte.length);
            System.arraycopy(signLen, 0, retData, 20 + certByte.length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + certByte.length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + certByte.length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + certByte.length + sign.length, plain.length);
        } catch (Exception e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;
    }

    /**
     * 打包签名原文(带时间戳)
     * ====================================
     * | 0	        4       8       12      16
     * | -------------------------------------
     * | 0x9241 	| l 	| add 	| subjectLen | subject | datalen	| data
     * | -------------------------------------
     * @param plain   原文
     * @param subject   证书DN
     * @return
     * @throws NetSignException
     */
    public static byte[] Pkg_Data_RawSign_Time(byte[] plain, String subject) throws NetSignException {
        if (subject == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = null;
        try {
            // The buffer size and length word use the subject's ISO-8859-1 byte count, while the
            // subject length field uses its char count; the two agree for text that encodes one
            // byte per char. Otherwise the layout matches Pkg_Data_RawSign with extra word 1,
            // under command 0x9241.
            retData = new byte[plain.length + subject.getBytes("ISO-8859-1").length + 20];
            byte[] cmd = intToBytes(0x9241);
            byte[] inDataLen = intToBytes(8 + subject.getBytes("ISO-8859-1").length + 4 + plain.length);
            byte[] digestAlgo = intToBytes(1);
            byte[] subjectLen = intToBytes(subject.length());
            byte[] plainLen = intToBytes(plain.length);
            System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
            System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
            System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
            System.arraycopy(subjectLen, 0, retData, 16 - subjectLen.length, subjectLen.length);
            System.arraycopy(subject.getBytes("ISO-8859-1"), 0, retData, 16, subject.getBytes("ISO-8859-1").length);
            System.arraycopy(plainLen, 0, retData, 20 + subject.getBytes("ISO-8859-1").length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 20 + subject.getBytes("ISO-8859-1").length, plain.length);
        } catch (Exception e) {
            System.out.println(("errorCode:" + e.getMessage()));
        }
        return retData;
    }

    /**
     * 签名原文(带时间戳)解析
     * @param inData 数据包
     * @return signResult
     * @throws NetSignException
     */

    public static NetSignResult UnPkg_Data_RawSign_Time(byte[] inData) throws NetSignException {
        // Parses a signature-plus-time reply: error word at 4, signature length at 8, signature
        // from 12, time length right after the signature, and the time text after that.
        int retErr = 0;
        int signLen = 0;
        int timeLen = 0;
        NetSignResult result = new NetSignResult();
        byte[] tmpData = new byte[4];
        System.arraycopy(inData, 4, tmpData, 0, 4);
        retErr = bytesToInt(tmpData);
        if (retErr != 0) {
            throw new NetSignException(retErr);
        }
        System.arraycopy(inData, 8, tmpData, 0, 4);
        signLen = bytesToInt(tmpData);
        byte[] sign = new byte[signLen];
        System.arraycopy(inData, 12, sign, 0, signLen);
        // With a 128-byte signature, the time length is read from bytes 140 to 143 and the time
        // text starts at 144.
        System.arraycopy(inData, 12 + signLen, tmpData, 0, 4);
        timeLen = bytesToInt(tmpData);
        byte[] time = new byte[timeLen];
        System.arraycopy(inData, 16 + signLen, time, 0, timeLen);
        // The size check runs after both copies. A reply shorter than its stated lengths throws
        // ArrayIndexOutOfBoundsException from System.arraycopy; a reply with extra bytes reaches
        // this check and throws UnPackErr.
        if (inData.length != 16 + signLen + timeLen) {
            throw new NetSignException(UnPackErr);
        }
        result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);
        // The signature is stored as SIGN_TEXT bytes and the time as a string decoded with the
        // platform default charset.
        String tmpTime = new String(time);
        result.setStringResult(NetSignResult.TIME_TEXT, tmpTime);
        return result;
    }

    /**
     *带时间戳验证签名原文
     * ===============================================
     * |  0	4  8  12   16    20   24   28   32   36  40  44
     * | -----------------------------------------------
     * | 0x9242 | l | add | certLen  | cert | signlen| sign | datalen | data | timelen | timedata
     * | ================================================
     * @param plain 原文
     * @param sign  签名文件
     * @param cert  证书
     * @param timeText  时间戳
     * @return  打包签名
     * @throws NetSignException
     * @throws CertificateEncodingException
     */

    static byte[] Pkg_Data_RawVerify_Time(byte[] plain, byte[] sign, X509Certificate cert, String timeText)
        throws NetSignException, CertificateEncodingException {
        // A null certificate is rejected with InvalidParamErr before sizing.
        if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        // A time length and time text follow the data, so the fixed overhead grows to 28 bytes.
        // Using the 662-byte example of Pkg_Data_RawVerify with a 15-char time text, the time
        // length sits at 662 to 665 and the text at 666 to 680, for 681 bytes in all.
        byte[] retData = new byte[plain.length + sign.length + cert.getEncoded().length + timeText.length() + 28];
        byte[] cmd = intToBytes(0x9242);
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + sign.length + 4 + plain.length + 4
                                      + timeText.length());
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] signLen = intToBytes(sign.length);
        byte[] plainLen = intToBytes(plain.length);
        // The time length is the char count of timeText, while the bytes copied come from getBytes
        // with the platform default charset; for single-byte text such as ASCII digits the two
        // agree. A null timeText throws NullPointerException while sizing.
        byte[] timeLen = intToBytes(timeText.length());
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(cert.getEncoded(), 0, retData, 16, cert.getEncoded().length);
            System.arraycopy(signLen, 0, retData, 20 + cert.getEncoded().length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + cert.getEncoded().length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + cert.getEncoded().length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + cert.getEncoded().length + sign.length, plain.length);
            System.arraycopy(timeLen, 0, retData, 28 + cert.getEncoded().length + sign.length + plain.length - timeLen.length,
                             timeLen.length);
            System.arraycopy(timeText.getBytes(), 0, retData, 28 + cert.getEncoded().length + sign.length +
                             plain.length,
                             timeText.length());
        } catch (CertificateEncodingException e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;

    }

    /**
     *带时间戳验证签名原文
     * ===============================================
     * |  0	4  8  12   16    20   24   28   32   36  40  44
     * | -----------------------------------------------
     * | 0x9242 | l | add | certLen  | cert | signlen| sign | datalen | data | timelen | timedata
     * | ================================================
     * @param plain 原文
     * @param sign  签名文件
     * @param certByte  证书字节
     * @param timeText  时间戳
     * @return  打包签名
     * @throws NetSignException
     * @throws CertificateEncodingException
     */

    static byte[] Pkg_Data_RawVerify_Time(byte[] plain, byte[] sign, byte[] certByte, String timeText)
        throws NetSignException, CertificateEncodingException {
        // Raw-byte form of the 0x9242 frame. certByte is not checked for null, so a null value
        // throws NullPointerException while sizing.
        byte[] retData = new byte[plain.length + sign.length + certByte.length + timeText.length() + 28];
        byte[] cmd = intToBytes(0x9242);
        byte[] inDataLen = intToBytes(8 + certByte.length + 4 + sign.length + 4 + plain.length + 4
                                      + timeText.length());
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(certByte.length);
        byte[] signLen = intToBytes(sign.length);
        byte[] plainLen = intToBytes(plain.length);
        byte[] timeLen = intToBytes(timeText.length());
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(certByte, 0, retData, 16, certByte.length);
            System.arraycopy(signLen, 0, retData, 20 + certByte.length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + certByte.length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + certByte.length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + certByte.length + sign.length, plain.length);
            System.arraycopy(timeLen, 0, retData, 28 + certByte.length + sign.length + plain.length - timeLen.length,
                             timeLen.length);
            System.arraycopy(timeText.getBytes(), 0, retData, 28 + certByte.length + sign.length +
                             plain.length,
                             timeText.length());
        } catch (Exception e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;

    }

    /**
     *带时间戳验证签名原文无验证
     * ===============================================
     * |  0	4  8  12   16    20   24   28   32   36  40  44
     * | -----------------------------------------------
     * | 0x9243 | l | add | certLen  | cert | signlen| sign | datalen | data | timelen | timedata
     * | ================================================
     * @param plain 原文
     * @param sign  签名文件
     * @param cert  证书
     * @param timeText  时间戳
     * @return  打包签名
     * @throws NetSignException
     * @throws CertificateEncodingException
     */

    static byte[] Pkg_Data_RawVerify_TimeNoCheck(byte[] plain, byte[] sign, X509Certificate cert, String timeText)
        throws NetSignException, CertificateEncodingException {
        // Same layout as Pkg_Data_RawVerify_Time under command 0x9243. A null cert is rejected
        // with InvalidParamErr.
        if (cert == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + sign.length + cert.getEncoded().length + timeText.length() + 28];
        byte[] cmd = intToBytes(0x9243);
        byte[] inDataLen = intToBytes(8 + cert.getEncoded().length + 4 + sign.length + 4 + plain.length + 4
                                      + timeText.length());
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(cert.getEncoded().length);
        byte[] signLen = intToBytes(sign.length);
        byte[] plainLen = intToBytes(plain.length);
        byte[] timeLen = intToBytes(timeText.length());
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(cert.getEncoded(), 0, retData, 16, cert.getEncoded().length);
            System.arraycopy(signLen, 0, retData, 20 + cert.getEncoded().length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + cert.getEncoded().length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + cert.getEncoded().length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + cert.getEncoded().length + sign.length, plain.length);
            System.arraycopy(timeLen, 0, retData, 28 + cert.getEncoded().length + sign.length + plain.length - timeLen.length,
                             timeLen.length);
            System.arraycopy(timeText.getBytes(), 0, retData, 28 + cert.getEncoded().length + sign.length +
                             plain.length,
                             timeText.length());
        } catch (CertificateEncodingException e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;

    }

    /**
     *带时间戳验证签名原文无验证
     * ===============================================
     * |  0	4  8  12   16    20   24   28   32   36  40  44
     * | -----------------------------------------------
     * | 0x9243 | l | add | certLen  | cert | signlen| sign | datalen | data | timelen | timedata
     * | ================================================
     * @param plain 原文
     * @param sign  签名文件
     * @param certByte  证书字节
     * @param timeText  时间戳
     * @return  打包签名
     * @throws NetSignException
     * @throws CertificateEncodingException
     */

    static byte[] Pkg_Data_RawVerify_TimeNoCheck(byte[] plain, byte[] sign, byte[] certByte, String timeText)
        throws NetSignException, CertificateEncodingException {
        // Unlike the other raw-byte verify builders, this one rejects a null certByte with
        // InvalidParamErr before sizing.
        if (certByte == null) {
            throw new NetSignException(NetSignPack.InvalidParamErr);
        }
        byte[] retData = new byte[plain.length + sign.length + certByte.length + timeText.length() + 28];
        byte[] cmd = intToBytes(0x9243);
        byte[] inDataLen = intToBytes(8 + certByte.length + 4 + sign.length + 4 + plain.length + 4
                                      + timeText.length());
        byte[] digestAlgo = intToBytes(0);
        byte[] certLen = intToBytes(certByte.length);
        byte[] signLen = intToBytes(sign.length);
        byte[] plainLen = intToBytes(plain.length);
        byte[] timeLen = intToBytes(timeText.length());
        System.arraycopy(cmd, 0, retData, 4 - cmd.length, cmd.length);
        System.arraycopy(inDataLen, 0, retData, 8 - inDataLen.length, inDataLen.length);
        System.arraycopy(digestAlgo, 0, retData, 12 - digestAlgo.length, digestAlgo.length);
        System.arraycopy(certLen, 0, retData, 16 - certLen.length, certLen.length);
        try {
            System.arraycopy(certByte, 0, retData, 16, certByte.length);
            System.arraycopy(signLen, 0, retData, 20 + certByte.length - signLen.length, signLen.length);
            System.arraycopy(sign, 0, retData, 20 + certByte.length,
                             sign.length);
            System.arraycopy(plainLen, 0, retData, 24 + certByte.length + sign.length - plainLen.length,
                             plainLen.length);
            System.arraycopy(plain, 0, retData, 24 + certByte.length + sign.length, plain.length);
            System.arraycopy(timeLen, 0, retData, 28 + certByte.length + sign.length + plain.length - timeLen.length,
                             timeLen.length);
            System.arraycopy(timeText.getBytes(), 0, retData, 28 + certByte.length + sign.length +
                             plain.length,
                             timeText.length());
        } catch (Exception e) {
            throw new NetSignException(EncodeCertErr);
        }
        return retData;

    }
    /**
     * 打包验证签名原文(带时间戳)的解析
     * @param inData  打包数据包
     * @return  解析带时间戳验证签名原文返回错误代码
     * @throws NetSignException
     */
    static int UnPkg_Data_RawVerify_Time(byte[] inData) throws NetSignException {
        // Same check as UnPkg_Data_RawVerify: returns 0 for a zero error word and otherwise throws
        // NetSignException with that word. Nothing after byte 7 is read.
        int retErr = 0;
        byte[] tmpData = new byte[4];
        try {
            System.arraycopy(inData, 4, tmpData, 0, 4);
            retErr = bytesToInt(tmpData);
            if (retErr != 0) {
                throw new NetSignException(retErr);
            }
        } catch (NetSignException e) {
            throw e;
        }
        return retErr;
    }

    /**
     * 签名原文结果解析
     * @param inData 数据包
     * @return 签名原文结果
     * @throws NetSignException
     */
    public static NetSignResult UnPkg_Data_AttachVerify(byte[] inData) throws NetSignException {
        // Parses an attached-verify reply with the same 12-byte empty case and the same fixed
        // signer fields as UnPkg_Data_DetachVerify. Here the full reply must be 35428 bytes, and
        // it also carries a zero-terminated data field starting at offset 2656.
        int retErr = 0;
        int i = 0;
        int j = 0;
        byte[] tmpData = new byte[4];
        NetSignResult result = new NetSignResult();
        try {
            System.arraycopy(inData, 4, tmpData, 0, 4);
            retErr = bytesToInt(tmpData);

            if (retErr != 0) {
                throw new NetSignException(retErr);
            }
            if (inData.length == 12) {
                result.setStringResult(NetSignResult.SIGN_ISSUER_SUBJECT, "null");
                result.setStringResult(NetSignResult.SIGN_SER_NUMBER, "null");
                result.setStringResult(NetSignResult.SIGN_SUBJECT, "null");
                result.setStringResult(NetSignResult.SIGN_START_TIME, "null");
                result.setStringResult(NetSignResult.SIGN_END_TIME, "null");
            } else if (inData.length == 35428) {
                i = 12;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                String tmpStr = new String(inData, 12, j);
                result.setStringResult(NetSignResult.SIGN_ISSUER_SUBJECT, tmpStr);
                i = 268;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 268, j);
                result.setStringResult(NetSignResult.SIGN_SER_NUMBER, tmpStr);
                i = 308;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 308, j);
                result.setStringResult(NetSignResult.SIGN_SUBJECT, tmpStr);
                i = 564;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 564, j - 1);
                result.setStringResult(NetSignResult.SIGN_START_TIME, tmpStr);
                i = 584;
                j = 0;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                tmpStr = new String(inData, 584, j - 1);
                result.setStringResult(NetSignResult.SIGN_END_TIME, tmpStr);
                j = 0;
                while (i < 2048) {
                    j += 1;
                    i += 1;
                }
                byte[] tb = new byte[2048];
                System.arraycopy(inData, 604, tb, 0, 2048);
                // The data is read from offset 2656 up to its first zero byte, so data that
                // contains a zero byte is cut off there.
                j = 0;
                i = 2656;
                while (inData[i] != 0) {
                    i += 1;
                    j += 1;
                }
                byte[] tmp = new byte[j];
                System.arraycopy(inData, 2656, tmp, 0, j);
                try {
                    tmpStr = new String(tmp, "UTF-8");
                } catch (Exception e) {
                    System.out.println(("errorCode:" + e.getMessage()));
                }
                // PLAIN_TEXT is stored as the raw bytes, not as decoded text.
                result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, tmp);
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(tb);
                    DAX509Certificate cert = new DAX509Certificate(bis);
                    result.setSignCert(cert);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            } else {
                throw new NetSignException(InvalidResultErr);
            }

        } catch (NetSignException e) {
            throw e;
        }
        return result;
    }
    
    /**
     * Same big-endian conversion as intToBytes, used by the length-prefix helpers of the
     * time-stamp frames.
     */
    private static byte[] BigEnd_intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte)(n & 0xff);
        b[2] = (byte)(n >> 8 & 0xff);
        b[1] = (byte)(n >> 16 & 0xff);
        b[0] = (byte)(n >> 24 & 0xff);
        return b;
    }

    /**
     * Reads a big-endian int from m at offset flag; for example, bytes 00 00 01 2C give 300. flag
     * + 3 must lie inside the array, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static int BigEnd_bytestoInt(byte[] m, int flag) {
        return (m[flag] & 0xff) << 24 | (m[flag + 1] & 0xff) << 16 | (m[flag + 2] & 0xff) << 8 |
            (m[flag + 3] & 0xff) << 0;
    }

    /**
     * Produces a 4-byte big-endian length followed by the first paramLen bytes of param, so a
     * 4-byte param with paramLen 4 gives 8 bytes. A paramLen larger than param.length throws from
     * System.arraycopy; a smaller one keeps only the leading bytes.
     */
    public static byte[] param_to_bytes(int paramLen, byte[] param) {
        byte[] retBuf = new byte[paramLen + 4];
        byte[] bytes_len = BigEnd_intToBytes(paramLen);
        System.arraycopy(bytes_len, 0, retBuf, 0, 4);
        System.arraycopy(param, 0, retBuf, 4, paramLen);
        return retBuf;
    }
    /**
     * Joins the 4-byte addVal with the first num arrays of param, in order; num must not exceed
     * the number of arrays passed. Sizes are summed first so the buffer is allocated once, and
     * totalLen is then reused as the write offset, starting after addVal.
     */
    private static byte[] packData(int addVal,int num,byte[] ... param){
        int i = 0,totalLen=0;
        for(i=0;i<num;i++){
            totalLen += param[i].length;
        }
        byte[] retBuf = new byte [totalLen+4];
        System.arraycopy(BigEnd_intToBytes(addVal), 0, retBuf, 0, 4);
        totalLen = 4;
        for(i=0;i<num;i++){
            System.arraycopy(param[i], 0, retBuf, totalLen, param[i].length);
            totalLen += param[i].length;
        }
        return retBuf;
    }
    /**
     * Prefixes a packed body with the command word and the body length, giving the same first
     * eight bytes as the hand-built frames. Because packData puts addVal first, addVal lands in
     * the extra-word position at offset 8.
     */
    private static byte[] GenRetData(int cmdCode,byte[] pack){
        byte[] retData = new byte [pack.length + 4 +4];
        System.arraycopy(BigEnd_intToBytes(cmdCode), 0, retData, 0, 4);
        System.arraycopy(BigEnd_intToBytes(pack.length), 0, retData, 4, 4);
        System.arraycopy(pack, 0, retData, 8, pack.length);
        return retData;
    }

    public static byte[] Pkg_Data_CreateTSRequest(byte[] bankNum, byte[] pucInData, int uiReqType, byte[] pucTSExt,
                                                int uiHashAlgID) {
        // Five length-prefixed parameters in fixed order: bank number, input data, request type,
        // extension and hash algorithm, each int sent as a 4-byte field with its own 4-byte
        // length. A 2-byte bank number, 32 input bytes and an empty extension give fields of 6,
        // 36, 8, 4 and 8 bytes, a 66-byte body including addVal, and a 74-byte frame.
        int paramNum = 5;
        int addVal = 0;
        return GenRetData(0x9400, 
                packData(addVal, paramNum, param_to_bytes(bankNum.length, bankNum), param_to_bytes(pucInData.length, pucInData),
                        param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiReqType)),
                        param_to_bytes(pucTSExt.length, pucTSExt),
                        param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiHashAlgID))));
    }
    /**
     * Returns everything after the first 12 bytes of the reply; the error word is not checked. For
     * a reply of 12 bytes or fewer the array stays null and the loop does not run, so null is
     * returned. A null reply is caught as NullPointerException, printed, and also gives null.
     */
    public static byte[] Unpkg_Data_CreateTSRequest(byte[] fromToServer)  {
        byte[] CreateTSRequest = null;
        try{     
            if (fromToServer.length > 12)
                CreateTSRequest = new byte[fromToServer.length - 12];
            for (int i = 12; i < fromToServer.length; i++) {
                CreateTSRequest[i - 12] = fromToServer[i];
            }
        }catch(NullPointerException e){
            System.err.println(e);
            }
        return CreateTSRequest;
    }
    
    public static byte[] Pkg_Data_CreateTSReponse(byte[] bankNum, byte[] pucTSRequest, int uiSignatureAlgID) {
            // Three parameters: bank number, the request bytes, and the signature algorithm as a
            // 4-byte field, under command 0x9401 with addVal 0.
            int paramNum = 3;
            int addVal = 0;
        return GenRetData(0x9401, 
                packData(addVal, paramNum, param_to_bytes(bankNum.length, bankNum), param_to_bytes(pucTSRequest.length, pucTSRequest),
                param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiSignatureAlgID))));
    }
    public static byte[] Unpkg_Data_CreateTSReponse(byte[] fromToServer)  {
        // Same slicing as Unpkg_Data_CreateTSRequest: the bytes after offset 12, or null for short
        // or null input.
        byte[] CreateTSReponse = null;
        try{     
            if (fromToServer.length > 12)
                CreateTSReponse = new byte[fromToServer.length - 12];
            for (int i = 12; i < fromToServer.length; i++) {
                CreateTSReponse[i - 12] = fromToServer[i];
            }
        }catch(NullPointerException e){
            System.err.println(e);
            }
        return CreateTSReponse;
    }
    
    
    public static byte[] Pkg_Data_VerifyTSValidity(byte[] pucTSResponse, int uiHashAlgID, int uiSignatureAlgID, byte[] pucTSCert) {
        int paramNum = 4;
        int addVal = 0;
        byte[] tmpPucTSCert = null;
        // A null certificate is sent as an empty field, which is just a zero 4-byte length, so the
        // parameter count stays at four. A non-null certificate is copied into a new array before
        // packing.
        if(pucTSCert == null){
            tmpPucTSCert = new byte[0];
        }else{
            tmpPucTSCert = new byte [pucTSCert.length];
            System.arraycopy(pucTSCert, 0, tmpPucTSCert, 0, pucTSCert.length);
        }
        return GenRetData(0x9402, 
                packData(addVal, paramNum, param_to_bytes(pucTSResponse.length, pucTSResponse),param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiHashAlgID)),
                param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiSignatureAlgID)),param_to_bytes(tmpPucTSCert.length, tmpPucTSCert)));
        
    }
    
    public static byte[] Pkg_Data_GetTSInfo(byte[] pucTSResponse) {
        // Single-parameter frame carrying the response bytes, under command 0x9403.
        int paramNum = 1;
        int addVal = 0;
        return GenRetData(0x9403, 
                packData(addVal, paramNum, param_to_bytes(pucTSResponse.length, pucTSResponse)));
    }
    public static ArrayList<byte[]>  Unpkg_Data_GetTSInfo(byte[] fromToServer) {
        int pucIssuerNameLen;
        byte[] pucIssuerName;
        byte[] pucTime;
        int pucTimeLen;
        // Reads the same two-field shape that UnPkg_Data_EvpDecode reads, but returns both fields
        // in order as a two-element list, and the error word at offset 4 is not checked. With a
        // first length of 3, the second length sits at 15 to 18 and its bytes start at 19.
        pucIssuerNameLen = NetSignPack.BigEnd_bytestoInt(fromToServer, 8);
        pucIssuerName = new byte[pucIssuerNameLen];
        System.arraycopy(fromToServer, 12, pucIssuerName, 0, pucIssuerNameLen);
        pucTimeLen = NetSignPack.BigEnd_bytestoInt(fromToServer, 12+pucIssuerNameLen);
        pucTime = new byte[pucTimeLen];
        System.arraycopy(fromToServer, 12 + pucIssuerNameLen + 4, pucTime, 0, pucTimeLen);
        ArrayList<byte[]> retArrayList = new ArrayList<byte[]>();
        retArrayList.add(pucIssuerName);
        retArrayList.add(pucTime);
        return retArrayList;
    }
    public static byte[] Pkg_Data_GetTSDetail(byte[] pucTSResponse,int uiItemnumber) {
        // Two parameters: the response bytes and the item number as a 4-byte field, under command
        // 0x9404.
        int paramNum = 2;
        int addVal = 0;
        return GenRetData(0x9404, 
                packData(addVal, paramNum, param_to_bytes(pucTSResponse.length, pucTSResponse),param_to_bytes(4, NetSignPack.BigEnd_intToBytes(uiItemnumber))));
    }
    public static byte[] Unpkg_Data_GetTSDetail(byte[] fromToServer)  {
        // Same 12-byte-header slicing and null cases as the other time-stamp unpackers.
        byte[] GetTSDetail = null;
        try{     
            if (fromToServer.length > 12)
                GetTSDetail = new byte[fromToServer.length - 12];
            for (int i = 12; i < fromToServer.length; i++) {
                GetTSDetail[i - 12] = fromToServer[i];
            }
        }catch(NullPointerException e){
            System.err.println(e);
            }
        return GetTSDetail;
    }    
}
