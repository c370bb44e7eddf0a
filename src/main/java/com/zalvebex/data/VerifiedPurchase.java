/*
 * Holds the server's answer on one purchase as a value object. VerificationResponse compares and
 * hashes on all three fields, so equal answers act as one key in hash maps and sets.
 */
package com.zalvebex.data;

import android.support.annotation.NonNull;

/**
 * Purchase verification.
 */
public class VerifiedPurchase {
    /**
     * The server's answer on one purchase: verified is 1 when it was, 0 when not, -1 when unknown.
     */
    public static class VerificationResponse {
        public final int verified;
        @NonNull
        public final String txId;
        @NonNull
        public final String originalTxId;

        /**
         * Neither id may be null, because equals and hashCode call methods on both without
         * checking.
         */
        public VerificationResponse(int verified, @NonNull String txId, @NonNull String originalTxId) {
            this.verified = verified;
            this.txId = txId;
            this.originalTxId = originalTxId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VerificationResponse that = (VerificationResponse) o;
            // verified is compared as a number, so a 1 answer and a -1 answer for the same
            // transaction ids are unequal.
            return verified == that.verified && txId.equals(that.txId) && originalTxId.equals(that.originalTxId);
        }

        @Override
        public int hashCode() {
            int result = verified;
            result = 31 * result + txId.hashCode();
            result = 31 * result + originalTxId.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "VerificationResponse{" + verified + ", " + txId + ", " + originalTxId + '}';
        }
    }
}
