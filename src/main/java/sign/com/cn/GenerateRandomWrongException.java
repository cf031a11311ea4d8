/*
 * A checked exception that carries only an optional message string.
 */
package sign.com.cn;

public class GenerateRandomWrongException extends Exception {
	
	public GenerateRandomWrongException()
	{
		super();
	}
	public GenerateRandomWrongException(String msg)
	{   		
 		super(msg);
	}
}
