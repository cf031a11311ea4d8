/*
 * Builds the binary request frames sent to a signing service and cuts the payload out of its
 * replies: Pkg_Data picks a frame builder by type code, and UnPkg_Data picks a reply parser by
 * type code. Eight of the eleven frames start with a 4-byte command word, then a 4-byte big-endian
 * count of the bytes after the first 8, then a 4-byte flag or level word. Variable fields follow,
 * each preceded by its 4-byte big-endian length from inttoByteArray. Most reply parsers drop a
 * 12-byte header and return the rest, and no method here writes shared state.
 */
package com.bratavik.netsignagent;

public class DtsvsPackage {
	/**
	 * Request codes are 3, 5, 6, 8 and up; each reply code is one above its request, and logout
	 * has none. The two switches below compare number literals, not these fields, so routing only
	 * matches while these values stay as they are.
	 */
	public static int PKGDATA_LOGIN = 3;
	public static int UNPKGDATA_LOGIN =4;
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
	
	/******************************************************************/
	//拼报文，调用相关函数实现
	/******************************************************************/
	public static byte[] Pkg_Data(int TypeFlag,		//上样报文类型
								int nRandomDataLen, //随机数长度	
								byte[] pKey33,		//key 
								int nKeyLen,		//key
								byte[] pInData,		//加签验签加密数据
								int nInDataLen,		//加签验签加密数据长度
								int nKeyNumber,
								int nModulus,
								byte[] pPublicKey,
								byte[] pPrivateKey,
								String Password,
								byte[] pKey,
								int nIVLen,
								byte[] IV,
								int UserPwdLen,
								byte[] UserPwd
								){
		// Stays null, and null is returned, for any TypeFlag without a case, reply codes included.
		byte[] sendbuf = null;
		switch(TypeFlag){
		case 3:		//login
			sendbuf = Pkg_Data_Login(Password);
			break;
		case 5:		//Pkg_Data_Logout
			sendbuf = Pkg_Data_Logout();
			break;
		case 6:		//Pkg_Data_SignData
			// pKey33 and nKeyLen fill the name field, then the password field, then the data
			// field.
			sendbuf = Pkg_Data_SignData(pKey33,nKeyLen,pInData,nInDataLen,UserPwdLen,UserPwd);
			break;
		case 8:		//Pkg_Data_VerifySignData
			// The verify level word is taken from nRandomDataLen, and pKey33 is sent as the
			// certificate field.
			sendbuf = Pkg_Data_VerifySignData(nRandomDataLen,pKey33,nKeyLen,pInData,nInDataLen);
			break;
		case 10:	//Pkg_Data_EnvelopeEncod
			// As for verification, nRandomDataLen becomes the level word and pKey33 the
			// certificate field.
			sendbuf = Pkg_Data_EnvelopeEncod(nRandomDataLen,pKey33,nKeyLen,pInData,nInDataLen);
			break;
		case 12:	//Pkg_Data_EnvelopeDecod
			// Arguments shift here: pInData and nInDataLen fill the builder's first (name) field
			// and its length, nIVLen becomes the data length, and IV the data bytes.
			sendbuf = Pkg_Data_EnvelopeDecod(pInData,nInDataLen,nIVLen,IV,UserPwdLen,UserPwd);
			break;
		case 14:	//Pkg_Data_CertDecodeVerify
			sendbuf = Pkg_Data_CertDecodeVerify(pKey33,nKeyLen);
			break;
		case 16:	//Pkg_Data_Get_PublicKey
			sendbuf = Pkg_Data_Get_PublicKey(pKey33,nKeyLen,UserPwdLen,UserPwd);
			break;
		case 18:	//Pkg_Data_GenerateTrueRandData
			sendbuf = Pkg_Data_GenerateTrueRandData(nRandomDataLen);
			break;
		case 20:
			sendbuf = Pkg_Data_P7SignData(pKey33,nKeyLen,pInData,nInDataLen,UserPwdLen,UserPwd);
			break;
		case 22:
			// nRandomDataLen is sent as the level word; no certificate field is built.
			sendbuf = Pkg_Data_P7VerifySignData(nRandomDataLen,pInData,nInDataLen);
			break;
		default:
			break;
		}
		return sendbuf;
	}
	/******************************************************************/
	//解析报文，调用相关函数实现
	/******************************************************************/
	public static byte[] UnPkg_Data(int TypeFlag,
								    byte[] InPutData ){
		// Null is returned for any flag without a case, including request codes.
		byte[] sendbuf = null;
		switch(TypeFlag){	
		case 4:	//UnPkg_Data_Login
			sendbuf = UnPkg_Data_Login(InPutData);
			break;
		case 7:	//UnPkg_Data_SignData 
			sendbuf = UnPkg_Data_SignData(InPutData);
			break;
		case 9:	//UnPkg_Data_VerifySignData
			sendbuf = UnPkg_Data_VerifySignData(InPutData);
			break;
		case 11: //UnPkg_Data_EnvelopeEncod
			sendbuf = UnPkg_Data_EnvelopeEncod(InPutData);
			break;
		case 13: //UnPkg_Data_EnvelopeDecod
			sendbuf = UnPkg_Data_EnvelopeDecod(InPutData);
			break;
		case 15: //UnPkg_Data_CertDecodeVerify
			sendbuf = UnPkg_Data_CertDecodeVerify(InPutData);
			break;
		case 17: //UnPkg_Data_Get_PublicKey
			sendbuf = UnPkg_Data_Get_PublicKey(InPutData);
			break;
		case 19: //UnPkg_Data_GenerateTrueRandData
			sendbuf = UnPkg_Data_GenerateTrueRandData(InPutData);
		    break;
		case 21: //UnPkg_Data_P7SignData
			sendbuf = UnPkg_Data_P7SignData(InPutData);
		    break;
		case 23: //UnPkg_Data_P7VerifySignData
			sendbuf = UnPkg_Data_P7VerifySignData(InPutData);
		    break;
		default:
			break;
		}
		return sendbuf;
		
	}
	/******************************************************************/
	//获取随机数函数
	/******************************************************************/
	public static byte[] Pkg_Data_GenerateTrueRandData(int nRandomDataLen){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[ 12 ];
		
		// Command word 00 00 61 00 and a length of 4, because only the requested count follows the
		// header. For example, nRandomDataLen 16 gives 00 00 61 00 | 00 00 00 04 | 00 00 00 10.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=0x61;
		
		byte[] DataLen = inttoByteArray( 4 );
		
		byte pRandomDataLen[] = inttoByteArray( nRandomDataLen );
		
		// Each copy right-aligns a value into its slot by using slot end minus source length; with
		// 4-byte sources that puts the words at offsets 0, 4 and 8.
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(pRandomDataLen, 0, OutPutData1, 12-pRandomDataLen.length, pRandomDataLen.length);
		
		return OutPutData1;
	}
	
	/**
	 * Returns the bytes from offset 12 on, so a 44-byte reply yields 32 bytes. Input of 12 bytes
	 * or fewer returns null because the loop never runs. Null input makes InPutData.length throw,
	 * and that exception is printed to stderr.
	 */
	static byte[] UnPkg_Data_GenerateTrueRandData(byte[] InPutData ){
		
		byte[] pRandomData = null;
		
		try {
			if( InPutData.length > 12 ){
				pRandomData = new byte[ InPutData.length-12 ];
			}
			int i = 12;
			for( i = 12 ; i < InPutData.length ; i++ ){			
				pRandomData[ i - 12 ] = InPutData[ i ];//截取的是以12开始的随机数据字节数组 
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		
		return pRandomData;
	}
	/******************************************************************/
	//登录客户端函数
	/******************************************************************/
	static byte[] Pkg_Data_Login(String Password){
		
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[ 49 + 4 ];
		
		// Command word 00 01 00 00; the login frame has no level word and a fixed size of 53
		// bytes.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[1]=0x01;
		
		// 0x2D is 45, that is 53 minus the 8 header bytes.
		byte  DataLen[] = { (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x2D};
		
		// The 13-byte greeting ends at offset 21, so it fills offsets 8 to 20.
		byte  Data[]= "Hello,server!".getBytes();
				
		// String.getBytes() uses the platform default charset, and a null Password throws here.
		byte pPassword[] = Password.getBytes();
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(Data, 0, OutPutData1, 21-Data.length, Data.length);
		// The password is right-aligned to end at offset 53, with zero bytes between 21 and its
		// start; a 6-byte password fills 47 to 52. Above 32 bytes it starts before 21 and replaces
		// greeting bytes; above 53 bytes the offset is negative and arraycopy throws.
		System.arraycopy(pPassword, 0, OutPutData1, 53-pPassword.length, pPassword.length);
		return OutPutData1;
	}
	/**
	 * Unlike the other parsers, only a 4-byte prefix is dropped. Input of 4 bytes or fewer returns
	 * null, and null input is printed and returns null.
	 */
	public static byte[] UnPkg_Data_Login(byte[] InPutData ){
		
		byte[] pData = null;

		try {
			if( InPutData.length > 4 ){
				pData = new byte[ InPutData.length-4 ];
			}
			int i = 4;
			for( i = 4 ; i < InPutData.length ; i++ ){			
				pData[ i - 4 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pData;
	}
	/******************************************************************/
	//登出函数
	/******************************************************************/
	public static byte[] Pkg_Data_Logout(){
		/* 定义一个命令包*/
		byte  Logout[] = new byte[4];
		// Logout is just the command word 00 02 00 00, with no length word.
		Logout[1] = 0x02;
		return Logout;
	}
	/******************************************************************/
	//提取客户端公钥
	/******************************************************************/
	static byte[] Pkg_Data_Get_PublicKey(byte[] appName,int appNameLen,int nPwdLen,byte[] Pwd){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[appNameLen + nPwdLen + 20 ];
		
		// Command 00 00 C0 06. Layout: name length at 12, name at 16, password length at 16+n,
		// password at 20+n. A 5-byte name and a 3-byte password give a 28-byte frame with DataLen
		// 20 and the password at 25 to 27.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x06;
		
		// The frame is sized from appNameLen and nPwdLen, but the copies use the array lengths.
		// Each passed length must equal its array's length, or arraycopy runs past the end or
		// leaves zero bytes.
		byte[] DataLen = inttoByteArray(12+appName.length+Pwd.length);

		byte[] bKeyChangeFlag = inttoByteArray(0);
		
		byte[] keyLen = inttoByteArray(appNameLen);
		
		byte[] userpwdLen = inttoByteArray(nPwdLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(keyLen, 0, OutPutData1, 16-keyLen.length, keyLen.length);
		System.arraycopy(appName, 0, OutPutData1, 16, appName.length);
		
		System.arraycopy(userpwdLen, 0, OutPutData1, 20+appName.length-userpwdLen.length, userpwdLen.length);
		System.arraycopy(Pwd, 0, OutPutData1, 20+appName.length, Pwd.length);
		
		return OutPutData1;
	}
	
	/**
	 * Returns the public key bytes after the 12-byte reply header. A reply of 12 bytes or fewer,
	 * or a null reply, gives null.
	 */
	static byte[] UnPkg_Data_Get_PublicKey(byte[] InPutData ){
		byte[] pPublicKey = null;		
		try {
			if( InPutData.length > 12 ){
				pPublicKey = new byte[ InPutData.length-12 ];
				
			}

			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pPublicKey[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pPublicKey;
	}
	/******************************************************************/
	//服务器加签函数
	/******************************************************************/
	static byte[] Pkg_Data_SignData(byte[] appName,int appNameLen,byte[] pInData,int nInDataLen,int nPwdLen,byte[] Pwd){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[pInData.length
		                               +appName.length
		                               +Pwd.length
		                               + 24 ];
		
		// Command 00 00 C0 01 with a zero level word, then name, password and data fields, each
		// with its length. Name 4, password 2 and data 10 give a 40-byte frame, DataLen 32, the
		// data length at 26 to 29 and the data at 30 to 39.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x01;
		
		// DataLen and the length words use the passed lengths, while the buffer and offsets use
		// array lengths. They must agree for the header to describe the frame.
		byte[] DataLen = inttoByteArray( 16
						                +pInData.length
						                +appNameLen
						                +nPwdLen );

		byte[] bKeyChangeFlag = inttoByteArray(0);
		
		byte[] KeyLen = inttoByteArray(appNameLen);
		
		byte[] UserPwdLen = inttoByteArray(nPwdLen);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(KeyLen, 0, OutPutData1, 16-KeyLen.length, KeyLen.length);
		System.arraycopy(appName, 0, OutPutData1, 16, appName.length);
		
		System.arraycopy(UserPwdLen, 0, OutPutData1, 20+appName.length-UserPwdLen.length, UserPwdLen.length);
		System.arraycopy(Pwd, 0, OutPutData1, 20+appName.length, Pwd.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 24+appName.length+Pwd.length-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 24+appName.length+Pwd.length, pInData.length);
		
		return OutPutData1;
	}
	
	/**
	 * Signature bytes start at offset 12; the null cases match the other 12-byte parsers.
	 */
	static byte[] UnPkg_Data_SignData(byte[] InPutData ){
		byte[] pSignData = null;		
		try {
			if( InPutData.length > 12 ){
				pSignData = new byte[ InPutData.length-12 ];
			}
			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pSignData[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pSignData;
	}

	/**
	 * Same layout as Pkg_Data_SignData; only the last command byte differs (0x08).
	 */
	static byte[] Pkg_Data_P7SignData(byte[] appName,int appNameLen,byte[] pInData,int nInDataLen,int nPwdLen,byte[] Pwd){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[pInData.length
		                               +appName.length
		                               +Pwd.length
		                               + 24 ];
		
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x08;
		
		byte[] DataLen = inttoByteArray( 16
						                +pInData.length
						                +appNameLen
						                +nPwdLen );

		byte[] bKeyChangeFlag = inttoByteArray(0);
		
		byte[] KeyLen = inttoByteArray(appNameLen);
		
		byte[] UserPwdLen = inttoByteArray(nPwdLen);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(KeyLen, 0, OutPutData1, 16-KeyLen.length, KeyLen.length);
		System.arraycopy(appName, 0, OutPutData1, 16, appName.length);
		
		System.arraycopy(UserPwdLen, 0, OutPutData1, 20+appName.length-UserPwdLen.length, UserPwdLen.length);
		System.arraycopy(Pwd, 0, OutPutData1, 20+appName.length, Pwd.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 24+appName.length+Pwd.length-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 24+appName.length+Pwd.length, pInData.length);
		
		return OutPutData1;
	}
	
	/**
	 * Same extraction as UnPkg_Data_SignData: everything after 12 bytes, or null.
	 */
	static byte[] UnPkg_Data_P7SignData(byte[] InPutData ){
		byte[] pSignData = null;		
		try {
			if( InPutData.length > 12 ){
				pSignData = new byte[ InPutData.length-12 ];
			}
			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pSignData[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pSignData;
	}
	/******************************************************************/
	//服务器验签函数
	/******************************************************************/
	static byte[] Pkg_Data_VerifySignData(int VerifyLevel,byte[] UserCert,int nUserCertLen,byte[] pInData,int nInDataLen){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[pInData.length
		                               +UserCert.length
	   			                       + 20 ];
		
		// Command 00 00 C0 02. The level word carries VerifyLevel, followed by a certificate field
		// and a data field. A 100-byte certificate and 20 bytes of data give a 140-byte frame,
		// DataLen 132, the data length at 116 and the data at 120.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x02;
		
		byte[] DataLen = inttoByteArray(12+pInData.length+nUserCertLen);

		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);
		
		byte[] CertLen = inttoByteArray(nUserCertLen);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(CertLen, 0, OutPutData1, 16-CertLen.length, CertLen.length);
		System.arraycopy(UserCert, 0, OutPutData1, 16, UserCert.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 20+UserCert.length-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 20+UserCert.length, pInData.length);
		
		return OutPutData1;
	}
	
	/**
	 * The result is the reply after its 12-byte header, or null for short or null input.
	 */
	static byte[] UnPkg_Data_VerifySignData(byte[] InPutData ){
		byte[] pSignData = null;		
		try {
			if( InPutData.length > 12 ){
				pSignData = new byte[ InPutData.length-12 ];
			}
			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pSignData[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pSignData;
	}	
	
	static byte[] Pkg_Data_P7VerifySignData(int VerifyLevel,byte[] pInData,int nInDataLen){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[pInData.length + 16 ];
		
		// Command 00 00 C0 09 with VerifyLevel as the level word and a single data field at 16.
		// Fifty bytes of data give a 66-byte frame with DataLen 58.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x09;
		
		byte[] DataLen = inttoByteArray(8+pInData.length);

		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 16-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 16, pInData.length);
		
		return OutPutData1;
	}
	
	/**
	 * Returns only bytes 4 to 7, the slot that holds the length word in requests. There is no
	 * guard here, so null input throws NullPointerException and input under 8 bytes throws
	 * IndexOutOfBoundsException to the caller.
	 */
	static byte[] UnPkg_Data_P7VerifySignData(byte[] InPutData ){
		byte[] pSignData = new byte[4];		
		System.arraycopy(InPutData, 4, pSignData, 0, 4);
		return pSignData;
	}	
	
	/******************************************************************/
	//服务器信封加密函数
	/******************************************************************/
	static byte[] Pkg_Data_EnvelopeEncod(int VerifyLevel,byte[] Cert,int nCertLen,byte[] pInData,int nInDataLen){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[pInData.length
		                               +Cert.length
		                               + 20 ];
		
		// Command 00 00 C0 03. The layout matches the verify frame: VerifyLevel as the level word,
		// then a certificate field and a data field.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x03;
		
		byte[] DataLen = inttoByteArray( 12
                                        +pInData.length
                                        +nCertLen );

		byte[] bKeyChangeFlag = inttoByteArray(VerifyLevel);
		
		byte[] CertLen = inttoByteArray(nCertLen);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(CertLen, 0, OutPutData1, 16-CertLen.length, CertLen.length);
		System.arraycopy(Cert, 0, OutPutData1, 16, Cert.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 20+Cert.length-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 20+Cert.length, pInData.length);
		
		return OutPutData1;
	}
	
	/**
	 * The envelope result is everything after the 12-byte header; it is null when nothing follows
	 * or the input is null.
	 */
	static byte[] UnPkg_Data_EnvelopeEncod(byte[] InPutData ){
		byte[] pSignData = null;		
		try {
			if( InPutData.length > 12 ){
				pSignData = new byte[ InPutData.length-12 ];
			}
			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pSignData[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pSignData;
	}	
	/******************************************************************/
	//服务器信封解密函数
	/******************************************************************/
	static byte[] Pkg_Data_EnvelopeDecod(byte[] appName,int appNameLen,int nInDataLen,byte[] pInData,int nPwdLen,byte[] Pwd){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[appName.length
		                               +pInData.length
		                               +Pwd.length
		                               + 24 ];
		
		// Command 00 00 C0 04 with a zero level word, then name, password and data fields laid out
		// as in Pkg_Data_SignData.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x04;
		
		// The password part of DataLen comes from Pwd.length, while its length word below uses
		// nPwdLen, so the two must match.
		byte[] DataLen = inttoByteArray( 16
                                        +pInData.length
                                        +appNameLen
                                        +Pwd.length );
		
		byte[] bKeyChangeFlag = inttoByteArray(0);
		
		byte[] appLen = inttoByteArray(appNameLen);
		
		byte[] InDataLen = inttoByteArray(nInDataLen);
		
		byte[] userpwdLen = inttoByteArray(nPwdLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(appLen, 0, OutPutData1, 16-appLen.length, appLen.length);
		System.arraycopy(appName, 0, OutPutData1, 16, appName.length);
		
		System.arraycopy(userpwdLen, 0, OutPutData1, 20+appName.length-userpwdLen.length, userpwdLen.length);
		System.arraycopy(Pwd, 0, OutPutData1, 20+appName.length, Pwd.length);
		
		System.arraycopy(InDataLen, 0, OutPutData1, 24+appName.length+Pwd.length-InDataLen.length, InDataLen.length);
		System.arraycopy(pInData, 0, OutPutData1, 24+appName.length+Pwd.length, pInData.length);
		
		return OutPutData1;
	}
	
	static byte[] UnPkg_Data_EnvelopeDecod(byte[] InPutData ){
		byte[] pSignData = null;		
		try {
			if( InPutData.length > 12 ){
				pSignData = new byte[ InPutData.length-12 ];
			}
			for( int i = 12 ; i < InPutData.length ; i++ ){			
				pSignData[ i - 12 ] = InPutData[ i ];
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		return pSignData;
	}	
	/******************************************************************/
	//服务器证书解码和验证
	/******************************************************************/
	static byte[] Pkg_Data_CertDecodeVerify(byte[] Cert, int nCertLen){
		/* 定义一个命令包*/
		byte  OutPutData1[] = new byte[ Cert.length + 16 ];
		
		// Command 00 00 C0 07 with a zero level word and one certificate field at 16. An 800-byte
		// certificate gives an 816-byte frame with DataLen 808.
		byte  CommandFlag[] = new byte[4];	
		CommandFlag[2]=(byte)0xc0;
		CommandFlag[3]=0x07;
		
		byte[] DataLen = inttoByteArray(8+nCertLen);
		
		byte[] bKeyChangeFlag = inttoByteArray(0);
		
		byte[] CerLen = inttoByteArray(nCertLen);
		
		System.arraycopy(CommandFlag, 0, OutPutData1, 4-CommandFlag.length, CommandFlag.length);		
		System.arraycopy(DataLen, 0, OutPutData1, 8-DataLen.length, DataLen.length);		
		System.arraycopy(bKeyChangeFlag, 0, OutPutData1, 12-bKeyChangeFlag.length, bKeyChangeFlag.length);
		
		System.arraycopy(CerLen, 0, OutPutData1, 16-CerLen.length, CerLen.length);
		System.arraycopy(Cert, 0, OutPutData1, 16, Cert.length);
		
		return OutPutData1;
	}	
	/**
	 * Returns the bytes after offset 12, or null when the reply is 12 bytes or shorter, or null.
	 */
	static byte[] UnPkg_Data_CertDecodeVerify(byte[] InPutData ){
		byte[] PublicKey = null;
		
		try {
			if( InPutData.length > 12 ){
				PublicKey = new byte[ InPutData.length-12 ];
			}
			int i = 12;
			for( i = 12 ; i < InPutData.length ; i++ ){			
				PublicKey[ i - 12 ] = InPutData[ i ];//截取的是以12开始的数据字节数组 
			}
		} catch ( NullPointerException e) {
			System.err.println( e );
		}	
		
		return PublicKey;
	}

	//将int按大端序转为4字节数组
	private static byte[] inttoByteArray( int x ){
		    // Every caller uses all four bytes, since each copy above right-aligns rv.length bytes
		    // into a 4-byte slot.
		    byte[] rv;
		    
		    if( x <= Integer.MAX_VALUE ){
		    			    	
		    	rv = new byte[4];
		    	// Big-endian by repeated division, and each cast keeps only the low 8 bits, so no
		    	// mask is needed. 70000 gives 0, 70000/65536 = 1, 70000/256 = 273 (byte 0x11) and
		    	// 70000 (byte 0x70), that is 00 01 11 70; 300 gives 00 00 01 2C.
		    	rv[0] = (byte) (x / 256 / 256 / 256);
		    	rv[1] = (byte) (x / 256 / 256);
		    	rv[2] = (byte) (x / 256);
		    	rv[3] = (byte) x;
		    }
		    else{
		    	rv = null;
		    }
		    return rv;
		  }

}
