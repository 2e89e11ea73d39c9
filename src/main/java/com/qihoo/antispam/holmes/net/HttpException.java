/*
 * Checked exception wrapping the cause of a failed HTTP call; errorCode is always -1.
 */
package com.qihoo.antispam.holmes.net;

public class HttpException extends Exception {

	public final int errorCode;
	HttpException(Throwable cause)
	{
		super(cause);
		errorCode = -1;
	}
}
