/*
 * Unchecked exception carrying a checked exception as its cause, so it can be thrown freely.
 */
package mirevel.exception;

public class TdWrapException extends RuntimeException {

	public TdWrapException(Exception cause) {
		super(cause);
	}

	public static TdWrapException wrap(Exception e) {
		return new TdWrapException(e);
	}
}
