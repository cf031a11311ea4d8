/*
 * Keeps a pool of TCP connections to a set of hardware security module servers listed in a config
 * file, and exchanges length-prefixed requests and replies over them. DASS_Init reads the config,
 * opens one socket per device and slot into the DAJCE arrays, and gives each slot a one-permit
 * semaphore. DASS_Transport sends each request to DASS_Transport_zb (main and spare devices) or
 * DASS_Transport_chi (all devices equal). Either path picks a device, skips or repairs devices
 * marked in HsmFlage, holds a socket permit around DASS_Send and DASS_Receive, and returns the
 * reply. Every field is static and shared by all threads, so DASS_Init must run before any
 * transport, and DASS_End closes the sockets once connNum falls back to zero.
 */
package sign.com.cn;

import java.io.FileInputStream;
import com.bratavik.exception.GeneralException;
import org.bouncycastle.util.encoders.Base64;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static, so each thread in the JVM works on the same pool, counters and flags.
 */
public class DASocketService
{
	// Socket semaphore
	private static Semaphore socketSemaphore[][] = new Semaphore[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
	/**
	 * Consecutive repair attempts per socket, indexed [device][socket]. DASS_Repair raises it on
	 * each try and sets it back to 0 on success, and DASS_Init zeroes it. Like the semaphore
	 * arrays, it is sized once, when the class loads, from DAJCE.DEVICENUM and DAJCE.SOCKETNUM.
	 */
	private static int repairTimes[][]= new int[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
	// device semaphore
	private static Semaphore deviceSemaphore[] = new Semaphore[DAJCE.DEVICENUM];
	private static long disTime[][] = new long[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
	/**
	 * Failure mark per device. 0 means usable; any other value is the System.currentTimeMillis()
	 * of the last failed send, receive or repair, which the transports use to time their retry
	 * window.
	 */
	private static long HsmFlage[] = new long[DAJCE.DEVICENUM];
	private static int setSemaphore = 0;
	private static int relSemaphore = 0;
	/**
	 * Raised each time a transport takes a socket permit in order to repair that socket;
	 * relRepSemaphore is raised when that permit is given back.
	 */
	private static int setRepSemaphore = 0;
	private static int relRepSemaphore = 0;
	// connect count
	private static int connNum = 0;
	private static int transportMax = 1;
	/**
	 * Reset to 0 at the start of every DASS_Transport_zb call and raised once per caught failure
	 * inside it, so it counts the failed tries of the latest zb call only.
	 */
	private static int mHsmTransportNumm = 0;
	/**
	 * Set to 1 by DASS_Init when DASS_Create could not open some slot, and set back to 0 at the
	 * start of each DASS_Init.
	 */
	private static int DAJCE_INIT_FLAG = 0;
	/**
	 * Null until DASS_Init(String) stores its path here. Once it is set, the transports use the
	 * path-taking overloads of send, receive and repair, and those read this file. DASS_Init()
	 * never sets it back to null.
	 */
	private static String ConfigPath = null;
	/**
	 * Reads one item from psbc_sign.ini in the user's home directory. Only the first 800 bytes are
	 * searched, and the first occurrence of Item wins. The value starts 3 characters after the
	 * item name and ends before the next ';'. For example "ConnectCount = 5;" yields "5". Returns
	 * null if the file can't be opened, the item is absent or the slicing throws.
	 */
	public static String DASS_ReadConfig(String Item)
	{
		Util.Debug_Message("DASocketService.DASS_ReadConfig().\r\n");
		
		String confData, content;
		byte[] readData;
		
		try
		{
			String path = System.getProperty("user.home");
			Util.Debug_Message("the path of user home is :" + path + ".\r\n");
			FileInputStream conf = new FileInputStream(path + "/psbc_sign.ini");

			// A single read of up to 800 bytes is made. Bytes the read does not fill stay zero,
			// and their chars take part in the search.
			readData = new byte[800];
			conf.read(readData);
			conf.close();
			confData = new String(readData);
			int index = confData.indexOf(Item);
			if (index < 0)
				return null;
			index += Item.length();
			int semicolon = confData.indexOf(";", index);
			// If no ';' follows the item, semicolon is -1 and the array size is negative, so the
			// method throws and returns null through the catch. Bytes are copied from readData at
			// character offsets, so the slice lines up only while each character is one byte, as
			// in ASCII.
			byte[] contentBytes = new byte[semicolon-index-3];
			System.arraycopy(readData, index + 3, contentBytes, 0, contentBytes.length);
			
			content = new String(contentBytes);    
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_ReadConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
			return null;
		}
		
		return content;
	}
	/**
	 * Parses the same way as the one-argument overload, but opens path exactly as given instead of
	 * psbc_sign.ini in the home directory. For example, "selectTime = 8;" yields "8", and a
	 * missing item or unreadable file yields null.
	 */
	public static String DASS_ReadConfig(String Item,String path)
	{
		Util.Debug_Message("DASocketService.DASS_ReadConfig().\r\n");
		
		String confData, content;
		byte[] readData;
		
		try
		{
			FileInputStream conf = new FileInputStream(path);

			readData = new byte[800];
			conf.read(readData);
			conf.close();
			confData = new String(readData);
			int index = confData.indexOf(Item);
			if (index < 0)
				return null;
			index += Item.length();
			int semicolon = confData.indexOf(";", index);
			byte[] contentBytes = new byte[semicolon-index-3];
			System.arraycopy(readData, index + 3, contentBytes, 0, contentBytes.length);
			content = new String(contentBytes);    
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_ReadConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
			return null;
		}
		
		return content;
	}
	/**
	 * Opens slot num of device devicenum to the devicenum-th SserverIpAddresses entry on the first
	 * localPlatPort entry, with no proxy and a 10-second connect timeout. It stores the socket and
	 * both streams in the DAJCE arrays. It returns 0 on success and 1 when the connect fails.
	 */
	private static int DASS_Create(int num, int devicenum) throws Exception
	{
		Util.Debug_Message("DASocketService.DASS_Create() => SocketNum: " + num + " & Devicenum:" + devicenum + ".\r\n");
		
		// Both lists are read again from disk on every call, so a repair picks up an edited config
		// without a new DASS_Init.
		String[] serverIP = DASS_ReadIPConfig("SserverIpAddresses");
        String[] localPlatPort = DASS_ReadIPConfig("localPlatPort");
		
	    // Every device uses the same port. The parse sits outside the try, so a missing or
	    // non-numeric port makes this method throw rather than return 1.
	    int ServerPort = Integer.parseInt(localPlatPort[0]);
		
		try
		{
			Util.Debug_Message("DASocketService.DASS_Create() => Server_IP : " + serverIP[devicenum] + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => Server_Port : " + ServerPort + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => devicenum : " + devicenum + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => num : " + num + "\r\n");
			
			if (serverIP[devicenum] != null)
			{
				DAJCE.DAJCE_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
				// Blocks for at most 10000 ms. An unreachable host raises an exception, which the
				// catch below turns into the return value 1.
				DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum],ServerPort), 10000);
				
				DAJCE.DAJCE_InputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getInputStream();
				DAJCE.DAJCE_OutputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getOutputStream();
				
			}
		}
		catch (Exception e)
		{
			// Only the socket slot is nulled. DASS_Init treats the slot as empty and tries it
			// again on its next run, while DASS_Repair's following setSoTimeout call fails on it.
			DAJCE.DAJCE_Socket[devicenum][num] = null;
			Util.Err_Message("----->> DASocketService.DASS_Create() => Error! socket " + num + ",devicenum "+devicenum+" IP:" + serverIP[devicenum] + " port :" + ServerPort + "  " +  e.getMessage() + "\r\n");
			return 1;
		}
		
		return 0;
	}
	/**
	 * Works like the two-argument DASS_Create but reads both the IP list and the port from
	 * ConfigPath. A failed connect likewise nulls the slot and returns 1.
	 */
	private static int DASS_Create(int num, int devicenum,String path) throws Exception
	{
		Util.Debug_Message("DASocketService.DASS_Create() => SocketNum: " + num + " & Devicenum:" + devicenum + ".\r\n");
		
		String[] serverIP = DASS_ReadIPConfig("SserverIpAddresses",ConfigPath);
        String[] localPlatPort = DASS_ReadIPConfig("localPlatPort",ConfigPath);
		
	    int ServerPort = Integer.parseInt(localPlatPort[0]);
		
		try
		{
			Util.Debug_Message("DASocketService.DASS_Create() => Server_IP : " + serverIP[devicenum] + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => Server_Port : " + ServerPort + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => devicenum : " + devicenum + "\r\n");
			Util.Debug_Message("DASocketService.DASS_Create() => num : " + num + "\r\n");
			
			if (serverIP[devicenum] != null)
			{
				DAJCE.DAJCE_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
				DAJCE.DAJCE_Socket[devicenum][num].connect(new InetSocketAddress(serverIP[devicenum],ServerPort), 10000);
				
				DAJCE.DAJCE_InputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getInputStream();
				DAJCE.DAJCE_OutputStreams[devicenum][num] = DAJCE.DAJCE_Socket[devicenum][num].getOutputStream();
				
			}
		}
		catch (Exception e)
		{
			DAJCE.DAJCE_Socket[devicenum][num] = null;
			Util.Err_Message("----->> DASocketService.DASS_Create() => Error! socket " + num + ",devicenum "+devicenum+" IP:" + serverIP[devicenum] + " port :" + ServerPort + "  " +  e.getMessage() + "\r\n");
			return 1;
		}
		return 0;
	}

	/**
	 * Sends one frame: a 4-byte big-endian length, then sendData. For example, a 300-byte request
	 * goes out as 00 00 01 2C followed by the 300 bytes, 304 bytes in all. If the write fails, it
	 * waits 100 ms, rebuilds the socket with DASS_Repair and writes the same frame once more. If
	 * that also fails, it stamps the device in HsmFlage and throws.
	 */
	private static void DASS_Send(byte[] sendData, int num, int devicenum) throws IOException, GeneralException
	{
		long time2 = 0;  // get hsm state is error
		
		// The frame is built in one buffer so a single write and flush carry the prefix and the
		// body together.
		byte[] tmpData = new byte[sendData.length+4];
		int len = sendData.length;
		System.arraycopy(intToBytes(len), 0, tmpData, 0, 4);
		System.arraycopy(sendData, 0, tmpData, 4, sendData.length);
	
		Util.Debug_Message("DASocketService.DASS_Send() => SocketNum: " + num + " Devicenum:" +
                devicenum + " Length : " + sendData.length + ".\r\n");

		try
		{
			
			DAJCE.DAJCE_OutputStreams[devicenum][num].write(tmpData);
			DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_Send() => Error! " + e.getMessage() + "\r\n");
			try
			{
				// The short pause comes before closing and reconnecting the broken socket. An
				// interrupt during it ends the send with a GeneralException.
				Thread.sleep(100);
			}
			catch(Exception ee)
			{
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}

			try
			{
				// DASS_Repair replaces the stream in DAJCE_OutputStreams, so the resend that
				// follows goes over the new connection.
				DASS_Repair(num, devicenum);
				DAJCE.DAJCE_OutputStreams[devicenum][num].write(tmpData);
				DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
			}
			catch(Exception ee)
			{
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = 0;
				// Stamping the current time marks the device failed, so the transports skip it
				// until the retry window has passed and then try to repair all of its sockets.
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}
		}		
	}	
	
	/**
	 * Works like the three-argument DASS_Send, with the same framing and single retry, but
	 * rebuilds the socket through the ConfigPath overload of DASS_Repair.
	 */
	private static void DASS_Send(byte[] sendData, int num, int devicenum,String path) throws IOException, GeneralException
	{
		long time2 = 0;  // get hsm state is error
		
		byte[] tmpData = new byte[sendData.length+4];
		int len = sendData.length;
		System.arraycopy(intToBytes(len), 0, tmpData, 0, 4);
		System.arraycopy(sendData, 0, tmpData, 4, sendData.length);
	
		Util.Debug_Message("DASocketService.DASS_Send() => SocketNum: " + num + " Devicenum:" +
                devicenum + " Length : " + sendData.length + ".\r\n");

		try
		{
			
			DAJCE.DAJCE_OutputStreams[devicenum][num].write(tmpData);
			DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_Send() => Error! " + e.getMessage() + "\r\n");
			try
			{
				Thread.sleep(100);
			}
			catch(Exception ee)
			{
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}

			try
			{
				DASS_Repair(num, devicenum,ConfigPath);
				DAJCE.DAJCE_OutputStreams[devicenum][num].write(tmpData);
				DAJCE.DAJCE_OutputStreams[devicenum][num].flush();
			}
			catch(Exception ee)
			{
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = 0;
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to HSM Error!" + ee.getMessage());
			}
		}		
	}	
	/**
	 * Reads one reply frame: 4 length bytes, then that many body bytes, and returns the body
	 * alone. Any exception, including a read timeout from setSoTimeout, ends in the catch. There
	 * it waits 500 ms, repairs the socket and throws anyway, so a failed receive never yields data
	 * even when the repair works. If the repair also fails, the device is stamped in HsmFlage
	 * first.
	 */
	private static byte[] DASS_Receive(int num, int devicenum) throws IOException, GeneralException, SocketTimeoutException
	{
		long time2 = 0;  // get hsm state is error
		Util.Debug_Message("DASocketService.DASS_Receive() => SocketNum: " + num + " Devicenum:" +
                devicenum + ".\r\n");

		try
		{	byte[] reply = new byte[20000];
			byte[] tmp   = new byte[30000];
			byte[] len   = new byte[4];
			int recNum = 0;
			int datalen = 0;
			int recvlen = 0;  //每次从数据流中获取字节的长度
			int total = 0; //当前已经取出的字节长度
			int tmplen = 0;
		
			recvlen = DAJCE.DAJCE_InputStreams[devicenum][num].read(len, 0, 4);
			// The prefix is kept at the front of tmp, so tmp holds the whole frame and the body
			// starts at index 4.
			System.arraycopy(len, 0, tmp, total, recvlen);
			total = total + 4;
			// Bytetoint reads the prefix big-endian; for example, 00 00 00 40 gives 64.
			datalen = Bytetoint(len);
			// The limit is the size of reply. A body can then fit one reply buffer, and tmp's
			// 30000 bytes can hold the 4-byte prefix plus the body.
			if (datalen <= 0 || datalen > reply.length)
			{
				throw new GeneralException("Receive Data from HSM Error! Invalid length: " + datalen);
			}
			for (;;)
			{	
				// Each read asks only for the bytes still missing and writes them to the start of
				// reply, and the chunk is then appended to tmp at total. For example, with datalen
				// 100, a first read of 60 fills tmp[4..63]; the second read asks for 40, gets 40,
				// fills tmp[64..103] and ends the loop.
				recNum = DAJCE.DAJCE_InputStreams[devicenum][num].read(reply, 0, datalen - tmplen);
				// A negative count means the peer closed the stream. The exception sends control
				// to the catch, which repairs the socket.
				if (recNum < 0)
				{
					throw new GeneralException("Receive Data from HSM Error! Connection closed.");
				}
				tmplen = tmplen + recNum;	
				if(tmplen == datalen)
				{
		    		System.arraycopy(reply, 0, tmp, total, recNum);		
		    		total = total + recNum;
					break;
				}
				
				Util.Debug_Message("InputStreams => total: " + total + " recNum:"+recNum+".\r\n");
				System.arraycopy(reply, 0, tmp, total, recNum);
				total = total + recNum;
			}
			// From here total means the body length, without the 4 prefix bytes, which is the
			// count the copy below needs.
			total = datalen;		

			if (total==0 || total > reply.length)
			{
				Util.Err_Message("----->> DASocketService.DASS_Receive() => Error!" + "SocketNum: " + num + " Devicenum:"
                        + devicenum + "\r\n");
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ee)
				{
					throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
				}
				throw new GeneralException("Receive Data from HSM Error!");
			}
			byte rtn[] = new byte[total];
			// Skips the 4 prefix bytes, so the caller gets exactly datalen body bytes.
			System.arraycopy(tmp, 4, rtn, 0, total);
			
			Util.Debug_Message("DASocketService.DASS_Receive() => Receive Data Length : " + total + ".\r\n");
			return rtn;
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_Receive() => Error! " + e.getMessage() + "\r\n");
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ee)
			{
				throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
			}
			
			try
			{
				// The socket is rebuilt so the next request on this slot starts on a fresh
				// connection, but the current reply is still lost.
				DASS_Repair(num, devicenum);
			}
			catch (Exception mm)
			{
				time2 = System.currentTimeMillis();
				// Recording the time marks the whole device failed, not just this socket.
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
			}
			throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
		}		
	}
	
	/**
	 * Works like the two-argument DASS_Receive, except that it leaves tmp[0..3] zero instead of
	 * copying the prefix there, and it repairs through the ConfigPath overload. The returned body
	 * is the same, since the copy starts at index 4 either way.
	 */
	private static byte[] DASS_Receive(int num, int devicenum,String path) throws IOException, GeneralException, SocketTimeoutException
	{
		long time2 = 0;  // get hsm state is error
		Util.Debug_Message("DASocketService.DASS_Receive() => SocketNum: " + num + " Devicenum:" +
                devicenum + ".\r\n");

		try
		{	byte[] reply = new byte[20000];
			byte[] tmp   = new byte[30000];
			byte[] len   = new byte[4];
			int recNum = 0;
			int datalen = 0;
			int recvlen = 0;  //每次从数据流中获取字节的长度
			int total = 0; //当前已经取出的字节长度
			int tmplen = 0;
		
			recvlen = DAJCE.DAJCE_InputStreams[devicenum][num].read(len, 0, 4);
			total = total + 4;
			datalen = Bytetoint(len);
			if (datalen <= 0 || datalen > reply.length)
			{
				throw new GeneralException("Receive Data from HSM Error! Invalid length: " + datalen);
			}
			for (;;)
			{	
				recNum = DAJCE.DAJCE_InputStreams[devicenum][num].read(reply, 0, datalen - tmplen);
				if (recNum < 0)
				{
					throw new GeneralException("Receive Data from HSM Error! Connection closed.");
				}
				tmplen = tmplen + recNum;	
				if(tmplen == datalen)
				{
		    		System.arraycopy(reply, 0, tmp, total, recNum);		
		    		total = total + recNum;
					break;
				}
				
				Util.Debug_Message("InputStreams => total: " + total + " recNum:"+recNum+".\r\n");
				System.arraycopy(reply, 0, tmp, total, recNum);
				total = total + recNum;
			}
			total = datalen;		

			if (total==0 || total > reply.length)
			{
				Util.Err_Message("----->> DASocketService.DASS_Receive() => Error!" + "SocketNum: " + num + " Devicenum:"
                        + devicenum + "\r\n");
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ee)
				{
					throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
				}
				throw new GeneralException("Receive Data from HSM Error!");
			}
			byte rtn[] = new byte[total];
			System.arraycopy(tmp, 4, rtn, 0, total);
			
			Util.Debug_Message("DASocketService.DASS_Receive() => Receive Data Length : " + total + ".\r\n");
			return rtn;
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_Receive() => Error! " + e.getMessage() + "\r\n");
			try
			{
				Thread.sleep(500);
			}
			catch (Exception ee)
			{
				throw new GeneralException("Receive Data from HSM Error!" + ee.getMessage());
			}
			
			try
			{
				DASS_Repair(num, devicenum,ConfigPath);
			}
			catch (Exception mm)
			{
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
			}
			throw new GeneralException("Receive Data from HSM Error!" + e.getMessage());
		}		
	}
	
	/**
	 * Picks a random index from 0 to total-1. The loop rejects r == 1, so (int)(total*r) stays
	 * below total. For example, total 5 and r 0.73 give 3, and total 0 always gives 0.
	 */
	private static int DASS_Select(int total)
	{
		double r = 1;

		while (r == 1)
		{
			r = Math.random();
		}
		return (int)(total*r);
	}
	/**
	 * Closes the input stream, the output stream and the socket of one slot, then nulls all three.
	 * If any close throws, for example on a slot that was never opened, the remaining closes are
	 * skipped. The method then waits 500 ms, nulls the three slots anyway and logs the error. It
	 * throws only if that wait is interrupted.
	 */
	private static void DASS_Clear(int num, int devicenum) throws Exception
	{
		Util.Debug_Message("DASocketService.DASS_Clear() => SocketNum: " + num + " Devicenum:" +
                devicenum + ".\r\n");
		
		try
		{
			DAJCE.DAJCE_InputStreams[devicenum][num].close();
			DAJCE.DAJCE_OutputStreams[devicenum][num].close();
			DAJCE.DAJCE_Socket[devicenum][num].close();
			DAJCE.DAJCE_InputStreams[devicenum][num] = null;
			DAJCE.DAJCE_OutputStreams[devicenum][num] = null;
			DAJCE.DAJCE_Socket[devicenum][num] = null;
		}
		catch (Exception e)
		{
			Thread.sleep(500);
			DAJCE.DAJCE_InputStreams[devicenum][num] = null;
			DAJCE.DAJCE_OutputStreams[devicenum][num] = null;
			DAJCE.DAJCE_Socket[devicenum][num] = null;
		
			Util.Err_Message("----->> DASocketService.DASS_Clear() => Error! " + e.getMessage() + "\r\n");
		}		
	}
	/**
	 * Closes and reopens one socket, reapplies the timeout and resets its attempt counter. The
	 * counter is compared before the increment, so attempts 1 to 102 run. After that the method
	 * throws without reconnecting.
	 */
	private static void DASS_Repair(int num, int devicenum) throws GeneralException
	{
		Util.Debug_Message("DASocketService.DASS_Repair() => SocketNum: " + num + " Devicenum:" +
                devicenum + ".\r\n");
		// A failed repair leaves the count raised, so the limit applies to consecutive failures. A
		// success below sets it back to 0.
		if(repairTimes[devicenum][num]++>101)
		{
			throw new GeneralException("Connecting HSM Error! Too many repairs.");
		}
		try
		{
			
			// Clearing first releases the old connection and empties the slot before DASS_Create
			// writes a new socket into it.
			DASS_Clear(num, devicenum);
			
			
			// DASS_Create reports a failed connect by returning 1 and nulling the socket slot, not
			// by throwing. The setSoTimeout call below then throws on the null socket, and the
			// catch turns that into a GeneralException.
			DASS_Create(num, devicenum);
			// A missing SocketTimeOut makes parseInt throw, which the catch turns into a
			// GeneralException.
			String time = DASS_ReadConfig("SocketTimeOut");
			int timeout = Integer.parseInt(time);
			
			// DAJCE.TIMEOUT is global. The transports also use it to work out how long a failed
			// device is left alone.
			DAJCE.TIMEOUT=timeout;
			// SocketTimeOut is in seconds and setSoTimeout takes milliseconds, so 30 becomes
			// 30000.
			DAJCE.DAJCE_Socket[devicenum][num].setSoTimeout(timeout*1000);
			Util.Err_Message("DASocketService.DASS_Repair() OK => SocketTimeOut: " + timeout + " seconds.\r\n");
			repairTimes[devicenum][num]=0;
		}
		catch (Exception e)
		{
			
			Util.Err_Message("----->> DASocketService.DASS_Repair() => Connecting Error! " + e.getMessage() + "\r\n");
			throw new GeneralException("Connecting HSM Error!" + e.getMessage());
		}			
	}
	/**
	 * Works like the two-argument repair, with the same attempt limit and reset, but reconnects
	 * with the IP list, port and SocketTimeOut read from ConfigPath.
	 */
	private static void DASS_Repair(int num, int devicenum,String path) throws GeneralException
	{
		Util.Debug_Message("DASocketService.DASS_Repair() => SocketNum: " + num + " Devicenum:" +
                devicenum + ".\r\n");
		if(repairTimes[devicenum][num]++>101)
		{
			throw new GeneralException("Connecting HSM Error! Too many repairs.");
		}
		try
		{
			
			DASS_Clear(num, devicenum);
			
			
			DASS_Create(num, devicenum,ConfigPath);
			String time = DASS_ReadConfig("SocketTimeOut",ConfigPath);
			int timeout = Integer.parseInt(time);
			
			DAJCE.TIMEOUT=timeout;
			DAJCE.DAJCE_Socket[devicenum][num].setSoTimeout(timeout*1000);
			Util.Err_Message("DASocketService.DASS_Repair() OK => SocketTimeOut: " + timeout + " seconds.\r\n");
			repairTimes[devicenum][num]=0;
		}
		catch (Exception e)
		{
			
			Util.Err_Message("----->> DASocketService.DASS_Repair() => Connecting Error! " + e.getMessage() + "\r\n");
			throw new GeneralException("Connecting HSM Error!" + e.getMessage());
		}			
	}
    /**
     * Runs only if some instance of this class is collected, and then clears every slot of every
     * device. An exception from DASS_Clear skips the rest of that device's sockets, and the outer
     * loop goes on with the next device.
     */
    @Override
    protected void finalize()
	{
		Util.Debug_Message("finalize().\r\n");
		
		int i,j;
		for (j=0; j<DAJCE.DEVICENUM; j++)
		{
			try
			{
				for (i=0; i<DAJCE.SOCKETNUM; i++)
					DASS_Clear(i, j);
			}
			catch (Exception e)
			{
			}
		}
	}
    
    
    /**
     * Handles one request with devices 0 to zNum-1 as main and zNum to DEVICENUM-1 as spare,
     * trying mains first. sj counts the devices already tried during this call, so each failed
     * exchange moves on to the next device. It returns the reply. It returns null when no spare
     * device exists, no device can be used or a key request fails at selection. It throws once the
     * init flag is set or sj runs out. algType 1 (key operation) uses only DAJCE.GETKEYDEVICE.
     */
    public static byte[] DASS_Transport_zb(byte[] sendData, int zNum, int algType) throws Exception, GeneralException
	{
		int socketNum = 0;  // one of socket
		int deviceNum = 0; //one of hsm devic
		int selectTimes;
		int selectFlag;
		int linkFlag;
		int sleepFlag;
		int i;
		int timeOutFlag;
		int selectMainDevice;
		int selectSpareDevice;
		int requestKeyFlag;
		int flag = 0;
		byte recvData[]= new byte[16];
		int linkToJmj = 0;
		int getRes = 0;

		mHsmTransportNumm = 0;
		Util.Debug_Message("DASocketService.DASS_Transport_zb() begin.\r\n");
		int sj = 0;
		// At least one spare device is needed. For example, DEVICENUM 3 and zNum 3 give 3 < 4, so
		// the call returns null.
		if(DAJCE.DEVICENUM<zNum+1)
		{
			Util.Err_Message("----------->DASS_Transport_zb err IP unm " + DAJCE.DEVICENUM + " zNum "+zNum+"!\n");	
			return null;
		}

		for (requestKeyFlag=0; ; )
		{
			deviceNum = DAJCE.GETKEYDEVICE; // GETKEYDEVISE
			// Random start offsets inside each group spread requests evenly across the main
			// devices and across the spare devices.
			selectMainDevice = DASS_Select(zNum);
			selectSpareDevice = DASS_Select(DAJCE.DEVICENUM - zNum);
	
			for (;;) // main cycle : get socket and send data
			{
				linkFlag = 0;
				socketNum = 0;
				// check Init
				long time4 = System.currentTimeMillis();
				// DASS_Init sets this when any single socket failed to connect, after which every
				// transport throws until a later DASS_Init connects the rest.
				if (DAJCE_INIT_FLAG == 1)
				{
					Util.Err_Message("----->> DASocketService DASS_Transport_zb =>HSM Init ERR! \r\n");
					throw new Exception("Connecting  HSM Error! ");
				}
	
				// check times
				if (sj > DAJCE.DEVICENUM-1)
				{
					Util.Err_Message("----->> DASocketService DASS_Transport_zb=>Transport to PT Error , try too more! \r\n");
					throw new Exception("Transport to PT Error , try too more! ");
				}
			try
			{
				// select one of devices
	
				for (selectTimes=0,selectFlag=0; sj<DAJCE.DEVICENUM; sj++)
				{
					if (algType == 1) // key operator
					{
						// A key request may use only the device in GETKEYDEVICE. Once that device
						// has been tried, the request moves GETKEYDEVICE to the next device for
						// later calls and gives up with null.
						if (sj > 0)
						{
							if (deviceNum == DAJCE.GETKEYDEVICE)
								DAJCE.GETKEYDEVICE = (deviceNum+1)%DAJCE.DEVICENUM;
							Util.Err_Message("----->> DASocketService DASS_Transport_zb=> request key operator Error deviceNum:"+deviceNum+" ! \r\n");
							return null; // not lock PT
						}
						else
						{
							requestKeyFlag = 1;
							Util.Debug_Message("==========>> DASocketService DASS_Transport_zb=> request key operator 11 deviceNum:"+deviceNum+" ! \r\n");
						}
					}
					else
					{
						// Example with DEVICENUM 5, zNum 2, selectMainDevice 1 and
						// selectSpareDevice 2: sj 0 to 4 visits devices 1, 0, 4, 2, 3, so the
						// mains come first, each in rotated order.
						if (sj < zNum)
							deviceNum = (selectMainDevice+sj)%zNum;
						else
							deviceNum = (selectSpareDevice+sj-zNum)%(DAJCE.DEVICENUM-zNum) + zNum;
					}
					selectTimes += 1;
	
					// A device marked 0 is taken at once, without the device semaphore.
					if (HsmFlage[deviceNum] == 0)
						break;
	
					// A failed device is repaired under its device semaphore, so only one thread
					// rebuilds it at a time. If the wait of up to 100 seconds runs out, the loop
					// simply moves on to the next sj.
					if (deviceSemaphore[deviceNum].tryAcquire(100,TimeUnit.SECONDS) == true)
					{
						// Another thread may have repaired the device while this one waited, so
						// the flag is checked again before any repair.
						if (HsmFlage[deviceNum] == 0)
						{
							deviceSemaphore[deviceNum].release();
							selectFlag = 1;
							break;
						}
						// try fix the socket
						long time2 = System.currentTimeMillis();
						// For a non-key request, a device stays skipped for TIMEOUT seconds plus
						// 10 seconds after its last failure. With TIMEOUT 30, that is 40000 ms.
						if (time2-HsmFlage[deviceNum] <= DAJCE.TIMEOUT*1000 + 10000 && requestKeyFlag != 1)
						{
							deviceSemaphore[deviceNum].release();
							continue;
						}
						Util.Debug_Message("DASS_Transport_zb try repair device !  "+deviceNum+"\r\n");
						for (i=0; i<DAJCE.SOCKETNUM; i++)
						{
							// A socket in use by another exchange is not closed under it. The
							// permit is tried 3 times, 50 ms apart, and a socket still busy after
							// that stops the repair of this device.
							for (sleepFlag=0; ; )
							{
								if (socketSemaphore[deviceNum][i].tryAcquire() == true)
									break;
								sleepFlag++;
								if (sleepFlag > 2)
									break;
								Thread.sleep(50);
							}
							if (sleepFlag > 2)
							{
								selectFlag = 0;
								break;
							}
							setRepSemaphore++;
							try
							{
								if (ConfigPath == null)
									DASS_Repair(i, deviceNum);
								else 
									DASS_Repair(i, deviceNum,ConfigPath);
								socketSemaphore[deviceNum][i].release();
								relRepSemaphore++;
							}
							catch (Exception e)
							{
								socketSemaphore[deviceNum][i].release();
								relRepSemaphore++;
								break;
							}
						}
						deviceSemaphore[deviceNum].release();
						// i reaches SOCKETNUM only when every socket was repaired without a break
						// from a busy permit or a failed repair.
						if (i == DAJCE.SOCKETNUM) // repair OK
						{
							HsmFlage[deviceNum] = 0;
							Util.Err_Message("=========>> DASocketService.DASS_Transport_zb repair OK => !    " + deviceNum + "\r\n");
							selectFlag = 1;
							break;
						}
						else /******* Error *******/
						{
							selectFlag = 0;
							time2 = System.currentTimeMillis();
							// Stamping the time again restarts the skip window for this device,
							// and the continue moves the scan on to the next sj.
							HsmFlage[deviceNum] = time2;
							Util.Err_Message("--------->> DASocketService.DASS_Transport_zb repair err => !    " + deviceNum + "\r\n");
							continue;
						}
					}
				}
				
				// The scan ran past the last device without finding one to use.
				if (sj == DAJCE.DEVICENUM)
				{
					Util.Err_Message("------>DASS_Transport_zb not selected ok device\r\n");
					return null;
				}
	
				// check Auth and Service
				int devNum = 0;
				// Looks for any device still marked usable. When every device is marked failed,
				// the call returns null instead of trying the exchange.
				for (devNum = 0; devNum<DAJCE.DEVICENUM && HsmFlage[devNum] != 0; devNum++);
				if (devNum == DAJCE.DEVICENUM)
				{
					Util.Err_Message("------>DASS_Transport_zb Server All ERROR\r\n");
					for (devNum = 0; devNum<DAJCE.DEVICENUM; devNum++)
					{
						Util.Err_Message("------>DASS_Transport_zb HsmFlage[devNum]" + devNum + "  " + HsmFlage[devNum] + "\r\n");
					}
					return null;
				}
				// get socket
				linkFlag = 2; // Device is linked
	
				long time3 = System.currentTimeMillis();
				// Tries random sockets of the chosen device every 3 ms until one permit is free.
				// After SELECTTIME seconds, a key request returns null, while any other request
				// sets flag and starts the attempt again with sj unchanged.
				for (getRes=0,socketNum=DASS_Select(DAJCE.SOCKETNUM),flag =0; !socketSemaphore[deviceNum][socketNum].tryAcquire(); )
				{
					Thread.sleep(3);
					socketNum = DASS_Select(DAJCE.SOCKETNUM);
					time4 = System.currentTimeMillis();
					if ((time4 - time3) > DAJCE.SELECTTIME*1000)
					{
						if (algType == 1)
						{
							Util.Err_Message("----->> DASocketService.DASS_Transport_zb SelectHsm => Error!select  socket too much SocketNum : " + socketNum + "  Devicenum:" + deviceNum + "\r\n");
							return null;
						}
						else
						{
							Util.Err_Message("=====>> DASocketService.DASS_Transport_zb SelectHsm => select device err : " + socketNum + "  Devicenum:" + deviceNum + "\r\n");
							flag = 1;
							break;
						}
					}
				}
				
				if (flag == 1)
				{
					continue;
				}
				
				if (linkFlag != 2)
					continue;
		
				// work: send and receive
				linkToJmj++;
				// sj is raised before the exchange, so if it throws, the next attempt scans from
				// the next device in the order.
				sj++;
			
				Util.Debug_Message("DASocketService.DASS_Transport_zb() begin => SocketNum 222222: " + socketNum + "  Devicenum:" + deviceNum + ".\r\n");
				long time2 = System.currentTimeMillis();
				if (ConfigPath == null)
				{
					DASS_Send(sendData, socketNum, deviceNum);
					recvData = DASS_Receive(socketNum, deviceNum);
				}
				else
				{
					DASS_Send(sendData, socketNum, deviceNum, ConfigPath);
					recvData = DASS_Receive(socketNum, deviceNum, ConfigPath);
				}
				long time1 = System.currentTimeMillis();
				Util.Debug_Message("DASS_Transport_zb send an receive " + (time1-time2) + "\r\n");
				// The permit is released only after a complete reply. On an exception the catch
				// releases it instead, since linkFlag is 2 by then.
				socketSemaphore[deviceNum][socketNum].release();
				Util.Debug_Message("DASocketService.DASS_Transport_zb() end.\r\n");
				time2 = System.currentTimeMillis();
				Util.Debug_Message("DASS_Transport_zb Time Is：   "+(time2-time3) + "\r\n");
				Util.Debug_Message("DASocketService.DASS_Transport_zb() end => SocketNum : " + socketNum + "  Devicenum:" + deviceNum + ".\r\n");
				return recvData;
			}
			catch (Exception e)
			{
				timeOutFlag = 1;
				mHsmTransportNumm++;
				// linkFlag is 2 only once a socket permit is held, so a failure during device
				// selection releases no permit.
				if (linkFlag == 2)
					socketSemaphore[deviceNum][socketNum].release();
				Util.Err_Message("----->> DASocketService.DASS_Transport_zb() => Error! SocketNum : " + socketNum + "  Devicenum:" + deviceNum + "  " + e.getMessage() + "\r\n");
				// Any other request goes round the main loop and tries the next device; a key
				// request moves GETKEYDEVICE on and throws.
				if (algType == 1) // request KEY
				{
					if (deviceNum == DAJCE.GETKEYDEVICE)
						DAJCE.GETKEYDEVICE = (deviceNum+1)%DAJCE.DEVICENUM;
					Util.Err_Message("----->> DASocketService DASS_Transport_zb=> request PT operator Error DAJCE.GETKEYDEVICE:"+DAJCE.GETKEYDEVICE+" ! \r\n");
					throw new Exception("DASS_Transport_zb request PT operator Error ! ");
				}
			}
			}
		}
	}
	
    
    
    
    
    
	/**
	 * Chooses the routing by flag: a positive flag is taken as the number of main devices for
	 * DASS_Transport_zb, and 0 or less selects DASS_Transport_chi.
	 */
	public static byte[] DASS_Transport(byte[] sendData, int flag ,int algType) throws Exception, GeneralException
	{
		if(flag>0){
			return DASS_Transport_zb(sendData,flag,algType);
		}
		else{
			return DASS_Transport_chi(sendData,algType);
		}
	}
    

	
	
	/**
	 * Handles one request with every device treated alike. It scans all DEVICENUM devices from one
	 * random start and wraps around. The repair rules, socket-permit handling, key-request rules
	 * and return or throw cases match DASS_Transport_zb, but mHsmTransportNumm is not touched.
	 */
	public static byte[] DASS_Transport_chi(byte[] sendData,int algType) throws Exception, GeneralException
	{
		int socketNum = 0;  // one of socket
		int deviceNum = 0; //one of hsm devic
		int selectTimes;
		int selectFlag;
		int linkFlag;
		int sleepFlag;
		int i;
		int timeOutFlag;
		int selectDevice;
		int sj = 0;
		int requestKeyFlag;
		int flag = 0;
		byte recvData[]= new byte[16];
		int linkToJmj = 0;
		int getRes = 0;

		Util.Debug_Message("DASocketService.DASS_Transport_chi() begin.\r\n");

		for (requestKeyFlag=0; ;)
		{
			// The random start spreads requests over all devices. A key request ignores it and
			// keeps deviceNum at GETKEYDEVICE.
			selectDevice = DASS_Select(DAJCE.DEVICENUM);
			deviceNum = DAJCE.GETKEYDEVICE; // GETKEYDEVISE
	
			for (;;) // main cycle : get socket and send data
			{
				linkFlag = 0;
				socketNum = 0;
				// check Init
				long time4 = System.currentTimeMillis();
				if (DAJCE_INIT_FLAG == 1)
				{
					Util.Err_Message("----->> DASocketService  DASS_Transport_chi=>HSM Init ERR! \r\n");
					throw new Exception("Connecting  HSM Error! ");
				}
	
				// check times
				if (sj > DAJCE.DEVICENUM-1)
				{
					Util.Err_Message("----->> DASocketService DASS_Transport_chi=>Transport to JMJ Error , try too more! \r\n");
					throw new Exception("DASS_Transport_chi Transport to JMJ Error , try too more! ");
				}
			try
			{
				// select one of devices
	
				for (selectTimes=0,selectFlag=0; sj<DAJCE.DEVICENUM; sj++)
				{
					selectTimes += 1;
					if(algType == 1) // key
					{
						if (sj > 0)
						{
							if (deviceNum == DAJCE.GETKEYDEVICE)
								DAJCE.GETKEYDEVICE = (deviceNum+1)%DAJCE.DEVICENUM;
							Util.Err_Message("----->> DASocketService DASS_Transport_chi=> request key operator Error deviceNum:"+deviceNum+" ! \r\n");
							return null; // not lock jmj
						}
						else
						{
							requestKeyFlag = 1;
							Util.Debug_Message("=====>> DASocketService DASS_Transport_chi=> request key operator 22 deviceNum:"+deviceNum+" ! \r\n");
						
						}
					}
					else
					{
						// Example with DEVICENUM 4 and selectDevice 2: sj 0 to 3 visits devices 2,
						// 3, 0, 1.
						deviceNum = (selectDevice+sj)%DAJCE.DEVICENUM;
					}
	
					if (HsmFlage[deviceNum] == 0)
						break;
	
					if (deviceSemaphore[deviceNum].tryAcquire(100,TimeUnit.SECONDS) == true)
					{
						if (HsmFlage[deviceNum] == 0)
						{
							deviceSemaphore[deviceNum].release();
							selectFlag = 1;
							break;
						}
						// try fix the socket
						long time2 = System.currentTimeMillis();
						// The same skip window as in DASS_Transport_zb applies: a non-key request
						// leaves a failed device alone for TIMEOUT*1000 + 10000 ms after its last
						// failure.
						if (time2-HsmFlage[deviceNum] <= DAJCE.TIMEOUT*1000 + 10000 && requestKeyFlag != 1)
						{
							deviceSemaphore[deviceNum].release();
							continue;
						}
						Util.Debug_Message("DASS_Transport_chi try repair device !  "+deviceNum+"\r\n");
						for (i=0; i<DAJCE.SOCKETNUM; i++)
						{
							for (sleepFlag=0; ; )
							{
								if (socketSemaphore[deviceNum][i].tryAcquire() == true)
									break;
								sleepFlag++;
								if (sleepFlag > 2)
									break;
								Thread.sleep(50);
							}
							if (sleepFlag > 2)
							{
								selectFlag = 0;
								break;
							}
							
							setRepSemaphore++;
							try
							{
								if (ConfigPath == null)
									DASS_Repair(i, deviceNum);
								else 
									DASS_Repair(i, deviceNum,ConfigPath);
								socketSemaphore[deviceNum][i].release();
								relRepSemaphore++;
							}
							catch (Exception e)
							{
								socketSemaphore[deviceNum][i].release();
								relRepSemaphore++;
								Util.Err_Message("----------->> DASocketService.DASS_Transport_chi() repair ERR =>    " + deviceNum + "\r\n");
								break;
							}
						}
						deviceSemaphore[deviceNum].release();
						// Every socket of the device was rebuilt, so the device is marked usable
						// again and chosen for this request.
						if (i == DAJCE.SOCKETNUM) // repair OK
						{
							HsmFlage[deviceNum] = 0;
							Util.Err_Message("======>> DASocketService.DASS_Transport_chi() repair OK =>    " + deviceNum + "\r\n");
							selectFlag = 1;
							break;
						}
						else /******* Error *******/
						{
							selectFlag = 0;
							time2 = System.currentTimeMillis();
							HsmFlage[deviceNum] = time2;
							Util.Err_Message("--------->> DASocketService.DASS_Transport_chi() repair Err=>    " + deviceNum + "\r\n");
							continue;
						}
					}
				}
				
				if (sj == DAJCE.DEVICENUM)
				{
					Util.Err_Message("------>DASS_Transport_chi not selected ok device\r\n");
					return null;
				}
	
				// check Auth and Service
				int devNum = 0;
				for (devNum = 0; devNum<DAJCE.DEVICENUM && HsmFlage[devNum] != 0; devNum++);
				if (devNum == DAJCE.DEVICENUM)
				{
					Util.Err_Message("------>DASS_Transport_chi Server All ERROR\r\n");
					for (devNum = 0; devNum<DAJCE.DEVICENUM; devNum++)
					{
						Util.Err_Message("------>DASS_Transport_chi HsmFlage[devNum] "+devNum+ "  " + HsmFlage[devNum] + "\r\n");
					}
					return null;
				}
				// get socket
				linkFlag = 2; // Device is linked
	
				long time3 = System.currentTimeMillis();
	
				// Waits for a free socket on the chosen device, picking a new random socket every
				// 3 ms, for up to SELECTTIME seconds.
				for (getRes=0,socketNum=DASS_Select(DAJCE.SOCKETNUM),flag =0; !socketSemaphore[deviceNum][socketNum].tryAcquire(); )
				{
					Thread.sleep(3);
					socketNum = DASS_Select(DAJCE.SOCKETNUM);
					time4 = System.currentTimeMillis();
					if ((time4 - time3) > DAJCE.SELECTTIME*1000)
					{
						if (algType== 1)
						{
							Util.Err_Message("----->> DASocketService.DASS_Transport_chi SelectHsm => Error!select  socket too much" + "\r\n");
							return null;
						}
						else
						{
							Util.Err_Message("=====>> DASocketService.DASS_Transport_chi SelectHsm => select device err : " + socketNum + "  Devicenum:" + deviceNum + "\r\n");
							flag = 1;
							break;
						}
					}
				}
				
				if (flag == 1)
				{
					continue;
				}
			
				if (linkFlag != 2)
					continue;
			
				// work: send and receive
				linkToJmj++;
				// Raising sj before the exchange means a failed send or receive moves the next
				// attempt on to the next device.
				sj++;
			
				Util.Debug_Message("DASocketService.DASS_Transport_chi() => SocketNum11 : " + socketNum + " Devicenum:" + deviceNum + ".\r\n");
				long time2;
				if (ConfigPath == null)
				{
					time2 = System.currentTimeMillis();
					DASS_Send(sendData, socketNum,deviceNum);
					recvData = DASS_Receive(socketNum,deviceNum);
					long time1 = System.currentTimeMillis();
					Util.Debug_Message("DASS_Transport_chi send an receive "+(time1-time2) + "\r\n");
				}
				else
				{
					time2 = System.currentTimeMillis();
					DASS_Send(sendData, socketNum,deviceNum,ConfigPath);
					recvData = DASS_Receive(socketNum,deviceNum,ConfigPath);
					long time1 = System.currentTimeMillis();
					Util.Debug_Message("DASS_Transport_chi send an receive "+(time1-time2) + "\r\n");
				}
				socketSemaphore[deviceNum][socketNum].release();
				
				Util.Debug_Message("DASocketService.DASS_Transport_chi() => SocketNum : " + socketNum + " Devicenum:" + deviceNum + " end.\r\n");
				time2 = System.currentTimeMillis();
				Util.Debug_Message("DASS_Transport_chi Time Is：   "+(time2-time3) + "\r\n");
				return recvData;
			}
			catch (Exception e)
			{
				// The held permit is released, and a non-key request loops on to the next device;
				// a key request moves GETKEYDEVICE on and throws.
				timeOutFlag = 1;
			
				if (linkFlag == 2)
					socketSemaphore[deviceNum][socketNum].release();
				Util.Err_Message("----->> DASocketService.DASS_Transport_chi() => Error! " + e.getMessage() + "\r\n");
				if (algType == 1) // request KEY
				{
					if(deviceNum == DAJCE.GETKEYDEVICE)
						DAJCE.GETKEYDEVICE = (deviceNum+1)%DAJCE.DEVICENUM;
					Util.Err_Message("----->> DASocketService DASS_Transport_chi=> request key operator Error deviceNum:"+deviceNum+" ! \r\n");
					throw new Exception("request key operator Error ! ");
				}
			}
			}
		}
	}	
	/**
	 * Reads the home-directory config and opens every empty socket slot, each with its socket
	 * timeout and a fresh one-permit fair semaphore. Slots that already exist are kept. It throws
	 * only when every slot fails, but a single failure still sets DAJCE_INIT_FLAG, which a later
	 * DASS_Init clears when it opens every empty slot.
	 */
	public synchronized static void DASS_Init() throws Exception
	{	
		int i, j, m;
	
		// ConnectCount sets the sockets per device. A missing value or one outside 1 to 1000
		// becomes 5, so 0 or 1500 both give 5, while a non-numeric value makes the method throw.
		String socketnum = DASS_ReadConfig("ConnectCount");
		if(socketnum==null)
		{
			DAJCE.SOCKETNUM=5;
		}
		else
		{
			DAJCE.SOCKETNUM=Integer.parseInt(socketnum);
			if(DAJCE.SOCKETNUM > 1000 || DAJCE.SOCKETNUM < 1)
			{
				DAJCE.SOCKETNUM=5;
			}
		}
		String[] IPAddress= DASS_ReadIPConfig("SserverIpAddresses");
		// The device count is the number of non-empty comma-separated entries. A null list, from
		// an unreadable file, makes this line throw.
		DAJCE.DEVICENUM=IPAddress.length;
		// selectTime is the number of seconds a transport waits for a free socket; values outside
		// 1 to 100 become 5.
		String selectTime=DASS_ReadConfig("selectTime");
		if(selectTime==null)
		{
			DAJCE.SELECTTIME=5;
		}
		else
		{
			DAJCE.SELECTTIME=Integer.parseInt(selectTime);
			if(DAJCE.SELECTTIME > 100 || DAJCE.SELECTTIME < 1)
			{
				DAJCE.SELECTTIME=5;
			}
		}
	
		int HsmSocketNum=0;
		Util.Debug_Message("DASocketService.DASS_Init().\r\n");
		
		// Read once here but parsed inside the per-slot try, so a missing or non-numeric value
		// counts each newly opened slot as failed.
		String time = DASS_ReadConfig("SocketTimeOut");
		DAJCE_INIT_FLAG = 0;
		
		for (j=0; j<DAJCE.DEVICENUM; j++)
		{
			// Device semaphores are recreated and every device is marked usable on each DASS_Init,
			// even for devices whose sockets were kept.
			deviceSemaphore[j] = new Semaphore(1,true);
			HsmFlage[j] = 0;
			
			for (i=0; i<DAJCE.SOCKETNUM; i++) // HSM COUNT*SOCKET COUNT
			{
				try
				{
					Util.Debug_Message("DASocketService.DASS_Init():j="+j+",i="+i+"\r\n");  
					repairTimes[j][i]=0;
					// A slot already open keeps its socket and semaphore, so a thread still
					// holding that permit is not disturbed.
					if (DAJCE.DAJCE_Socket[j][i] == null) 
					{	
						m = DASS_Create(i, j);
						
						if(m!=0)
						{
							HsmSocketNum++;
							DAJCE_INIT_FLAG = 1;
						}
						else
						{
							int timeout = Integer.parseInt(time);
							Util.Debug_Message("DASocketService.DASS_Init() => SocketTimeOut: " + timeout + " seconds.\r\n");				
							DAJCE.DAJCE_Socket[j][i].setSoTimeout(timeout*1000);
							// A fair semaphore hands the slot to waiting threads in arrival order.
							// It is created only after the timeout is set, so a slot that failed
							// earlier has no semaphore.
							socketSemaphore[j][i] = new Semaphore(1,true);							
						}
					}
					
				}
				catch (Exception e)
				{
					HsmSocketNum++;
					Util.Err_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
					e.printStackTrace();
					
				}
			}
		}
		
		// Kept slots do not count as failures. For example, 2 devices with 5 sockets each throw
		// only when all 10 slots fail, and a repeat DASS_Init with every slot open never throws.
		if(HsmSocketNum== (DAJCE.DEVICENUM)*(DAJCE.SOCKETNUM))
		{
			throw new GeneralException("Connecting All HSM Error!");
		}
		// Each successful DASS_Init raises connNum by one, and DASS_End closes the sockets only
		// when its decrements bring the count back to zero.
		connNum++;
	}
	/**
	 * Works like DASS_Init() but reads every setting from path. It first stores path in
	 * ConfigPath, so later sends, receives and repairs read the same file.
	 */
	public synchronized static void DASS_Init(String path) throws Exception
	{
		
		ConfigPath= path;
		int i, j, m;
		
		String socketnum = DASS_ReadConfig("ConnectCount",path);
		if(socketnum==null)
		{
			DAJCE.SOCKETNUM=5;
		}
		else
		{
			DAJCE.SOCKETNUM=Integer.parseInt(socketnum);
			if(DAJCE.SOCKETNUM > 1000 || DAJCE.SOCKETNUM < 1)
			{
				DAJCE.SOCKETNUM=5;
			}
		}
		String[] IPAddress= DASS_ReadIPConfig("SserverIpAddresses",path);
		DAJCE.DEVICENUM=IPAddress.length;
		String selectTime=DASS_ReadConfig("selectTime",path);
		if(selectTime==null)
		{
			DAJCE.SELECTTIME=5;
		}
		else
		{
			DAJCE.SELECTTIME=Integer.parseInt(selectTime);
			if(DAJCE.SELECTTIME > 100 || DAJCE.SELECTTIME < 1)
			{
				DAJCE.SELECTTIME=5;
			}
		}
	
		int HsmSocketNum=0;
		Util.Debug_Message("DASocketService.DASS_Init().\r\n");
		
		String time = DASS_ReadConfig("SocketTimeOut",path);
		DAJCE_INIT_FLAG = 0;
		
		for (j=0; j<DAJCE.DEVICENUM; j++)
		{
			deviceSemaphore[j] = new Semaphore(1,true);
			HsmFlage[j] = 0;
			
			for (i=0; i<DAJCE.SOCKETNUM; i++) // HSM COUNT*SOCKET COUNT
			{
				try
				{
					Util.Debug_Message("DASocketService.DASS_Init():j="+j+",i="+i+"\r\n");  
					repairTimes[j][i]=0;
					if (DAJCE.DAJCE_Socket[j][i] == null) 
					{	
						m = DASS_Create(i, j,path);
						
						if(m!=0)
						{
							HsmSocketNum++;
							DAJCE_INIT_FLAG = 1;
						}
						else
						{
							int timeout = Integer.parseInt(time);
							Util.Debug_Message("DASocketService.DASS_Init() => SocketTimeOut: " + timeout + " seconds.\r\n");				
							DAJCE.DAJCE_Socket[j][i].setSoTimeout(timeout*1000);
							socketSemaphore[j][i] = new Semaphore(1,true);							
						}
					}
					
				}
				catch (Exception e)
				{
					HsmSocketNum++;
					Util.Err_Message("----->> DASocketService.DASS_Init() => Connecting HSM Error! " + e.getMessage() + "\r\n");
					e.printStackTrace();
					
				}
			}
		}
		
		if(HsmSocketNum== (DAJCE.DEVICENUM)*(DAJCE.SOCKETNUM))
		{
			throw new GeneralException("Connecting All HSM Error!");
		}
		connNum++;
	}

	/**
	 * Each call undoes one DASS_Init. Only the call that brings connNum to zero closes the
	 * sockets, clearing every open slot and leaving the semaphores and HsmFlage as they are. An
	 * exception skips the rest of that device's slots.
	 */
	public synchronized static void DASS_End()
	{
		int i, j;
	
		Util.Debug_Message("DASocketService.DASS_End().\r\n\r\n");

		 connNum--;
    	if( 0 != connNum )
    		return ;

		for (j=0; j<DAJCE.DEVICENUM; j++)
		{
			try
			{
				for (i=0; i<DAJCE.SOCKETNUM; i++)
					if (DAJCE.DAJCE_Socket[j][i] != null) 
					{
						DASS_Clear(i, j);
					}
			}
			catch (Exception e)
			{
				Util.Err_Message("----->> DASocketService.DASS_End() => Error! " + e.getMessage() + "\r\n");
				e.printStackTrace();
			}
		}

	}
	/**
	 * Reads a comma-separated list from psbc_sign.ini in the home directory, searching the first
	 * 1000 bytes. The value starts 3 characters after the item name and ends before the next ';',
	 * and empty entries are dropped. For example, "SserverIpAddresses = hostA,,hostB;" gives
	 * {"hostA", "hostB"}. Entries are not trimmed, so "a, b" keeps " b" with its leading space.
	 * Any exception returns null.
	 */
	private static String[] DASS_ReadIPConfig(String Item)
	{
		Util.Debug_Message("DASocketService.DASS_ReadIPConfig().\r\n");
		
		String confData, content;
		byte[] readData;
		
		try
		{
			String path = System.getProperty("user.home");
			FileInputStream conf = new FileInputStream(path + "/psbc_sign.ini");
            readData = new byte[1000];
			conf.read(readData);
			conf.close();
			confData = new String(readData);
			int index = confData.indexOf(Item);
			index += Item.length();
			content = confData.substring(index+3, confData.indexOf(";", index));
		
			// split drops trailing empty strings itself; the two loops below remove the empty ones
			// between commas.
			String[] newipcontent = content.split(",");
			int countnum = 0;
			for(int k=0;k<newipcontent.length;k++)
			{
				if(newipcontent[k] == null || newipcontent[k].length() == 0)
					countnum++;
			}
			// Sized exactly for the non-empty entries, so DAJCE.DEVICENUM equals the number of
			// servers actually listed.
			String[] ipcontent = new String[newipcontent.length-countnum];
			int j=0;
			for(int i=0;i<newipcontent.length;i++)
			{
			   if(newipcontent[i] != null && newipcontent[i].length() != 0 )
				ipcontent[j++]=newipcontent[i];
			}
			return ipcontent;
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_ReadIPConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Works like the one-argument DASS_ReadIPConfig but opens path as given. It uses the same
	 * 3-character offset, comma split and removal of empty entries, and returns null on any
	 * exception.
	 */
	private static String[] DASS_ReadIPConfig(String Item,String path)
	{
		Util.Debug_Message("DASocketService.DASS_ReadIPConfig().\r\n");
		
		String confData, content;
		byte[] readData;
		
		try
		{
			FileInputStream conf = new FileInputStream(path);
            readData = new byte[1000];
			conf.read(readData);
			conf.close();
			confData = new String(readData);
			int index = confData.indexOf(Item);
			index += Item.length();
			content = confData.substring(index+3, confData.indexOf(";", index));
		
			String[] newipcontent = content.split(",");
			int countnum = 0;
			for(int k=0;k<newipcontent.length;k++)
			{
				if(newipcontent[k] == null || newipcontent[k].length() == 0)
					countnum++;
			}
			String[] ipcontent = new String[newipcontent.length-countnum];
			int j=0;
			for(int i=0;i<newipcontent.length;i++)
			{
			   if(newipcontent[i] != null && newipcontent[i].length() != 0 )
				ipcontent[j++]=newipcontent[i];
			}
			return ipcontent;
		}
		catch (Exception e)
		{
			Util.Err_Message("----->> DASocketService.DASS_ReadIPConfig() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Turns hex text into bytes, two characters per byte with the high nibble first. Characters
	 * below 'A' (65) are treated as digits from '0' (48), and others as letters from 'A' upward.
	 * For example, "3F" gives 0x3F. An odd length returns null.
	 */
	private static byte[] Data_Txt2Bin(byte[] txtData, int txtDataLen)
	{
		if (txtDataLen%2 != 0)
			return null;
	
		int binDataLen = txtDataLen>>1;
		byte binData[] = new byte[binDataLen];
		int i, k, n;
		byte t;
	
		for (k=0,i=0; i<binDataLen; i++)
		{
			t = 0;
			if (txtData[k] < 65)
			{
				n = txtData[k] - 48;
				t = (byte) n;
				// The high nibble is shifted within a byte, so for example 0xF becomes (byte)0xF0,
				// which is -16.
				t = (byte)(t<<4);
			}
			else
			{
				n = txtData[k] - 65 + 10;
				t = (byte) n;
				t = (byte)(t<<4);
			}
			k++;
			if (txtData[k] < 65)
			{
				n = txtData[k] - 48;
				// Adding the low nibble to the shifted high nibble fills the byte; for "3F", 0x30
				// + 15 gives 0x3F.
				t += (byte) n;
			}
			else
			{
				n = txtData[k] - 65 + 10;
				t += (byte) n;
			}
			k++;
			binData[i] = t;
		}
	
		return binData;
	}
	
	/**
	 * Returns the Base64 decoding of indata. A malformed input makes the library decoder throw.
	 */
	public static byte[] Decrypt(byte[] indata,byte[] key)throws Exception {	
		byte[] decryptdata=Base64.decode(indata);
		return decryptdata;
	}
	/**
	 * Reads the PassWord item from the home-directory config, Base64-decodes it through Decrypt
	 * and returns the result as a String. It returns null on any failure, including a missing
	 * item, where the null value fails at getBytes and the catch takes over.
	 */
	private static String DASS_GetPassword() throws Exception
	{
		String keystring = "KEY_PLACEHOLDER";
		String passwordstring;
		
		Util.Debug_Message("DASocketService.DASS_GetPassword().\r\n");
		
	    try
		{
	
			passwordstring = DASS_ReadConfig("PassWord");
			byte[] decryptdata = Decrypt(passwordstring.getBytes(), keystring.getBytes());
			String password = new String(decryptdata);
			return password;
		}
	    catch(Exception e)
		{
			Util.Err_Message("----->> DASocketService.GetPassword() => Error! " + e.getMessage() + "\r\n");
			e.printStackTrace();
			return null;
		}	
	}
	
	/**
	 * Reads the bytes as one unsigned big-endian number; (b+256)%256 maps each signed byte to 0 to
	 * 255. For example, 00 00 01 2C gives 300. With 4 bytes and the top bit set, the sum overflows
	 * to a negative int, which DASS_Receive then rejects.
	 */
	private static int Bytetoint(byte[] lenBytes){
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;
		for (i=0;i<len;i++){
			rv = rv*256 +(lenBytes[i]+256)%256;
		}
		return rv;
	}

	/**
	 * The inverse of Bytetoint for 4 bytes, most significant byte first; for example, 300 gives 00
	 * 00 01 2C.
	 */
	private static byte[] intToBytes(int n){
		byte[] b = new byte[4];
		b[3] = (byte)(n & 0xff);
		b[2] = (byte)(n >> 8 & 0xff);
		b[1] = (byte)(n >> 16 & 0xff);
		b[0] = (byte)(n >> 24 & 0xff);
		return b;
	}	
}
