package fi.cyravan.alaudacore.api;

import miteno.message.TokenHolder;

public class MitenoException extends Exception {
	private final TokenHolder errorDetail;
	private final ErrorCode errorCode;

	public MitenoException(ErrorCode errorCode) {
		super();
		this.errorCode = errorCode;
		this.errorDetail = null;
	}

	public MitenoException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.errorDetail = null;
	}

	public MitenoException(ErrorCode errorCode, TokenHolder detail) {
		super();
		this.errorCode = errorCode;
		this.errorDetail = detail;
	}

	/**
	 * Wrapping another MitenoException keeps its error code and detail, so the catch-all blocks in
	 * MitenoEnroll do not turn specific errors into INTERNAL_ERROR; any other cause becomes
	 * INTERNAL_ERROR.
	 */
	public MitenoException(Exception cause) {
		super(cause);
		if (cause instanceof MitenoException) {
			MitenoException wrapped = (MitenoException) cause;
			this.errorCode = wrapped.errorCode;
			this.errorDetail = wrapped.errorDetail;
		} else {
			this.errorCode = ErrorCode.INTERNAL_ERROR;
			this.errorDetail = null;
		}
	}
	public ErrorCode getErrorCode() {
		return this.errorCode;
	}

	/**
	 * Null unless the exception was built with a detail token or wraps one that was.
	 */
	public String getErrorSubCode() {
		return this.errorDetail == null ? null : this.errorDetail.getToken();
	}
}
