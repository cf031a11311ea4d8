package sign.com.cn;

/**
 * 密码卡网络通讯异常类，继承自Exception异常类
 *
 */
public class NetSignException extends Exception {
	
		private static final long serialVersionUID = 1L;
		/**
		 * Stays 0 unless set through the int constructor or setErrorCode.
		 */
		int errcode = 0;   //error code
		
		/**
		 * Constructors are package-private, so only this package can create the exception.
		 */
		NetSignException()
		{
		}
		NetSignException(int eCode)
		{
			errcode = eCode;
		}
	
		/*
		called to get error code
		*/
		public int getErrorCode()
		{
			return errcode;
		}
		
		/*
		called to set error code
		*/
		public void setErrorCode(int errCode)
		{
			this.errcode=errCode;
		}
}
