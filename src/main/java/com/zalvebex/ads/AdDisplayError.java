package com.zalvebex.ads;

/**
 * Why a display failed. The ordinal is the error code sent to the server.
 */
public enum AdDisplayError {
    /**
     * Keep the order: moving or inserting a value changes the codes sent.
     */
    NetworkError,
    UnexpectedError,
    ZoneDisabled,
    ZoneNotLoaded
}
