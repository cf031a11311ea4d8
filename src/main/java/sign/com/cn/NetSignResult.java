/*
 * Collects the outputs of a signing operation as text and reads them back by name. Entries are
 * appended to resultString as lines "name=value\n", with binary values in Base64. Plain data goes
 * separately into resultStringEx, which keeps only the latest value. Getters find a value by its
 * name or by the first '=' and cut at the next newline or at "timeData=", so the order of writes
 * decides what comes back. Static helpers convert between bytes and hex, and errCode and the name
 * constants are static, so every instance shares them.
 */
package sign.com.cn;

import java.util.Base64;

/**
 * 
 * 签名结果类
 */
public class NetSignResult {

	//签名结果字符串
	public static String SIGN_TEXT    	 	= "signData";
	//原文结果字符串
	public static String PLAIN_TEXT			= "plainData";
	//时间戳结果字符串
	public static String TIME_TEXT			= "timeData";
	//证书结果字符串
	public static String SIGN_CERT			= "signCert";
	//数字信封信息
	public static String EVP_TEXT		    = "evpData";
	
	//更多的信息字符串
	//证书序列号
	public static String SIGN_SER_NUMBER		= "certSn";
	//证书主题项字符串
	public static String SIGN_SUBJECT			= "signSubject";
	//证书颁发者证书主题项字符串
	public static String SIGN_ISSUER_SUBJECT	= "certIsuAndSbj";
	//证书有效期开始日期字符串
	public static String SIGN_START_TIME		= "startTime";
	//证书有效期结束日期字符串
	public static String SIGN_END_TIME			= "endTime";
	
	//错误码定义
	private static int invalAlgErr		= 0xee20;
	//成功提示信息
	public static String OK				= "OK";
	//结果数据中错误号
	public static int errCode 			= 0;
	//以字符串保存的签名结果
	String		resultString 			= null;
	/**
	 * Holds only the latest plain-data entry, written as '=' plus Base64 plus '\n' with no name;
	 * PLAIN_TEXT getters read here, every other name reads resultString.
	 */
	String 		resultStringEx			= null;
	//数字签名证书结果
	DAX509Certificate SignCert;

	/**
	 * 
	 * 方法说明：获得证书实体信息
	 *
	 * @return	返回一个数字签名证书（DAX509Certificate）类型的对象
	 *                            
	 */
	public DAX509Certificate getSignCert() {
		if(SignCert == null) return null;
		return SignCert;
	}

	/**
	 * 
	 *  方法说明：获得调用方法是否出错标示
	 *            如果为0则调用无错误发生，如果不为0则说明发生错误。
	 * @return	返回一个错误号表示调用的返回状态
	 *                            
	 */
	public int getErrCode()
	{
		// errCode is static, so every instance reports the same value.
		return errCode;
	}
	
	/**
	 * 
	 * 方法说明：设置证书实体信息
	 *
	 * @param signCert 数字签名证书
	 *                            
	 */
	public void setSignCert(DAX509Certificate signCert) {
		this.SignCert = signCert;
	}
	
	/**
	 * 
	 * 方法说明：从结果字符串中获取某一段上需要的字符内容
	 *
	 * @param input  输入的字符串
	 *        SectorName    需要获取内容的段落的标识符，必须的。
	 * @return	返回字符串
	 *                            
	 */
	public static String getSector(String input,String SectorName){
		
		String tmpResult = "";
		String tmpInput = input.toString();
		int indexa=0;
		int indexb=0;
		int indexc=0;
		
		// Takes the first occurrence anywhere in the text, so a name that also appears inside an
		// earlier name or value is matched there.
		indexa = tmpInput.indexOf(SectorName,0);
		// A name that was never stored has no value.
		if(indexa == -1){
			return null;
		}
		// 61 is '=' and 10 is '\n'; for "certSn=12AB\n" indexb is 6 and indexc 11, giving "12AB".
		// An empty value, or one with no newline after it (indexc -1), yields "" rather than null.
		indexb = tmpInput.indexOf(61,indexa);
		indexc = tmpInput.indexOf(10,indexb);
		if(indexc>indexb+1){
			tmpResult = tmpInput.substring(indexb+1,indexc);
		}
		
		return tmpResult;
	}
	
	
	/**
	 * 
	 * 方法说明：将byte数组转成字符串
	 *
	 * @param value 需要转换的byte数组
	 * @return	返回一个字符串
	 *                            
	 */
	public static String ByteToHexString(byte[] value) {
		int len = value.length;
		int i=0;
		String result = "";
		String tmpStr = "";
		for(i=0;i<len;i++){
			// Adding 256 maps negative bytes to 0..255, so -1 becomes 255 and prints "ff";
			// one-digit results are zero-padded so each byte gives exactly two lowercase hex
			// characters.
			tmpStr = Integer.toHexString(value[i]>=0?value[i]:256+value[i]);
            if(tmpStr.length()==1){
                tmpStr = "0"+tmpStr;
             }
            result+=tmpStr;
		}
		return result;
	}
	
	 /**
	  * 
	  * 方法说明：将一个16进制字符转换成对应的数值
	  *
	  * @param c 16进制字符
	  * @return	返回对应的byte数值
	  *                            
	  */
	 private static byte toByte(char c) {         
		 // Only lowercase hex digits are recognised; any other character makes indexOf return -1,
		 // which casts to byte -1.
		 byte b = (byte) "0123456789abcdef".indexOf(c);
		 return b;    
	 }

	 /**
	  * 
	  * 方法说明：将16进制格式字符串转换成byte格式的数据
	  *
	  * @param s hex格式的字符串 
	  * @return	返回一个byte格式的数据
	  *                            
	  */
	 public static byte[] HexStringToByte(String s) {   
		 // Splitting on the empty pattern yields one-character strings, which the loop joins back
		 // into strRet.
		 String[] strTmp = s.split("");
		 String strRet = "";
		 for(int i=0 ; i<strTmp.length ; i++){
			 if(strTmp[i]!=""){
				 strRet+=strTmp[i];
			 }
		 }
		
		 // Integer division drops an odd trailing character, and each pair is high digit shifted
		 // left 4 OR low digit, e.g. "3f" gives 3<<4 | 15 = 63.
		 int len = (strRet.length() / 2);         
		 byte[] result = new byte[len];         
		 char[] achar = strRet.toCharArray();         
		 for (int i = 0; i < len; i++) {             
			 int pos = i * 2;             
			 result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));         
			 }         
		 return result;     
	 } 
	
	
	/**
	 * Appends one line "name=<Base64 of msgbuf>\n". The getters take the value after the first '='
	 * up to "timeData=" or the end of that line, so the signature or envelope must be the first entry.
	 */
	public void setByteArrayResult(String Msgname,byte[] msgbuf){
		
		Base64.Encoder be = Base64.getEncoder();
		
		//记录返回内容名称
		if(resultString == null){
			// The first entry starts the buffer; later names are appended directly after the
			// previous entry's '\n', which acts as the separator.
			resultString = new String(Msgname);
		}else{
			resultString = resultString + Msgname;
		}
		//连接“=”号
		resultString = resultString + "=";
		//连接内容
		resultString = resultString + be.encodeToString(msgbuf);
		//加"\n"换行
		resultString = resultString + "\n";	
		
	}
	
	/**
	 * Records plain data in resultStringEx; the name joined first is replaced by the assignment
	 * below, so the field ends as '=' + Base64 + '\n' for the latest call only.
	 */
	public void setByteArrayResultEx(String Msgname,byte[] msgbuf){
		
		Base64.Encoder be = Base64.getEncoder();
		
		//记录返回内容名称
		if(resultStringEx == null){
			resultStringEx = new String(Msgname);
		}else{
			resultStringEx = resultStringEx + Msgname;
		}
		//以“=”号加内容覆盖之前的记录
		resultStringEx = "=" + be.encodeToString(msgbuf) ;
		//加"\n"换行
		resultStringEx = resultStringEx + "\n";	
		
	}
	
	/**
	 * Decodes SIGN_TEXT and EVP_TEXT from resultString and PLAIN_TEXT from resultStringEx; any
	 * other name, a missing buffer or undecodable text yields null.
	 */
	public byte[] getByteArrayResult(String name){
		if(name == null){
			return null;
		}
		if(name.equals(SIGN_TEXT) || name.equals(PLAIN_TEXT) || name.equals(EVP_TEXT)){
			String tmpString = "";
			byte[] result = null;
			// The MIME decoder skips characters outside the Base64 alphabet, such as the '\n' left
			// at the end of the cut text.
			Base64.Decoder bd = Base64.getMimeDecoder();
			if(name.equals(PLAIN_TEXT)){
				if(resultStringEx == null){
					return null;
				}
				
				if(resultStringEx.indexOf("timeData=") == -1){
					// Without a timeData entry the value runs to the end of the buffer, its
					// trailing '\n' included.
					tmpString = resultStringEx.substring(resultStringEx.indexOf("=")+1,resultStringEx.length());
				}else{
					tmpString = resultStringEx.substring(resultStringEx.indexOf("=")+1,resultStringEx.indexOf("timeData="));
				}

				if(tmpString == null) {
					return null;
				}
				
				try {
					result = bd.decode(tmpString);
					return result;
				} catch (Exception e) {
					return null;
				}

				
			}else if (name.equals(SIGN_TEXT)){
				if(resultString == null){
					return null;
				}
				if(resultString.indexOf("timeData=") == -1){
					// Takes the text between the first '=' and the first '\n', the value of the
					// first entry whatever its name; with a timeData entry it stops where
					// "timeData=" begins.
					tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("\n"));
				}else{
					tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("timeData="));
				}

				if(tmpString == null) {
					return null;
				}
				
				try {
					result = bd.decode(tmpString);
					return result;
				} catch (Exception e) {
					return null;
				}
				
			}else if (name.equals(EVP_TEXT)){
				if(resultString == null){
					return null;
				}
				if(resultString.indexOf("timeData=") == -1){
					// Same cut as for SIGN_TEXT, so both names return the first entry's value.
					tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("\n"));
				}else{
					tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("timeData="));
				}

				if(tmpString == null) {
					return null;
				}
				
				try {
					result = bd.decode(tmpString);
					return result;
				} catch (Exception e) {
					return null;
				}
				
			}else{
				return null;
			}
		}else{
			return null;
		}
		
	}
	
	
	/**
	 * 
	 * 方法说明：设置返回字符串结果
	 *
	 * @param name  名称
	 * @param value	内容
	 * @return void
	 *                            
	 */
	public void setStringResult(String name, String value) {
		
		
		//记录返回内容名称
		if(resultString == null){
			resultString = new String(name);
		}else{
			resultString = resultString + name;
		}
		//连接“=”号
		resultString = resultString + "=";
		//连接内容
		resultString = resultString + value;
		//加"\n"换行
		resultString = resultString + "\n";	

	}
	
	/**
	 * 
	 * 方法说明：获取字符串结果
	 *
	 * @param name  名称
	 * @return 字符串
	 *                            
	 */
	public String getStringResult(String name){
		
		if(name == null){
			return null;
		}
		
		// Names outside this list, EVP_TEXT among them, return null.
		if(name.equals(SIGN_TEXT) || 
				name.equals(PLAIN_TEXT) ||
				name.equals(TIME_TEXT) ||
				name.equals(SIGN_CERT) ||
				name.equals(SIGN_SER_NUMBER) || 
				name.equals(SIGN_SUBJECT) ||
				name.equals(SIGN_ISSUER_SUBJECT) ||
				name.equals(SIGN_START_TIME) || 
				name.equals(SIGN_END_TIME)){
			String tmpString = "";
			
			if(name.equals(PLAIN_TEXT)){
				if(resultStringEx == null){
					return null;
				}
				
				if(resultStringEx.indexOf("timeData=") == -1){
					// The plain data is returned still Base64-encoded, with its trailing '\n' when
					// no timeData entry is present.
					tmpString = resultStringEx.substring(resultStringEx.indexOf("=")+1,resultStringEx.length());
				}else{
					tmpString = resultStringEx.substring(resultStringEx.indexOf("=")+1,resultStringEx.indexOf("timeData="));
				}
				
				if(tmpString == null) return null;

				return tmpString;
			}else{
				if(resultString == null){
					return null;
				}
				// Same first-entry cut as getByteArrayResult, but returned undecoded.
				if(name.equals("signData")){
					if(resultString.indexOf("timeData=") == -1){
						tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("\n"));
					}else{
						tmpString = resultString.substring(resultString.indexOf("=")+1,resultString.indexOf("timeData="));
					}
				}else if(name.equals("timeData") && resultString.indexOf("timeData=")!= -1 ){
					
					tmpString = resultString.substring(resultString.indexOf("timeData="),resultString.length());
					// getSector returns the text after the '=' of "timeData" up to its newline;
					// when no timeData entry exists, the else branch's getSector finds no name and
					// returns null.
					tmpString = getSector(resultString, name);
				}else{
					// Other names are looked up with getSector, e.g. certSn from an entry
					// "certSn=...\n".
					tmpString = getSector(resultString, name);
				}
				
				return tmpString;
			}
		}else{
			return null;
		}

	}
	
	/**
	 * 
	 * 方法说明：获得证书中某一个扩展项直的内容。
	 * 该方法主要用于那些PKCS #7的SignedData结构中没有包含更多JAVA DAX509Certificate对象方法中
	 * 无法提供的证书信息，但在证书中却存在的需要得到的证书内容。
	 *
	 * @param OID 扩展项目的OID值
	 * @return	返回扩展项内容字符串，OID为空时返回null
	 * @throws NetSignException
	 *                            
	 */
	public String getCertExtensionValue(String OID)
			throws NetSignException {
		
		//判断OID是否为空
		if(OID == null)
			return null;
		
		// Only the OID is passed to the static DAX509Certificate method; the SignCert held by this
		// object is not given to it.
		return DAX509Certificate.getCertExtensionValue(OID);
	}
}
