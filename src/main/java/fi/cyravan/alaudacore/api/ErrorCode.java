package fi.cyravan.alaudacore.api;

/**
 * The Enum ErrorCode represent the error codes of Miteno SDK.
 * 
 *         
 */
public enum ErrorCode {

    // Bad requests
    INVALID_REQ("101"),
    INVALID_QR("110"),
    INVALID_SMS_TOKEN("111"),
    SMS_TOKEN_BLOCKED("112"),

    // Expired
    EXPIRE_QR ("208"),

    // User cancel and PIN blocked
    USER_CANCEL ("401"),
    PIN_BLOCKED ("402"),

    // Unknown transaction (404)
    UNKNOWN_TXN("404"),

    // Transaction already ongoing (406), or already handled (407)
    ALREADY_IN_PROGRESS ("406"),
    ALREADY_HANDLED ("407"),

    // Wrong PIN  411 = Wrong PIN
    WRONG_PIN("411"),

    // Biometric
    FINGERPRINT_UNENROLLED ("412"),

    // Backend errors
    SERVICE_UNAVAILABLE("780"),

    // Internal 900-999
    INTERNAL_ERROR ("900"),
    APP_TIMEOUT("998"),
    UNKNOWN_ERROR ("999")
    ;

    /** The error code string */
    private String code;

    /**
     * Instantiates a new error code.
     *
     * @param code the error code returned by the Miteno backend
     */
    private ErrorCode(String code) {
        this.code = code;
    }

    /**
     * Resolve an error code.
     *
     * @param code the code returned by the server
     * @return the error
     */
    public static ErrorCode resolveError(String code) {
        if (code == null) {
            return null;
        }
        for(ErrorCode error : ErrorCode.values()) {
            if (error.code.equals(code)) {
                return error;
            }
        }
        return ErrorCode.UNKNOWN_ERROR;
    }

    /**
     * Gets the code.
     *
     * @return the code as short string
     */
    public String getCode() {
        return this.code;
    }

}
