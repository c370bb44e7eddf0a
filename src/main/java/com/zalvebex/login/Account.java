/*
 * Holds one account the server registered, with equality and hash over all four fields, so two
 * replies describing the same account compare equal.
 */
package com.zalvebex.login;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;

/**
 * An account that the server registered for the player.
 */
public class Account {
    @NonNull
    public final String accountId;
    @NonNull
    public final String fuseId;
    @NonNull
    public final AccountType type;
    @NonNull
    public final FuseError error;

    /**
     * Fields are stored as passed, with no null checks. hashCode calls a method on every field, so
     * a null in any of them makes it throw.
     */
    public Account(@NonNull String accountId, @NonNull String fuseId, @NonNull AccountType type, @NonNull FuseError error) {
        this.accountId = accountId;
        this.fuseId = fuseId;
        this.type = type;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        // type is an enum, so == compares its constants. error is also compared with ==, which
        // makes it an identity comparison.
        return accountId.equals(account.accountId) && fuseId.equals(account.fuseId)
                && type == account.type && error == account.error;
    }

    @Override
    public int hashCode() {
        int result = accountId.hashCode();
        result = 31 * result + fuseId.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Account{" + accountId + ", " + fuseId + ", " + type + ", " + error + '}';
    }
}
