/*
 * Duplicates the byte, length and BigInteger helpers of NetSignUtil and adds its own debug log.
 * Loading the class first calls DAJCE.setDebug(). Err_Message and Debug_Message write only when a
 * da_log directory exists under the user's home and DAJCE.DAJCE_DEBUG_VERSION is 1. They pass the
 * message to DeMessage, which appends it to a dated file in that directory.
 */
package sign.com.cn;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类 
 */
final public class Util {
	
	private static String FileName = null;
	private static String ERRFileName = null;
	private static FileOutputStream debugFile = null;
	
	static {
		// Runs once when Util is initialised, before any of its methods.
		DAJCE.setDebug();
	}
	/**
	 * 私有构造函数
	 *                            
	 */
	private Util() {

	}
	
	/**
	 * Returns false at the first differing byte, as in NetSignUtil; null arguments throw
	 * NullPointerException.
	 */
	public static boolean compareBytes(byte[] byteArr1,byte[] byteArr2) {
		
		if(byteArr1.length != byteArr2.length)
			return false;
		for(int i=0;i<byteArr1.length;i++) {
			if(byteArr1[i] != byteArr2[i])
				return false;
		}
		
		return true;

	}
	
	/**
	 * Low 16 bits, low byte first, top two bytes 0: 300 gives {44, 1, 0, 0}.
	 */
	public static byte[] intToBytes(int x)  
	{  
	    byte[] rv = new byte[4];  
	    rv[3] = 0;  
	    rv[2] = 0;  
	    rv[1] = (byte) (x / 256);  
	    rv[0] = (byte) x;  
	    return rv;  
	}  
	/**
	 * Same prefix rules as NetSignUtil.inttoByteArray: 0 or negative returns null.
	 */
	public static byte[] inttoByteArray(int x)  
	{  
	    byte[] rv=null; 
	    if(x>=256){
		    rv = new byte[3];
		    rv[0] = (byte)0x82; 
		    rv[1] = (byte) (x / 256);  
		    rv[2] = (byte) x; 
	    }else if(x>=0x80){
		    rv = new byte[2];
		    rv[0] = (byte)0x81; 
		    rv[1] = (byte) x;  
		}else if(x>0){
		    rv = new byte[1];
		    rv[0] = (byte) x;  
		}
	    return rv;  
	}  
	public static int Bytetoint(byte[] lenBytes) { 
		int rv=0; 
		int i=0;
		int len = lenBytes.length;
		for(i=0;i<len;i++) { 
		  	rv = rv*256+(lenBytes[i]+256)%256;
		} 
	    	return rv;
	} 
	
	/**
	 * 0x82 gives 3 prefix bytes in all, and a byte without the top bit gives 1.
	 */
	public static int lenofLen(byte[] code,int pos) { 
	    	int rv=1;
	    	int flag = code[pos];
	    	if(flag<0) {
	    		rv = flag + 1 + 0x80;
	    	}
	    	return rv;
	}
	    
	public static int lenofBuf(byte[] lenBytes) { 
		int rv=0; 
		int len = lenBytes.length;
		if(len == 1) {
	    		rv = (lenBytes[0]+256)%256;
		} else {
			rv = (lenBytes[1]+256)%256 + ((lenBytes[0]+256)%256) * 256;
		}
	    	return rv;
	}

	public static byte[] getLenbuf(byte[] code,int pos,int lenl) {
	    	
		byte[] lenbuf = null;
		if(lenl == 1) {
		    	lenbuf = new byte[1];
		    	lenbuf[0] = code[pos];
		}
		else {
		    	lenbuf = new byte[lenl-1];
		    	System.arraycopy(code,pos+1,lenbuf,0,lenl-1);
		}
	    	return lenbuf;
	}
	
	/**
	 * Rejects zero and negatives; a value needing more than resultByteLen bytes, leading sign byte
	 * excluded, throws.
	 */
	public static byte[] toFixedLenByteArray(BigInteger x, int resultByteLen) {
		if (x.signum() != 1) {
	          throw new IllegalArgumentException("BigInteger not positive.");
	    }

	    byte[] x_bytes = x.toByteArray();
	    int x_len = x_bytes.length;
	    if (x_len <= 0) {
	          throw new IllegalArgumentException("BigInteger too small.");
	    }
	    int x_off = x_bytes[0]==0 ? 1 : 0;
	    x_len -= x_off;
	    if (x_len > resultByteLen) {
	    	throw new IllegalArgumentException("BigInteger too large.");
	    }
	    byte[] res_bytes = new byte[resultByteLen];
	    int res_off = resultByteLen-x_len;
	    System.arraycopy(x_bytes, x_off, res_bytes, res_off, x_len);
	    return res_bytes;
	}
	
	/**
	 * Identical to Debug_Message; a missing ~/da_log directory silently drops the message.
	 */
	public static void Err_Message(String message) {
	    
	    String path = System.getProperty( "user.home" );
	    
	    File dir = new File(path+"/da_log/");
		if (dir.isDirectory()) {

			if(DAJCE.DAJCE_DEBUG_VERSION == 1){
				
				DeMessage(message);
				
			}
		}
	}
	
	public static void Debug_Message(String message) {
	    
	    String path = System.getProperty( "user.home" );
	    
	    File dir = new File(path+"/da_log/");
		if (dir.isDirectory()) {

			if(DAJCE.DAJCE_DEBUG_VERSION == 1){
				
				DeMessage(message);
				
			}
		}
	}

	
	
	/**
	 * FileName is built only on the first call and then reused, so later messages keep the first
	 * call's date; unlike NetSignUtil the date keeps its spaces. Called directly, no directory or
	 * debug-flag check is made.
	 */
	public static synchronized void DeMessage(String message) {
	    
		try {
			if(FileName==null) {
			    String path = System.getProperty( "user.home" );

			    Date date = new Date();
			    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			    String dateString = df.format(date);
			    
			    FileName = path + "/da_log/" + DAJCE.DAJCE_DEBUG_FILE_NAME+"-"+dateString+".log";
			}
			debugFile = new FileOutputStream(FileName,true);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss  ");
			debugFile.write(df.format(new Date()).getBytes());
			debugFile.write(message.getBytes());
			debugFile.close();
		}catch(Exception e) {
			e.printStackTrace();
			try { debugFile.close(); } catch(Exception c) { }
		}
	}
}
