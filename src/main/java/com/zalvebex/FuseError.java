package com.zalvebex;

/**
 * The errors that the SDK reports to the app and that the server sends by number.
 */
public enum FuseError {
    /**
     * The values are the server's codes; keep them unchanged and unique, as fromValue returns the
     * first match.
     */
    NO_ERROR(0),
    UNDEFINED(1),
    NOT_CONNECTED(2),
    REQUEST_FAILED(3),
    SERVER_ERROR(4),
    BAD_DATA(5),
    SESSION_FAILURE(6),
    INVALID_REQUEST(7);

    public final int value;

    FuseError(int value) {
        this.value = value;
    }

    /**
     * An unknown code maps to UNDEFINED.
     */
    public static FuseError fromValue(int value) {
        for (FuseError error : values()) {
            if (error.value == value) {
                return error;
            }
        }
        // E.g. 42 gives UNDEFINED, the same as a real 1.
        return UNDEFINED;
    }
}
