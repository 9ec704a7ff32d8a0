/*
 * Checked exception that carries only a message, without a cause.
 */
package cn.edu.cylerex.i.exception;

public class SdnuException extends Exception {
	public SdnuException(String message) {
		super(message);
	}
}
