package myorder.exception;

/**
 * Error of a call to the MyOrder servers. The error code is the Code of the
 * server response (ending with '_ERROR') when the server gave one.
 */
public class MyOrderAPIException extends Exception {

	private static final long serialVersionUID = 4133125366152519474L;

	private String errorCode;

	public MyOrderAPIException(String message) {
		super(message);
	}

	public MyOrderAPIException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
