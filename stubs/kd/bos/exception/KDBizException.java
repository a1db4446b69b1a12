/* Stands in for the platform's business exception, whose message is shown to the user as it is. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	public KDBizException(ErrorCode errorCode) {
		super(errorCode.getMessage());
	}
}
