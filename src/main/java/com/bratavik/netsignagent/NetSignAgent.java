/*
 * Client side of a signing and verification server: it keeps a pool of socket connections to each
 * configured server address, sends packed requests over them and turns the replies into results.
 * initialize splits the host list, opens DTSVS.SOCKETNUM sockets to each address and logs in on
 * each with a packed password, building the pool that every other call uses. Each public operation
 * checks its arguments, builds a request with NetSignPack, passes it to Dtsvs_Transport and
 * unpacks the reply. Dtsvs_Transport picks a device and socket at random and guards each socket
 * with a one-permit semaphore. It uses the per-device failure times in HsmFlage to skip failed
 * devices or to log in to them again. All connection state lives in static arrays here and in
 * DTSVS, so one pool is shared by the whole process.
 */
package com.bratavik.netsignagent;

import com.bratavik.exception.GeneralException;
import sign.com.cn.DTSVS;
import sign.com.cn.DtTimeStamp;
import sign.com.cn.NetSignResult;
import sign.com.cn.NetSignUtil;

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
 * <p>Description: 签名验签服务器调用接口，实现了与签名验签服务器的交互功能。</p>
 */

public class NetSignAgent implements DtTimeStamp {
	/**
	 * initialize sets this to 1 as soon as any socket connects. attachedVerify only logs when it
	 * is still 0 and goes ahead with the request.
	 */
	private static long InitFlag = 0;
	private static long timeOut = 0;
	private static int socketNum = 0;
	private static String iHostIP = null;
	private static int iHostPort = 0;

	private static Socket Dtsvs_Socket[] = null;
	private static InputStream Dtsvs_InputStreams[] = null;
	private static OutputStream Dtsvs_OutputStreams[] = null;
	/**
	 * One fair single-permit semaphore per device and socket, held by a caller for a whole send
	 * and receive on that socket. These arrays are sized from DTSVS.DEVICENUM and DTSVS.SOCKETNUM
	 * as they stand when the class loads. initialize and the transport loop later index them by
	 * the counts initialize sets, so those counts must stay within the sizes fixed at load.
	 */
	private static Semaphore socketSemaphore[][] = new Semaphore[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];
	/**
	 * Per-socket counter that initialize and a successful SVS_Repair reset to 0.
	 */
	private static int repairTimes[][] = new int[DTSVS.DEVICENUM][DTSVS.SOCKETNUM];
	/**
	 * Per-device time of the last failure, in epoch milliseconds, where 0 means usable. SVS_Send,
	 * SVS_Receive, initialize and the transport loop stamp it on failure. Only Dtsvs_Transport
	 * clears it, and only after every socket of that device has been logged in again.
	 */
	private static long HsmFlage[] = new long[DTSVS.DEVICENUM];

	// 错误代码定义
	private static int NetSignAgentErr = 0x20;// 服务接口异常
	private static int HsmInitErr = 0xF102;// 未初始化服务器
	private static int UnPackErr = 0xF202;// 数据解包出错
	private static int PackErr = 0xF201;// 数据打包出错
	private static int TransportErr = 0xF102;// 未初始化服务器
	private static int linkToJmjErr = 0 + 0xF102;// 无法连接签名服务器
	private static int sendDataErr = 0 + 0xF103;// 向签名服务器发送数据失败
	private static int recvDataErr = 0 + 0xF104;// 从签名服务器接收数据失败
	/**
	 * Evaluates to 0x28. rawSignatureAddTime throws it when a certificate cannot be encoded.
	 */
	private static int invalCertErr = NetSignAgentErr + 0x8;// 证书无效
	/**
	 * Every argument check in the public operations throws this same code, whichever argument is
	 * null or empty.
	 */
	private static int invalAlgErr = 0xEE20;// 无效算法标志参数

	/**
	 * 转换数据
	 *
	 * @param lenBytes
	 *            byte[]
	 * @return int
	 */
	private static int Bytetoint(byte[] lenBytes) {
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;

		// Decodes big-endian and unsigned: (b + 256) % 256 maps a signed byte to 0..255. So {0x00,
		// 0x00, 0x01, 0x02} gives 1 * 256 + 2 = 258, and a byte of -1 contributes 255.
		for (i = 0; i < len; i++)
			rv = rv * 256 + (lenBytes[i] + 256) % 256;
		return rv;
	}

	/**
	 * 清空Scoket连接
	 *
	 * @throws Exception
	 *             SocketException
	 */
	private static void SVS_Clear(int num, int devicenum) throws Exception,
			SocketException {
		// Streams are closed before the socket. Any exception while closing is logged after a 50
		// ms pause and then swallowed, so a half-open or never-opened slot does not stop
		// SVS_Repair from reconnecting it.
		try {
			DTSVS.DTSVS_InputStreams[devicenum][num].close();
			DTSVS.DTSVS_OutputStreams[devicenum][num].close();
			// 关闭
			DTSVS.DTSVS_Socket[devicenum][num].close();
		} catch (Exception e) {
			Thread.sleep(50);
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Clear()"
					+ "SocketNum: " + num + " Devicenum: " + devicenum + " "
					+ e.getMessage() + "\r\n");
			// 忽略异常
		}
	}

	/**
	 * 连接Scoket，初始化等
	 *
	 * @throws GeneralException
	 */
	private static void SVS_Repair(int num, int devicenum)
			throws com.bratavik.exception.GeneralException {
		NetSignUtil.Debug_Message("----->> SocketService.SVS_Repair()"
				+ " => SocketNum: " + num + " Devicenum:" + devicenum + ".\r\n");

		try {
			// last starts equal to num, so the body runs exactly once, for socket num only.
			for (int last = num; num <= last; num++) {
				// 关闭原来连接
				SVS_Clear(num, devicenum);
				// 重新连接
				SVS_Create(num, devicenum);
				// 设置超时时间（秒）
				int timeout = DTSVS.SOCKETTIMEOUT;
				// initialize stores the read timeout in seconds, so it is scaled to milliseconds
				// here. A semaphore is created only if the slot has none, so a permit the calling
				// thread already holds stays valid through the repair.
				DTSVS.DTSVS_Socket[devicenum][num]
						.setSoTimeout(timeout * 1000);
				// 创建信号量（调用者持有的信号量保留）
				if (socketSemaphore[devicenum][num] == null)
					socketSemaphore[devicenum][num] = new Semaphore(1, true);
				/*
				 * 验证签名服务器
				 */
				// 获取密码
				String password = DTSVS_GetPassword();
				// 构造报文
				byte[] init = DtsvsPackage.Pkg_Data(3, 0, null, 0, null, 0, 0, 0,
						null, null, password, null, 0, null, 0, null);
				// 发送
				DTSVS.DTSVS_OutputStreams[devicenum][num].write(init);
				// The login request (type 3 carrying the packed password) is written straight to
				// the stream rather than through SVS_Send. A write failure therefore lands in the
				// catch below instead of starting another repair.
				DTSVS.DTSVS_OutputStreams[devicenum][num].flush();

				// 接收数据
				byte[] receiveBuff = SVS_Receive(num, devicenum);

				// 解包
				byte[] receiveData = DtsvsPackage.UnPkg_Data_Login(receiveBuff);
				// Only the first 11 bytes of the unpacked reply are compared, which is the length
				// of the greeting literal. A shorter reply makes arraycopy throw, and the catch
				// reports that as a connection error.
				byte[] rv = new byte[11];
				System.arraycopy(receiveData, 0, rv, 0, 11);

				// 验证数据
				if (NetSignUtil.compareBytes(rv, "Hello,host!".getBytes()) != true) {
					NetSignUtil
							.Debug_Message("----->> SocketService.SVS_Repair() => Connecting SVS Error!.\r\n");
					throw new GeneralException("Connecting SVS Error!");
				} else {
					// A successful login clears this socket's repair counter.
					repairTimes[devicenum][num] = 0;
				}
			}

		} catch (Exception e) {
			// Every failure, including the greeting mismatch thrown just above, is rewrapped with
			// its message appended. Callers therefore always see a GeneralException.
			NetSignUtil
					.Debug_Message("----->> SocketService.SVS_Repair() => Connecting SVS Error! "
							+ e.getMessage() + "\r\n");
			throw new GeneralException("Connecting SVS Error!"
					+ e.getMessage());
		}

	}

	/**
	 * 连接签名服务器端
	 *
	 * @throws Exception
	 *             Exception
	 * @return int 创建（连接）是否成功，成功为0，失败为1
	 */
	private static int SVS_Create(int num, int devicenum) throws Exception {

		String[] serverIP = DTSVS.SerIp;
		try {
			// 重置socket连接状态
			DTSVS.DAJCE_SocketState[devicenum][num] = 0;

			// When this device has a null address, the slot is left untouched and the method still
			// returns 0.
			if (serverIP[devicenum] != null) {
				// Proxy.NO_PROXY asks for a direct connection with no proxy. connect waits at most
				// 1000 ms before failing.
				DTSVS.DTSVS_Socket[devicenum][num] = new Socket(Proxy.NO_PROXY);
				DTSVS.DTSVS_Socket[devicenum][num]
						.connect(new InetSocketAddress(serverIP[devicenum],
								DTSVS.AppPort), 1000);
				DTSVS.DTSVS_InputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num]
						.getInputStream();
				DTSVS.DTSVS_OutputStreams[devicenum][num] = DTSVS.DTSVS_Socket[devicenum][num]
						.getOutputStream();
			}
			return 0;
		} catch (Exception e) {
			// 设置socket连接状态为失败
			DTSVS.DAJCE_SocketState[devicenum][num] = 1;

			NetSignUtil
					.Debug_Message("----->> SocketService.SVS_Create() => Error! "
							+ num
							+ ","
							+ serverIP[devicenum]
							+ ","
							+ e.getMessage() + "\r\n");

			// Only a failure on the last socket of the last device is thrown. Earlier failures
			// return 1 with the state already set to 1, so the caller can go on to the remaining
			// slots.
			if (num == (DTSVS.SOCKETNUM - 1)
					&& devicenum == (DTSVS.DEVICENUM - 1)) {
				throw new GeneralException("Can't create Socket!"
						+ e.getMessage() + "\r\n");
			}
		}
		return 1;

	}

	/**
	 * 发送数据
	 *
	 * @param sendData
	 *            byte[] 发送的数据内容
	 * @throws IOException
	 *             IOException
	 * @throws GeneralException
	 *             Exception
	 */
	private static void SVS_Send(byte[] sendData, int num, int devicenum)
			throws IOException, GeneralException {
		long time2 = 0;

		try {
			DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
			DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
		} catch (Exception e) {
			// After a failed write, the method pauses 500 ms, logs the socket in again once and
			// writes the same bytes again. If that second try also fails, the whole device is
			// stamped in HsmFlage, and Dtsvs_Transport avoids it until DTSVS.REPAIRTIME seconds
			// have passed.
			NetSignUtil.Debug_Message("----->> SocketService.SVS_Send() => Error! "
					+ e.getMessage() + "\r\n");
			// 如果发送失败，重新Repair后再发送一次
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException("Send Data to SVS Error!"
						+ ee.getMessage());
			}

			try {
				SVS_Repair(num, devicenum);
				DTSVS.DTSVS_OutputStreams[devicenum][num].write(sendData);
				DTSVS.DTSVS_OutputStreams[devicenum][num].flush();
				return;
			} catch (Exception ee) {
				NetSignUtil
						.Debug_Message("----->> SocketService.SVS_Repair()" + num
								+ "," + devicenum + "," + e.getMessage()
								+ "\r\n");
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Send Data to SVS Error!"
						+ ee.getMessage());
			}

		}
	}

	/**
	 * 接收数据
	 *
	 * @throws IOException
	 *             IOException
	 * @throws GeneralException
	 *             Exception
	 * @return byte[]
	 */
	private static byte[] SVS_Receive(int num, int devicenum)
			throws IOException, GeneralException, SocketTimeoutException,
			NetSignException {
		long time2 = 0;
		try {
			byte[] reply = null, tmp = null, len = null;
			int recNum = 0, datalen = 0, recvlen = 0, total = 0, tmplen = 0;

			// Replies are framed as a 4-byte big-endian length followed by that many bytes. The
			// returned array keeps the header, so a header of 00 00 01 00 yields 4 + 256 = 260
			// bytes.
			reply = new byte[35428];
			tmp = new byte[35428];
			len = new byte[4];
			// The header bytes go to the front of tmp and are then decoded. From here on, total
			// counts the bytes already placed in tmp.
			recvlen = DTSVS.DTSVS_InputStreams[devicenum][num].read(len, 0, 4);
			System.arraycopy(len, 0, tmp, total, recvlen);
			total += 4;
			datalen = Bytetoint(len);
			// A body longer than the default buffer grows both buffers. For datalen 40000, 40004 >
			// 35428, so reply becomes 40000 bytes and tmp 40004.
			if (datalen + 4 > tmp.length) {
				reply = new byte[datalen];
				tmp = Arrays.copyOf(tmp, datalen + 4);
			}

			// Each read lands at the start of reply and asks only for the bytes still missing.
			// Every chunk except the last is appended to tmp inside the loop, and the chunk that
			// completes datalen is appended right after it.
			for (;;) {
				recNum = DTSVS.DTSVS_InputStreams[devicenum][num].read(reply, 0,
						datalen - tmplen);
				tmplen += recNum;

				if (tmplen != datalen) {
					System.arraycopy(reply, 0, tmp, total, recNum);
					total += recNum;
				} else {
					break;
				}
			}

			System.arraycopy(reply, 0, tmp, total, recNum);
			total += recNum;
			// total is reset to the full frame size, header included, which is the length of the
			// copy returned below.
			total = datalen + 4;

			// A frame size of zero, or one larger than the buffer, leads to a login on the socket
			// before the error is raised.
			if (total == 0 || total > tmp.length) {
				NetSignUtil
						.Debug_Message("----->> SocketService.SVS_Receive()"
								+ num + "," + devicenum + "\r\n");
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
					throw new GeneralException("Receive Data from SVS Error!"
							+ ee.getMessage());
				}
				SVS_Repair(num, devicenum);
				throw new GeneralException("Receive Data from SVS Error!");
			}

			byte[] rtn = new byte[total];
			System.arraycopy(tmp, 0, rtn, 0, total);
			return rtn;
		} catch (Exception e) {
			// Any failure, including a read timeout from the socket's SoTimeout, pauses 500 ms and
			// logs the socket in again so the next caller finds it usable. If that login also
			// fails, the device is stamped in HsmFlage. In both cases the caller gets a
			// GeneralException.
			NetSignUtil
					.Debug_Message("----->> SocketService.SVS_Receive(1)" + num
							+ "," + devicenum + "\r\n");
			try {
				Thread.sleep(500);
			} catch (Exception ee) {
				throw new GeneralException(
						"Receive Data from SVS sleep Error!" + ee.getMessage());
			}
			try {
				SVS_Repair(num, devicenum);
			} catch (Exception mm) {
				time2 = System.currentTimeMillis();
				HsmFlage[devicenum] = time2;
				throw new GeneralException("Receive Data from SVS Repair Error!"
						+ e.getMessage());
			}
			throw new GeneralException("Receive Data from SVS Receive Error!"
					+ e.getMessage());
		}
	}

	/**
	 * 选择连接。
	 *
	 * @param total
	 *            int
	 * @return int
	 */
	private static int Dtsvs_Select(int total) {
		// Returns an index in 0..total-1 because r is kept below 1.0. For total 4 and r 0.6, the
		// result is (int) 2.4 = 2.
		double r = 1.0;

		while (r == 1.0) {
			r = Math.random();
		}

		return (int) (total * r);
	}

	/**
	 * 发送接收数据
	 *
	 * @param sendData
	 *            byte[] 发送的数据内容
	 * @return byte[]
	 * @throws NetSignException
	 */
	static byte[] Dtsvs_Transport(byte[] sendData) throws NetSignException {

		// Returns the raw framed reply from one socket, length header included. The request bytes
		// must already be packed.
		int socketNum = 0;
		int deviceNum = 0;
		int selectTimes = 0;
		int selectFlag = 0;
		int linkFlag = 0;
		int sleepFlag = 0;
		int i = 0;
		int getRes = 0;
		long time2 = 0;

		byte[] recvData = new byte[16];

		// Counts whole attempts. The third pass through the loop throws 0xf505, so at most two
		// rounds of selection, send and receive run.
		int linkToJmj = 0;
		while (true) {
			linkFlag = 0;

			linkToJmj++;

			socketNum = 0;
			deviceNum = 0;

			if (linkToJmj > 2) {
				NetSignUtil
						.Debug_Message("----->> SocketService.Transport(0) => Error! try times too more!\r\n");
				throw new NetSignException(0xf505);// 连接签名服务器错误
			}

			try {

				// 获取可用连接
				selectTimes = 0;
				selectFlag = 0;
				// Up to DEVICENUM * SOCKETNUM * 3 random picks (2 * 4 * 3 = 24, for example) look
				// for a device in one of two states. Either its HsmFlage is 0, or its failure is
				// older than DTSVS.REPAIRTIME seconds and all its sockets can be logged in again.
				for (;selectTimes < (DTSVS.DEVICENUM * DTSVS.SOCKETNUM * 3);) {
					selectTimes++;
					deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
					socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
					if (HsmFlage[deviceNum] != 0) {
						time2 = System.currentTimeMillis();
						// A failed device becomes eligible again only after every one of its
						// sockets has been repaired in turn.
						if ((time2 - HsmFlage[deviceNum]) > (DTSVS.REPAIRTIME * 1000)) {
							i = 0;
							while (i < DTSVS.SOCKETNUM) {
								sleepFlag = 0;
								// Each socket's semaphore gets three tries, with a 50 ms pause
								// after each of the first two. If one stays busy, the repair of
								// this device is given up for this pick.
								while (!socketSemaphore[deviceNum][i]
										.tryAcquire()) {
									sleepFlag++;
									if (sleepFlag > 2) {
										break;
									}
									Thread.sleep(50);
								}

								if (sleepFlag > 2) {
									selectFlag = 0;
									break;
								}

								try {
									// The permit is released after the repair whether or not the
									// repair succeeded. A failed repair stops the walk with i
									// below SOCKETNUM.
									SVS_Repair(i, deviceNum);
									socketSemaphore[deviceNum][i].release();
									i++;
								} catch (Exception e) {
									socketSemaphore[deviceNum][i].release();
									break;
								}
							}

							// A partial repair stamps the device again, so the REPAIRTIME wait
							// starts over. A full repair clears the flag and selects the device.
							if (i != DTSVS.SOCKETNUM) {
								selectFlag = 0;
								time2 = System.currentTimeMillis();
								HsmFlage[deviceNum] = time2;
								continue;
							} else {
								HsmFlage[deviceNum] = 0;
								selectFlag = 1;
								break;
							}
						} else {
							selectFlag = 0;
							continue;
						}
					} else {
						selectFlag = 1;
						break;
					}
				}
				// No usable device was found. The pass ends and counts toward the two-attempt
				// limit.
				if (selectFlag == 0) {
					// 无可用连接，重新尝试
					continue;
				}

				// Takes the chosen socket's permit. When the permit is busy, or the socket's
				// DAJCE_SocketState is 1, the loop waits 50 ms and picks another device and socket
				// at random. Both cases share getRes, so after 100 * SOCKETNUM waits (400 for a
				// pool of 4) the GeneralException ends this attempt.
				while (true) {
					while (!socketSemaphore[deviceNum][socketNum].tryAcquire()) {
						getRes++;
						if (getRes > (100 * DTSVS.SOCKETNUM)) {
							NetSignUtil
									.Debug_Message("----->> SocketService.Transport(1) => Error! try times too more!\r\n");
							throw new GeneralException(
									"Transport(1) Data Error! try times too more!");
						}
						Thread.sleep(50);
						deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
						socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
					}

					// 判断连接状态
					if (DTSVS.DAJCE_SocketState[deviceNum][socketNum] == 1) {
						socketSemaphore[deviceNum][socketNum].release();

						getRes++;
						if (getRes > (100 * DTSVS.SOCKETNUM)) {
							NetSignUtil
									.Debug_Message("----->> SocketService.Transport(2) => Error! try times too more!\r\n");
							throw new GeneralException(
									"Transport(2) Data Error! try times too more!");
						}
						Thread.sleep(50);
						deviceNum = Dtsvs_Select(DTSVS.DEVICENUM);
						socketNum = Dtsvs_Select(DTSVS.SOCKETNUM);
						continue;
					}
					break;
				}
				// linkFlag 2 records that this thread holds the permit, so the catch below knows
				// to release it.
				linkFlag = 2;

				getRes = 0;

				// Send and receive run under the permit, so one socket never carries two
				// interleaved requests. The permit is released before the reply is returned.
				if (linkFlag == 2) {
					time2 = System.currentTimeMillis();
					// 发送数据
					SVS_Send(sendData, socketNum, deviceNum);
					// 接收数据
					recvData = SVS_Receive(socketNum, deviceNum);
					time2 = System.currentTimeMillis();

					// 释放锁定
					socketSemaphore[deviceNum][socketNum].release();
					time2 = System.currentTimeMillis();
					// 返回数据
					return recvData;
				}
			} catch (Exception e) {
				// On any failure the permit is released only if it was taken. The error is logged
				// and the loop goes on to the next attempt.
				if (linkFlag == 2) {
					// 释放锁定
					socketSemaphore[deviceNum][socketNum].release();
				}

				NetSignUtil
						.Debug_Message("----->> SocketService.Transport() => Error! "
								+ e.getMessage() + "\r\n");
			}

		} // while
	}

	// -------------------------------------interface----------------------------------------
	/***************************************************************************
	 * 功能：设置中间件运行日志存放的路径 参数：LogPath - 目录字符串 返回值：无
	 **************************************************************************/
	public static void SetLogFilePath(String LogPath) {
		// Writes the shared DTSVS field that GetLogFilePath reads back, so the setting applies to
		// the whole process.
		DTSVS.DTSVS_DEBUG_FILE_PATH = LogPath;
	}

	/***************************************************************************
	 * 功能：取中间件运行日志存放的路径 参数：无 返回值：目录字符串
	 **************************************************************************/
	public static String GetLogFilePath() {
		return DTSVS.DTSVS_DEBUG_FILE_PATH;
	}

	/***************************************************************************
	 * 功能：初始化PKI中间件环境，必须在其他接口调用前调用此接口 参数： host [IN] 主机IP地址，多个以逗号分隔 port
	 * [IN] 主机端口号 timeout [IN] 超时时间 poolsize 连接池的大小 cert [IN] 加密证书，可以为空
	 * 返回值：无
	 **************************************************************************/
	public static synchronized void initialize(String host, int port,
			long timeoutlong, int maxPoolSize, String encCert, String encoding)
			throws NetSignException {
		String password;
		int HsmSocketNum = 0;
		int j = 0;
		// 超时时间（秒）
		int timeout = (int) timeoutlong;
		// The timeout is taken in seconds, stored for SVS_Repair, and applied to each socket as a
		// read timeout in milliseconds.
		DTSVS.SOCKETTIMEOUT = timeout;
		// 端口
		DTSVS.AppPort = port;
		// 连接池大小
		DTSVS.SOCKETNUM = maxPoolSize;

		// Each comma-separated entry becomes one device, so a host string with one comma gives
		// DEVICENUM 2.
		String[] IPAddress = host.split(",");
		DTSVS.SerIp = IPAddress;

		DTSVS.DEVICENUM = IPAddress.length;

		// 获取密码
		password = DTSVS_GetPassword();

		// For each device, every socket gets a fresh semaphore and is then connected and logged
		// in. Any failure marks that socket's state as 1 and adds to HsmSocketNum, and the loop
		// moves on to the next socket.
		for (j = 0; j < DTSVS.DEVICENUM; j++) {
			HsmSocketNum = 0;
			for (int i = 0; i < DTSVS.SOCKETNUM; i++) {
				try {
					// 重置重试次数
					repairTimes[j][i] = 0;
					// 创建信号量
					socketSemaphore[j][i] = new Semaphore(1, true);

					// SVS_Create returns 1 instead of throwing for every socket except the last
					// one of the last device. Both paths end with the socket marked failed.
					int m = SVS_Create(i, j);

					if (m != 0) {
						// 置为连接失败
						DTSVS.DAJCE_SocketState[j][i] = 1;
						HsmSocketNum++;
					} else {
						// A connected socket marks the agent initialized before its login is
						// checked, so InitFlag becomes 1 even if every login then fails. SVS_Send
						// may itself log in again once and retry if the write fails.
						NetSignUtil
								.Debug_Message("----->> SocketService.DASOF_Init() => InitFlag=1! Code:ok"
										+ "\r\n");
						// 置为成功初始化签名服务器
						InitFlag = 1;

						// 设置超时时间（秒）
						DTSVS.DTSVS_Socket[j][i].setSoTimeout(timeout * 1000);

						// 验证签名服务器
						// 构造报文
						byte[] init = DtsvsPackage.Pkg_Data(3, 0, null, 0, null,
								0, 0, 0, null, null, password, null, 0, null, 0,
								null);
						// 发送
						SVS_Send(init, i, j);

						// 接收数据
						byte[] receiveBuff = SVS_Receive(i, j);

						// 解包
						byte[] receiveData = DtsvsPackage
								.UnPkg_Data_Login(receiveBuff);
						// The reply is checked first against the 15-byte wrong-password literal
						// and then against the 11-byte greeting. Either mismatch throws, and the
						// catch marks this socket failed.
						byte[] rv = new byte[15];
						System.arraycopy(receiveData, 0, rv, 0, 15);

						if (NetSignUtil.compareBytes(rv,
								"Password error!".getBytes()) == true) {
							NetSignUtil
									.Debug_Message("----->> SocketService.DASOF_Init() => Connecting SVS Error!Error Code:0xF110"
											+ "\r\n");
							throw new GeneralException(
									"Connecting SVS Error!0xF110");
						}

						byte[] rv1 = new byte[11];
						System.arraycopy(receiveData, 0, rv1, 0, 11);

						// 验证数据
						if (NetSignUtil.compareBytes(rv1,
								"Hello,host!".getBytes()) != true) {
							NetSignUtil
									.Debug_Message("----->> SocketService.DASOF_Init() => Connecting SVS Error!Error Code:0xF107"
											+ "\r\n");
							throw new GeneralException(
									"Connecting SVS Error!0xF107");
						}
					}
				} catch (Exception e) {
					// 置为连接失败
					DTSVS.DAJCE_SocketState[j][i] = 1;
					HsmSocketNum++;
					NetSignUtil
							.Debug_Message("----->> SocketService.DASOF_Init()"
									+ " => Connecting SVS Error! "
									+ e.getMessage() + "\r\n");
				}
			}

			// Any failed socket stamps the whole device. Dtsvs_Transport then skips it until
			// DTSVS.REPAIRTIME seconds have passed, and after that logs all of its sockets in
			// again.
			if (HsmSocketNum != 0)
				HsmFlage[j] = System.currentTimeMillis();
		}
	} // initialize()

	/***************************************************************************
	 * 原文分离获得签名，在原文不变的情况下可以使用此接口快速为不同证书进行签名 参数： plainText [IN] 待签名数据
	 * subject [IN] 签名证书的SUBJECT digestAlg [IN] 摘要算法，仅支持SHA1，为空时默认SHA1
	 * 返回值：签名/验证接口处理结果
	 **************************************************************************/
	public static NetSignResult detachedSignature(byte[] plainText,
			String subject, String digestAlg) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		// Null or zero-length data is rejected before any network use.
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// A null algorithm defaults to SHA1 and any other name is rejected, so SHA1 is the only
		// digest this method accepts.
		if (digestAlg == null) {
			digestAlg = "SHA1";
		}
		if (!digestAlg.equals("SHA1")) {
			throw new NetSignException(invalAlgErr);
		}

		if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;

		try {
			// Request type 33 carries the data and the signer subject. The signature bytes from
			// the reply are stored as SIGN_TEXT.
			byte[] sendData = NetSignPack.Pkg_Data(33, plainText, null, subject,
					null, false, null, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(33,recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);
			return result;
		} catch (NetSignException e) {
			// Only NetSignException is caught, and it is rethrown unchanged.
			// CertificateEncodingException passes through the throws clause.
			throw e;
		}

	}



	/***************************************************************************
	 * 原文分离的验签
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 needCert [IN]
	 * 是否需要直接返回证书
	 *
	 * 返回值：签名/验证接口处理结果
	 ***************************************************************************/
	public static NetSignResult detachedVerify(byte[] plainText,
			byte[] signedText, boolean needCert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		// Both inputs must be non-null and of non-zero length.
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = null;

		try {
			// Type 35 request. Because a detached signature does not contain the data, the
			// caller's plaintext is added to the unpacked result as PLAIN_TEXT.
			byte[] sendData = NetSignPack.Pkg_Data(35, plainText, signedText,
					null, null, needCert, null, null);

			byte[] recvData = Dtsvs_Transport(sendData);

			result = NetSignPack.UnPkg_Data_Result(35, recvData);

			result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);

			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/***************************************************************************
	 * 原文附加的签名
	 *
	 * 参数: plainText [IN] 待签名的数据 subject [IN] 签名证书SUBJECT hashFlag [IN]
	 * 摘要算法标志符 1:MD5 2:SHA1 3:SM3
	 *
	 * 返回值：签名/验证接口处理结果
	 **************************************************************************/
	public static NetSignResult attachedSignature(byte[] plainText,
			String subject, int hashFlag) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		// Data and subject are both required, checked before hashFlag and all reported with the
		// same code.
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		} else if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;

		// hashFlag outside 1..3 is rejected before packing. It travels as the fifth Pkg_Data
		// argument.
		if (hashFlag != 1 && hashFlag != 2 && hashFlag != 3) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			// The request is built as type 34, but the reply is unpacked as type 33, the same
			// unpacking detachedSignature uses.
			byte[] sendData = NetSignPack.Pkg_Data(34, plainText, null, subject,
					hashFlag, false, null, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(33,recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);
			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}




	/***************************************************************************
	 * 原文附加的验签
	 *
	 * 参数： signedText [IN] 签名数据包 needCert [IN] 是否需要返回签名者证书
	 *
	 * 返回值：签名/验证接口处理结果
	 *
	 * 附加签名的验签其原文包含在签名块中，其原文可以在结果参数中取到
	 ***************************************************************************/
	public static NetSignResult attachedVerify(byte[] signedText,
			boolean needCert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = null;

		// 判断是否已经初始化
		if (InitFlag == 0) {
			// An uninitialized agent is only logged here. The request still goes to
			// Dtsvs_Transport.
			NetSignUtil
					.Debug_Message("----->> SocketService.attachedVerify() => InitFlag == 0!!!error Code:0xf102\r\n");
		}

		try {
			// Type 36 sends only the signed package, and UnPkg_Data_AttachVerify builds the whole
			// result from the reply.
			byte[] sendData = NetSignPack.Pkg_Data(36, null, signedText, null,
					0, needCert, null, null);
			// The request and the reply are dumped as hex to standard output on every call.
			printf("attachedSignature sendData", sendData);
			byte[] recvData = Dtsvs_Transport(sendData);
			printf("attachedSignature recvData", recvData);

			result = NetSignPack.UnPkg_Data_AttachVerify(recvData);
			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 原文分离的验签（不校验证书）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 needCert [IN]
	 * 是否需要直接返回证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult detachedVerifyNocheckCert(byte[] plainText,
			byte[] signedText, boolean needCert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = null;

		try {
			// Same flow as detachedVerify, using type 52 for both the request and the unpacking.
			byte[] sendData = NetSignPack.Pkg_Data(52, plainText, signedText,
					null, null, needCert, null, null);

			byte[] recvData = Dtsvs_Transport(sendData);

			result = NetSignPack.UnPkg_Data_Result(52, recvData);

			result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, plainText);

			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯签名运算, 明文hash后的签名运算，用于协同HASH计算和签名的场合
	 *
	 * 参数: plainText [IN] 待签名的数据 subject [IN] 签名证书SUBJECT
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult rawSignature(byte[] plainText, String subject)
			throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;

		if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		try {

			// Type 37 request. x509 is null here, so no certificate object goes into the request.
			byte[] sendData = NetSignPack.Pkg_Data(37, plainText, null, subject,
					null, false, x509, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(37,recvData);

			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);
			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯签名运算, 明文hash后的签名运算，用于协同HASH计算和签名的场合
	 *
	 * 参数: plainText [IN] 待签名的数据 subject [IN] 签名证书SUBJECT
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult rawSignatureprehash(byte[] plainText,
			String subject) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;

		if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			// The request is built as type 38 and the reply is unpacked as type 37, as in
			// rawSignature.
			byte[] sendData = NetSignPack.Pkg_Data(38, plainText, null, subject,
					null, false, x509, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(37,recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);

			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 数字信封打包
	 *
	 * 参数: plainText [IN] 待打包的数据 cert [IN] 加密证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult evpEncode(byte[] plainText,
			X509Certificate cert) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// The certificate object must be non-null.
		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();

		try {
			// Type 60 request carrying the certificate object. The envelope bytes are stored under
			// SIGN_TEXT.
			byte[] sendData = NetSignPack.Pkg_Data(60, plainText, null, null,
					null, false, cert, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(60,recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);

			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 数字信封打包
	 *
	 * 参数: plainText [IN] 待打包的数据 certByte [IN] 加密证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult evpEncode(byte[] plainText, byte[] certByte)
			throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();

		try {
			// The nine-argument Pkg_Data overload carries the raw certificate bytes instead of an
			// X509Certificate. The request and unpack type stay 60.
			byte[] sendData = NetSignPack.Pkg_Data(60, plainText, null, null,
					null, false, null, null, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(60,recvData);
			result.setByteArrayResult(NetSignResult.SIGN_TEXT, sign);
			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 数字信封解包
	 *
	 * 参数: subject [IN] 解密证书SUBJECT signedText [IN] 待解包数据
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult evpDecode(String subject, byte[] signedText)
			throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = new NetSignResult();
		X509Certificate x509 = null;

		try {
			// Type 61 sends the envelope as the first data argument, and the request is dumped to
			// standard output. The recovered bytes are stored as PLAIN_TEXT through
			// setByteArrayResultEx.
			byte[] sendData = NetSignPack.Pkg_Data(61, signedText, null,
					subject, null, false, x509, null);
			printf("evpDecode sendData", sendData);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] sign = NetSignPack.UnPkg_Data(61,recvData);
			result.setByteArrayResultEx(NetSignResult.PLAIN_TEXT, sign);
			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯验签运算, 明文hash后的验签，用于协同HASH计算和验签的场合
	 *
	 * 参数: plainText [IN] 带验签的数据 signedText [IN] 签名值 cert [IN] 签名证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static void rawVerify(byte[] plainText, byte[] signedText,
			X509Certificate cert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// Type 39 request. The unpacked value is discarded, so only exceptions from Pkg_Data,
		// Dtsvs_Transport or UnPkg_Data reach the caller.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(39, plainText, signedText,
					null, null, true, cert, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(39,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯验签运算, 明文hash后的验签，用于协同HASH计算和验签的场合
	 *
	 * 参数: plainText [IN] 带验签的数据 signedText [IN] 签名值 certByte [IN] 签名证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static void rawVerify(byte[] plainText, byte[] signedText,
			byte[] certByte) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// The certificate travels as raw bytes through the nine-argument overload. Otherwise this
		// matches the X509Certificate version.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(39, plainText, signedText,
					null, null, true, null, null, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(39,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}


	/**
	 * 纯验签运算, 明文hash后的验签，用于协同HASH计算和验签的场合
	 *
	 * 参数: plainText [IN] 带验签的数据 signedText [IN] 签名值 cert [IN] 签名证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static void rawVerifyprehash(byte[] plainText, byte[] signedText,
			X509Certificate cert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// The request is built as type 40 and the reply is unpacked as type 39, as in rawVerify.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(40, plainText, signedText,
					null, null, true, cert, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(39,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 *
	 * 纯验签运算, 明文hash后的验签，用于协同HASH计算和验签的场合
	 *
	 * 参数: plainText [IN] 带验签的数据 signedText [IN] 签名值 certByte [IN] 签名证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static void rawVerifyprehash(byte[] plainText, byte[] signedText,
			byte[] certByte) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// Byte-array certificate variant: type 40 request, type 39 unpacking.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(40, plainText, signedText,
					null, null, true, null, null, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(39,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯验签运算（不校验证书）
	 *
	 * 参数: plainText [IN] 带验签的数据 signedText [IN] 签名值 cert [IN] 签名证书
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static void rawVerifyNocheckCert(byte[] plainText,
			byte[] signedText, X509Certificate cert) throws NetSignException,
			java.security.cert.CertificateEncodingException {
		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// Type 50 is used for both the request and the unpacking.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(50, plainText, signedText,
					null, null, true, cert, null);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(50,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 纯验签运算（不校验证书）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 certByte [IN] 证书
	 **/
	public static void rawVerifyNocheckCert(byte[] plainText,
			byte[] signedText, byte[] certByte) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// Byte-array certificate variant of the type 50 call.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(50, plainText, signedText,
					null, null, true, null, null, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(50,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * 原文分离的签名 加时间戳
	 *
	 * 参数： plainText [IN] 待签名数据，不能为空 subject [IN] 签名证书的SUBJECT
	 *
	 * 返回值：签名/验证接口处理结果
	 **/
	public static NetSignResult rawSignatureAddTime(byte[] plainText,
			String subject) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (subject == null) {
			throw new NetSignException(invalAlgErr);
		} else if (subject.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		NetSignResult result = null;

		try {
			// Type 41 request. The whole result object comes from UnPkg_Data_Result.
			byte[] sendData = NetSignPack.Pkg_Data(41, plainText, null, subject,
					null, false, null, null);
			byte[] recvData = Dtsvs_Transport(sendData);

			result = NetSignPack.UnPkg_Data_Result(41, recvData);
			return result;
		} catch (NetSignException e) {
			throw e;
		} catch (java.security.cert.CertificateEncodingException e) {
			// A certificate that cannot be encoded is reported as invalCertErr (0x28) instead of
			// being passed on.
			throw new NetSignException(invalCertErr);
		}
	}

	/**
	 * 原文分离的验签接口（验证时间戳）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 cert [IN] 证书 timeText
	 * [IN] 时间值
	 **/
	public static void rawVerifyAddTime(byte[] plainText, byte[] signedText,
			X509Certificate cert, String timeText) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// timeText must be non-null and non-empty. It is sent as the eighth Pkg_Data argument.
		if (timeText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// Type 43 is used for both the request and the unpacking.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(43, plainText, signedText,
					null, null, true, cert, timeText);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(43,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}


	/**
	 * 原文分离的验签接口（验证时间戳）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 certByte [IN] 证书 timeText
	 * [IN] 时间值
	 **/
	public static void rawVerifyAddTime(byte[] plainText, byte[] signedText,
			byte[] certByte, String timeText) throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (timeText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// Byte-array certificate variant of the type 43 call.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(43, plainText, signedText,
					null, null, true, null, timeText, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(43,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}

	}


	/**
	 * 原文分离的验签接口（验证时间戳，不校验证书）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 cert [IN] 证书 timeText
	 * [IN] 时间值
	 **/
	public static void rawVerifyAddTimeNocheckCert(byte[] plainText,
			byte[] signedText, X509Certificate cert, String timeText)
			throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (timeText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		if (cert == null) {
			throw new NetSignException(invalAlgErr);
		} else if (cert.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// Type 51 is used for both the request and the unpacking.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(51, plainText, signedText,
					null, null, true, cert, timeText);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(51,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}

	}

	/**
	 * 原文分离的验签接口（验证时间戳，不校验证书）
	 *
	 * 参数: plainText [IN] 待验证数据 signedText [IN] 签名数据 certByte [IN] 证书 timeText
	 * [IN] 时间值
	 **/
	public static void rawVerifyAddTimeNocheckCert(byte[] plainText,
			byte[] signedText, byte[] certByte, String timeText)
			throws NetSignException,
			java.security.cert.CertificateEncodingException {

		if (plainText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (plainText.equals("") || plainText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (signedText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (signedText.equals("") || signedText.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (certByte == null) {
			throw new NetSignException(invalAlgErr);
		} else if (certByte.equals("") || certByte.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		// Here the certificate is checked before timeText, the reverse of the X509Certificate
		// variant. The error code is the same either way.
		if (timeText == null) {
			throw new NetSignException(invalAlgErr);
		} else if (timeText.equals("")) {
			throw new NetSignException(invalAlgErr);
		}

		// Byte-array certificate variant of the type 51 call.
		try {
			byte[] sendData = NetSignPack.Pkg_Data(51, plainText, signedText,
					null, null, true, null, timeText, certByte);
			byte[] recvData = Dtsvs_Transport(sendData);
			NetSignPack.UnPkg_Data(51,recvData);
			return;
		} catch (NetSignException e) {
			throw e;
		}
	}

	// ---------------------end --------------------------------------------

	/**
	 * <p>
	 * PackKey带口令打包,
	 * </p>
	 *
	 * @param Password
	 *            byte[] [IN]待打包的口令
	 *
	 * @return byte[] - 打包过的口令
	 */
	private static byte[] PackKey(byte[] Password) {
		// Packs a password into 32 ASCII bytes. GenHash reduces it to 16 bytes, and HexToAsc
		// writes each of those as two lowercase hex characters.
		byte[] OutKey = null;
		byte[] outdata = null;

		if ((outdata = GenHash(Password, Password.length)) == null)
			return null;

		if ((OutKey = HexToAsc(outdata, outdata.length)) == null)
			return null;

		return OutKey;
	}

	// 填充后按16字节分组逐块异或，再与固定串异或，得到16字节摘要
	private static byte[] GenHash(byte[] indata, int insize) {
		byte[] msg = new byte[16];
		byte[] data = new byte[4096];
		String str = "DEANCOMPUTERTECH";
		byte[] outdata = new byte[16];
		// addPad returns 40 + insize bytes, with the padded data at the front and zeros after it,
		// and blocks counts every 16-byte group of that buffer. Zero groups leave msg unchanged
		// under XOR, so only the padded data affects the result. For a 5-byte input the buffer is
		// 45 bytes, blocks is 2 and the second group is all zeros.
		data = addPad(indata, insize);
		int blocks = data.length / 16;

		System.arraycopy(data, 0, msg, 0, 16);

		for (int i = 1; i < blocks; i++) {
			for (int j = 0; j < 16; j++) {
				int content1 = msg[j]
						^ data[i * 16 + j];
				msg[j] = (byte) content1;
			}

		}
		for (int j = 0; j < 16; j++) {
			// Each byte is XORed with the matching char of the 16-character constant, and the int
			// result is cut back to a byte.
			int content2 = msg[j] ^ str.charAt(j);

			msg[j] = (byte) content2;
		}
		System.arraycopy(msg, 0, outdata, 0,
				16);
		return outdata;
	}

	private static byte[] intToBytes(int x) {
		// Little-endian: rv[0] holds the low byte and rv[1] the next one. HexToAsc uses only
		// rv[0].
		byte[] rv = new byte[4];
		rv[3] = 0;
		rv[2] = 0;
		rv[1] = (byte) (x / 256);
		rv[0] = (byte) x;
		return rv;

	}

	// 按16字节分组补齐，填充字节的值为填充长度
	private static byte[] addPad(byte[] data, int insize) {

		byte[] lastbytes = new byte[20];
		int cfb_block = 16;
		// The 40 spare bytes cover the largest pad, which is 16 bytes.
		byte[] outdata = new byte[40 + insize];

		int indatablk = (insize + (cfb_block - 1)) / cfb_block;

		// pad_bytes is always 1..16. A 5-byte input gets 11 bytes of value 11, and a 16-byte input
		// gets a full extra block of value 16, with indatablk becoming 2.
		int pad_bytes = cfb_block - insize % cfb_block;

		if (pad_bytes == cfb_block) {
			++indatablk;
		}
		// 最后一个分组中的有效字节数
		int leftbytes = 16
				- pad_bytes;

		// For input length 5, leftbytes is 5 and tail_bytes 0, so the five bytes move into
		// lastbytes and the pad fills lastbytes[5..15]. For length 16, leftbytes is 0 and
		// tail_bytes 16, so the data is copied whole and lastbytes becomes the pad block. Empty
		// input gives one block of sixteen 16s.
		int tail_bytes = insize - leftbytes;

		System.arraycopy(data, tail_bytes, lastbytes, 0, leftbytes);

		for (int i = 0; i < pad_bytes; i++)
			lastbytes[15 - i] = (byte) pad_bytes;
		System.arraycopy(data, 0, outdata, 0, tail_bytes);

		// The finished last block goes right after the whole blocks, and everything after it stays
		// zero.
		System.arraycopy(lastbytes, 0, outdata, tail_bytes,
				16);

		return outdata;
	}

	// 转为小写十六进制字符
	private static byte[] HexToAsc(byte[] sour, int inlen) {

		byte[] dest = new byte[inlen * 2];

		// Even positions take the high nibble and odd positions the low nibble. Masking with 0x0f
		// after the shift removes sign extension, so byte 0xA3 gives 'a' then '3'.
		for (int i = 0; i < inlen * 2; i++) {
			int n;
			if (i % 2 != 0)
				n = sour[i / 2] & 0x0f;
			else
				n = sour[i / 2] >> 4 & 0x0f;
			// 48 is '0' and 97 is 'a', so nibbles 0..9 map to '0'..'9' and 10..15 map to 'a'..'f'.
			if (n < 10) {
				int content = 48 + n;

				byte data[] = intToBytes(content);
				System.arraycopy(data, 0, dest, i, 1);
			} else {
				byte data[] = intToBytes(97 + (n - 10));
				System.arraycopy(data, 0, dest, i, 1);
			}
		}

		return dest;
	}

	/**
	 * <p>
	 * 获取加密密码 使用DTSVS.pwd中的密码进行打包后返回
	 * </p>
	 *
	 * @return String - 密码
	 */
	private static String DTSVS_GetPassword() {
		// getBytes and new String both use the platform default charset. The packed bytes are
		// ASCII hex, so the conversion back to a String keeps them unchanged.
		byte[] bytepwd = PackKey(DTSVS.pwd.getBytes());
		String password = new String(bytepwd);

		return password;
	}

	/**
	 * <p>
	 * 获取加密密码 对传入的密码进行打包后返回
	 * </p>
	 *
	 * @return String - 密码
	 */
	private static String DASOF_GetPasswordEx(byte pwd[]) {
		// Same packing as DTSVS_GetPassword, applied to the caller's bytes.
		byte[] bytepwd = PackKey(pwd);
		String password = new String(bytepwd);
		return password;
	}

	/**
	 * STF_CreateTSRequest 创建一个时间戳请求
	 *
	 * 参数： pucInData [IN] 原文 uiReqType [IN] 请求类型，请求中是否包含证书 0不包含 1包含 pucTSExt
	 * [IN] 扩展描述 uiHashAlgID [IN] 摘要算法标志符
	 *
	 * 返回值：时间戳接口处理结果 时间戳请求的值
	 */
	@Override
	public byte[] STF_CreateTSRequest(byte[] bankNum, byte[] pucInData,
			int uiReqType, byte[] pucTSExt, int uiHashAlgID)
			throws NetSignException {
		// bankNum and pucInData must be non-empty. pucTSExt and the two int arguments are passed
		// on without checks here.
		if (pucInData == null) {
			throw new NetSignException(invalAlgErr);
		} else if (pucInData.equals("") || pucInData.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		if (bankNum == null) {
			throw new NetSignException(invalAlgErr);
		} else if (bankNum.equals("") || bankNum.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			byte[] sendData = NetSignPack.Pkg_Data_CreateTSRequest(bankNum,
					pucInData, uiReqType, pucTSExt, uiHashAlgID);
			printf("CreateTSRequest sendData", sendData);
			byte[] recvData = Dtsvs_Transport(sendData);
			byte[] result = NetSignPack.Unpkg_Data_CreateTSRequest(recvData);
			// A null unpack result becomes a NetSignException carrying the code computed by
			// NetSignPack.BigEnd_bytestoInt(recvData, 4).
			if (result == null)
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(
						recvData, 4));
			return result;

		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * STF_CreateTSResponse 创建一个时间戳响应
	 *
	 * 参数： bankNum [IN] 不能为空 pucTSRequest [IN] 时间戳请求 uiSignatureAlgID
	 * [IN] 签名算法标志符
	 *
	 * 返回值：时间戳接口处理结果
	 */
	@Override
	public byte[] STF_CreateTSResponse(byte[] bankNum, byte[] pucTSRequest,
			int uiSignatureAlgID) throws NetSignException {
		if (pucTSRequest == null) {
			throw new NetSignException(invalAlgErr);
		} else if (pucTSRequest.equals("") || pucTSRequest.length == 0) {
			throw new NetSignException(invalAlgErr);
		}
		if (bankNum == null) {
			throw new NetSignException(invalAlgErr);
		} else if (bankNum.equals("") || bankNum.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try {

			// Same pattern as STF_CreateTSRequest: pack, transport, unpack, and turn a null result
			// into an exception.
			byte[] sendData = NetSignPack.Pkg_Data_CreateTSReponse(bankNum,
					pucTSRequest, uiSignatureAlgID);

			byte[] recvData = Dtsvs_Transport(sendData);

			byte[] result = NetSignPack.Unpkg_Data_CreateTSReponse(recvData);

			// A null result becomes an exception carrying the reply's status code, as in
			// STF_CreateTSRequest.
			if (result == null)
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(
						recvData, 4));

			return result;

		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * STF_VerifyTSValidity 验证时间戳响应的有效性
	 *
	 * 参数： pucTSResponse uiHashAlgID uiSignatureAlgID pucTSCert
	 *
	 * 返回值：时间戳接口处理结果
	 */
	@Override
	public boolean STF_VerifyTSValidity(byte[] pucTSResponse, int uiHashAlgID,
			int uiSignatureAlgID, byte[] pucTSCert) throws NetSignException {
		if (pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		} else if (pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			// pucTSCert and both algorithm IDs are forwarded without checks.
			byte[] sendData = NetSignPack.Pkg_Data_VerifyTSValidity(
					pucTSResponse, uiHashAlgID, uiSignatureAlgID, pucTSCert);

			byte[] recvData = Dtsvs_Transport(sendData);
			// The reply's status value decides the outcome. Nonzero becomes the exception code and
			// zero returns true, so this method never returns false.
			int result = NetSignPack.BigEnd_bytestoInt(recvData, 4);
			if (result != 0)
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(
						recvData, 4));
			return true;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * <p>
	 * STF_GetTSInfo 获取时间响应的简要信息
	 * </p>
	 *
	 * @param pucTSResponse
	 * @return ArrayList
	 * @throws NetSignException
	 */
	@Override
	public ArrayList<byte[]> STF_GetTSInfo(byte[] pucTSResponse)
			throws NetSignException {
		if (pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		} else if (pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try {
			byte[] sendData = NetSignPack.Pkg_Data_GetTSInfo(pucTSResponse);

			byte[] recvData = Dtsvs_Transport(sendData);

			// Each list element is one byte array from the unpacker. A null list becomes an
			// exception carrying the reply's status code.
			ArrayList<byte[]> result = NetSignPack
					.Unpkg_Data_GetTSInfo(recvData);

			if (result == null)
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(
						recvData, 4));

			return result;
		} catch (NetSignException e) {
			throw e;
		}
	}

	/**
	 * STF_GetTSDetail 获取时间响应的详细信息
	 *
	 * 参数： uiItemnumber [IN] 时间戳信息序号
	 */
	@Override
	public byte[] STF_GetTSDetail(byte[] pucTSResponse, int uiItemnumber)
			throws NetSignException {

		if (pucTSResponse == null) {
			throw new NetSignException(invalAlgErr);
		} else if (pucTSResponse.equals("") || pucTSResponse.length == 0) {
			throw new NetSignException(invalAlgErr);
		}

		try {

			// uiItemnumber is not range-checked here; it goes to the server inside the request.
			byte[] sendData = NetSignPack.Pkg_Data_GetTSDetail(pucTSResponse,
					uiItemnumber);
			byte[] recvData = Dtsvs_Transport(sendData);

			byte[] result = NetSignPack.Unpkg_Data_GetTSDetail(recvData);

			if (result == null)
				throw new NetSignException(NetSignPack.BigEnd_bytestoInt(
						recvData, 4));
			return result;

		} catch (NetSignException e) {
			throw e;
		}
	}

	private static void printf(String name, byte[] data) {
		// Prints the name and length, then each byte as two hex digits, 16 per line. Formatter
		// treats a negative byte as unsigned, so -1 prints as ff.
		System.out.println(name + "[" + data.length + "]");
		for (int i = 0; i < data.length; i++) {
			System.out.print(String.format("%02x ", data[i]));
			if (i % 16 == 15)
				System.out.println();
		}
		System.out.println("\n");
	}

}
