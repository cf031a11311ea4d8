/*
 * A checked exception that carries only an optional message string.
 */
package sign.com.cn;

public class GenerateRSAKeyPairWrongException extends Exception {
	public GenerateRSAKeyPairWrongException()
	{
		super();
	}
	public GenerateRSAKeyPairWrongException(String msg)
	{   		
 		super(msg);
	}
}
