package test;

import sign.com.cn.NetSignResult;

/**
 * Hex text of byte arrays, as the console programs print them.
 */
public class Sen {

	public static String toHex(byte[] data) {
		return data == null ? null : NetSignResult.ByteToHexString(data);
	}
}
