/*
 * Holds static settings for connections to several devices: counts, timeouts, a port, server
 * addresses, a debug flag, and per-device tables of sockets, streams and socket states sized
 * DEVICENUM by SOCKETNUM (3 by 100) at class initialisation. It also keeps fixed byte prefixes,
 * some as space-separated hex text that hexStringToByte turns into bytes, and a setter that maps a
 * boolean to the 1/0 debug flag.
 */
package sign.com.cn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DTSVS {
	
	public static int SOCKETNUM = 100;

	public static int DEVICENUM = 3;
	
	public static String pwd = "12345678";
	
	/**
	 * 版本号
	 */
	public static String DTSVS_VERSION = "V1.00.0002";
	
	public static byte[] appName;

	public static byte[] UserPwdByte;

	public static byte[] MD5_DIGEST_INFO = null;
	
	public static byte[] SHA256_DIGEST_INFO = null;
	
	public static byte[] SHA384_DIGEST_INFO = null;
	
	public static byte[] SHA512_DIGEST_INFO = null;
	
	public static final byte[] SHA1_DIGEST_INFO= {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
	
	public static final String SHA256Head = "30 31 30 0d 06 09 60 86 48 01 65 03 04 02 01 05 00 04 20";//sha256
	public static final String SHA384Head = "30 41 30 0d 06 09 60 86 48 01 65 03 04 02 02 05 00 04 30";//sha384
	public static final String SHA512Head = "30 51 30 0d 06 09 60 86 48 01 65 03 04 02 03 05 00 04 40";//sha512
	public static final String Md5Head = "30 20 30 0c 06 08 2a 86 48 86 f7 0d 02 05 05 00 04 10";
	
	
	
	/**
	 * 操作每台移动证书设备的的socket连接数
	 */
	public static Socket[][] DTSVS_Socket = new Socket[DEVICENUM][SOCKETNUM];
	/**
	 * 操作每台移动证书设备的的inputStream队列
	 */
	public static InputStream[][] DTSVS_InputStreams = new InputStream[DEVICENUM][SOCKETNUM];
	/**
	 * 操作每台移动证书设备的的outputStream队列
	 */

	public static OutputStream[][] DTSVS_OutputStreams = new OutputStream[DEVICENUM][SOCKETNUM];
	
	public static int [][] DAJCE_SocketState = new int[DEVICENUM][SOCKETNUM];
	
	public static int DTSVS_DEBUG_VERSION = 1;
	
	public static String DTSVS_DEBUG_FILE_NAME = "dtsvs";
	
	public static String DTSVS_DEBUG_FILE_PATH = null;
	
	public static String SerIp[] = new String[DEVICENUM];
	
	public static int UserTimeOut = 0;
	
	public static int SOCKETTIMEOUT = 0;
	
	public static int REPAIRTIME = 5;
	
	public static int AppPort = 0;
	
	/**
	 * 十六进制 转字节
	 * @param hex
	 * 					十六进制数
	 * @return
	 * 					字节数组
	 */
	public static byte[] hexStringToByte(String hex) {  
		
        // Splitting on single spaces and joining the pieces removes the separators: "30 21 30"
        // becomes "302130".
        String[] str1 = hex.split(" ");
        String str2 = "";
        for(int i = 0;i<str1.length;i++){
        	if(str1[i]!=""){
        		str2 = str2+str1[i];
        	}
        }
        // Each byte takes two characters, and with an odd count the last character is ignored:
        // "abc" gives one byte, 0xab.
        int len = (str2.length() / 2);  
        byte[] result = new byte[len];  
        char[] achar = (str2).toCharArray();  
        for (int i = 0; i < len; i++) {  
            int pos = i * 2;  
            // The high digit is shifted into the top four bits and the low digit is OR-ed in: '2'
            // and 'b' give 0x20|0x0b = 0x2b.
            result[i] = (byte) (toByte(achar[pos]) << 4|toByte(achar[pos + 1]));  
        }  
        return result;  
    } 
	/**
	 * 根据一位十六进制数据转为一个字节
	 */
	private static byte toByte(char c) {  
        // Only the lowercase digits 0-9 and a-f are found; any other character, uppercase
        // included, gives indexOf's -1.
        byte b = (byte) "0123456789abcdef".indexOf(c);  
        return b;  
    }  
	 
	/**
	 * 改变后台打印信息开关
	 * @param debug true为打印,false为不打印
	 */
	 public static void DTSVS_SetDebug(boolean debug) {
			if(debug) {
				DTSVS_DEBUG_VERSION = 1;
			}else {
				DTSVS_DEBUG_VERSION = 0;
			}
			
	    } 
	 
	 
}
