/*
 * Forwards signing, verification, digital-envelope and timestamp requests to one or more remote
 * servers over a static pool of TCP sockets, indexed by device and socket slot. initialize splits
 * a comma-separated host list into devices, opens maxPoolSize sockets per device and logs each one
 * in with a password derived by PackKey. Each public operation checks its inputs, packs a request
 * with NetSignPack, and hands it to Dtsvs_Transport. Dtsvs_Transport picks a random device and
 * socket, locks the socket's one-permit semaphore, sends the request, reads a length-prefixed
 * reply and unpacks it. The methods share the DTSVS socket, stream and state arrays, the
 * per-socket semaphores, and the per-device failure timestamps in HsmFlage. A failed send or
 * receive calls SVS_Repair, which reconnects and logs in again. initialize must run first, because
 * it creates the semaphores that Dtsvs_Transport locks.
 */
package sign.com.cn;

import com.bratavik.netsignagent.NetSignException;
import com.bratavik.netsignagent.NetSignPack;
import com.bratavik.exception.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * All pool state is static, so every caller and every instance shares one pool; the instance
 * methods implement DtTimeStamp's timestamp operations on top of that static transport.
 */
public class NetSignAgent implements DtTimeStamp {
	/**
	 * Set to 1 by initialize as soon as any socket connects; attachedVerify only logs when it is
	 * still 0 and carries on.
	 */
	private static long InitFlag = 0;
	private static long timeOut = 0;
	private static int socketNum = 0;
	private static String iHostIP = null;
	private static int iHostPort = 0;
	private static Socket[] Dtsvs_Socket = null;
	private static InputStream[] Dtsvs_InputStreams = null;
	private static OutputStream[] Dtsvs_OutputStreams = null;
	/**
	 * One fair single-permit semaphore per pooled socket; whoever holds the permit owns that
	 * socket's streams for one whole request/reply exchange, so replies from different threads
	 * cannot interleave.
	 */
	private static Semaphore[][] socketSemaphore = new Semaphore[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];
	/**
	 * Reset to zero by initialize and after each successful SVS_Repair.
	 */
	private static int[][] repairTimes = new int[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];
	/**
	 * Per device, the System.currentTimeMillis() value when the device was last marked failed; 0
	 * means healthy. Dtsvs_Transport repairs a flagged device only once REPAIRTIME seconds have
	 * passed since this stamp.
	 */
	private static long[] HsmFlage = new long[DTSVS.DEVICENUM];

	/**
	 * Base for invalCertErr below.
	 */
	private static int NetSignAgentErr = 0x20;

	/**
	 * Holds the same value as TransportErr and linkToJmjErr.
	 */
	private static int HsmInitErr = 0xf102;
	
	// 解析平台数据错误
	private static int UnPackErr = 0xf202;
	
	// 组装数据错误
	private static int PackErr = 0xf201;

	// 网络传输错误，比如将数据发送到服务器或从服务器接受数据发生的错误
	private static int TransportErr = 0xf102;
	
	// 连接国密加密机发生错误
	private static int linkToJmjErr = 0xf102;
	
	// 向网卡发生错误
	private static int sendDataErr = 0xf103;
	
	// 从网卡接受数据发生错误
	private static int recvDataErr = 0xf104;

	/**
	 * 0x20 + 0x08 = 0x28; rawSignatureAddTime throws it when unpacking raises
	 * CertificateEncodingException.
	 */
	private static int invalCertErr = NetSignAgentErr + 0x08;
	
	// 参数非法
	private static int invalAlgErr = 0xee20;
	
	/**
	 * Decodes a big-endian unsigned length: (b + 0x100) % 0x100 turns a signed byte into 0..255.
	 * Example {0x00,0x00,0x01,0x2C}: 0, 0, then 1, then 1*256 + 44 = 300. With four bytes and a
	 * first byte of 0x80 or more, the result wraps to a negative int.
	 */
	private static int Bytetoint(byte[] lenBytes) {
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;
	
		for (i = 0; i < len; i++) {
			rv = rv * 0x100 + (lenBytes[i] + 0x100) % 0x100;
		}
		return rv;
	}

	/**
	 * Closes the input stream, then the output stream, then the socket of one slot. Any exception,
	 * including a null entry for a slot that never connected, is logged after a 50 ms pause and
	 * swallowed so that repair can continue. If an early close throws, the later closes in the try
	 * block are skipped.
	 */
	private static void SVS_Clear(int num, int devicenum)
			throws Exception, SocketException {
		try {
			DTSVS.DTSVS_InputStreams[devicenum][num].close();
			DTSVS.DTSVS_OutputStreams[devicenum][num].close();
			DTSVS.DTSVS_Socket[devicenum][num].close();

		} catch (Exception e) {
			Thread.sleep(50);
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Clear()"
					+ "SocketNum: " + num + " Devicenum: " + devicenum + " "
					+ e.getMessage() + "\r\n");

		}
	
	}

	/**
	 * Rebuilds one slot: clear, reconnect, set the read timeout, make sure a semaphore exists,
	 * send the login packet, and expect the reply to start with "Hello,host!". Every failure,
	 * including that check, is caught and rethrown as one GeneralException.
	 */
	private static void SVS_Repair(int num, int devicenum) throws GeneralException {
		int i = 0;
		byte[] rv = new byte[11];
		NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair() => SocketNum: "
				+ num + " Devicenum:" + devicenum + ".\r\n");

		try {
			// Runs exactly once, for i == num.
			for (i = num; i <= num; i++) {
				SVS_Clear(i, devicenum);
				// The return code is ignored; if the connect fails, the following write or read
				// throws and ends up in the catch below.
				SVS_Create(i, devicenum);
				int timeout = DTSVS.UserTimeOut;				
				// UserTimeOut is in seconds; setSoTimeout takes milliseconds.
				DTSVS.DTSVS_Socket[devicenum][i].setSoTimeout(timeout * 1000);
				// Created only when missing, because the caller may be holding this slot's
				// existing permit while repairing it; a fresh semaphore would break that caller's
				// later release.
				if (socketSemaphore[devicenum][i] == null)
					socketSemaphore[devicenum][i] = new Semaphore(1, true);

				String password = DTSVS_GetPassword();

				// Request code 3 is the same login packet that initialize sends, carrying the
				// PackKey-derived password.
				byte[] init = DtsvsPackage.Pkg_Data(3, 0, null, 0, null, 0, 0, 0, null,
						null, password, null, 0, null, 0, null);
				
				DTSVS.DTSVS_OutputStreams[devicenum][i].write(init);
				DTSVS.DTSVS_OutputStreams[devicenum][i].flush();
				byte[] receiveBuff = SVS_Receive(i, devicenum);
				
				byte[] receiveData = DtsvsPackage.UnPkg_Data_Login(receiveBuff);
				// A login reply shorter than 11 bytes makes arraycopy throw, which is treated as a
				// connection error.
				System.arraycopy(receiveData, 0, rv, 0, 11);

				if (!NetSignUtil.compareBytes(rv, "Hello,host!".getBytes())) {
					NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair() => Connecting SVS Error!.\r\n");
					throw new GeneralException("Connecting SVS Error!");
				}
			
				repairTimes[devicenum][i] = 0;
			}
		} catch (Exception e) {
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair() => Connecting SVS Error! "
					+ e.getMessage() + "\r\n");
			throw new GeneralException("Connecting SVS Error!"
					+ e.getMessage());
		}

	
	}

	/**
	 * Opens one slot with a 1000 ms connect timeout and stores its streams in the DTSVS arrays. It
	 * returns 0 on success, and also when the device has no IP, in which case nothing is opened.
	 * On failure it marks the slot with state 1 and returns 1. It throws only for the very last
	 * slot: with DEVICENUM 2 and SOCKETNUM 4, only slot (1,3) throws.
	 */
	private static int SVS_Create(int num, int devicenum) throws Exception {
		String[] serverIP = DTSVS.SerIp;
		try {
			
			// Cleared first, so the slot counts as usable unless this attempt fails.
			DTSVS.DAJCE_SocketState[devicenum][num] = 0;
			if (serverIP[devicenum] != null) {
				// NO_PROXY connects directly, ignoring any proxy configured in the JVM.
				DTSVS.DTSVS_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
				DTSVS.DTSVS_Socket[devicenum][num].connect(new InetSocketAddress(
						serverIP[devicenum], DTSVS.AppPort), 1000);// 超时
				DTSVS.DTSVS_InputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num]
						.getInputStream();
				DTSVS.DTSVS_OutputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num]
						.getOutputStream();
			}
		} catch (Exception e) {
			DTSVS.DAJCE_SocketState[devicenum][num] = 1;
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Create() => Error! "
					+ num + "," + serverIP[devicenum] + "," + e.getMessage() + "\r\n");
		
			if (num == DTSVS.SOCKETNUM - 1 && devicenum == DTSVS.DEVICENUM - 1) {
				throw new GeneralException("Can't create Socket!"
						+ e.getMessage() + "\r\n");
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Writes and flushes one request. On failure it waits 500 ms, repairs the slot and resends
	 * once. If the repair or the resend fails, it stamps HsmFlage for the device so that
	 * Dtsvs_Transport treats the whole device as failed, then throws.
	 */
	private static void SVS_Send(byte[] sendData, int num, int devicenum) throws IOException,
			GeneralException {
		long time2 = 0;
		try {

			DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
			DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
		} catch (Exception e) {
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Send() => Error! "
					+ e.getMessage() + "\r\n");
			try {
				// If this sleep is interrupted, the method throws at once without repairing the
				// slot.
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException("Send Data to SVS Error!"+ee.getMessage());
			}
			try {
				SVS_Repair(num, devicenum);
				DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
				DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
			}

			catch (Exception ee) {
				NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair()" + num
						+ "," + devicenum + "," + e.getMessage() + "\r\n");
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to SVS Error!"+ee.getMessage());
			}
		}
	}

	/**
	 * Reads one framed reply: a 4-byte big-endian length header, then that many body bytes. It
	 * returns header plus body. Any failure ends in a 500 ms pause and a slot repair, then a
	 * throw; the request itself is not resent here, because the retry belongs to Dtsvs_Transport.
	 */
	private static byte[] SVS_Receive(int num, int devicenum) throws IOException,
			GeneralException, SocketTimeoutException, NetSignException {
		long time2 = 0;
		byte[] reply = new byte[20000];
		byte[] tmp = new byte[30000];
		byte[] len = new byte[4];
		int recNum = 0;
		int datalen = 0;
		int recvlen = 0;

	
		int total = 0;
		int tmplen = 0;

		try {
			// The header goes into tmp[0..3], and datalen is decoded from the same four bytes.
			recvlen = DTSVS.DTSVS_InputStreams[devicenum][num].read(len, 0, 4);
			System.arraycopy(len, 0, tmp, total, recvlen);
			total = total + 4;
			datalen = Bytetoint(len);
			// The buffers grow only for large replies. Example: datalen 40000 needs 40004 > 30000,
			// so reply becomes 40000 bytes and tmp 40004 bytes.
			if (datalen + 4 > tmp.length) {
				reply = new byte[datalen];
				tmp = Arrays.copyOf(tmp, datalen + 4);
			}
			// Appends each chunk after the header until tmplen reaches datalen. A read of -1 at
			// end of stream makes arraycopy throw, which lands in the catch below.
			while (true) {
							
				// Requests only the remaining byte count, so no bytes of a following message are
				// consumed.
				recNum = DTSVS.DTSVS_InputStreams[devicenum][num].read(reply, 0,
						datalen - tmplen);
				
				tmplen = tmplen + recNum;
				if (tmplen != datalen) {
					System.arraycopy(reply, 0, tmp, total, recNum);
					total = total + recNum;
				} else {
					System.arraycopy(reply, 0, tmp, total, recNum);
					total = total + recNum;
					break;
				}
			}

			// Resets total to the full frame size. Example: datalen 300 gives a 304-byte result.
			total = datalen + 4;
			if (total != 0 && total <= tmp.length) {
				byte[] rtn = new byte[total];
				System.arraycopy(tmp, 0, rtn, 0,
						total);
				return rtn;
			} else {
				NetSignUtil.Debug_Message("----->> SocketService.SVS_Receive()"
						+ num + "," + devicenum + "\r\n");
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
					throw new GeneralException("Receive Data from SVS Error!"
							+ ee.getMessage());
				}
				// The GeneralException thrown just below is caught by the outer catch, so this
				// path repairs the slot a second time.
				SVS_Repair(num, devicenum);
				throw new GeneralException("Receive Data from SVS Error!");
			}

		} catch (Exception e) {
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Receive(1)" + num
					+ "," + devicenum + "\r\n");
			
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException("Receive Data from SVS sleep Error!"
						+ ee.getMessage());
			}

			try {
				SVS_Repair(num, devicenum);
			} catch (Exception mm) {
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException(
						"Receive Data from SVS Repair Error!" + e.getMessage());
			}
		
			throw new GeneralException("Receive Data from SVS Receive Error!"
					+ e.getMessage());
		}

	}

	/**
	 * Returns a random index in [0, total); for example total 3 and r 0.7 give 2. The loop starts
	 * with r = 1 only so that it runs at least once; Math.random() returns values below 1, so one
	 * pass is enough. A total of 0 gives 0.
	 */
	private static int Dtsvs_Select(int total)
	{
		double r = 1;
		int i = 0;
		while(r == 1)
		{
			r = Math.random();
			i = (int)(total * r);
		}
		return i;
	}
	
	/**
	 * Sends one request and returns the raw framed reply. It makes at most two attempts; a third
	 * pass throws NetSignException 0xf505. Each attempt first chooses a device, repairing flagged
	 * devices whose back-off has expired, then locks a random free usable socket, sends, receives
	 * and releases. Any exception inside an attempt is logged, the permit is released if it was
	 * held, and the next attempt starts.
	 */
	static byte[] Dtsvs_Transport(byte[] sendData) throws NetSignException {
		int socketNum = 0;
		int deviceNum = 0;
		int selectTimes = 0;
		int selectFlag = 0;
		int linkFlag = 0;
		int sleepFlag = 0;
		int i = 0;
		int getRes = 0;
		long time1 = 0;
		long time2 = 0;
		byte[] recvData = new byte[16];
		int linkToJmj = 0;	

		while (true) {
			linkFlag = 0;
			linkToJmj++;
			socketNum = 0;
			deviceNum = 0;
			// Example: the first attempt fails with a send error, so linkToJmj becomes 2 and a
			// second attempt runs; if that fails too, the third pass throws here.
			if (linkToJmj > 2) {
				NetSignUtil.Debug_Message("----->> SocketService.Transport(0) => Error! try times too more!\r\n");
				throw new NetSignException(0xf505);
			}
		    try {
				// Stays 0 if every draw lands on a device that is still within its back-off. In
				// that case this attempt sends nothing, and the loop moves on to the next attempt.
				selectFlag = 0;
		    	/*******************SelectSocketNum************************************/
		    	for (selectTimes = 0; selectTimes < DTSVS.DEVICENUM * DTSVS.SOCKETNUM * 3; selectTimes++) {
					deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
					socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
					// A flagged device is skipped until REPAIRTIME seconds have passed since its
					// stamp; after that, every one of its sockets must be locked and repaired
					// before it is used again.
					if (HsmFlage[deviceNum] != 0) {
						time2 = System.currentTimeMillis();
						if (time2 - HsmFlage[deviceNum] > DTSVS.REPAIRTIME * 1000) {
							for (i = 0; i < DTSVS.SOCKETNUM; i++) {
								sleepFlag = 0;
								// Three tryAcquire calls with two 50 ms sleeps between them; if
								// the socket is still busy after that, repair of this device
								// stops.
								while (!socketSemaphore[deviceNum][i].tryAcquire()) {

									sleepFlag++;
									if (sleepFlag > 2)
										break;
									Thread.sleep(50);
								}
								if (sleepFlag > 2) {
									selectFlag = 0;
									break;
								}

								try {
									SVS_Repair(i, deviceNum);
									// Each permit is released right after its repair, so the
									// device's sockets are not held while the others are repaired.
									socketSemaphore[deviceNum][i].release();
								} catch (Exception e) {
								
									socketSemaphore[deviceNum][i].release();
						
									break;
								}
							}
							// i stops short of SOCKETNUM if a socket was busy or failed to repair;
							// the device is restamped and waits another full REPAIRTIME.
							if (i != DTSVS.SOCKETNUM) {
								selectFlag = 0;
								time2 = System.currentTimeMillis();
								HsmFlage[deviceNum] = time2;
							} else {
								HsmFlage[deviceNum] = 0;
								selectFlag = 1;
								break;
							}
						}
					} else {
						selectFlag = 1;
						break;
					}
				}

				/*******************SelectSocketNumEnd**********************************/

				if (selectFlag != 0) {

					// Pick random sockets until one is free and in a usable state
					while (true) {
						// Failed tryAcquire calls and draws that hit a state-1 socket both count
						// toward getRes. getRes is declared outside the retry loop and is reset
						// only after a successful acquire, so the count carries over between
						// attempts. The redraws pick a new device without checking HsmFlage.
						if (!socketSemaphore[deviceNum][socketNum].tryAcquire()) {
							getRes++;
							if (getRes > 100 * DTSVS.SOCKETNUM) {
								NetSignUtil.Debug_Message("----->> SocketService.Transport(1) => Error! try times too more!\r\n");
								throw new GeneralException(
										"Transport(1) Data Error! try times too more!");
							}
							Thread.sleep(50);
							deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
							socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
							continue;
						}
						// State 1 marks a slot whose last connect failed. Its permit is given back
						// before the redraw so that the slot is not left locked.
						if (DTSVS.DAJCE_SocketState[deviceNum][socketNum] != 1) {
							break;
						}
						socketSemaphore[deviceNum][socketNum].release();
						getRes++;
						if (getRes > 100 * DTSVS.SOCKETNUM) {

							NetSignUtil.Debug_Message("----->> SocketService.Transport(2) => Error! try times too more!\r\n");
							throw new GeneralException(
									"Transport(2) Data Error! try times too more!");
						}

						Thread.sleep(50);
						deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
						socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
					}
					linkFlag = 2;
					getRes = 0;

					if (linkFlag == 2) {
						time1 = System.currentTimeMillis();
						SVS_Send(sendData, socketNum, deviceNum);

						recvData = SVS_Receive(socketNum, deviceNum);
						time1 = System.currentTimeMillis();

						// Released only after the whole reply has been read, so another thread
						// cannot start a request on this stream in the middle of an exchange.
						socketSemaphore[deviceNum][socketNum].release();
						time2 = System.currentTimeMillis();
						return recvData;
					}
				}
			} catch (Exception e) {
				// linkFlag 2 means this thread still holds the permit when a send or receive
				// throws.
				if (linkFlag == 2)
					socketSemaphore[deviceNum][socketNum].release();
				NetSignUtil.Debug_Message("----->> SocketService.Transport() => Error! "
						+ e.getMessage() + "\r\n");
				continue;
			}
		}
	}
	
	/**
	 * The log path is stored in the shared DTSVS state, so it applies to every user of the pool.
	 */
	public static void SetLogFilePath(String LogPath) {
		DTSVS.DTSVS_DEBUG_FILE_PATH = LogPath;
	}

	public static String GetLogFilePath() {
		return DTSVS.DTSVS_DEBUG_FILE_PATH;
	}
	
	/**
	 * Sets the shared pool settings and opens and logs in every slot. A host string with two
	 * comma-separated entries gives DEVICENUM 2, with maxPoolSize sockets each. timeoutlong is in
	 * seconds and is truncated to int. Failures of single sockets are logged and counted instead
	 * of thrown. Any device with a failed socket gets an HsmFlage stamp, so Dtsvs_Transport
	 * repairs it later. The method is synchronized on the class.
	 */
	public static synchronized void initialize(String host,int port,long timeoutlong, int maxPoolSize, String encCert, String encoding) throws NetSignException {
		String password;
		int HsmSocketNum = 0;
		int timeout = (int) timeoutlong;
		DTSVS.SOCKETTIMEOUT = timeout;
		DTSVS.AppPort = port;
		DTSVS.SOCKETNUM = maxPoolSize;
		String[] IPAddress = host.split(",");
		DTSVS.SerIp = IPAddress;
		DTSVS.DEVICENUM = IPAddress.length;
		// Derived once here and reused for every slot's login.
		password = DTSVS_GetPassword();

		for (int j = 0; j < DTSVS.DEVICENUM; j++) {
			HsmSocketNum = 0;
			for (int i = 0; i < DTSVS.SOCKETNUM; i++) {
				try {
					repairTimes[j][i] = 0;
					// Every slot gets a semaphore before its connect is tried, because
					// Dtsvs_Transport and SVS_Repair lock failed slots too.
					socketSemaphore[j][i] = new Semaphore(1, true);
					int m = SVS_Create(i, j);
					if (m != 0) {
						DTSVS.DAJCE_SocketState[j][i] = 1;
						HsmSocketNum++;
						continue;
					}
					NetSignUtil.Debug_Message("----->> SocketService.DASOF_Init() => InitFlag=1! Code:ok\r\n");
					// Set once a connect succeeds, before the login checks below.
					InitFlag = 1;
							
					// The read timeout here uses this call's timeout in seconds, while SVS_Repair
					// uses DTSVS.UserTimeOut.
					DTSVS.DTSVS_Socket[j][i].setSoTimeout(timeout * 1000);

					byte[] init = DtsvsPackage.Pkg_Data(3, 0, null, 0, null, 0, 0, 0, null,
							null, password, null, 0, null, 0, null);

					SVS_Send(init, i, j);
					byte[] receiveBuff = SVS_Receive(i, j);

					byte[] receiveData = DtsvsPackage.UnPkg_Data_Login(receiveBuff);
					byte[] rv = new byte[15];
					// A login reply shorter than 15 bytes makes arraycopy throw, and the slot is
					// marked failed in the catch.
					System.arraycopy(receiveData, 0, rv, 0, 15);
					if (NetSignUtil.compareBytes(rv, "Password error!".getBytes())) {
						NetSignUtil.Debug_Message("----->> SocketService.DASOF_Init() => Connecting SVS Error!Error Code:0xF110\r\n");
						throw new GeneralException("Connecting SVS Error!0xF110");
					}
					byte[] rv1 = new byte[11];
					System.arraycopy(receiveData, 0, rv1, 0, 11);
					if (!NetSignUtil.compareBytes(rv1, "Hello,host!".getBytes())) {
						NetSignUtil.Debug_Message("----->> SocketService.DASOF_Init() => Connecting SVS Error!Error Code:0xF107\r\n");
						throw new GeneralException("Connecting SVS Error!0xF107");

					}
				} catch (Exception e) {
					DTSVS.DAJCE_SocketState[j][i] = 1;
					HsmSocketNum++;
					NetSignUtil.Debug_Message("----->> SocketService.DASOF_Init() => Connecting SVS Error! "
							+ e.getMessage() + "\r\n");
				}

			}
			// A single failed socket is enough to flag the whole device.
			if (HsmSocketNum != 0) {
				long ll = System.currentTimeMillis();
				HsmFlage[j] = ll;

			}
		}
	}
	
	/**
	 * Produces a detached signature. digestAlg defaults to "SHA1" when null, and any other value
	 * is rejected. plainText must be non-empty, and subject must be non-null and non-empty. The
	 * request uses code 33 and the reply is unpacked with code 33; the signature bytes are stored
	 * under SIGN_TEXT.
	 */
	public static NetSignResult detachedSignature(byte[] plainText,String subject, String digestAlg) throws NetSignException,
			CertificateEncodingException {
		byte[] sign1 = null;
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(digestAlg == null) {
			digestAlg = "SHA1";
		}
		
		if(!digestAlg.equals("SHA1")) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(subject == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
		
		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;
		
		try {
			byte[] sendData = NetSignPack.Pkg_Data(33, plainText, null, subject, null,
					false, null, null);
			
			byte[] recvData = Dtsvs_Transport(sendData);
		
			sign1 = NetSignPack.UnPkg_Data(33, recvData);
			
		} catch (NetSignException e) {
			e.printStackTrace();
			throw e;
		}
		
		result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
		return result;
	}

	/**
	 * Verifies a detached signature with request and unpack code 35. needCert is passed through to
	 * the packer. The result object comes from UnPkg_Data_Result, and the original plaintext is
	 * added to it under PLAIN_TEXT.
	 */
	public static NetSignResult detachedVerify(byte[] plainText,byte[] signedText, boolean needCert) throws NetSignException,
			CertificateEncodingException {
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		
		
		NetSignResult result = null;
		
		try {

			byte[] sendData = NetSignPack.Pkg_Data(35, plainText, signedText, null,
					null, needCert, null, null);
			
			byte[] recvData = Dtsvs_Transport(sendData);
			result = NetSignPack.UnPkg_Data_Result(35, recvData);

		} catch (NetSignException e) {
			e.printStackTrace();
			throw e;
		}
		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);;
		return result;
	}

	/**
	 * Produces an attached signature. hashFlag must be 1, 2 or 3 and is sent as the packer's fifth
	 * argument. The request uses code 34, but the reply is unpacked with code 33, the same as
	 * detachedSignature.
	 */
	public static NetSignResult attachedSignature(byte[] plainText,String subject, int hashFlag) throws NetSignException, CertificateEncodingException {
		byte[] sign1 = null;
		
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}	

		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}	

		
		if(subject == null) {
			throw new NetSignException(invalAlgErr);
		}	

		if(subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
		
		
		NetSignResult result = new NetSignResult();
		
		// Checked after result is created; nothing is sent before this check.
		if(hashFlag != 1 && hashFlag != 2 && hashFlag != 3) {
			throw new NetSignException(invalAlgErr);
		}
		
		try {		
			byte[] sendData = NetSignPack.Pkg_Data(34, plainText, null, subject, hashFlag,
					false, null, null);
			
			byte[] recvData = Dtsvs_Transport(sendData);
			
			sign1 = NetSignPack.UnPkg_Data(33, recvData);

		} catch (NetSignException e) {
			e.printStackTrace();
			throw e;
		}

		result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
		return result;
	}

	/**
	 * Verifies an attached signature: the request uses code 36, the reply is unpacked with code
	 * 52, and only signedText is sent. If InitFlag is 0, the method only logs and still tries the
	 * transport.
	 */
	public static NetSignResult attachedVerify(byte[] signedText, boolean needCert) throws NetSignException,
			CertificateEncodingException {
		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = null;
		
		if (InitFlag == 0) {
			NetSignUtil.Debug_Message("----->> SocketService.attachedVerify() => InitFlag == 0!!!error Code:0xf102\r\n");
		}
				
		try {
			
			byte[] sendData = NetSignPack.Pkg_Data(36, null, signedText, null,
					0, needCert, null, null);
			
			// Writes a hex dump of the request, and after the call a dump of the reply, to
			// standard output.
			printf("attachedSignature sendData", sendData);
			
			byte[] recvData = Dtsvs_Transport(sendData);

			printf("attachedSignature recvData", recvData);
			
			result = NetSignPack.UnPkg_Data_Result(52, recvData);
			

		} catch (NetSignException e) {
			throw e;
		}
		return result;
	}

	/**
	 * Detached verification with request and unpack code 52; like detachedVerify, it adds the
	 * plaintext to the result under PLAIN_TEXT.
	 */
	public static NetSignResult detachedVerifyNocheckCert(byte[] plainText, byte[] signedText, boolean needCert)
			throws NetSignException, CertificateEncodingException {
		
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		
		
		NetSignResult result = null;
		
		try {
			byte[] sendData = NetSignPack.Pkg_Data(52, plainText, signedText, null,
					null, needCert, null, null);
			
			byte[] recvData = Dtsvs_Transport(sendData);

			result = NetSignPack.UnPkg_Data_Result(52, recvData);
	
		} catch (NetSignException e) {
			throw e;
		}

		result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);;
		return result;
	}

	/**
	 * Raw signature with request and unpack code 37; the signature bytes go under SIGN_TEXT.
	 */
	public static NetSignResult rawSignature(byte[] plainText,String subject) throws NetSignException, CertificateEncodingException {
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;
		
		if(subject == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		
		try {
			byte[] sendData = NetSignPack.Pkg_Data(37, plainText, null, subject, null, false, x509, null);
			
			byte[] recvData = Dtsvs_Transport(sendData);
			
			byte[] sign1 = NetSignPack.UnPkg_Data(37, recvData);
			
			result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
		} catch (NetSignException e) {
			throw e;
		}
		
		return result;
	}



	/**
	 * Same checks as rawSignature, but the request uses code 38; the reply is still unpacked with
	 * code 37.
	 */
	public static NetSignResult rawSignatureprehash(byte[] plainText,String subject) throws NetSignException,
			CertificateEncodingException {
		if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;
		
		if(subject == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			byte[] sendData = NetSignPack.Pkg_Data(38, plainText, null, subject, null,false, x509, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign1 = NetSignPack.UnPkg_Data(37, recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
		} catch (NetSignException e) {
			throw e;
		}
		return result;
	}



    /**
     * Builds a digital envelope for the given certificate with code 60 for both request and reply;
     * the envelope bytes are stored under SIGN_TEXT.
     */
    public static NetSignResult evpEncode(byte[] plainText, X509Certificate cert) throws NetSignException,
            CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }

        NetSignResult result = new NetSignResult();
        try {
                byte[] sendData = NetSignPack.Pkg_Data(60, plainText, null, null, null,false, cert, null);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(60, recvData);
                result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
        } catch (NetSignException e) {

                throw e;
        }
        return result;
    }

    /**
     * Same as the X509Certificate overload, but passes the encoded certificate through the
     * nine-argument Pkg_Data instead of the certificate argument.
     */
    public static NetSignResult evpEncode(byte[] plainText, byte[] certByte) throws NetSignException,
            CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

        if(certByte == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(certByte.equals("") || certByte.length == 0) {
            throw new NetSignException(invalAlgErr);
        }

        NetSignResult result = new NetSignResult();
        try {
                byte[] sendData = NetSignPack.Pkg_Data(60, plainText, null, null, null,false, null, null,certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(60, recvData);
                result.setByteArrayResult(NetSignResult.SIGN_TEXT,sign1);
        } catch (NetSignException e) {

                throw e;
        }
        return result;
    }

    /**
     * Opens an envelope for the named subject with code 61; the envelope goes in the packer's
     * plaintext slot. The recovered data is stored under PLAIN_TEXT through setByteArrayResultEx,
     * and the request is dumped to standard output.
     */
    public static NetSignResult evpDecode(String subject, byte[] signedText) throws NetSignException,
            CertificateEncodingException {

    	if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		
        if(subject == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(subject.equals("")) {
            throw new NetSignException(invalAlgErr);
        }
        
        NetSignResult result = new NetSignResult();
        X509Certificate x509 = null;
        try {
                byte[] sendData = NetSignPack.Pkg_Data(61, signedText, null, subject, null,
                                false, x509, null);
                printf("evpDecode sendData", sendData);
            
                byte[] recvData = Dtsvs_Transport(sendData);
                
                byte[] sign1 = NetSignPack.UnPkg_Data(61, recvData);
                result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT,sign1);
        } catch (NetSignException e){
                throw e;
        }
        return result;
    }

    /**
     * Raw verification with request and unpack code 39 and needCert true. It returns nothing: it
     * returns normally unless validation, the transport or UnPkg_Data throws, and the unpacked
     * bytes are not used.
     */
    public static void rawVerify(byte[] plainText, byte[] signedText, X509Certificate cert) throws NetSignException,
            CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }
        try {
                byte[] sendData = NetSignPack.Pkg_Data(39, plainText, signedText, null, null, true, cert, null);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(39, recvData);
        } catch (NetSignException e) {
                throw e;
        }

    }

    /**
     * Same as the certificate overload, with the encoded certificate passed as the ninth Pkg_Data
     * argument.
     */
    public static void rawVerify(byte[] plainText, byte[] signedText, byte[] certByte) throws NetSignException,
            CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(certByte == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(certByte.equals("") || certByte.length == 0) {
            throw new NetSignException(invalAlgErr);
        }
        try {
                byte[] sendData = NetSignPack.Pkg_Data(39, plainText, signedText, null, null, true, null, null,certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(39, recvData);
        } catch (NetSignException e) {
                throw e;
        }

    }

    /**
     * Verifies a prehashed raw signature: the request uses code 40, and the reply is unpacked with
     * code 39, the same as rawVerify.
     */
    public static void rawVerifyprehash(byte[] plainText, byte[] signedText, X509Certificate cert)
            throws NetSignException, CertificateEncodingException {
    	
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }

        try {
            byte[] sendData = NetSignPack.Pkg_Data(40, plainText, signedText, null, null, true, cert, null);
            byte[] recvData = Dtsvs_Transport(sendData);
            byte[] sign1 = NetSignPack.UnPkg_Data(39, recvData);
        } catch (NetSignException e) {
            	throw e;
        }
    }

    /**
     * Byte-certificate form of rawVerifyprehash; the request uses code 40 and the reply code 39.
     */
    public static void rawVerifyprehash(byte[] plainText, byte[] signedText, byte[] certByte)
            throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(certByte == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(certByte.equals("") || certByte.length == 0) {
            throw new NetSignException(invalAlgErr);
        }
        
        try {

                byte[] sendData = NetSignPack.Pkg_Data(40, plainText, signedText, null, null, true,
                                null, null,certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(39, recvData);
        } catch (NetSignException e) {
                throw e;
        }
    }

    
    /**
     * Raw verification with request and unpack code 50. As in rawVerify, a normal return means no
     * step threw.
     */
    public static void rawVerifyNocheckCert(byte[] plainText, byte[] signedText, X509Certificate cert)
			throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }
        try
        {
                byte[] sendData = NetSignPack.Pkg_Data(50, plainText, signedText,
                                null, null, true, cert, null);
                byte[] recvData = Dtsvs_Transport(sendData);
              
                byte[] sign1 = NetSignPack.UnPkg_Data(50, recvData);
 
        } catch (NetSignException e) {
                throw e;
        }

    }

    /**
     * Byte-certificate form with code 50; certByte goes as the ninth Pkg_Data argument.
     */
    public static void rawVerifyNocheckCert(byte[] plainText, byte[] signedText, byte[] certByte)
            throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		 
        if(certByte == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(certByte.equals("") || certByte.length == 0) {
            throw new NetSignException(invalAlgErr);
        }
        try
        {
                byte[] sendData = NetSignPack.Pkg_Data(50, plainText, signedText,
                                null, null, true, null, null,certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
              
                byte[] sign1 = NetSignPack.UnPkg_Data(50, recvData);
 
        } catch (NetSignException e) {
                throw e;
        }
    }



    /**
     * Raw signature with a time value, code 41. The complete result comes from UnPkg_Data_Result.
     * A CertificateEncodingException from unpacking is turned into NetSignException 0x28.
     */
    public static NetSignResult rawSignatureAddTime(byte[] plainText,String subject) throws NetSignException, CertificateEncodingException{
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		
		if(subject == null) {
			throw new NetSignException(invalAlgErr);
		}	

		if(subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
		
        NetSignResult result = null;
        try {

                byte[] sendData = NetSignPack.Pkg_Data(41, plainText, null, subject, null, false, null, null);
                byte[] recvData = Dtsvs_Transport(sendData);         
                result = NetSignPack.UnPkg_Data_Result(41, recvData);
        } catch (NetSignException e) {
                throw e;
        } catch (CertificateEncodingException e) {
                throw new NetSignException(invalCertErr);
        }
        return result;

    }


    /**
     * Raw verification against a time value, code 43. timeText must be non-null and non-empty and
     * goes as the packer's eighth argument.
     */
    public static void rawVerifyAddTime(byte[] plainText, byte[] signedText, X509Certificate cert, String timeText)
            throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(timeText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
               
        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }

        try {
                byte[] sendData = NetSignPack.Pkg_Data(43, plainText, signedText, null, null, true, cert, timeText);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(43, recvData);
        } catch (NetSignException e) {
                throw e;
        }

    }

   
    /**
     * Byte-certificate form of rawVerifyAddTime, code 43.
     */
    public static void rawVerifyAddTime(byte[] plainText, byte[] signedText, byte[] certByte, String timeText)
            throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(timeText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
               
        if(certByte == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(certByte.equals("") || certByte.length == 0) {
            throw new NetSignException(invalAlgErr);
        }
        try {

                byte[] sendData = NetSignPack.Pkg_Data(43, plainText, signedText, null, null,true, null, timeText, certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(43, recvData);
        } catch (NetSignException e) {
                throw e;
        }

    }


    /**
     * Time-based raw verification with request and unpack code 51.
     */
    public static void rawVerifyAddTimeNocheckCert(byte[] plainText, byte[] signedText, X509Certificate cert,
            String timeText) throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(timeText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
               
        if(cert == null) {
            throw new NetSignException(invalAlgErr);
        }

        if(cert.equals("")) {
            throw new NetSignException(invalAlgErr);
        }

        try {
                byte[] sendData = NetSignPack.Pkg_Data(51, plainText, signedText, null, null, true, cert, timeText);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(51, recvData);
        } catch (NetSignException e) {
                throw e;
        }
    }



    /**
     * Byte-certificate form with code 51; here certByte is checked before timeText.
     */
    public static void rawVerifyAddTimeNocheckCert(byte[] plainText, byte[] signedText, byte[] certByte,
            String timeText) throws NetSignException, CertificateEncodingException {
    	if(plainText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(signedText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if(certByte == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if(timeText == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}
		
        try {

                byte[] sendData = NetSignPack.Pkg_Data(51, plainText, signedText, null, null, true, null, timeText, certByte);
                byte[] recvData = Dtsvs_Transport(sendData);
                byte[] sign1 = NetSignPack.UnPkg_Data(51, recvData);
        } catch (NetSignException e) {
                throw e;
        }
    }


	/**
	 * Turns a password into the login string: GenHash folds it into 16 bytes, and HexToAsc turns
	 * those into 32 lowercase hex characters. It returns null if either step returns null.
	 */
	private static byte[] PackKey(byte[] Password)
	{
		byte[] OutKey = null;
		byte[] outdata = null;
		
		if((outdata = GenHash(Password, Password.length)) == null)
		{
			return null;
		}		
		
		if((OutKey = HexToAsc(outdata, outdata.length)) == null)
		{
			return null;
		}
			
		return OutKey;
	}

	/**
	 * Pads the input with addPad, XORs all 16-byte blocks of the padded array into msg, then XORs
	 * a fixed 16-character string over the result. The zero bytes that addPad leaves at the end
	 * form whole blocks that change nothing, and bytes past the last whole block are ignored.
	 */
	private static byte[] GenHash(byte[] indata, int insize)
	{
	   int i, j, blocks;

	   byte[] msg = new byte[16];
	   byte[] data = new byte[4096];

	   String str = "SALT_PLACEHOLDER";

	   byte[] outdata = new byte[16];	
	    
	   data = addPad(indata, insize);
	    
		//取blocks块数据
		blocks = data.length / 16;
	
		//取第一块原始数据
		System.arraycopy(data, 0, msg, 0, 16);
	
		for(i=1; i < blocks; i++)
	    {
			for(j=0; j < 16; j++)
		    {
				int content1 = msg[j] ^  data[i*16+j];
				msg[j] = (byte) content1;
			}					
	    }
	
		// Only the low byte of each char survives the cast to byte.
		for(j=0; j<16; j++)
		{
			int content2 = msg[j] ^ str.charAt(j);
			msg[j] = (byte) content2;
		}
	
		System.arraycopy(msg, 0, outdata, 0, 16);
	
		return outdata;	
	}

	/**
	 * Little-endian: only the two low bytes of x are kept. HexToAsc copies only rv[0], the low
	 * byte; for example 0x61 gives rv[0] = 0x61.
	 */
	private static byte[] intToBytes( int x )
	{
	    byte[] rv = new byte[4];

	    rv[3] =0;
	    rv[2] =0;
	    rv[1] = (byte) (x / 256);
	    rv[0] = (byte) x; 

	    return rv;
	}
	
	/**
	 * Writes the input with a PKCS-style final block into a zero-filled array of 40 + insize
	 * bytes. Example insize 20: pad_bytes 12, leftbytes 4, tail_bytes 16, so the result is
	 * data[0..15], then data[16..19] followed by twelve bytes of 12, then zeros. With insize 16,
	 * pad_bytes is 16 and leftbytes 0, so a whole block of sixteen 16s follows the data.
	 */
	private static byte[] addPad(byte[] data, int insize)
	{
		byte[] lastbytes = new byte[20];
		
		int i;
		int indatablk;
		int cfb_block = 16;
		int pad_bytes;
		int leftbytes;
		int tail_bytes;
	
		byte[] outdata = new byte[40 + insize];
	
		indatablk = (insize + (cfb_block -1) ) / cfb_block;
		pad_bytes = cfb_block - (insize%cfb_block);
		
		if( pad_bytes == cfb_block )
		{
			indatablk +=1;
		}
		
		leftbytes = 16 - pad_bytes;;
			
		tail_bytes = insize-leftbytes;
		
		// Copies the last leftbytes input bytes to the front of the final block; the padding value
		// then fills positions leftbytes..15.
		System.arraycopy(data, tail_bytes, lastbytes, 0, leftbytes);
		
		for(i = 0; i < pad_bytes; i++)
		{
			lastbytes[15-i] = (byte) pad_bytes;
		}
		
		System.arraycopy(data, 0, outdata, 0, tail_bytes);
		System.arraycopy(lastbytes, 0, outdata, tail_bytes, 16);
	
		return outdata;
	}

	/**
	 * Expands each byte into two lowercase hex characters, high nibble first. Example 0xAB: as a
	 * signed byte it is -85, and -85 >> 4 is -6, so & 0xf gives 0xA, written as 'a'; the low
	 * nibble 0xB gives 'b'.
	 */
	private static byte[] HexToAsc(byte[] sour, int inlen)
	{
		int i,n;
		
		byte[] dest = new byte[inlen*2];
		
		for(i=0;i<inlen*2;i++)
		{
			if(i%2 != 0)
			{
				n = sour[i/2] & 0xf;
			}
			else
			{
				n = (sour[i/2] >> 4)& 0xf;
			}
			
			if(n<10)
			{
				int content = 0x30+n;
				byte[] data = intToBytes(content);
				System.arraycopy(data, 0, dest, i, 1);
			}
			else
			{	
				byte[] data = intToBytes(0x61+(n-10));      
				System.arraycopy(data, 0, dest, i, 1);
			}
		}
		
		return dest;
	}
	
	/**
	 * Derives the login password from DTSVS.pwd, using the platform default charset on both sides;
	 * the result has 32 hex characters.
	 */
	private static String DTSVS_GetPassword()
	{
		byte[] bytepwd = PackKey(DTSVS.pwd.getBytes());
		String password = new String(bytepwd);
		return password;
	}

	/**
	 * Same derivation as DTSVS_GetPassword, for a password the caller supplies.
	 */
	private static String DASOF_GetPasswordEx(byte[] pwd)
	{
		byte[] bytepwd = PackKey(pwd);
		String password = new String(bytepwd);
		return password;
	}

	/**
	 * Builds a timestamp request remotely. If unpacking yields null, the reply carries an error,
	 * and the exception code is read with BigEnd_bytestoInt(recvData, 4). pucTSExt is not checked
	 * and is passed as given.
	 */
	@Override
	public byte[] STF_CreateTSRequest(byte[] bankNum, byte[] pucInData, int uiReqType, byte[] pucTSExt, int uiHashAlgID)
			throws NetSignException {
		if(pucInData == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(pucInData.equals("") || pucInData.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if(bankNum == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(bankNum.equals("") || bankNum.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		

		try
		{
			byte[] sendData = NetSignPack.Pkg_Data_CreateTSRequest(bankNum, pucInData, uiReqType, pucTSExt, uiHashAlgID);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] result = NetSignPack.Unpkg_Data_CreateTSRequest(recvData);
			if(result == null)
			{
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(recvData,4));
			}
			return result;
		} 
		catch (NetSignException e)
		{
			throw e;
		}
	}

	/**
	 * Builds a timestamp response remotely from a request; a null unpack result is turned into an
	 * exception in the same way as in STF_CreateTSRequest.
	 */
	@Override
	public byte[] STF_CreateTSResponse(byte[] bankNum, byte[] pucTSRequest, int uiSignatureAlgID)
			throws NetSignException {
		if(pucTSRequest == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(pucTSRequest.equals("") || pucTSRequest.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if(bankNum == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(bankNum.equals("") || bankNum.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		

		try
		{
		
			byte[] sendData = NetSignPack.Pkg_Data_CreateTSReponse(bankNum, pucTSRequest, uiSignatureAlgID);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] result = NetSignPack.Unpkg_Data_CreateTSReponse(recvData);
			if(result == null)
			{
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(recvData,4));
			}
			return result;
		} 
		catch (NetSignException e)
		{
			throw e;
		}
		
	}

	/**
	 * Returns true when the status read from the reply is 0 and throws with that status otherwise,
	 * so it does not return false. pucTSCert is not checked and may be passed through as null.
	 */
	@Override
	public boolean STF_VerifyTSValidity(byte[] pucTSResponse, int uiHashAlgID, int uiSignatureAlgID, byte[] pucTSCert)
			throws NetSignException {
		if(pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try
		{	
			byte[] sendData = NetSignPack.Pkg_Data_VerifyTSValidity(pucTSResponse, uiHashAlgID, uiSignatureAlgID, pucTSCert);
			byte[] recvData = Dtsvs_Transport(sendData);
			int result = NetSignPack.BigEnd_bytestoInt(recvData,4);
			if(result == 0)
			{
				return true;
			}
			else
			{
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(recvData,4));
			}
		} 
		catch (NetSignException e)
		{
			throw e;
		}
	}

	/**
	 * Fetches the timestamp information as a list of byte arrays; a null unpack result becomes an
	 * exception carrying the status from the reply.
	 */
	@Override
	public ArrayList<byte[]> STF_GetTSInfo(byte[] pucTSResponse)
			throws NetSignException {
		if(pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		}
		
		if(pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try
		{	
			byte[] sendData = NetSignPack.Pkg_Data_GetTSInfo(pucTSResponse);
			byte[] recvData = Dtsvs_Transport(sendData);
			ArrayList<byte[]> result = NetSignPack.Unpkg_Data_GetTSInfo(recvData);
			if(result == null)
			{
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(recvData,4));
			}
			return result;
		} 
		catch (NetSignException e)
		{
			throw e;
		}
	}

	/**
	 * Fetches one detail item, chosen by uiItemnumber; the number is sent as given without a range
	 * check.
	 */
	@Override
	public byte[] STF_GetTSDetail(byte[] pucTSResponse, int uiItemnumber)
			throws NetSignException {
		if(pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		}

		if(pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try
		{
			byte[] sendData = NetSignPack.Pkg_Data_GetTSDetail(pucTSResponse, uiItemnumber);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] result = NetSignPack.Unpkg_Data_GetTSDetail(recvData);
			if(result == null)
			{
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(recvData,4));
			}
			return result;
		} 
		catch (NetSignException e)
		{
			throw e;
		}
	}
	/**
	 * Prints the label and the length, then the bytes as two-digit hex, 16 per line, then a blank
	 * line.
	 */
	private static void printf(String name,byte[] data)
	{
		System.out.println(name+"["+data.length+"]");
	  	  for(int i = 0;i<data.length;i++)
	  	  {
	  		  System.out.print(String.format("%02x ", data[i]));
	  		  if(i%16 == 15)
	  		  {
	  			  System.out.println();
	  		  }
	  	  }
	  	  System.out.println("\n");
	}
}
