package com.cyvevex;

/**
 * The object answered by the checkDevice function.
 **/
public class CheckResult
{

	private Exception exception;
	private int code;
		
	public CheckResult(int code)
	{
		this.code = code;
	}
	
	public CheckResult(Exception e, int code)
	{
		exception = e;
		this.code = code;
	}
	
	/**
	 * @return the root detection result code. 0 if no root was detected, an error code otherwise
	 */
	public int getCode()
	{
		return code;
	}
	
	/**
	 * @return the Exception when an internal error occurs.
	 */
	public Exception getException()
	{
		// Null unless built with the two-argument constructor, which RootDetector uses only for
		// internalError.
		return exception;
	}

}
