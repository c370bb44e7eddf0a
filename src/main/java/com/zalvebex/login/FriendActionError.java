/*
 * Holds one error the server reported for a friend action: the player's fuse id, the post id and
 * the error, all fixed at construction.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;

/**
 * An error the server reported for one friend action.
 */
public class FriendActionError {
    @NonNull
    public final String fuseId;
    @NonNull
    public final String postId;
    @NonNull
    public final FuseError error;

    public FriendActionError(@NonNull String fuseId, @NonNull String postId, @NonNull FuseError error) {
        this.fuseId = fuseId;
        this.postId = postId;
        this.error = error;
    }
}
