/*
 * Declares the operations of a timestamp service, each of which may throw NetSignException. It
 * builds a request from data, a nonce, an algorithm code, a policy and a flag, and builds a
 * response from a request. It also checks a response against a certificate and reads the items a
 * response contains. One Dean_UAM_Handle is created with the interface and shared by every
 * implementation. The integer constants name the information items and the algorithm codes passed
 * as arguments.
 */
package sign.com.cn;

import com.bratavik.netsignagent.NetSignException;

import java.util.ArrayList;

public interface Dean_UAM_TimeStamp {

	/**
	 * Interface fields are implicitly public static final, so this one handle is created when
	 * Dean_UAM_TimeStamp is initialized and shared by every implementation.
	 */
	Dean_UAM_Handle dean_handle = new Dean_UAM_Handle();
	
	//时间戳信息项：签发时间
	public static final int STF_TIME_OF_STAMP	= 1;
	
	//时间戳信息项：时间戳签发者CN
	public static final int STF_CN_OF_TSSIGNER = 2 ;
	
	//时间戳信息项：原文数据
	public static final int STF_ORINGINAL_DATA = 3;
	
	//时间戳信息项：时间戳服务器证书
	public static final int STF_CERT_OF_TSSERVER = 4 ;
	
	//时间戳信息项：时间戳服务器证书链
	public static final int STF_CERTCHAIN_OF_TSSERVER = 5;
	
	//时间戳信息项：时间源
	public static final int STF_SOURCE_OF_TIME = 6;
	
	//时间戳信息项：时间精度
	public static final int STF_TIME_PRECISION = 7;
	
	//时间戳信息项：响应方式
	public static final int STF_RESPONSE_TYPE = 8 ;
	
	//时间戳信息项：签发者国家
	public static final int STF_SUBJECT_COUNTRY_OF_TSSIGNER = 9;
	
	//时间戳信息项：签发者组织
	public static final int STF_SUBJECT_ORGNIZATION_OF_TSSIGNER = 10;
	
	//时间戳信息项：签发者城市
	public static final int STF_SUBJECT_CITY_OF_TSSIGNER = 11;
	
	//时间戳信息项：签发者邮箱
	public static final int STF_SUBJECT_EMAIL_OF_TSSIGNER = 12;
	
	/**
	 * Algorithm codes; each combined code ends in the bits of one hash code above, e.g. 0x10004
	 * shares 0x4 with SGD_SHA256.
	 */
	public static final int SGD_SM3				= 0x1;
	public static final int SGD_SHA1            = 0x2;
	public static final int SGD_SHA256          = 0x4;
	public static final int SGD_SHA1_RSA		= 0x10002;
	public static final int SGD_SHA256_RSA		= 0x10004;
	public static final int SGD_SM3_SM2			= 0x20201;
	
	public byte[] STF_CreateTSRequest(Dean_UAM_Handle hApplication, byte[] pData, byte[] pucNonce, int ulAlg, byte[] pucReqPolicy, int flag) throws NetSignException ;

	public byte[] STF_CreateTSResponse(byte[] TSRequest, byte[] pbMouldData, int ulErrorCode) throws NetSignException ;
	
	public boolean STF_VerifyTSValidity(byte[] pCert, int start, int end, byte[] pTSResponse) throws NetSignException ;

	public ArrayList<byte[]> STF_GetTSInfo(byte[] pTSResponse) throws NetSignException ;
	
	/**
	 * item is meant to be one of the information item codes 1 to 12 declared above.
	 */
	public byte[] STF_GetTSDetail(byte[] pTSResponse, int item) throws NetSignException ;
	
}
