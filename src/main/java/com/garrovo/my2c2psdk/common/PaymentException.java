package com.garrovo.my2c2psdk.common;

/**
 * Carries an optional gateway error code alongside the message.
 */
public final class PaymentException extends Exception {

	/**
	 * MY2C2P's error code
	 */
	private String errorCode;

	/**
	 * Constructor for PaymentException with message only
	 * 
	 * @param message
	 *            Descriptive message for the exception
	 */
	public PaymentException(String message) {
		// The error code stays null with this constructor.
		super(message);
	}

	/**
	 * Constructor for PaymentException with message and error code
	 * 
	 * @param message
	 *            Descriptive message for the exception
	 * @param errorCode
	 *            MY2C2P's error code
	 */
	public PaymentException(String message, String errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Getter for Error Code
	 * 
	 * @return Error code
	 */
	public final String getErrorCode() {
		// Null when the message-only constructor was used.
		return errorCode;
	}
}
