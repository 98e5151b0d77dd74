package com.zenmeza;

/**
 * Exception thrown when an error is generated/encountered by the device
 *
 */
public class DeviceException extends Exception{
	/**
	 * Kept fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 4768846271251990831L;
	/**
	 * Stays "" when only a cause is given. A null errorCode passed to the other constructors is
	 * stored as null.
	 */
	private String errorCode = "";
	
	/**
	 * <p>Constructs a new device exception with the specified device error code and a
	 * detail message describing the device error
	 * @param errorCode the error code of the device error. The error code describes the
	 *  device error
	 * @param msg the detail message for this exception
	 */
	public DeviceException(String errorCode, String msg) {
			// For example, errorCode "E1" with msg "Timeout" gives "Error Code: E1 Timeout". A
			// null code prints as "null".
			super("Error Code: " + errorCode + " " + msg);
			this.errorCode = errorCode;
	}

	/**
	 * <p>Constructs a new device exception with the specified cause but
	 * without describing the details of the cause
	 * @param cause the cause of this exception
	 */
	public DeviceException(Throwable cause) {
		// The message comes from the cause, and getErrorCode returns "".
		super(cause);
	}

	/**
	 * <p>Constructs a new device exception with the specified device error code, a
	 * detail message describing the device error and a cause
	 * @param errorCode the error code of the device error. The error code describes the
	 *  device error
	 * @param msg the detail message for this exception
	 * @param cause the cause of this exception
	 */
	public DeviceException(String errorCode, String msg, Throwable cause) {
		super("Error Code: " + errorCode + " " + msg, cause);
		this.errorCode = errorCode;
	}

	/**
	 * <p>Constructs a new device exception with the specified device error code, a
	 * detail message describing the device error, a cause
	 * a enableSuppression and a writableStackTrace flag
	 * @param errorCode the error code of the device error. The error code describes the
	 *  device error
	 * @param msg the detail message for this exception
	 * @param cause the cause of this exception
	 * @param enableSuppression a <code>boolean</code> value indicating whether
	 *  or not suppression is enabled or disabled
	 * @param writableStackTrace a <code>boolean</code> value that determines
	 *  wether the stack trace should be writable
	 */
	public DeviceException(String errorCode, String msg, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super("Error Code: " + errorCode + " " + msg, cause, enableSuppression, writableStackTrace);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code of this exception
	 * @return the error code of this exception
	 */
	public String getErrorCode() {
		return errorCode;
	}
}
