/*
 * Holds process-wide static settings for device connections: limits, timeouts, a debug flag, RSA
 * padding codes, and per-device, per-connection tables of sockets and their streams. The tables
 * are sized from DEVICENUM and SOCKETNUM when the class initialises, so later changes to those
 * counts do not resize them.
 */
package sign.com.cn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DAJCE {
	
	/**连接用户的socket连接数*/
	public static  int SOCKETNUM = 1000;
	/**一个用户能连接的设备数*/
	public static  int DEVICENUM = 10;
	/**请求多个服务器后，rev方法接收的超时时间；*/
	public static int SELECTTIME =5;
	
	/**连接超时,0为无时间限制*/
	public static int TIMEOUT = 0;
	/**获取密钥的设备号*/
	public static int GETKEYDEVICE = 0;
	
	/**
	 * Indexed [device][connection], which gives 10 by 1000 slots with the initial counts; the
	 * socket, input and output tables all share that shape.
	 */
	public static Socket[][] DAJCE_Socket = new Socket[DEVICENUM][SOCKETNUM];
	public static InputStream[][] DAJCE_InputStreams = new InputStream[DEVICENUM][SOCKETNUM];
	public static OutputStream[][] DAJCE_OutputStreams = new OutputStream[DEVICENUM][SOCKETNUM];
	
	public static int DAJCE_DEBUG_VERSION = 1;
	
	public static int DAJCE_ERROR_VERSION = 1;
	
	public static String DAJCE_DEBUG_FILE_NAME = "da_debug";
	
	static void setDebug() {
	}
	/**
	 * 改变后台打印信息开关
	 * @param debug true为打印,false为不打印
	 */
	public static void DAJCE_SetDebug(boolean debug) {
		if(debug) {
			DAJCE_DEBUG_VERSION = 1;
		}else {
			DAJCE_DEBUG_VERSION = 0;
		}
	}
	
	public final static int RSA_RAW = 2;
	/*无填充*/
	public final static int RSA_NO_PADDING = 1;
	/*PKCS1填充模式*/
	public final static int RSA_PKCS1_PADDING = 0;
	
	public static String AllmodeName;
	
	public static String SYM_ALG;
	
	public static boolean GEN_REAL_KEYPAIR;
}
