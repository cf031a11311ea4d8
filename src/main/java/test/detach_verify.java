/*
 * Load test for raw signing: main connects one shared sign_api and handle, which are kept in
 * static fields. It starts threadNum threads, and each thread calls testNum loop times. After
 * joining all threads it disconnects and prints the elapsed seconds and calls per second. Every
 * thread signs through the same connection, so disconnect waits until the joins finish.
 */
package test;

import sign.com.cn.Dean_UAM_Handle;
import sign.com.cn.NetSignResult;
import sign.com.cn.sign_api;

public class detach_verify implements Runnable{
	public static int loop;
	public static int threadNum;
	public static sign_api dean_api;
	public static Dean_UAM_Handle dean_handle = new Dean_UAM_Handle();

	/**
	 * 正常签名接口测试
	 */
	public void testNum() {
		
		/* plain data */
		byte[] plainText = "123".getBytes();
		
		/* digital signature */
		NetSignResult value = null ;
		value = dean_api.raw_signature(dean_handle, plainText, 
				"CN=Sign_Server,OU=dean,O=dean,L=NanChang,ST=JiangXi,C=CN".getBytes(), sign_api.DIGEST_SHA256);
		
		/* check the result code of the signature */
		if(NetSignResult.errCode == 0){
			System.out.println("detached_sign OK:" + NetSignResult.OK);
		} else {
			System.out.println("detached_sign error:" + NetSignResult.errCode);
		}
	}
	
	@Override
	public void run() {
		try {
			for (int ms = 0; ms < loop; ms++)
			{
				
				testNum();
				
			}
		} catch (Exception eeee) {
			eeee.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		try {
			dean_api = args.length > 0 ? new sign_api(args[0]) : new sign_api();
			dean_api.PSBC_Connect(dean_handle) ;
			
			threadNum = 65;
			loop = 1;
			// The array holds 2500 slots, and only the first threadNum are used, so threadNum must
			// stay at or below 2500.
			Thread[] threads = new Thread[2500];
			
			//系统启动时间
			long startTime = 0;
			//系统结束时间
			long endTime = 0;
			startTime = System.currentTimeMillis();
			System.out.println("Program detach_verify  start now !");
			for (int i = 0; i<threadNum; i++ ){
				detach_verify thread = new detach_verify();
				threads[i] = new Thread(thread);
				threads[i].start();
			}
			
			for (int i= 0; i<threadNum; i++){
				threads[i].join();
			}
			
			dean_api.PSBC_Disconnect(dean_handle) ;
			
			
			System.out.println("Thread Num: " + threadNum + ", loop="+loop+"\n");
			endTime = System.currentTimeMillis();
			System.out.println("Current Test ThreadNum="+threadNum +", loop="+loop+"\n");
			// Seconds are truncated by integer division, and zero is replaced by one; for example,
			// 65 calls in 2500 ms give 2 seconds and 65/2 = 32 times, while any run under 1000 ms
			// reports 65.
			System.out.println("Spend time: "+(endTime-startTime)/1000+"second, "
					+ "every second:  " 
					+(loop*threadNum)/((endTime-startTime)/1000 == 0 ? 1:(endTime-startTime)/1000) +"times") ;
		} catch (Exception eeee) {
			System.out.println("fail");
			eeee.printStackTrace();
		}
	}

}
