/*
 * Static helpers for byte arrays, length prefixes, fixed-width integers and a debug log.
 * inttoByteArray writes a length as one byte, or as a 0x81 or 0x82 marker and then its bytes.
 * lenofLen, getLenbuf and lenofBuf read such a prefix back in that order: count the prefix bytes,
 * copy the value bytes, then combine them. Debug_Message appends timestamped text to a dated file,
 * but only when DTSVS.DTSVS_DEBUG_VERSION is 1.
 */
package sign.com.cn;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * 工具类
 */
public class NetSignUtil {
	
	private static String FileName = null;
	private static FileOutputStream debugFile = null;
	/**
	 * 私有构造函数
	 *                            
	 */
	private NetSignUtil() {

	}
	
	/**
	 * Returns false at the first differing byte; a null argument throws NullPointerException.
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
	 * Only the low 16 bits are written, low byte first, and the top two bytes are always 0, e.g.
	 * 300 gives {44, 1, 0, 0}.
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
	 * 256 and above gives 0x82 plus two bytes, 128..255 gives 0x81 plus one byte, and 1..127 a
	 * single byte; 0 or a negative value returns null. E.g. 300 gives {0x82, 0x01, 0x2C}.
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
	/**
	 * Reads the bytes as an unsigned big-endian number, (b+256)%256 mapping each to 0..255, e.g.
	 * {0x01, 0x2C} gives 300; more than four bytes overflow int.
	 */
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
	 * A byte with the top bit set gives its low 7 bits plus 1, counting the marker byte too, e.g.
	 * 0x82 (-126) gives -126+1+128 = 3; any other byte gives 1.
	 */
	public static int lenofLen(byte[] code,int pos) { 
	    	int rv=1;
	    	int flag = code[pos];
	    	if(flag<0) {
	    		rv = flag + 1 + 0x80;
	    	}
	    	return rv;
	}
	    
	/**
	 * One byte gives 0..255; otherwise only the first two bytes are combined big-endian and any
	 * further bytes are ignored.
	 */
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

	/**
	 * With lenl 1 returns the byte at pos itself; otherwise skips the marker at pos and copies the
	 * lenl-1 bytes after it, e.g. lenl 3 copies code[pos+1] and code[pos+2].
	 */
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
	
	public static byte[] toFixedLenByteArray(BigInteger x, int resultByteLen) {
		if (x.signum() != 1) {
	          throw new IllegalArgumentException("BigInteger not positive.");
	    }

	    byte[] x_bytes = x.toByteArray();
	    int x_len = x_bytes.length;
	    if (x_len <= 0) {
	          throw new IllegalArgumentException("BigInteger too small.");
	    }
	    // toByteArray adds a leading 0 when the top bit is set; it is skipped and the rest
	    // right-aligned, e.g. 255 gives {0x00, 0xFF}, x_off 1, x_len 1, and with length 4 the
	    // result is {0, 0, 0, 0xFF}.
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
	 * The file name is rebuilt on every call from the date with spaces removed, so a new file
	 * starts when the date changes. Each call opens the file to append, writes a timestamp and the
	 * message with no newline added, then closes it. synchronized keeps writers from sharing the
	 * static stream at once.
	 */
	public static synchronized void Debug_Message(String message) {
	    
		if(DTSVS.DTSVS_DEBUG_VERSION != 1) return;
		try {
			if(DTSVS.DTSVS_DEBUG_FILE_PATH==null) {
			    String path = System.getProperty( "user.home" ); 

			    Date date = new Date();
			    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			    String dateString = df.format(date);
			    dateString = dateString.replace(" ", "");
			    FileName = path + "/" + DTSVS.DTSVS_DEBUG_FILE_NAME+"-"+dateString+".log";
			}else {
				Date date = new Date();
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			    String dateString = df.format(date);
			    dateString = dateString.replace(" ", "");
				FileName = DTSVS.DTSVS_DEBUG_FILE_PATH + "/" + DTSVS.DTSVS_DEBUG_FILE_NAME+"-"+dateString+".log";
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
