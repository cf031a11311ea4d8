/*
 * An interactive console harness for a signing service. It opens a connection through a shared
 * Dean_UAM_Handle, loads a certificate file into memory, then loops on a numbered menu read from
 * standard input. Each choice runs one group of calls: detached, attached or raw signatures and
 * their checks, envelope encode and decode, or token creation and lookup. Every call reuses the
 * same handle, the fixed plaintext and signer subject, and the loaded certificate bytes. Each
 * verify option first makes its own signature in the same pass, so no option depends on an earlier
 * menu choice.
 */
package test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;

import sign.com.cn.Dean_UAM_Const;
import sign.com.cn.Dean_UAM_Handle;
import sign.com.cn.NetSignResult;
import sign.com.cn.sign_api;

import java.util.Base64;

public class test_2 {
	public static void main(String[] args) throws IOException {
		int rv = 0;
		// The first argument, when given, chooses the configuration file passed to sign_api;
		// otherwise a fixed default path is used.
		sign_api dean_api = new sign_api(args.length > 0 ? args[0] : "D:\\testuser\\psbc_sign.ini");
		// 新建uam Handle 传递参数
		Dean_UAM_Handle dean_handle = new Dean_UAM_Handle();
		// The connect result is only printed, so the menu still runs after CONNECT_ERROR and later
		// calls use the same unconnected handle.
		rv = dean_api.PSBC_Connect(dean_handle);
		if (rv == Dean_UAM_Const.CONNECT_ERROR) {
			System.out.println("Connect_Err:");
		} else {
			System.out.println("Connect_OK!");
		}

		NetSignResult value = null;

		// Stays null if the certificate file is missing, and that null is then passed on to
		// raw_verify, evp_encode, genToken and the other calls that take certificate bytes.
		byte[] certByte = null;
		try {
			// The second argument, when given, chooses the certificate file; only
			// FileNotFoundException is caught here, while any other IOException leaves main
			// through its throws clause.
			FileInputStream inStream = new FileInputStream(args.length > 1 ? args[1] : "E:\\demo_project\\cert_sub\\signserver.cer");
			// The buffer is sized from available() and then filled by a single read call.
			int zipLength = inStream.available();
			certByte = new byte[zipLength];
			inStream.read(certByte);
			inStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		// sign and time are kept across passes, but every case sets them before it reads them.
		byte[] sign = null;
		String time = "";
		// 32 ASCII digits encoded as GBK give 32 bytes, so the next line prints "a:32". The same
		// bytes are signed and verified in every option.
		byte[] plainText = "12345678123456781234567812345678".getBytes("GBK");
		System.out.println("a:"+plainText.length);
		// The signer's distinguished name, sent as GBK bytes to pick the signing identity and, in
		// evp_decode, the decrypting identity.
		String sub = "CN=Sign_Server,OU=dean,O=dean,L=NanChang,ST=JiangXi,C=CN";
		byte[] subject = sub.getBytes("GBK");
		NetSignResult signResult = null;
		// One Scanner over System.in for every pass, so choices typed or piped ahead are kept.
		Scanner scan = new Scanner(System.in);
		// The condition holds for every i below Integer.MAX_VALUE, since only there does i + 1
		// wrap to a negative value. In practice the loop ends through one of the return statements
		// below.
		for(int i = 0; i < i + 1; i ++){

			System.out.println(">>>>>>>>>>>>>sgin test start<<<<<<<<<<<<<<<<<");
			System.out.println("---------------------------------------------");
			System.out.println("1.detached_sign  \t\t\t\t\t\t\t2.detached_verify");
			System.out.println("3.detached_verifyNoCheckCert  \t\t\t\t4.attached_sign  ");
			System.out.println("5.attached_verify  \t\t\t\t\t\t\t");

			System.out.println("6.raw_signature  \t\t\t\t\t\t\t7.raw_verify");
			System.out.println("8.raw_verifyNoCheckCert  \t\t\t\t\t9.raw_signatureAddTime");
			System.out.println("10.raw_verifyAddTime  \t\t\t\t\t\t11.raw_verifyAddTimeNocheckCert ");

			System.out.println("12.evp_encode  \t\t\t\t\t\t\t\t13.evp_decode");
			System.out.println("14.raw_signaturePreHash\t\t\t\t\t\t15.raw_verifyPreHash");
			System.out.println("16.genToken\t\t\t\t\t\t\t\t\t17.getToken");
			System.out.println("0.exit");

			// nextInt throws InputMismatchException on text that is not an integer, and that
			// exception ends main.
			int choice = scan.nextInt();
			if(choice==0){
				return;
			}

			// Any negative choice or a choice above 20 ends the program. Choices 18 to 20 match no
			// case, so the menu is just shown again.
			if(choice < 0 || choice > 20){
				return;
			}
			switch (choice) {
				case 0: {
					System.out.println("test end");
					System.exit(0);
				}
				// 离线签名
				case 1: {
					System.out.println(">>>>>>>>>>>>>>>Detach sign<<<<<<<<<<<<<<<<");
					System.out.println("1.detached_sign  ");
					/**
					 * 签名参数：原文、签名者证书主体、摘要算法
					 */

					value = dean_api.detached_sign(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					// errCode is read as a static field of NetSignResult rather than from the
					// returned value, so it holds whatever status the most recent API call left
					// there.
					if(NetSignResult.errCode == 0){
						System.out.println("detached_sign OK:"+NetSignResult.OK);
					}else {
						System.out.println("detached_sign error:"+NetSignResult.errCode);
					}

					// The signature is read from the returned result under the key "signData" and
					// printed through Sen.toHex.
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));
					break;
				}
				//离线验签
				case 2: {
					System.out.println(">>>>>>>>>>>>>>>detached verify<<<<<<<<<<<<<<<<");
					System.out.println(" 2.detached_verify");
					// The detached check needs a signature of the same plaintext, so one is made
					// here first rather than reusing sign from an earlier pass.
					value = dean_api.detached_sign(dean_handle, plainText, subject, sign_api.DIGEST_SHA256);
					if (NetSignResult.errCode == 0) {
						System.out.println("detached_sign OK:" + NetSignResult.OK);
					} else {
						System.out.println("detached_sign error:" + NetSignResult.errCode);
					}

					System.out.println("detached_sign error:" + NetSignResult.errCode);
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:" + Sen.toHex(sign));

					// The plaintext goes in separately because a detached signature does not carry
					// it.
					value = dean_api.detached_verify(dean_handle, plainText, sign, 1);
					if (NetSignResult.errCode == 0) {
						System.out.println("detached_verify OK:" + NetSignResult.OK);
					} else {
						System.out.println("detached_verify error:" + NetSignResult.errCode);
					}
					// On a passed check the result also carries the signer certificate's subject,
					// serial number, issuer, and validity start and end.
					System.out.println(value.getStringResult(NetSignResult.SIGN_SUBJECT));
					System.out.println(value.getStringResult(NetSignResult.SIGN_SER_NUMBER));
					System.out.println(value.getStringResult(NetSignResult.SIGN_ISSUER_SUBJECT));
					System.out.println(value.getStringResult(NetSignResult.SIGN_START_TIME));
					System.out.println(value.getStringResult(NetSignResult.SIGN_END_TIME));


					break;
				}
				// 本服务不检查签名者证书(主体)
				case 3: {
					System.out.println(">>>>>>>>>>>>>>>detached_verifyNoCheckCert<<<<<<<<<<<<<<<<");
					System.out.println("3.detached_verifyNoCheckCert  ");
					value = dean_api.detached_sign(dean_handle, plainText, subject, sign_api.DIGEST_SHA256);
					if (NetSignResult.errCode == 0) {
						System.out.println("detached_sign OK:" + NetSignResult.OK);
					} else {
						System.out.println("detached_sign error:" + NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:" + Sen.toHex(sign));
					// Takes the same arguments as detached_verify. The menu lists it as the
					// variant that skips the signer certificate check.
					value = dean_api.detached_verifyNoCheckCert(dean_handle, plainText, sign, 1);
					if (NetSignResult.errCode == 0) {
						System.out.println("detached_verifyNoCheckCert OK:" + NetSignResult.OK);
					} else {
						System.out.println("detached_verifyNoCheckCert error:" + NetSignResult.errCode);
					}
					break;
				}
				//带原文签名
				case 4: {
					System.out.println(">>>>>>>>>>>>>>>ATTACHED_SIGN<<<<<<<<<<<<<<<<");
					System.out.println("4.attached_sign  ");
					// An attached signature embeds the plaintext, so case 5 verifies it from the
					// signature bytes alone.
					value = dean_api.attached_sign(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("attached_sign OK:"+NetSignResult.OK);
					}else {
						System.out.println("attached_sign error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));
					// The same "signData" entry is also printed through getStringResult, next to
					// its hex form.
					System.out.println(value.getStringResult("signData"));
					break;
				}
				//带原文验签
				case 5: {
					System.out.println(">>>>>>>>>>>>>>>attached_verify<<<<<<<<<<<<<<<<");
					System.out.println(" 5.attached_verify");
					value = dean_api.attached_sign(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("attached_sign OK:"+NetSignResult.OK);
					}else {
						System.out.println("attached_sign error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));
					System.out.println(value.getStringResult("signData"));


					// Only the signature is passed, and the plaintext is read from inside it.
					value = dean_api.attached_verify(dean_handle, sign, 1);
					if(NetSignResult.errCode == 0){
						System.out.println("attached_verify OK:"+NetSignResult.OK);
					}else {
						System.out.println("attached_verify error:"+NetSignResult.errCode);
					}
					System.out.println(value.getStringResult(NetSignResult.SIGN_SUBJECT));
					System.out.println(value.getStringResult(NetSignResult.SIGN_SER_NUMBER));
					System.out.println(value.getStringResult(NetSignResult.SIGN_ISSUER_SUBJECT));
					System.out.println(value.getStringResult(NetSignResult.SIGN_START_TIME));
					System.out.println(value.getStringResult(NetSignResult.SIGN_END_TIME));

					break;
				}
				case 6: {
					System.out.println(">>>>>>>>>>>>>>>raw_signature<<<<<<<<<<<<<<<<");

					System.out.println("6.raw_signature ");
					// A raw signature over the plaintext with SHA-256; the result also holds a
					// "timeData" string, printed below.
					value = dean_api.raw_signature(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signature OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signature error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));


					time = value.getStringResult("timeData");
					System.out.println("time:"+time);
					break;
				}
				case 7: {

					System.out.println(">>>>>>>>>>>>>>>raw_verify<<<<<<<<<<<<<<<<");
					System.out.println(" 7.raw_verify");

					value = dean_api.raw_signature(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signature OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signature error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");


					// Verifies against the loaded certificate bytes instead of a subject, with the
					// same SHA-256 digest used to sign. The outcome lands in signResult, and only
					// errCode is checked.
					signResult = dean_api.raw_verify(dean_handle, plainText, sign, certByte,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_verify OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_verify error:"+NetSignResult.errCode);
					}
					break;
				}
				case 8: {
					System.out.println(">>>>>>>>>>>>>>>raw_verifyNoCheckCert<<<<<<<<<<<<<<<<");
					System.out.println("8.raw_verifyNoCheckCert  ");
					value = dean_api.raw_signature(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signature OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signature error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");

					// Same inputs as raw_verify, including the certificate bytes.
					signResult = dean_api.raw_verifyNoCheckCert(dean_handle, plainText, sign, certByte,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_verifyNoCheckCert OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_verifyNoCheckCert error:"+NetSignResult.errCode);
					}
					break;
				}
				case 9: {
					System.out.println("---------------------------------------------------->");
					System.out.println(">>>>>>>>>>>>>>>RAW_SIGN_AddTime<<<<<<<<<<<<<<<<");
					System.out.println("9.raw_signatureAddTime  ");
					// This result, like the raw one, carries both "signData" and "timeData"; cases
					// 10 and 11 read both.
					signResult = dean_api.raw_signatureAddTime(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signatureAddTime OK:"+NetSignResult.OK);

					}else {
						System.out.println("raw_signatureAddTime error:"+NetSignResult.errCode);

					}
					sign = signResult.getByteArrayResult("signData");

					System.out.println("signData:"+ Sen.toHex(sign));

					break;
				}
				case 10: {
					System.out.println("---------------------------------------------------->");
					System.out.println(">>>>>>>>>>>>>>>raw_verifyAddTime<<<<<<<<<<<<<<<<");
					System.out.println("  10.raw_verifyAddTime");
					signResult = dean_api.raw_signatureAddTime(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signatureAddTime OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signatureAddTime error:"+NetSignResult.errCode);
					}

					sign = signResult.getByteArrayResult("signData");
					// The time string must come from the same signing result as sign, because both
					// go together into the verify call below.
					time = signResult.getStringResult("timeData");

					// Inputs are plaintext, signature, certificate bytes, the signing time and the
					// digest, in that order.
					signResult = dean_api.raw_verifyAddTime(dean_handle, plainText, sign, certByte, time,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_verifyAddTime OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_verifyAddTime error:"+NetSignResult.errCode);
					}

					break;
				}
				case 11: {
					System.out.println("---------------------------------------------------->");
					System.out.println(">>>>>>>>>>>>>>>raw_verifyAddTimeNocheckCert<<<<<<<<<<<<<<<<");
					System.out.println("11.raw_verifyAddTimeNocheckCert  ");
					signResult = dean_api.raw_signatureAddTime(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signatureAddTime OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signatureAddTime error:"+NetSignResult.errCode);
					}

					sign = signResult.getByteArrayResult("signData");
					// Printed on System.err, so in a console this line can appear out of order
					// with the System.out lines around it.
					System.err.println("signData:"+Sen.toHex(sign));
					time = signResult.getStringResult("timeData");


					signResult = dean_api.raw_verifyAddTimeNocheckCert(dean_handle, plainText, sign, certByte, time,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_verifyAddTimeNocheckCert OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_verifyAddTimeNocheckCert error:"+NetSignResult.errCode);
					}
					break;
				}
				case 12: {
					System.out.println(">>>>>>>>>>>>>evp_encode<<<<<<<<<<<<<<<<<");
					System.out.println("12.evp_encode   ");
					//加密
					value = dean_api.evp_encode(dean_handle, plainText, certByte);
					if(NetSignResult.errCode == 0){
						System.out.println("evp_encode OK:"+NetSignResult.OK);
					}else {
						System.out.println("evp_encode error:"+NetSignResult.errCode);
					}
					byte[] evpData = null;

					evpData = value.getByteArrayResult(NetSignResult.EVP_TEXT);
					System.out.print("evpData:");
					System.out.println(new String(Sen.toHex(evpData)));
					break;
				}
				case 13: {
					System.out.println(">>>>>>>>>>>>>evp_decode<<<<<<<<<<<<<<<<<");
					System.out.println("   13.evp_decode");
					value = dean_api.evp_encode(dean_handle, plainText, certByte);
					if (NetSignResult.errCode == 0) {
						System.out.println("evp_encode OK:" + NetSignResult.OK);
					} else {
						System.out.println("evp_encode error:" + NetSignResult.errCode);
					}

					byte[] evpData = null;
					evpData = value.getByteArrayResult(NetSignResult.EVP_TEXT);
					// Concatenating a byte array prints its type and identity hash, not its
					// contents.
					System.out.println("evpData:" + evpData);

					// Decoding takes the signer subject and the encoded bytes from the evp_encode
					// just above, so encode and decode run in the same pass.
					signResult = dean_api.evp_decode(dean_handle, subject, evpData);

					if (NetSignResult.errCode == 0) {
						System.out.println("evp_decode OK:" + NetSignResult.OK);
					} else {
						System.out.println("evp_decode error:" + NetSignResult.errCode);
					}
					// The MIME decoder ignores line separators and other characters outside the
					// Base64 alphabet. This lets it read the "timeData" and "plainData" strings,
					// whose bytes are then shown as UTF-8 text.
					Base64.Decoder decoder1 = Base64.getMimeDecoder();
					try {
						System.out.println(new String(	decoder1.decode(signResult.getStringResult("timeData")),"UTF-8"));
						System.out.println(new String(	decoder1.decode(signResult.getStringResult("plainData")),"UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					break;
				}
				case 14: {
					System.out.println(">>>>>>>>>>>>>>>raw_signaturePreHash<<<<<<<<<<<<<<<<");
					System.out.println("14.raw_signaturePreHash  ");
					// Unlike raw_signature, no digest constant is passed, and here only the status
					// is reported.
					value = dean_api.raw_signaturePreHash(dean_handle, plainText, subject);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signaturePreHash OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signaturePreHash error:"+NetSignResult.errCode);
					}
					break;
				}
				case 15: {
					System.out.println(">>>>>>>>>>>>>>>raw_verifyPreHash<<<<<<<<<<<<<<<<");
					System.out.println(" 15.raw_verifyPreHash");
					value = dean_api.raw_signaturePreHash(dean_handle, plainText, subject);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signaturePreHash OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signaturePreHash error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");

					// Verifies the pre-hash signature against the plaintext and certificate bytes,
					// then prints the signer subject taken from the check result.
					signResult = dean_api.raw_verifyPreHash(dean_handle, plainText, sign, certByte);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_verifyPreHash OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_verifyPreHash error:"+NetSignResult.errCode);
					}
					System.out.println(signResult.getStringResult(NetSignResult.SIGN_SUBJECT));
					break;
				}
				//生成票据
				case 16: {
					System.out.println(">>>>>>>>>>>>>>>genToken<<<<<<<<<<<<<<<<");
					byte[] result = null;
					// A fresh raw SHA-256 signature is the signature input to genToken.
					value = dean_api.raw_signature(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signature OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signature error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));
					try {
						// The two fixed values are encoded with getBytes() in the platform default
						// charset, and the returned bytes are printed the same way. Exceptions are
						// caught so that a failed token call returns to the menu.
						result = dean_api.genToken(dean_handle, "12".getBytes(),"3".getBytes(),sign,certByte);
						System.out.println("toKenId:"+new String(result));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				//获取票据
				case 17: {
					System.out.println(">>>>>>>>>>>>>>>getToken<<<<<<<<<<<<<<<<");
					value = dean_api.raw_signature(dean_handle, plainText, subject,sign_api.DIGEST_SHA256);
					if(NetSignResult.errCode == 0){
						System.out.println("raw_signature OK:"+NetSignResult.OK);
					}else {
						System.out.println("raw_signature error:"+NetSignResult.errCode);
					}
					sign = value.getByteArrayResult("signData");
					System.out.println("signData:"+Sen.toHex(sign));
					try {
						 // The token id from genToken is passed directly to getToken, so the
						 // lookup always targets a token made in the same pass.
						 byte[] result = dean_api.genToken(dean_handle, "12".getBytes(),"3".getBytes(),sign,certByte);
						result = dean_api.getToken(dean_handle, result);
						System.out.println("token:"+new String(result));
					} catch (Exception e) {
						// The exception message is printed before the stack trace, and the loop
						// then goes on to the next menu choice.
						System.out.println("error Message:"+e.getMessage());
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}
}
