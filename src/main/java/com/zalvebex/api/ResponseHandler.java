package com.zalvebex.api;

import android.support.annotation.NonNull;

/**
 * Acts on every parsed server response: first every handler's handleResponse, then every
 * handler's onPostHandle.
 */
public interface ResponseHandler {
    /**
     * @return whether the response held something for this handler
     */
    boolean handleResponse(@NonNull Response response);

    /**
     * Runs only after every handler's handleResponse, so it can rely on what all of them stored.
     */
    void onPostHandle(@NonNull Response response);
}
