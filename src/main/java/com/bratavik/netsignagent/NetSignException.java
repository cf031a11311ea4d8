package com.bratavik.netsignagent;

/**
 * Error of the NetSignAgent calls, carrying the error code the server or the client gave.
 */
public class NetSignException extends Exception {

	private static final long serialVersionUID = 1L;

	int errcode = 0;   //error code

	public NetSignException(int eCode)
	{
		errcode = eCode;
	}

	public int getErrorCode()
	{
		return errcode;
	}

	public void setErrorCode(int errCode)
	{
		this.errcode=errCode;
	}
}
