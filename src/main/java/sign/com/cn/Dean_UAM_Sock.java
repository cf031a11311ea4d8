/*
 * Sends one request to a pool of server connections and returns the reply, using frames made of a
 * 4-byte big-endian length followed by the payload. transport either picks a device from the whole
 * pool at random or, with a main/spare split, tries main devices before spares. It tries each
 * device in turn until one round trip succeeds. Before writing to a device it takes that device's
 * semaphore from the Dean_UAM_Handle, so only one request and reply uses a socket at a time. Any
 * write or read failure sets that slot's status to 2 so later calls skip it. For algType 1 the
 * only device used is the shared sign_api.GETKEYDEVICE, and a failure moves that shared value on
 * to the next slot.
 */
package sign.com.cn;

import java.io.IOException;

public class Dean_UAM_Sock {

	/**
	 * Encodes n most significant byte first; for example 300 becomes {0, 0, 1, 0x2C}.
	 */
	private static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[3] = (byte) ((n) & 0xff);
		b[2] = (byte) ((n >> 8) & 0xff);
		b[1] = (byte) ((n >> 16) & 0xff);
		b[0] = (byte) ((n >> 24) & 0xff);
		return b;
	}

	/**
	 * Reverses intToBytes. Masking with 0xff stops Java's signed bytes from sign-extending, so a
	 * header whose first byte is 0x80 or more decodes as a negative length, which sock_read
	 * rejects.
	 */
	private static int bytesToInt(byte[] b) {
		return (b[3] & 0xff) | (b[2] & 0xff) << 8 | (b[1] & 0xff) << 16
				| (b[0] & 0xff) << 24;
	}

	/**
	 * Returns the payload length, not the frame length, or -1 on IOException. For example, a
	 * 10-byte payload goes out as a 14-byte frame beginning {0, 0, 0, 10}. num must index a slot
	 * whose outputStream is set.
	 */
	public static int sock_write(Dean_UAM_Handle Handle,int num,byte[] sendData) {
		int len = sendData.length;
		byte[] tmpData = new byte[len + 4];
		System.arraycopy(intToBytes(len), 0, tmpData, 0, 4);
		System.arraycopy(sendData, 0, tmpData, 4, sendData.length);
		new String(tmpData);

		try {
			// Flushing sends the whole frame before the caller blocks in sock_read waiting for the
			// reply.
			Handle.outputStream[num].write(tmpData);
			Handle.outputStream[num].flush();
		} catch (IOException e) {
			return -1;
		}

		return sendData.length;
	}

	/**
	 * Expects the frame from sock_write. Returns the payload without the length prefix, or null if
	 * the 4-byte header does not arrive in a single read, if the length is negative or over
	 * 20000, or if the connection closes before the whole payload. A length of 0 yields an empty
	 * array.
	 */
	public static byte[] sock_read(Dean_UAM_Handle Handle, int num) {
		byte[] rtn = null;
		// reply bounds the payload at 20000 bytes; tmp collects the header and the payload in
		// order.
		byte[] reply = new byte[20000];
		byte[] tmp = new byte[30000];
		byte[] len = new byte[4];
		int recvlen = 0;
		int datalen = 0;
		int total = 0;
		int recNum = 0;
		int tmplen = 0;

		try {
			// A short read of the header is treated as failure rather than retried.
			recvlen = (Handle.inputStream[num].read(len, 0, 4));
			if (recvlen != 4) {
				return rtn;
			}
			System.arraycopy(len, 0, tmp, total, recvlen);
			total += 4;
			datalen = bytesToInt(len);
			if (datalen < 0 || datalen > reply.length || datalen + 4 > tmp.length) {
				return rtn;
			}
			while (true) {
				// Each read asks only for the bytes still missing and lands at the start of reply,
				// and then that chunk is appended to tmp at total. For example, with a length of
				// 10, a first read of 6 asks next for 4. With a length of 0 the read asks for 0
				// bytes and the loop ends at once.
				recNum = Handle.inputStream[num].read(reply, 0, datalen - tmplen);
				if (recNum == -1) {
					return null;
				}
				tmplen += recNum;
				if (tmplen == datalen) {
					System.arraycopy(reply, 0, tmp, total, recNum);
					total += recNum;
					break;
				}
				System.arraycopy(reply, 0, tmp, total, recNum);
				total += recNum;
			}

			// At this point total is at least 4 because of the header, so the result holds total
			// minus 4 bytes.
			if (total != 0 && total <= tmp.length) {
				rtn = new byte[total - 4];
				System.arraycopy(tmp, 4, rtn, 0, total - 4);

			}
		} catch (IOException e) {

			// rtn is still null here, because it is set only after the whole payload arrives.
			return rtn;
		}

		return rtn;
	}
	/*套接字数据传输*/
	public static  byte[] transport( Dean_UAM_Handle Handle,
			byte[] sendData,int flag,int algType)
	{
		// A positive flag is the count of main devices; any other value spreads the request over
		// the whole pool.
		if(flag > 0)/*区分主用和备用设备*/
		{
			return transport_zb(Handle,sendData, flag,algType);
		}
		else
		{
			return transport_select(Handle,sendData,algType);
		}
	}
	/*指定业务加解密端口*/
	public static  byte[] transport_zb( Dean_UAM_Handle Handle, byte[] sendData, int zNum,int algType)
	{
		int i =0,j=0;
		byte[]	recvData = null;
		int retCode = 0;
		int flag = 0;
		int selectMainDevice = 0 ;
		int selectSpareDevice =0;
		int deviceNum=0;
		long time1 = 0,time2=0;

		Util.Debug_Message("psbc_csp_sock.transport_zb() begin.\r\n");
		/* 判断IP个数是否多于主用设备个数*/
		if(Handle.socketNum < (zNum + 1))
		{
			Util.Err_Message("----------->transport_zb err IP unm "+Handle.socketNum +" zNum "+zNum+"!\n");
			return null;
		}

		// If no slot has status 0, the call fails at once instead of waiting on any semaphore.
		for(i=0;i<Handle.socketNum;i++)
		{
			if(Handle.socketStatus[i] == 0)
			{
				break;
			}
		}

		if(i==Handle.socketNum)
		{
			Util.Err_Message("----------->transport_zb all jmj err !\n");
			return null;
		}

		// Picks random starting offsets inside the main group [0, zNum) and inside the spare group
		// [zNum, socketNum), so the load spreads across devices.
		selectMainDevice = DASS_Select(zNum);
		selectSpareDevice = DASS_Select(Handle.socketNum - zNum);
		flag =  0;
		// For algType 1, deviceNum keeps this value for the whole loop, so only this one device is
		// ever tried.
		deviceNum = sign_api.GETKEYDEVICE;

		/* 随机选取套接字 */
		for (i = 0;i < Handle.socketNum;i++)
		{
			if(algType == 1)
			{
				// flag is already non-zero only when an earlier pass failed or skipped the device.
				// The shared index then moves to the next slot modulo socketNum (for example from
				// 2 to 3 of 4), but only if nothing has changed it since this call read it.
				if(flag !=0) /*加解密、产生会话密钥只使用一个套接字，一次操作*/
				{
					if (deviceNum==sign_api.GETKEYDEVICE)
					{
						sign_api.GETKEYDEVICE = (deviceNum+1)%Handle.socketNum;
					}
					Util.Err_Message("----------->transport_zb request key operator err deviceNum:"+sign_api.GETKEYDEVICE+"\n");
					return null;
				}
			}
			else
			{
				if(i<zNum)
				{
					// Main devices are tried first, then spares, each group in rotation. For
					// example, with zNum 2, socketNum 5, main offset 1 and spare offset 2, the
					// order is 1, 0, 4, 2, 3.
					deviceNum = (selectMainDevice+i)%zNum;
				}
				else
				{
					deviceNum = ((selectSpareDevice+i-zNum)%(Handle.socketNum - zNum)) +zNum;
				}
			}

			// Setting flag to 3 records that an attempt was made, which the algType 1 check reads
			// on the next pass.
			flag = 3;

			if(Handle.socketStatus[deviceNum] == 1 || Handle.socketStatus[deviceNum] == 2)/* 跳过不可用的套接字 */
			{
				continue;
			}

			Util.Debug_Message("=========>transport_zb select socket 1111 :"+deviceNum+"\n");
			try{
				time1 = System.currentTimeMillis();
				// Polls for the permit every 3 ms until more than SELECTTIME seconds have passed.
				// With SELECTTIME at 0, it gives up after the first failed poll.
				while(!Handle.sem[deviceNum].tryAcquire())
				{
					Thread.sleep(3);
					time2 = System.currentTimeMillis();
					if((time2 - time1) > (Handle.SELECTTIME*1000))
					{
						flag = 1;
						break;
					}
				}

				// A device that stays busy is skipped without its status changing, so later calls
				// will try it again.
				if(flag == 1)
				{
					Util.Err_Message("----------->transport_zb select socket:"+deviceNum+"\n");
					continue;
				}
				// flag 2 marks the semaphore as held, so the catch releases it only in that state;
				// each release sets it back to 3.
				flag = 2;

				retCode = sock_write(Handle,deviceNum, sendData);
				if(retCode == -1)
				{
					// The permit is released before moving on, so the slot, now marked 2, does not
					// stay locked.
					Handle.socketStatus[deviceNum] =2;
					Handle.sem[deviceNum].release();
					flag = 3;
					Util.Err_Message("----------->transport_zb sock_write ERROR socket:"+deviceNum+"\n");
					continue;
				}

				recvData = sock_read(Handle,deviceNum);
				if(recvData == null)
				{
					Handle.socketStatus[deviceNum] =2;
					Handle.sem[deviceNum].release();
					flag = 3;
					Util.Err_Message("----------->transport_zb sock_read ERROR socket:"+deviceNum+"\n");
					continue;
				}
				Handle.sem[deviceNum].release();
				Util.Debug_Message("psbc_csp_sock.transport_zb() end. socket:"+deviceNum+"\r\n");
				return recvData;
			}catch(Exception e){
				if(flag ==2)
					Handle.sem[deviceNum].release();
				Handle.socketStatus[deviceNum] = 2;
				flag = 3;
				Util.Err_Message("----------->transport_zb ERROR socket:"+deviceNum+"\n");
				continue;
			}
		}

		if(flag == 2)
			Handle.sem[deviceNum].release();

		Util.Err_Message("----------->psbc_csp_sock.transport_zb() end err " + " " + i + ".\r\n");
		// Reached only when every candidate was skipped or failed, so recvData is null.
		return recvData;
	}
	/*随机选取套接字传输*/
	public static byte[] transport_select( Dean_UAM_Handle Handle,byte[] sendData,int algType)
	{
		int i =0,j=0;
		int selectDevice = 0;
		byte[]	recvData = null;
		int retCode = 0;
		int flag = 0;
		int deviceNum=0;
		long time1 = 0,time2=0;

		Util.Debug_Message("psbc_csp_sock.transport_select() begin.\r\n");
		for(i=0;i<Handle.socketNum;i++)
		{
			if(Handle.socketStatus[i] == 0)
			{
				break;
			}
		}

		if(i==Handle.socketNum)
		{
			Util.Err_Message("----------->transport_select all jmj err !\n");
			return null;
		}

		// The starting offset is taken over the whole pool, and there is no main/spare split.
		selectDevice = DASS_Select(Handle.socketNum);
		flag =  0;
		deviceNum = sign_api.GETKEYDEVICE;
		for (i = 0;i < Handle.socketNum;i++)
		{
			if(algType == 1)
			{
				if(flag !=0)
				{
					if (deviceNum==sign_api.GETKEYDEVICE)
					{
						sign_api.GETKEYDEVICE = (deviceNum+1)%Handle.socketNum;
					}
					Util.Err_Message("----------->transport_select request key operator err deviceNum:"+sign_api.GETKEYDEVICE+"\n");
					return null;
				}
			}
			else
			{
				// Tries devices in rotation from the random start; for example, with socketNum 4
				// and start 3, the order is 3, 0, 1, 2.
				deviceNum = (selectDevice+i)%Handle.socketNum;
			}

			flag = 3;
			if(Handle.socketStatus[deviceNum] == 1 || Handle.socketStatus[deviceNum] == 2)
			{
				continue;
			}
			Util.Debug_Message("=============>transport_select select socket 2222 :"+deviceNum+"\n");
			try{
				time1 = System.currentTimeMillis();
				while(!Handle.sem[deviceNum].tryAcquire())
				{
					Thread.sleep(3);
					time2 = System.currentTimeMillis();
					if((time2 - time1) > (Handle.SELECTTIME*1000))
					{
						flag = 1;
						break;
					}
				}

				if(flag == 1)
				{
					Util.Err_Message("----------->transport_select select socket:"+deviceNum+"\n");
					continue;
				}
				flag = 2;
				retCode = sock_write(Handle,deviceNum, sendData);
				if(retCode == -1)
				{
					// Releases the permit before marking the slot 2, the reverse of the order in
					// transport_zb, with the same end state.
					Handle.sem[deviceNum].release();
					Handle.socketStatus[deviceNum] =2;
					flag = 3;
					Util.Err_Message("----------->transport_select sock_write ERROR socket:"+deviceNum+"\n");
					continue;
				}
				recvData = sock_read(Handle,deviceNum);
				if(recvData == null)
				{
					Handle.sem[deviceNum].release();
					Handle.socketStatus[deviceNum] =2;
					flag = 3;
					Util.Err_Message("----------->transport_select sock_read ERROR socket:"+deviceNum+"\n");
					continue;
				}
				Handle.sem[deviceNum].release();
				Util.Debug_Message("psbc_csp_sock.transport_select() end socket:"+deviceNum+"\r\n");
				return recvData;
			}catch(Exception e){
				Util.Err_Message("----------->transport_select 22222 ERROR socket:"+deviceNum+"\n");
				if(flag ==2)
					Handle.sem[deviceNum].release();
				Handle.socketStatus[deviceNum] = 2;
				flag = 3;
				continue;
			}
		}

		if(flag == 2)
			Handle.sem[deviceNum].release();

		Util.Err_Message("----------->psbc_csp_sock.transport_select() begin err.\r\n");
		// recvData is null here, so the caller sees a failure after every device has been tried.
		return recvData;
  }

	 /* 返回[0, num)内的随机下标 */
	 private static int DASS_Select(int num)
	 {
		 // Math.random returns a value in [0, 1), so num * r truncated lies in [0, num); for
		 // example, num 5 and r 0.73 give 3.
		 double r=1;
		 int rtn = 0;
		 while(r == 1)
		 {
			 r=Math.random();
		 }
		 rtn = (int)(num * r);
		 return  rtn ;
	 }



}
