/*
 * Connects to the signing server using an ini path, reads a certificate file into memory and runs
 * an envelope round trip: evp_encode with the GBK plaintext and certificate, then evp_decode with
 * the signer subject and the encoded text. It then prints both error codes, several MIME Base64
 * result fields decoded as UTF-8, and the plain data, before disconnecting with the same handle.
 */
package test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import sign.com.cn.Dean_UAM_Handle;
import sign.com.cn.NetSignResult;
import sign.com.cn.sign_api;

import java.util.Base64;

public class Sign_UnitTest {
	public static void main(String[] args) throws IOException{
		int rv = 0 ;
		
		/* ES Server Connection */
		sign_api dean_api = new sign_api(args.length > 0 ? args[0] : "D:\\user\\psbc_sign.ini");
		Dean_UAM_Handle dean_handle = new Dean_UAM_Handle() ;

		
		
		//1.Connect to ES Server
		rv = dean_api.PSBC_Connect(dean_handle);
		
		//2.plain data and signer subject
		byte[] plainText = "123456".getBytes("GBK");
		byte[] subject = "CN=Sign_Server,OU=dean,O=dean,L=NanChang,ST=JiangXi,C=CN".getBytes("GBK");
		
		//3.digital signature and encrypt
		NetSignResult value = null;
		byte[] certByte = null;
		
		
		try { 
			FileInputStream inStream = new FileInputStream(args.length > 1 ? args[1] : "E:\\a江西政务云\\cert_sub\\signserver.cer");
			// The buffer is sized from available() and filled by a single read; if the file is
			// missing, certByte stays null and is still passed to evp_encode.
			int zipLength = inStream.available();
			   certByte = new byte[zipLength];
			   inStream.read(certByte);
			   inStream.close();
			} catch (FileNotFoundException e) {   
			        e.printStackTrace();
			} 
			 
			
		value = dean_api.evp_encode(dean_handle, plainText, certByte);
		
		System.out.println("evp_encode.getErrCode() = " + value.getErrCode());
		// Decoding must follow encoding because its input is the EVP_TEXT byte result of the
		// encode step.
		value = dean_api.evp_decode(dean_handle, subject, value.getByteArrayResult(NetSignResult.EVP_TEXT));
		System.out.println("evp_decode.getErrCode() = " + value.getErrCode());
		
		
		// The MIME decoder also accepts line-broken Base64 in the returned fields.
		Base64.Decoder decoder1 = Base64.getMimeDecoder();
		System.out.println(new String(decoder1.decode(value.getStringResult(
				"timeData")),"UTF-8"));
		System.out.println(new String(decoder1.decode(value.getStringResult(
				"certSn")),"UTF-8"));
		System.out.println(new String(decoder1.decode(value.getStringResult(
				"signSubject")),"UTF-8"));
		System.out.println(new String(decoder1.decode(value.getStringResult(
				"certIsuAndSbj")),"UTF-8"));
		System.out.println(Sen.toHex(value.getByteArrayResult("plainData")));
				
	
		//4.disConnect to ES Server
		rv = dean_api.PSBC_Disconnect(dean_handle) ;
	}
}
