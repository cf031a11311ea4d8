/*
 * Turns signing, verification, evp encode/decode and token requests into packed messages,
 * exchanges them with a signing server and unpacks the replies. A constructor reads an ini file: a
 * ConnectCount above 1 hands transport to the DASocketService pool (connctStat 2). Otherwise the
 * server list, port, timeout and select time are loaded for direct mode (connctStat 1), where
 * PSBC_Connect must open sockets on a Dean_UAM_Handle before any request and PSBC_Disconnect
 * closes them. Each request runs an HsmFlag check, an argument check, packing, transport chosen by
 * connctStat, a reply-type check and unpacking. Failures go to the instance errCode and the static
 * NetSignResult.errCode, or are thrown by the token methods.
 */
package sign.com.cn;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import com.bratavik.exception.GeneralException;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Instance fields hold the direct-mode connection settings and the last error. The mode switches
 * ConnctFlag, ConnctNum, cFlag and HsmFlag are static, so the first constructor call fixes the
 * mode for every later instance in the JVM.
 */
public class sign_api {

	/**
	 * Digest algorithm codes 1 to 5. The request methods below pass their algoType argument to the
	 * packer unchanged and never compare it with these values.
	 */
	static public int 	DIGEST_MD5			= 1;
	static public int 	DIGEST_SHA1			= 2;
	static public int 	DIGEST_SHA256		= 3;
	static public int 	DIGEST_SHA384		= 4;
	static public int 	DIGEST_SHA512		= 5;

	private static int	invalAlgErr			= 0xee20;

	public static String path				= null;

	public Dean_UAM_Const cst;
	public Dean_UAM_Pack pack;

	public int subjectIDLen=31;
	public int accountIDLen=48;

	/**
	 * Set to 1 only when a constructor has loaded the direct-mode settings. PSBC_Connect returns
	 * READ_CONFIG_FILE_ERROR on the first slot while it is 0.
	 */
	public int cfgInitFlag=0;
	/**
	 * Becomes 1 once a slot in PSBC_Connect has its socket and both streams. It returns to 0 only
	 * when PSBC_Disconnect finishes with no close error.
	 */
	public int apiInitFlag=0;

	/**
	 * Last error code of this instance. Request methods overwrite it on failure but never reset it
	 * on success, so PSBC_GetErrCode can report an error left by an earlier call.
	 */
	private int errCode = 0;
	/**
	 * Direct-mode server hosts from the SserverIpAddresses entry, with empty items removed. Its
	 * length becomes SserverIpAddressNum, the number of handle slots PSBC_Connect fills and
	 * PSBC_Disconnect walks. In pooled mode the list stays null and the count stays 0.
	 */
	private String[] SserverIpAddress = null;
	private int SserverIpAddressNum = 0;
	/**
	 * One port is shared by every server in the list. SocketTimeOut is in seconds; PSBC_Connect
	 * multiplies it by 1000, so 30 becomes 30000 ms for both connect and read.
	 */
	private int ServerPort = 0;
	private int SocketTimeOut = 0;

	/**
	 * Every request method refuses with HSM_NOTINIT_ERROR while this is 0; it starts at 1.
	 */
	private static int HsmFlag=1;
	/**
	 * Guards the one-time read of ConnectCount and ConnectFlag. Because it is static, a second
	 * constructor, including the path variant, reuses the mode chosen by the first. Both config
	 * readers also set it to 1 whenever they succeed.
	 */
	private static int ConnctFlag=0;
	/**
	 * Connection count from the ini file. Above 1 selects pooled transport; 1 or less selects
	 * direct mode and is then stored as 1.
	 */
	private static int ConnctNum=0;
	/**
	 * Per-instance transport mode: 1 means direct sockets on the caller's handle, 2 means
	 * DASocketService. The request methods test only for 1 and send everything else to the pool.
	 */
	private int connctStat=0;
	/**
	 * Value of the ConnectFlag entry, passed unchanged as the third argument of every transport
	 * call in both modes.
	 */
	private static int cFlag=0;
	/**
	 * Read from the selectTime entry and copied into the handle's SELECTTIME by PSBC_Connect.
	 */
	private int selectTime=0;

	public static int GETKEYDEVICE = 0;

	/**
	 * @param Item
	 *            输入参数，必须和配置文件中服务端IP后缀一致。如
	 *            SserverIpAddresses、localPlatPort、SocketTimeOut
	 */


	private static String[] DASS_ReadIPConfig(String Item) {
		// Reads a fixed ini file in the user.home directory. It returns the comma-separated values
		// of the first entry whose text contains Item, with empty values dropped. On any exception
		// it prints the stack trace and returns null.
		try {
			// This local path shadows the static path field, so this overload always reads from
			// the home directory.
			String path = System.getProperty("user.home");
			FileInputStream conf = new FileInputStream(path + "/psbc_sign.ini");
			// Only what one read() call returns, at most 1000 bytes, is searched, so every entry
			// must sit within the first 1000 bytes of the file. Positions not filled by the read
			// stay zero bytes in the decoded string.
			byte[] readData = new byte[1000];
			conf.read(readData);
			conf.close();
			String confData = new String(readData);
			// indexOf takes the first occurrence anywhere in the text. A key name must therefore
			// not appear earlier inside another key, a value or a comment line.
			int index = confData.indexOf(Item);
			index += Item.length();
			// The value starts three characters after the key and ends before the first ';' that
			// follows it. For "ConnectCount = 4;" the three skipped characters are " = " and the
			// content is "4".
			String content = confData.substring(index + 3, confData.indexOf(";", index));


			// A trailing or doubled comma gives empty pieces. For example, "hostA,,hostB" splits
			// into three pieces, one of them empty; the two loops below count the empty one and
			// copy the other two into a two-element array.
			String[] newipcontent =content.split(",");
			int countnum=0;
			for(int k=0;k<newipcontent.length;k++){
				if((newipcontent[k]==null)||(newipcontent[k].length()==0)){
					countnum++;
				}
			}
			String[] ipcontent=new String[newipcontent.length-countnum];
		    int j=0;
			for(int i=0;i<newipcontent.length;i++){
				if((newipcontent[i]!=null)&&(newipcontent[i].length()!=0)){
					ipcontent[j++]=newipcontent[i];
				}
			}
			// Marks configuration as read; this is the same static flag the constructors test
			// before loading the mode entries.
			ConnctFlag=1;
			return ipcontent;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Same parsing as the single-argument version, but it reads the file named by path, which the
	 * path constructor passes through unchanged.
	 */
	private static String[] DASS_ReadIPConfig(String Item,String path) {
		try {
			FileInputStream conf = new FileInputStream(path);
			byte[] readData = new byte[1000];
			conf.read(readData);
			conf.close();
			String confData = new String(readData);
			int index = confData.indexOf(Item);
			index += Item.length();
			String content = confData.substring(index + 3, confData.indexOf(";", index));
			String[] newipcontent =content.split(",");
			int countnum=0;
			for(int k=0;k<newipcontent.length;k++){
				if((newipcontent[k]==null)||(newipcontent[k].length()==0)){
					countnum++;
				}
			}
			String[] ipcontent=new String[newipcontent.length-countnum];
		    int j=0;
			for(int i=0;i<newipcontent.length;i++){
				if((newipcontent[i]!=null)&&(newipcontent[i].length()!=0)){
					ipcontent[j++]=newipcontent[i];
				}
			}
			ConnctFlag=1;
			return ipcontent;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * 负载均衡算法
	 */
	private int DASS_Select(int total) {
		// Picks an index in 0..total-1. Math.random returns a value in [0,1) and the loop also
		// rejects exactly 1. Multiplying and truncating then maps, say, r = 0.7 with total 3 to
		// index 2.
		double r = 1;
		while (r == 1) {
			r = Math.random();
		}

		return (int) (total * r);
	}

	/**
	 * Loads the connection mode once, then either starts the DASocketService pool or reads the
	 * direct-mode server settings from the home-directory ini file. Errors from DASS_Init are only
	 * logged, so the object is built even when the pool could not start. Parse errors in direct
	 * mode propagate out of the constructor.
	 */
	public sign_api() {
		connctStat = 0;

		// Only the first construction in the JVM reads ConnectCount and ConnectFlag. The flag is
		// set before reading, so a failed read is not repeated by later instances.
		if (ConnctFlag == 0) {
			ConnctFlag = 1;
			String[] connectCount = DASS_ReadIPConfig("ConnectCount");
			// Only the first value of the entry is used; a non-numeric value throws
			// NumberFormatException out of the constructor.
			ConnctNum = Integer.parseInt( connectCount[0]);

			String[] cnnFlag = DASS_ReadIPConfig("ConnectFlag");
			cFlag = Integer.parseInt( cnnFlag[0]);
		}

		// Pooled mode runs DASS_Init on every construction, not just the first.
		if ( ( ConnctNum ) > 1) {
			try {
				DASocketService.DASS_Init();

			} catch (Exception e) {
				Util.Err_Message( "----------->PSBC_Connect ERROR :"
						+ e.getMessage() + "\n");
			}
		}
		// Direct mode: each instance reads its own copy of the server list, port, timeout and
		// select time, with a separate pass over the file for each entry.
		if (ConnctNum <= 1 ) {
			connctStat = 1;

			this.SserverIpAddress = DASS_ReadIPConfig("SserverIpAddresses");
			String[] localPlatPort = DASS_ReadIPConfig("localPlatPort");
			String[] localSockTimeOut = DASS_ReadIPConfig("SocketTimeOut");
			String[] selectTimeStr = DASS_ReadIPConfig("selectTime");
			Util.Debug_Message( "============>psbc_csp_api localPlatPort:" + localPlatPort[0] + "\n");
			Util.Debug_Message( "============>psbc_csp_api localSockTimeOut:" + localSockTimeOut[0] + "\n");
			Util.Debug_Message( "============>psbc_csp_api selectTimeStr:" + selectTimeStr[0] + "\n");

			// The number of hosts left after empty items are dropped decides how many slots
			// PSBC_Connect opens; for example, "hostA,hostB" gives 2.
			this.SserverIpAddressNum = SserverIpAddress.length;
			// Port, timeout and select time each take the first value of their entry.
			this.ServerPort = Integer.parseInt( localPlatPort[0]);
			this.SocketTimeOut = Integer.parseInt( localSockTimeOut[0]);
			this.selectTime = Integer.parseInt( selectTimeStr[0]);
			cfgInitFlag = 1;
			// Stores 1 even when the file gave 0 or a negative count.
			ConnctNum = 1;
		} else {
			// A count above 1 leaves this instance in pooled mode. SserverIpAddressNum stays 0, so
			// PSBC_Connect and PSBC_Disconnect have no slots to work on.
			connctStat = 2;
		}

	}

	/**
	 * Same flow as the no-argument constructor, but every entry is read from the file at path, and
	 * the path is also handed to DASS_Init. Because the mode flags are static, ConnectCount and
	 * ConnectFlag are taken from this file only if no other constructor ran first.
	 */
	public sign_api(String path) {
		connctStat = 0;

		if (ConnctFlag == 0) {
			ConnctFlag = 1;
			String[] connectCount = DASS_ReadIPConfig("ConnectCount",path);
			ConnctNum = Integer.parseInt( connectCount[0]);

			String[] cnnFlag = DASS_ReadIPConfig("ConnectFlag",path);
			cFlag = Integer.parseInt( cnnFlag[0]);
		}

		if ( ( ConnctNum ) > 1) {
			try {
				DASocketService.DASS_Init(path);

			} catch (Exception e) {
				Util.Err_Message( "----------->PSBC_Connect ERROR :"
						+ e.getMessage() + "\n");
			}
		}
		if (ConnctNum <= 1 ) {
			connctStat = 1;

			// Each direct-mode entry is read from the given file, independent of what any earlier
			// instance read.
			this.SserverIpAddress = DASS_ReadIPConfig("SserverIpAddresses",path);
			String[] localPlatPort = DASS_ReadIPConfig("localPlatPort",path);
			String[] localSockTimeOut = DASS_ReadIPConfig("SocketTimeOut",path);
			String[] selectTimeStr = DASS_ReadIPConfig("selectTime",path);
			Util.Debug_Message( "============>psbc_csp_api localPlatPort:" + localPlatPort[0] + "\n");
			Util.Debug_Message( "============>psbc_csp_api localSockTimeOut:" + localSockTimeOut[0] + "\n");
			Util.Debug_Message( "============>psbc_csp_api selectTimeStr:" + selectTimeStr[0] + "\n");

			this.SserverIpAddressNum = SserverIpAddress.length;
			this.ServerPort = Integer.parseInt( localPlatPort[0]);
			this.SocketTimeOut = Integer.parseInt( localSockTimeOut[0]);
			this.selectTime = Integer.parseInt( selectTimeStr[0]);
			cfgInitFlag = 1;
			ConnctNum = 1;
		} else {
			connctStat = 2;
		}
	}

	/**
	 * Returns the last error and resets it to 0, so two calls in a row give the code and then 0.
	 */
	public int PSBC_GetErrCode() {
		int tmpErrCode = errCode;

		errCode=0;

		return tmpErrCode;
	}

	/**
	 * In direct mode, opens one socket per configured server into the matching slot of the
	 * handle's sock, sem, inputStream, outputStream and socketStatus arrays. Each array must have
	 * at least SserverIpAddressNum elements. In pooled mode it returns 0 without touching the
	 * handle. A failure marks that slot's socketStatus 1 and returns the error at once; later
	 * servers are not tried, and sockets already opened stay open. Returns 0 when every slot
	 * connected.
	 */
	public int PSBC_Connect( Dean_UAM_Handle pCspHandle) {
		int i;

		try {

			Util.Debug_Message( "============>PSBC_Connect start SserverIpAddressNum:"
					+ SserverIpAddressNum + " \n");
			if (connctStat==1)
			{
				if (pCspHandle == null) {
					errCode =  Dean_UAM_Const.INVALID_PARAM_ERROR;
					Util.Err_Message( "----------->PSBC_Connect ERROR "
							+ ":pCspHandle == null\n");
					return errCode;
				}

				// Records the slot count and select time before any connecting, so these values
				// are set even when a later slot fails.
				pCspHandle.socketNum = SserverIpAddressNum;
				pCspHandle.SELECTTIME = this.selectTime;

				for (i = 0; i < SserverIpAddressNum; i++) {
					try {
						// 0 marks the slot usable. Each failure path below sets it to 1, which
						// PSBC_Disconnect reads to skip the slot.
						pCspHandle.socketStatus[i] = 0;

						if (cfgInitFlag == 0) {
							errCode = Dean_UAM_Const.READ_CONFIG_FILE_ERROR;
							Util.Err_Message( "----------->PSBC_Connect 11 ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return Dean_UAM_Const.READ_CONFIG_FILE_ERROR;
						}

						if (pCspHandle == null) {
							errCode =  Dean_UAM_Const.INVALID_PARAM_ERROR;
							Util.Err_Message( "----------->PSBC_Connect ERROR "
									+ ":pCspHandle == null\n");
							pCspHandle.socketStatus[i] = 1;
							return Dean_UAM_Const.INVALID_PARAM_ERROR;
						}

						// Proxy.NO_PROXY makes the socket connect directly even when JVM-wide
						// proxy settings are configured.
						pCspHandle.sock[i] = new Socket(Proxy.NO_PROXY);
						if (pCspHandle.sock[i] == null) {
							errCode = Dean_UAM_Const.INIT_SOCKET_ERROR;
							Util.Err_Message( "----------->PSBC_Connect 22 ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return Dean_UAM_Const.INIT_SOCKET_ERROR;

						}
						// The read timeout is set before connecting, and the same seconds value
						// bounds the connect below. For example, SocketTimeOut 10 gives 10000 ms
						// for each.
						pCspHandle.sock[i].setSoTimeout(SocketTimeOut * 1000);

						// A fresh fair semaphore with one permit per slot: at most one holder at a
						// time, with waiting callers served in arrival order.
						pCspHandle.sem[i] = new Semaphore(1, true);
						if (pCspHandle.sem[i] == null) {
							if (pCspHandle != null && pCspHandle.sock[i] != null) {
								pCspHandle.sock[i].close();
							}
							errCode = Dean_UAM_Const.CREATE_SEM_ERROR;
							Util.Err_Message( "----------->PSBC_Connect 33 ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return errCode;
						}

						// Every server uses the same ServerPort. A host name is resolved when the
						// address object is created.
						InetSocketAddress address = new InetSocketAddress(
								SserverIpAddress[i], ServerPort);
						pCspHandle.sock[i].connect(address, SocketTimeOut*1000);

						// The input stream is fetched only when the slot is empty. PSBC_Disconnect
						// nulls the streams so that a later connect picks up the new socket's
						// streams.
						if (pCspHandle.inputStream[i] == null) {
							if (!pCspHandle.sock[i].isInputShutdown()) {
								pCspHandle.inputStream[i] = pCspHandle.sock[i]
										.getInputStream();
							}
						}

						if (pCspHandle.inputStream[i] == null) {
							if ( pCspHandle != null && pCspHandle.sock[i] != null) {
							pCspHandle.sock[i].shutdownInput();
							pCspHandle.sock[i].close();
							}
							errCode = Dean_UAM_Const.CREATE_STM_ERROR;
							Util.Err_Message( "----------->PSBC_Connect 44 ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return errCode;
						}

						// The output stream follows the same rule. If it cannot be obtained, the
						// socket is closed and CREATE_STM_ERROR is returned for this slot.
						if (pCspHandle.outputStream[i] == null) {
							if (!pCspHandle.sock[i].isOutputShutdown()) {
								pCspHandle.outputStream[i] = pCspHandle.sock[i]
										.getOutputStream();
							}
						}

						if (pCspHandle.outputStream[i] == null) {
							if( pCspHandle != null &&  pCspHandle.sock[i] != null) {
							pCspHandle.sock[i].shutdownInput();

							pCspHandle.sock[i].close();
							}
							errCode = Dean_UAM_Const.CREATE_STM_ERROR;
							Util.Err_Message( "----------->PSBC_Connect55  ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return errCode;
						}

						// Set after each slot succeeds, so a failure on a later slot still leaves
						// it at 1.
						apiInitFlag = 1;

					} catch (IOException e) {
						Util.Err_Message( "----------->PSBC_Connect 66 ERROR "
								+ ":IP"
								+ SserverIpAddress[i]
								+ " PORT:"
								+ ServerPort
								+ " errCode:"
								+ errCode
								+ " "
								+ e.getMessage()
								+ "\n");
						try{
							if ( pCspHandle != null && pCspHandle.sock[i] != null) {
								pCspHandle.sock[i].shutdownInput();
								pCspHandle.sock[i].shutdownOutput();
								pCspHandle.sock[i].close();
							}
						} catch (IOException e1) {
							errCode = Dean_UAM_Const.INIT_SOCKET_ERROR;
							Util.Err_Message( "----------->PSBC_Connect close ERROR "
									+ ":IP"
									+ SserverIpAddress[i]
									+ " PORT:"
									+ ServerPort
									+ " errCode:"
									+ errCode
									+ " "
									+ e.getMessage()
									+ "\n");
							pCspHandle.socketStatus[i] = 1;
							return errCode;
						}

						errCode = Dean_UAM_Const.INIT_SOCKET_ERROR;
						pCspHandle.socketStatus[i] = 1;
						return errCode;
					}
				}
			}
			Util.Debug_Message( "============>PSBC_Connect end\n");
			return 0;

		} catch (Exception e) {
			errCode = Dean_UAM_Const.CMMSG_HSM_CONNGET_ERR;
			Util.Err_Message( "----------->PSBC_Connect 22 ERROR "
					+ ":" + e.getMessage() + "\n");
			return Dean_UAM_Const.CMMSG_HSM_CONNGET_ERR;
		}
	}

	/**
	 * Closes each slot that PSBC_Connect did not mark as failed, in direct mode only; in pooled
	 * mode the server count is 0, so it just resets apiInitFlag and returns 0. A close failure on
	 * one slot does not stop the others. That slot is still cleared, the method returns
	 * CLOSE_SOCKET_ERROR at the end, and apiInitFlag stays 1. Returns 0 when all closes succeed.
	 */
	public int PSBC_Disconnect( Dean_UAM_Handle pCspHandle) {
		int i = 0;
		int falg = 0;

		try {
			Util.Debug_Message( "============>PSBC_Disconnect start\n");
			for (i = 0; i < SserverIpAddressNum; i++) {
				if (pCspHandle.socketStatus[i] != 1 && connctStat==1) {
					if (pCspHandle == null) {
						errCode =  Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->PSBC_Disconnect ERROR "
								+ ":pCspHandle == null\n");
						return Dean_UAM_Const.INVALID_PARAM_ERROR;
					}
						try {
							Util.Debug_Message( "=============>PSBC_Disconnect  deviceNum :"
									+ i + "\n");
								// Flushing first pushes out any buffered request bytes before
								// output is shut down. The slot references are then dropped so
								// that PSBC_Connect creates fresh ones.
								pCspHandle.outputStream[i].flush();
								pCspHandle.sock[i].shutdownOutput();
								pCspHandle.sock[i].shutdownInput();
								pCspHandle.sock[i].close();
								pCspHandle.sock[i] = null;
								pCspHandle.inputStream[i] = null;
								pCspHandle.outputStream[i] = null;
						} catch (Exception e) {

							// The references are cleared even when closing failed, so the slot
							// looks empty to the next PSBC_Connect; the failure is reported
							// through falg.
							pCspHandle.sock[i] = null;
							pCspHandle.inputStream[i] = null;
							pCspHandle.outputStream[i] = null;

							falg = 1;
							errCode = Dean_UAM_Const.CLOSE_SOCKET_ERROR;
						}

				}
			}
					// Only after every slot has been tried does a close failure decide the return
					// value.
					if (falg == 1) {
						Util.Err_Message( "----------->PSBC_Disconnect ERROR \n");
						return Dean_UAM_Const.CLOSE_SOCKET_ERROR;
				}
		    apiInitFlag = 0;
			Util.Debug_Message( "============>PSBC_Disconnect end\n");
			return 0;

		} catch (Exception e) {
			errCode = Dean_UAM_Const.CLOSE_SOCKET_ERROR;
			Util.Err_Message( "----------->PSBC_Disconnect ERROR :"
					+ e.getMessage() + "\n");
	        return Dean_UAM_Const.CLOSE_SOCKET_ERROR;
		}
	}

	/**
	 * Asks the server for a detached signature over plainText, identified by subject and algoType.
	 * On any failure it returns a new empty NetSignResult and records the code in errCode and in
	 * the static NetSignResult.errCode. On success it sets NetSignResult.errCode to 0 and returns
	 * the unpacked reply. Because the code is static, callers must read it right after the call,
	 * before another call in any thread changes it.
	 */
	public NetSignResult detached_sign( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] subject, int algoType) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>detached_sign start\n");

		// This is checked first, before the arguments, so a 0 flag reports HSM_NOTINIT_ERROR even
		// for null inputs.
		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->detached_sign HSM NOT INIT \n");
			// Written through the class name, so this is a static field shared by every
			// NetSignResult and every thread, not a field of result.
			NetSignResult.errCode = errCode;
			return result;
		}

		if(plainText==null||subject==null) {
			Util.Err_Message( "----------->detached_sign plainData==null||subjectID == null \n");
			errCode= Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// Empty arrays are rejected like null ones, with ACC_PARAM_ERROR, before anything is
		// packed or sent.
		if(plainText.length==0||subject.length==0) {
			Util.Err_Message( "----------->detached_sign " + "plainData.length==0||subjectID.length==0 \n");
			errCode= Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// A null return from the packer is the only packing failure handled here; an exception
		// thrown by it reaches the caller.
		dataToServer = Dean_UAM_Pack.pack_REQ_DETACHED_SIGN( plainText,  subject,  algoType);

		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_sign PACK ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			// connctStat 1 sends over the caller's handle. Any other value, in practice 2, sends
			// through the shared DASocketService pool and ignores pCspHandle entirely.
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->detached_sign ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					// Only the sock array reference is checked, not the sockets in it; slot choice
					// and locking are left to Dean_UAM_Sock.transport.
					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->detached_sign ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer,  cFlag,  0);

			} else {
					   dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->detached_sign Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->detached_sign recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		// Unlike the unpacking steps, this call sits outside any try, so an exception from it
		// reaches the caller.
		int msgType= Dean_UAM_Pack.getMsgType(dataFromServer);

		// A reply type other than RES_DETACHED_SIGN is treated as the server's error reply. Its
		// code is extracted into errCode, or UNPACK_DATA_ERROR is used if extraction throws.
		if( Dean_UAM_Const.RES_DETACHED_SIGN != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->detached_sign Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->detached_sign  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		NetSignResult tmpSign=null;

		try{
			tmpSign = Dean_UAM_Pack.UnPkg_Res_DetachedSign( dataFromServer);
		}catch(Exception e ){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_sign  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>detached_sign end\n");
		// Only the success path clears the static code. The object returned is the unpacked reply,
		// not result.
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Verifies a detached signature signData over plainText on the server; needCert goes to the
	 * packer unchanged. It follows the same check, pack, send, type-check and unpack chain as
	 * detached_sign, with the same error reporting through errCode and the static
	 * NetSignResult.errCode.
	 */
	public  NetSignResult detached_verify( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, int needCert){

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>detached_verify start\n");

		if( HsmFlag == 0){
			errCode = Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->detached_verify HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if(plainText==null||signData==null) {
			Util.Err_Message( "----------->detached_verify plainText==null||signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// Both inputs must be non-empty; a zero-length plaintext is rejected here rather than sent
		// to the server.
		if(plainText.length == 0 || signData.length == 0){
			Util.Err_Message( "----------->detached_verify plainText.length==0||signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_DETACHED_VERIFY( plainText, signData, needCert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_verify Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			// Same mode switch as in detached_sign: the handle is checked and used only in direct
			// mode.
			if (connctStat==1) {
				if( pCspHandle == null) {
					errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
					Util.Err_Message( "----------->detached_verify ERROR "
							+ ":pCspHandle == null\n");
					NetSignResult.errCode = errCode;
					return result;
				}

				if( pCspHandle.sock == null) {
					errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
					Util.Err_Message( "----------->detached_verify ERROR "
							+ ":pCspHandle.sock == null\n");
					NetSignResult.errCode = errCode;
					return result;
				}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer,  cFlag,  0);

			} else {
					   dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->detached_verify Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->detached_verify recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType= Dean_UAM_Pack.getMsgType(dataFromServer);
		NetSignResult tmpSign=null;

		// Only RES_DETACHED_VERIFY is unpacked as a verification result; any other type is read as
		// an error reply carrying the server's code.
		if( Dean_UAM_Const.RES_DETACHED_VERIFY != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->detached_verify Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->detached_verify  Error  data len:"+dataFromServer.length +"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

        try{
        	tmpSign=Dean_UAM_Pack.UnPkg_Res_DetachedVerify(dataFromServer);
        } catch(Exception e) {
        	errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_verify  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
        }

		Util.Debug_Message( "============>detached_verify end\n");
		// On success the returned object comes from UnPkg_Res_DetachedVerify; result is returned
		// only on failures.
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Same as detached_verify, but packed as a no-check-cert request. It expects
	 * RES_DETACHED_VERIFYNOCHECKCERT in reply and unpacks with
	 * UnPkg_RES_DETACHED_VERIFYNOCHECKCERT. needCert is still passed to the packer unchanged.
	 */
	public  NetSignResult detached_verifyNoCheckCert( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, int needCert){

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>detached_verifyNoCheckCert start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->" + " HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if(plainText==null||signData==null) {
			Util.Err_Message( "----------->detached_verifyNoCheckCert " + "plainText==null||signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// Null and empty inputs get the same ACC_PARAM_ERROR, so callers cannot tell them apart by
		// code.
		if(plainText.length == 0 || signData.length == 0){
			Util.Err_Message( "----------->detached_verifyNoCheckCert " + "plainText.length==0||signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_DETACHED_VERIFYNOCHECKCERT( plainText, signData, needCert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_verifyNoCheckCert PACK ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->detached_verifyNoCheckCert ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->detached_verifyNoCheckCert ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle, dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}

		} catch (Exception e) {

			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->detached_verifyNoCheckCert Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->detached_verifyNoCheckCert recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType= Dean_UAM_Pack.getMsgType( dataFromServer);
		NetSignResult tmpSign=null;

		// A mismatched type yields the server's error code, which the caller sees in
		// NetSignResult.errCode together with an empty result.
		if( Dean_UAM_Const.RES_DETACHED_VERIFYNOCHECKCERT != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->detached_verifyNoCheckCert Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->detached_verifyNoCheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}


		try{
			tmpSign = Dean_UAM_Pack.UnPkg_RES_DETACHED_VERIFYNOCHECKCERT( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->detached_verifyNoCheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>detached_verifyNoCheckCert end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Requests an attached signature for plainText under subject and algoType. The chain and error
	 * reporting match detached_sign, with RES_ATTACHED_SIGN as the expected reply type and
	 * UnPkg_Res_AttachedSign as the unpacker.
	 */
	public  NetSignResult attached_sign( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] subject, int algoType) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>attached_sign start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->attached_sign HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if(plainText==null||subject==null) {
			Util.Err_Message( "----------->attached_sign " + "plainText==null||subject==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// Each of plainText and subject must hold at least one byte.
		if(plainText.length == 0 || subject.length == 0){
			Util.Err_Message( "----------->attached_sign plainText.length==0||subject.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_ATTACHED_SIGN( plainText,  subject,  algoType);

		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_sign Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_sign ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_sign ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {

			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->attached_sign Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->attached_sign recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType= Dean_UAM_Pack.getMsgType(dataFromServer);

		// Any other reply type is decoded as an error reply. If even that decode throws, the code
		// becomes UNPACK_DATA_ERROR and the reply length is logged.
		if( Dean_UAM_Const.RES_ATTACHED_SIGN != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->attached_sign Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->attached_sign  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		NetSignResult tmpSign=null;

		try{
			tmpSign=Dean_UAM_Pack.UnPkg_Res_AttachedSign( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_sign  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>attached_sign end\n");
		// The static code is cleared just before returning the unpacked reply.
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Verifies attached signed data. No separate plaintext is taken; only signData and needCert
	 * are packed. The expected reply is RES_ATTACHED_VERIFY, unpacked by UnPkg_Res_AttachedVerify,
	 * with the same error reporting as the other NetSignResult methods.
	 */
	public  NetSignResult attached_verify( Dean_UAM_Handle pCspHandle, byte[] signData,
			int needCert){

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>attached_verify start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->attached_verify HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if(signData==null) {
			Util.Err_Message( "----------->attached_verify signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// signData is the only content argument, so it alone is checked for null and zero length.
		if( signData.length == 0){
			Util.Err_Message( "----------->attached_verify signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_ATTACHED_VERIFY( signData, needCert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_verify Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			// In pooled mode the handle may be null, since it is checked only in this branch.
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_verify ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_verify ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {

			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->attached_verify Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->attached_verify recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType= Dean_UAM_Pack.getMsgType(dataFromServer);
		NetSignResult tmpSign=null;

		// The type check comes before unpacking, so an error reply is never parsed as a
		// verification result.
		if( Dean_UAM_Const.RES_ATTACHED_VERIFY != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->attached_verify Error:"+errCode+" \n");
			}catch(Exception e){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->attached_verify  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		try{
			tmpSign = Dean_UAM_Pack.UnPkg_Res_AttachedVerify( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_verify  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>attached_verify end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Sends a no-check-cert attached verification. The reply must be
	 * RES_ATTACHED_VERIFYNOCHECKCERT, but it is unpacked with UnPkg_Res_AttachedVerify, the same
	 * unpacker attached_verify uses.
	 */
	public  NetSignResult attached_verifyNoCheckCert( Dean_UAM_Handle pCspHandle, byte[] signData,
			int needCert){

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>attached_verifyNoCheckCert start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->attached_verifyNoCheckCert HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if(signData==null) {
			Util.Err_Message( "----------->attached_verifyNoCheckCert signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		if( signData.length == 0){
			Util.Err_Message( "----------->attached_verifyNoCheckCert signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_ATTACHED_VERIFYNOCHECKCERT( signData, needCert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_verifyNoCheckCert Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			// Same mode switch as the other request methods; pooled mode bypasses the handle
			// checks.
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_verifyNoCheckCert ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->attached_verifyNoCheckCert ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer,  cFlag,  0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->attached_verifyNoCheckCert Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->attached_verifyNoCheckCert recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		NetSignResult tmpSign=null;

		// The no-check-cert reply type is compared here; the body is then read with the
		// attached_verify unpacker.
		if( Dean_UAM_Const.RES_ATTACHED_VERIFYNOCHECKCERT != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->attached_verifyNoCheckCert Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->attached_verifyNoCheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		try{
			tmpSign = Dean_UAM_Pack.UnPkg_Res_AttachedVerify( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->attached_verifyNoCheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>attached_verifyNoCheckCert end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Requests a raw signature over plainText for subject with algoType. It expects
	 * RES_RAW_SIGNATURE and unpacks with UnPkg_Res_RawSignature, which raw_signaturePreHash also
	 * uses.
	 */
	public  NetSignResult raw_signature( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] subject, int algoType) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_signature start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_signature HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( plainText == null || subject == null) {
			Util.Err_Message( "----------->raw_signature plainText==null||subject==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// Zero-length input is refused before packing, so the server never receives an empty
		// plaintext.
		if( plainText.length == 0 || subject.length == 0){
			Util.Err_Message( "----------->raw_signature plainText.length==0||subject.length=0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_SIGNATURE( plainText, subject, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signature Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signature ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signature ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_signature Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_signature recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);

		// An error reply is logged both before and after its code is extracted; only the second
		// line shows the server's code.
		if( Dean_UAM_Const.RES_RAW_SIGNATURE != msgType) {
			Util.Err_Message( "----------->raw_signature Error:"+errCode+" \n");

			try{
				errCode = Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			} catch(Exception e){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->raw_signature  Error  data len:"+dataFromServer.length +"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				Util.Err_Message( "----------->raw_signature Error:"+errCode+" \n");
			    return result;
			}
			NetSignResult.errCode = errCode;
			Util.Err_Message( "----------->raw_signature Error:"+errCode+" \n");
			return result;
		}

		NetSignResult tmpSign=null;

		try{
			// On success the unpacked object is returned and the static code is set to 0 below.
			tmpSign = Dean_UAM_Pack.UnPkg_Res_RawSignature( dataFromServer);
		}  catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signature  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>raw_signature end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Verifies a raw signature signData over plainText against cert with algoType. On success it
	 * returns the same empty result it returns on failure, because the reply body is not unpacked;
	 * the outcome is only NetSignResult.errCode (0 on success) and errCode.
	 */
	public  NetSignResult  raw_verify( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, byte[] cert, int algoType){
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_verify start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_verify HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		// All three inputs are checked for null first, then for zero length, both with
		// ACC_PARAM_ERROR.
		if( plainText == null || cert == null || signData == null) {
			Util.Err_Message( "----------->raw_verify plainText==null||cert==null||signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		if(plainText.length == 0 || cert.length == 0 || signData.length == 0){
			Util.Err_Message( "----------->DEAN_UAMDetachSign plainText.length==0||cert.length=0||signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// The argument order here is plainText, signData, cert, algoType, which differs from this
		// method's own parameter order.
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_VERIFY( plainText, signData, cert, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->PSBC_DecryptSubjectPINAndHash Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->PSBC_DecryptSubjectPINAndHash ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->PSBC_DecryptSubjectPINAndHash ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;

					}
					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}

		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->PSBC_DecryptSubjectPINAndHash Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;

		}
		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->PSBC_DecryptSubjectPINAndHash recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		// The reply type alone decides success: RES_RAW_VERIFY clears the code, anything else is
		// read as an error reply.
		if( Dean_UAM_Const.RES_RAW_VERIFY != msgType) {

			try{
			errCode = Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			Util.Err_Message( "----------->pack_REQ_RAW_VERIFYPREHASH Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->pack_REQ_RAW_VERIFYPREHASH  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>PSBC_DecryptSubjectPINAndHash end\n");
		NetSignResult.errCode=0;
		// The returned object is the empty one created at the start; callers must judge success
		// from NetSignResult.errCode.
		return result;
	}
	/**
	 * Raw-signature variant that packs only plainText and subject, with no algoType. The reply
	 * must be RES_RAW_SIGNATUREPREHASH and is unpacked with the same UnPkg_Res_RawSignature as
	 * raw_signature.
	 */
	public  NetSignResult raw_signaturePreHash( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] subject) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_signaturePreHash start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_signaturePreHash HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( plainText == null || subject == null) {
			Util.Err_Message( "----------->raw_signaturePreHash plainText==null||subject==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		if( plainText.length == 0 || subject.length == 0){
			Util.Err_Message( "----------->raw_signaturePreHash plainText.length==0||subject.length=0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// The packer takes only two arguments; any algorithm choice is outside this call.
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_SIGNATUREPREHASH( plainText, subject);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signaturePreHash Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signaturePreHash ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signaturePreHash ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer =DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_signaturePreHash Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_signaturePreHash recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);

		// The error-reply path is the same as the other request methods: extract the server code
		// or fall back to UNPACK_DATA_ERROR.
		if( Dean_UAM_Const.RES_RAW_SIGNATUREPREHASH != msgType) {

			try{
			errCode = Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			Util.Err_Message( "----------->raw_signaturePreHash Error:"+errCode+" \n");
			}catch(Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->raw_signaturePreHash  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;

		}

		NetSignResult tmpSign=null;

		try{
			tmpSign = Dean_UAM_Pack.UnPkg_Res_RawSignature( dataFromServer);
		}  catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signaturePreHash  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>raw_signaturePreHash end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}
	/**
	 * Pre-hash verification of signData over plainText against cert, with no algoType. Like
	 * raw_verify, success is signalled only by the error code, and the empty result object is
	 * returned in every case.
	 */
	public  NetSignResult raw_verifyPreHash( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, byte[] cert){

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_verifyPreHash start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_verifyPreHash HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText == null || cert == null || signData == null) {
			Util.Err_Message( "----------->raw_verifyPreHash plainText==null||cert==null||signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		if(plainText.length == 0 || cert.length == 0 || signData.length == 0){
			Util.Err_Message( "----------->raw_verifyPreHash plainText.length==0||cert.length=0||signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// The three arrays go to the packer in the order plainText, signData, cert.
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_VERIFYPREHASH( plainText, signData, cert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_verifyPreHash Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyPreHash errCode="+errCode+"  ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyPreHash errCoed="+errCode+" "+ " ERROR "
								+ ":pCspHandle.sock == null\n "
								);
						NetSignResult.errCode = errCode;
						return result;

					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}

		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_verifyPreHash Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;

		}
		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_verifyPreHash recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		// Only the reply type is examined; the body of a RES_RAW_VERIFYPREHASH reply is not read.
		if( Dean_UAM_Const.RES_RAW_VERIFYPREHASH != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->raw_verifyPreHash Error:"+errCode+" \n");
			}catch( Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->raw_verifyPreHash  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>raw_verifyPreHash end\n");
		NetSignResult.errCode=0;
		return result;
	}

	/**
	 * No-check-cert form of raw_verify. It packs the same four values and expects
	 * RES_RAW_VERIFYNOCHECKCERT, reporting the outcome only through the error codes and returning
	 * an empty result.
	 */
	public  NetSignResult raw_verifyNoCheckCert( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, byte[] cert, int algoType) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_verifyNoCheckCert start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_verifyNoCheckCert HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText == null || cert == null || signData == null) {
			Util.Err_Message( "----------->raw_verifyNoCheckCert plainText==null||cert==null||signData==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText.length == 0 || cert.length == 0 || signData.length == 0){
			Util.Err_Message( "----------->raw_verifyNoCheckCert plainText.length==0||cert.length=0||signData.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_VERIFYNOCHECKCERT( plainText, signData, cert, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_verifyNoCheckCert Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyNoCheckCert ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyNoCheckCert ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_verifyNoCheckCert Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_verifyNoCheckCert recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		// A matching type means success; any other type carries the server's error code back to
		// the caller.
		if( Dean_UAM_Const.RES_RAW_VERIFYNOCHECKCERT != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			Util.Err_Message( "----------->raw_verifyNoCheckCert Error:"+errCode+" \n");
			}catch( Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->raw_verifyNoCheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>raw_verifyNoCheckCert end\n");
		NetSignResult.errCode=0;
		return result;
	}

	/**
	 * Raw signature whose reply carries extra data, unpacked with UnPkg_Res_RawSignature_AddTime
	 * from a RES_RAW_SIGNATUREADDTIME reply. Arguments and error reporting match raw_signature.
	 */
	public  NetSignResult raw_signatureAddTime( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] subject, int algoType) {
		int isLabel = 0;
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_signatureAddTime start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_signatureAddTime HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( plainText==null || subject==null) {
			Util.Err_Message( "----------->raw_signatureAddTime plainText==null||subject==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		if( plainText.length == 0 || subject.length == 0){
			Util.Err_Message( "----------->raw_signatureAddTime plainText.length==0||subject.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}

		// plainText, subject and algoType are packed in the same order as raw_signature.
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_SIGNATUREADDTIME( plainText, subject, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signatureAddTime Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signatureAddTime ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_signatureAddTime ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				  dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_signatureAddTime Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_signatureAddTime recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType= Dean_UAM_Pack.getMsgType(dataFromServer);

		// Only the add-time reply type is unpacked; any other type is decoded as an error reply.
		if( Dean_UAM_Const.RES_RAW_SIGNATUREADDTIME != msgType) {
			try{
			errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
			Util.Err_Message( "----------->raw_signatureAddTime Error:"+errCode+" \n");
			}catch( Exception e ){
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->raw_signatureAddTime  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				NetSignResult.errCode = errCode;
				return result;
			}
			NetSignResult.errCode = errCode;
			return result;
		}

		NetSignResult tmpSign=null;

		try{
			// The add-time unpacker must match the reply type checked above; a mismatch in format
			// is reported as UNPACK_DATA_ERROR.
			tmpSign = Dean_UAM_Pack.UnPkg_Res_RawSignature_AddTime( dataFromServer);
		}  catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_signatureAddTime  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>raw_signatureAddTime end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Verifies an add-time raw signature against cert, passing the time string along with
	 * algoType. Success is reported only through the error codes, and the empty result is returned
	 * either way.
	 */
	public  NetSignResult raw_verifyAddTime( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, byte[] cert, String time, int algoType) {

		int isLabel = 0;
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_verifyAddTime start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTime HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		// time must be non-null, but unlike raw_verifyAddTimeNocheckCert the length check below
		// covers only the three byte arrays, so an empty time string is packed and sent.
		if( plainText == null || signData == null || cert == null || time == null) {
			Util.Err_Message( "----------->raw_verifyAddTime plainText==null||signData==null||cert==null||time==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText.length == 0 || signData.length == 0 || cert.length == 0 ){
			Util.Err_Message( "----------->raw_verifyAddTime plainText.length==0||signData.length==0||cert.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// The time string is passed to the packer as given, without parsing or format checks here.
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_VERIFYADDTIME( plainText, signData, cert, time, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTime Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyAddTime ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyAddTime ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;

					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);
			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}

		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTime Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_verifyAddTime recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;

		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		// A RES_RAW_VERIFYADDTIME reply clears the static code; any other type yields the server's
		// error code.
		if( Dean_UAM_Const.RES_RAW_VERIFYADDTIME != msgType) {
			try{
				errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
				Util.Err_Message( "----------->raw_verifyAddTime Error:"+errCode+" \n");
				}catch( Exception e ){
					errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
					Util.Err_Message( "----------->raw_verifyAddTime  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
					NetSignResult.errCode = errCode;
					return result;
				}
				NetSignResult.errCode = errCode;
				return result;
		}

		Util.Debug_Message( "============>raw_verifyAddTime end\n");
		NetSignResult.errCode=0;
		return  result;

	}

	/**
	 * No-check-cert form of raw_verifyAddTime. It expects RES_RAW_VERIFYNOCHECKADDTIME and reports
	 * the outcome only through the error codes.
	 */
	public  NetSignResult raw_verifyAddTimeNocheckCert( Dean_UAM_Handle pCspHandle, byte[] plainText,
			byte[] signData, byte[] cert, String time, int algoType) {
		int isLabel = 0;
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>raw_verifyAddTimeNocheckCert start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText == null || signData == null || cert == null || time == null) {
			Util.Err_Message( "----------->" + "raw_verifyAddTimeNocheckCert plainText==null||signData==null||cert==null||time==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// This variant also rejects an empty time string, so an empty time and a null time both
		// give ACC_PARAM_ERROR.
		if( plainText.length == 0 || signData.length == 0 || cert.length == 0 || time.length() == 0){
			Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert plainText.length==0||signData.length==0||cert.length==0||time.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		dataToServer = Dean_UAM_Pack.pack_REQ_RAW_VERIFYNOCHECKADDTIME( plainText, signData, cert, time, algoType);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {

					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert recevie is null\n");
				NetSignResult.errCode = errCode;
				return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		// The body of the matching reply is not unpacked; the returned object is the empty result.
		if( Dean_UAM_Const.RES_RAW_VERIFYNOCHECKADDTIME != msgType) {
			try{
				errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
				Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert Error:"+errCode+" \n");
				}catch( Exception e ){
					errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
					Util.Err_Message( "----------->raw_verifyAddTimeNocheckCert  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
					NetSignResult.errCode = errCode;

					return result;
				}
				NetSignResult.errCode = errCode;
				return result;
		}
		Util.Debug_Message( "============>raw_verifyAddTimeNocheckCert end\n");
		NetSignResult.errCode=0;
		return result;
	}

	/**
	 * Sends plainText with cert in an evp encode request and returns the UnPkg_Res_EvpEncode
	 * result from a RES_EVP_ENCODE reply. Checks and error reporting match the other NetSignResult
	 * methods.
	 */
	public  NetSignResult evp_encode( Dean_UAM_Handle pCspHandle, byte[] plainText, byte[] cert) {

		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>evp_encode start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->evp_encode HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		if( plainText == null || cert == null) {
			Util.Err_Message( "----------->evp_encode plainText==null||cert==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// Both plainText and cert must be non-empty before packing.
		if( plainText.length == 0 || cert.length == 0 ){
			Util.Err_Message( "----------->evp_encode plainText.length==0||cert.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		dataToServer = Dean_UAM_Pack.pack_REQ_EVP_ENCODE( plainText, cert);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->evp_encode Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->evp_encode ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->evp_encode ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->evp_encode Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->evp_encode recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		NetSignResult tmpSign=null;

		// Any other reply type is treated as an error reply carrying the server's code.
		if( Dean_UAM_Const.RES_EVP_ENCODE != msgType) {
			try{
				errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
				Util.Err_Message( "----------->evp_encode Error:"+errCode+" \n");
				}catch( Exception e ){
					errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
					Util.Err_Message( "----------->evp_encode  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
					NetSignResult.errCode = errCode;
					return result;
				}
				NetSignResult.errCode = errCode;
				return result;
		}

		try{
			tmpSign = Dean_UAM_Pack.UnPkg_Res_EvpEncode( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->evp_encode  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>evp_encode end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Sends subject with the evp data in an evp decode request and returns the UnPkg_Res_EvpDecode
	 * result from a RES_EVP_DECODE reply, with the same error reporting as evp_encode.
	 */
	public  NetSignResult evp_decode( Dean_UAM_Handle pCspHandle, byte[] subject, byte[] evp) {
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		NetSignResult result=new NetSignResult();
		Util.Debug_Message( "============>evp_decode start\n");

		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->evp_decode HSM NOT INIT \n");
			NetSignResult.errCode = errCode;
			return result;
		}
		if( subject == null || evp == null) {
			Util.Err_Message( "----------->evp_decode subject==null||evp==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		// Both byte arrays must hold data; empty input gets ACC_PARAM_ERROR without contacting the
		// server.
		if( subject.length == 0 || evp.length == 0 ){
			Util.Err_Message( "----------->evp_decode subject.length==0||evp.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			NetSignResult.errCode = errCode;
			return result;
		}
		dataToServer = Dean_UAM_Pack.pack_REQ_EVP_DECODE( subject, evp);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->evp_decode Pack ERROR \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->evp_decode ERROR "
								+ ":pCspHandle == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->evp_decode ERROR "
								+ ":pCspHandle.sock == null\n");
						NetSignResult.errCode = errCode;
						return result;
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				dataFromServer =DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->evp_decode Transport ERROR :"+e.getMessage()+"\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->evp_decode recevie is null\n");
			NetSignResult.errCode = errCode;
			return result;
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);
		NetSignResult tmpSign=null;

		// Only a RES_EVP_DECODE reply is unpacked into the returned object.
		if( Dean_UAM_Const.RES_EVP_DECODE != msgType) {
			try{
				errCode=Dean_UAM_Pack.UnPkg_getErrorCode(dataFromServer);
				Util.Err_Message( "----------->evp_decode Error:"+errCode+" \n");
				}catch( Exception e ){
					errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
					Util.Err_Message( "----------->evp_decode  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
					NetSignResult.errCode = errCode;
					return result;
				}
				NetSignResult.errCode = errCode;
				return result;
		}

		try{
			tmpSign=Dean_UAM_Pack.UnPkg_Res_EvpDecode( dataFromServer);
		} catch( Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->evp_decode  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			NetSignResult.errCode = errCode;
			return result;
		}

		Util.Debug_Message( "============>evp_decode end\n");
		NetSignResult.errCode=0;
		return tmpSign;
	}

	/**
	 * Exception-based request: each failure sets errCode and throws GeneralException with the code
	 * in its message, leaving the static NetSignResult.errCode untouched. All four inputs must be
	 * non-null and non-empty. Success returns the token ID bytes unpacked from a RES_TOKEN_GEN
	 * reply.
	 */
	public byte[] genToken( Dean_UAM_Handle pCspHandle, byte[] appName, byte[] userName,
			byte[] signData, byte[] certData)
throws com.bratavik.exception.GeneralException{
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		Util.Debug_Message( "============>genToken start\n");
		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->genToken HSM NOT INIT \n");
			throw new GeneralException( "genToken HSM NOT INIT errCode="+errCode );
		}
		if( appName == null || userName == null || signData == null || certData == null) {
			Util.Err_Message( "----------->genToken subject==null||evp==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			throw new GeneralException( "genToken subject==null||evp==null errCode="+errCode );
		}
		if( appName.length == 0 || userName.length == 0 || signData.length == 0 || certData.length == 0){
			Util.Err_Message( "----------->genToken subject.length==0||evp.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			throw new GeneralException( "genToken subject.length==0||evp.length   errCode="+errCode );
		}
		// The four arrays are packed in parameter order: appName, userName, signData, certData.
		dataToServer = Dean_UAM_Pack.pack_REQ_TOKEN_GEN( appName, userName,
				signData, certData);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->genToken Pack ERROR \n");
			throw new GeneralException( "genToken Pack ERROR  errCode="+errCode );
		}
		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->genToken ERROR "
								+ ":pCspHandle == null\n");
						throw new GeneralException( "genToken ERROR :pCspHandle == null errCode:"+errCode );
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->genToken ERROR "
								+ ":pCspHandle.sock == null\n");
						throw new GeneralException( "genToken ERROR :pCspHandle.sock == null errCode:"+errCode);
					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle,
							dataToServer, cFlag, 0);

			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->genToken Transport ERROR :"+e.getMessage()+"\n");
			throw new GeneralException( "genToken Transport ERROR errCode:"+errCode);
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->genToken recevie is null\n");
			throw new GeneralException( "genToken recevie is null errCode:"+errCode);
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);

		// A mismatched reply type always ends in a GeneralException, carrying either the server's
		// code or UNPACK_DATA_ERROR.
		if( Dean_UAM_Const.RES_TOKEN_GEN != msgType) {
			Util.Err_Message( "----------->genToken Error:"+errCode+" \n");
			try {
				errCode = Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			} catch(Exception e) {
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->genToken  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				throw new GeneralException( "genToken  Error   errCode:"+errCode );
			}
			throw new GeneralException( "genToken  Error   errCode:"+errCode );
		}

		byte[] tokenID = null;

		try{
			// The token ID returned here is what getToken takes as its tokenID argument.
			tokenID = Dean_UAM_Pack.Unpkg_RES_TOKEN_GEN( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->genToken  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			throw new GeneralException( "genToken  Error   errCode:"+errCode );
		}

		Util.Debug_Message( "============>genToken end\n");
		return tokenID;
	}

	/**
	 * Fetches token data for tokenID and returns the bytes unpacked from a RES_TOKEN_GET reply. It
	 * throws GeneralException on every failure, in the same style as genToken.
	 */
	public byte[] getToken( Dean_UAM_Handle pCspHandle, byte[] tokenID)
throws com.bratavik.exception.GeneralException{
		byte[] dataToServer= null;
		byte[] dataFromServer = null;
		Util.Debug_Message( "============>getToken start\n");
		if( HsmFlag == 0){
			errCode =  Dean_UAM_Const.HSM_NOTINIT_ERROR;
			Util.Err_Message( "----------->getToken HSM NOT INIT \n");
			throw new GeneralException( "getToken HSM NOT INIT "+ "  errCode:"+errCode );
		}
		if( tokenID == null) {
			Util.Err_Message( "----------->getToken tokenID==null \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			throw new GeneralException( "getToken tokenID "+" errCode:"+errCode );
		}
		if( tokenID.length == 0 ){
			Util.Err_Message( "----------->getToken tokenID.length==0 \n");
			errCode = Dean_UAM_Const.ACC_PARAM_ERROR;
			throw new GeneralException( "getToken tokenID.length==0 "+" errCode:"+errCode );
		}
		// Only the token ID is packed; the request carries no other arguments.
		dataToServer = Dean_UAM_Pack.pack_REQ_TOKEN_GET( tokenID);
		if( dataToServer == null) {
			errCode = Dean_UAM_Const.PACK_DATA_ERROR;
			Util.Err_Message( "----------->getToken Pack ERROR \n");
			throw new GeneralException( "getToken Pack ERROR "+" errCode:"+errCode );
		}
		try {
			if (connctStat==1) {
					if( pCspHandle == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->getToken ERROR :pCspHandle == null\n");
						throw new GeneralException( "getToken ERROR :pCspHandle == null "+" errCode:"+errCode );
					}

					if( pCspHandle.sock == null) {
						errCode = Dean_UAM_Const.INVALID_PARAM_ERROR;
						Util.Err_Message( "----------->getToken ERROR :pCspHandle.sock == null\n");
						throw new GeneralException("getToken ERROR :pCspHandle.sock == null errCode:"+errCode);

					}

					dataFromServer = Dean_UAM_Sock.transport( pCspHandle, dataToServer, cFlag, 0);
			} else {
				 dataFromServer = DASocketService.DASS_Transport( dataToServer, cFlag, 0);
			}
		} catch (Exception e) {
			errCode = Dean_UAM_Const.RECV_ERROR;
			Util.Err_Message( "----------->getToken Transport ERROR :"+e.getMessage()+"\n");
			throw new GeneralException( "getToken Transport ERROR errCode:"+errCode);
		}

		if( dataFromServer == null) {
			errCode = Dean_UAM_Const.SOCK_TRANS_ERR;
			Util.Err_Message( "----------->getToken recevie is null\n");
			throw new GeneralException( "getToken recevie is null errCode:"+errCode);
		}

		int msgType = Dean_UAM_Pack.getMsgType( dataFromServer);

		// Any reply type other than RES_TOKEN_GET makes the method throw, so a returned value
		// always comes from a matching reply.
		if( Dean_UAM_Const.RES_TOKEN_GET != msgType) {
			Util.Err_Message( "----------->getToken Error:"+errCode+" \n");
			try {
				errCode = Dean_UAM_Pack.UnPkg_getErrorCode( dataFromServer);
			} catch(Exception e) {
				errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
				Util.Err_Message( "----------->getToken  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
				throw new GeneralException( "getToken Error errCode:" + errCode );
			}
			throw new GeneralException( "getToken Error errCode:" + errCode );
		}

		byte[] tokenData = null;

		try{
			tokenData = Dean_UAM_Pack.Unpkg_RES_TOKEN_GET( dataFromServer);
		} catch(Exception e){
			errCode=Dean_UAM_Const.UNPACK_DATA_ERROR;
			Util.Err_Message( "----------->getToken  Error  data len:"+dataFromServer.length+"  "+e.getMessage()+" \n");
			throw new GeneralException( "getToken Error errCode:" + errCode );
		}
		Util.Debug_Message( "============>getToken end\n");
		return tokenData;
	}

	/**
	 * Returns the value 0 to 15 of one hex digit, trying lowercase digits first and then
	 * uppercase: 'b' and 'B' both give 11. Any other character gives -1.
	 */
	private static byte toByte(char c) {
		byte b = (byte) "0123456789abcdef".indexOf(c);
		if (b == -1) {
			b = (byte) "0123456789ABCDEF".indexOf(c);
		}
		return b;
	}

	/**
	 * Parses hex text in which bytes may be separated by single spaces. The pieces are joined,
	 * then read two digits per byte, high digit first: "0A 1f" becomes "0A1f" and then {0x0A,
	 * 0x1F}.
	 */
	public static byte[] hexStringToByte(String s) {
		// Consecutive spaces produce empty pieces, which add nothing when joined.
		String[] str1 = s.split(" ");
		String str2 = "";
		for (int i = 0; i < str1.length; i++) {
			if (str1[i] != "") {
				str2 = str2 + str1[i];
			}
		}

		// An odd digit count drops the last digit: "ABC" gives len 1 and the result {0xAB}.
		int len = str2.length() / 2;
		byte[] result = new byte[len];
		char[] achar = str2.toCharArray();
		for (int i = 0; i < len; i++) {
			int pos = i * 2;
			// The first digit fills the high four bits: "1f" gives 1 << 4 | 15 = 0x1F.
			result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
		}
		return result;
	}

	/**
	 * Writes each byte as two uppercase hex digits, with no separators: {0x0A, (byte)0xFF} gives
	 * "0AFF".
	 */
	public static String byte2hex(byte[] b) {
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF stops sign extension, so byte -1 becomes "ff" instead of
			// "ffffffff".
			stmp = Integer.toHexString(b[n] & 0xFF);
			// Single-digit values get a leading zero, so 0x0A is written as "0a" before
			// uppercasing.
			if (stmp.length() == 1) {
				hs = hs + "0" + stmp;
			} else {
				hs = hs + stmp;
			}
		}
		return hs.toUpperCase();
	}

	/**
	 * Computes a plain SM3 hash of the whole array with Bouncy Castle. No SM2 user-identity prefix
	 * is mixed in; only the given bytes are hashed.
	 */
	public byte[] sm3Whithout_id(byte[] dataInput) {

		SM3Digest digest = new SM3Digest();

		digest.update(dataInput, 0, dataInput.length);

		// SM3 output is always 32 bytes, so this buffer exactly fits the digest that doFinal
		// writes from offset 0.
		byte[] out = new byte[32];
		digest.doFinal(out, 0);

		return out;

	}

}
