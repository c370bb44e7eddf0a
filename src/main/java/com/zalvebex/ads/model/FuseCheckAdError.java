package com.zalvebex.ads.model;

/**
 * Why a zone has no ad after loading. The id is the code sent to the server.
 */
public enum FuseCheckAdError {
    /**
     * Keep each id unchanged, since the server reads them as codes.
     */
    CHECKAD_UNDEFINED(0),
    CHECKAD_NO_FILL(1),
    CHECKAD_WATERFALL_EMPTY(2),
    CHECKAD_WATERFALL_TIMEOUT(3),
    CHECKAD_WATERFALL_DISABLED(4);

    public final int id;

    FuseCheckAdError(int id) {
        this.id = id;
    }
}
