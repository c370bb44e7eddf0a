/*
 * Holds the parsed result of one API call as a value object: ResponseBuilder collects the pieces
 * and passes them all to the constructor at once. Most fields are final. friends, errors,
 * friendActionErrors, requestDuration and requestActions can still be changed after construction,
 * and the last two are only filled in through their setters. equals, hashCode and toString each
 * look at a fixed subset of the fields. Arrays and maps are stored by reference, so the caller and
 * this object share them.
 */
package com.zalvebex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.caching.VastCacheConfig;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Message;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.login.Account;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * All objects we construct in our response go in this object
 */
public class Response {
    @Nullable
    public final String sessionID;
    @Nullable
    public final String welcomeMessage;
    @Nullable
    public final APIVersion latestVersion;
    /**
     * This is a primitive, so "absent" has no null form; ResponseBuilder passes -1 when no time
     * was ever set.
     */
    public final long serverTime;
    /**
     * ResponseBuilder always passes an array here, empty when nothing was added, so readers can
     * iterate it without a null check. The same holds for adZones, adAdapterConfigs and
     * adAdapterParameters.
     */
    @NonNull
    public final Message[] messages;
    @Nullable
    public final HashMap<String, String> gameConfig;
    /**
     * This field has no nullness annotation, but ResponseBuilder leaves it null unless addAccount
     * was called.
     */
    public final Account userAccount;
    @NonNull
    public final AdZone[] adZones;
    @NonNull
    public final AdAdapterConfig[] adAdapterConfigs;
    @NonNull
    public final AdAdapterParameters[] adAdapterParameters;
    public final Integer globalProviderTimeout;
    @Nullable
    public final HashMap<String, String> dnsEntries;
    @Nullable
    public final HashMap<Integer, Boolean> actions;
    @Nullable
    public final HashMap<String, String> gameData;
    @Nullable
    public final ActionType[] rtaActions;
    @Nullable
    public final VerifiedPurchase.VerificationResponse purchaseVerification;
    @Nullable
    public final VastCacheConfig vastCacheConfig;
    /**
     * A null list means no friend data was set, while an empty list means the builder was told
     * there are no friends (setNoFriends). Code reading this field must keep those two cases
     * apart.
     */
    @Nullable
    public ArrayList<Player> friends;
    @Nullable
    public HashMap<ActionType, FuseError> errors;
    /**
     * The boxed Boolean lets null mean "not sent", separate from an explicit false.
     */
    @Nullable
    public final Boolean autoloadOnStart;
    @Nullable
    public final Boolean autoloadOnAdClose;
    public FriendActionError[] friendActionErrors;
    @Nullable
    public final Float serverResponseTime;
    @Nullable
    public final Integer autoFetchAdsDelay;
    @Nullable
    public final Integer vastExpiryDays;
    @Nullable
    public final int[] vastPriorityList;

    /**
     * The constructor does not set this or requestActions, so they stay 0 and null until
     * setRequestDuration and setRequestActions are called.
     */
    public long requestDuration;
    public List<Action> requestActions;

    public Response(@Nullable String sessionID,
                    @Nullable String welcomeMessage,
                    @Nullable APIVersion latestVersion,
                    long serverTime,
                    @NonNull Message[] messages,
                    @Nullable HashMap<String, String> gameConfig,
                    Account account,
                    @NonNull AdZone[] adZones,
                    @NonNull AdAdapterConfig[] adAdapterConfigs,
                    @NonNull AdAdapterParameters[] adAdapterParameters,
                    @Nullable HashMap<String, String> dnsEntries,
                    @Nullable HashMap<Integer, Boolean> actions,
                    @Nullable HashMap<String, String> gameData,
                    @Nullable Integer globalProviderTimeout,
                    @Nullable ActionType[] rtaActions,
                    @Nullable ArrayList<Player> friends,
                    @Nullable HashMap<ActionType, FuseError> errors,
                    FriendActionError[] friendActionErrors,
                    @Nullable Float serverResponseTime,
                    @Nullable Integer autoFetchAdsDelay,
                    @Nullable Boolean autoloadOnStart,
                    @Nullable Boolean autoloadOnAdClose,
                    @Nullable Integer vastExpiryDays,
                    @Nullable VerifiedPurchase.VerificationResponse purchaseVerification,
                    @Nullable VastCacheConfig vastCacheConfig,
                    @Nullable int[] vastPriorityList) {
        this.sessionID = sessionID;
        this.welcomeMessage = welcomeMessage;
        this.latestVersion = latestVersion;
        this.serverTime = serverTime;
        this.messages = messages;
        this.gameConfig = gameConfig;
        this.userAccount = account;
        this.adZones = adZones;
        this.adAdapterConfigs = adAdapterConfigs;
        this.adAdapterParameters = adAdapterParameters;
        this.dnsEntries = dnsEntries;
        this.actions = actions;
        this.gameData = gameData;
        this.globalProviderTimeout = globalProviderTimeout;
        this.rtaActions = rtaActions;
        this.friends = friends;
        this.errors = errors;
        this.friendActionErrors = friendActionErrors;
        this.serverResponseTime = serverResponseTime;
        this.autoFetchAdsDelay = autoFetchAdsDelay;
        this.autoloadOnStart = autoloadOnStart;
        this.autoloadOnAdClose = autoloadOnAdClose;
        this.vastExpiryDays = vastExpiryDays;
        this.purchaseVerification = purchaseVerification;
        this.vastCacheConfig = vastCacheConfig;
        this.vastPriorityList = vastPriorityList;
    }

    /**
     * Equality ignores friends, errors, friendActionErrors, serverResponseTime, autoFetchAdsDelay,
     * both autoload flags, vastExpiryDays, requestDuration and requestActions. Two responses that
     * differ only in those fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Response response = (Response) o;

        if (serverTime != response.serverTime) return false;
        // Each nullable field uses the same ternary: two nulls match, a null and a non-null do
        // not, and otherwise the field's own equals decides.
        if (globalProviderTimeout != null ? !globalProviderTimeout.equals(response.globalProviderTimeout) : response.globalProviderTimeout != null)
            return false;
        if (sessionID != null ? !sessionID.equals(response.sessionID) : response.sessionID != null)
            return false;
        if (welcomeMessage != null ? !welcomeMessage.equals(response.welcomeMessage) : response.welcomeMessage != null)
            return false;
        if (latestVersion != null ? !latestVersion.equals(response.latestVersion) : response.latestVersion != null)
            return false;
        // Arrays.equals compares element by element in order and treats two null arrays as equal,
        // so arrays with the same contents in different orders are not equal.
        if (!Arrays.equals(messages, response.messages)) return false;
        if (gameConfig != null ? !gameConfig.equals(response.gameConfig) : response.gameConfig != null)
            return false;
        if (userAccount != null ? !userAccount.equals(response.userAccount) : response.userAccount != null)
            return false;
        if (!Arrays.equals(adZones, response.adZones)) return false;
        if (!Arrays.equals(adAdapterConfigs, response.adAdapterConfigs)) return false;
        if (!Arrays.equals(adAdapterParameters, response.adAdapterParameters)) return false;
        if (dnsEntries != null ? !dnsEntries.equals(response.dnsEntries) : response.dnsEntries != null)
            return false;
        if (actions != null ? !actions.equals(response.actions) : response.actions != null)
            return false;
        if (gameData != null ? !gameData.equals(response.gameData) : response.gameData != null)
            return false;
        if (purchaseVerification != null ? !purchaseVerification.equals(response.purchaseVerification) : response.purchaseVerification != null)
            return false;
        if (vastCacheConfig != null ? !vastCacheConfig.equals(response.vastCacheConfig) : response.vastCacheConfig != null)
            return false;
        if (!Arrays.equals(vastPriorityList, response.vastPriorityList))
            return false;
        // rtaActions is compared last, and its result is returned directly, so order matters here
        // too: [A, B] does not equal [B, A].
        return Arrays.equals(rtaActions, response.rtaActions);

    }

    @Override
    public int hashCode() {
        // This folds in exactly the fields that equals compares, each step multiplied by 31. That
        // keeps equal responses at equal hashes. Integer overflow just wraps, and a null field
        // adds 0.
        int result = sessionID != null ? sessionID.hashCode() : 0;
        result = 31 * result + (welcomeMessage != null ? welcomeMessage.hashCode() : 0);
        result = 31 * result + (latestVersion != null ? latestVersion.hashCode() : 0);
        // Long.hashCode XORs the high and low 32 bits. For the builder's default of -1 (all bits
        // set), the two halves cancel and the result is 0.
        result = 31 * result + Long.valueOf(serverTime).hashCode();
        result = 31 * result + Arrays.hashCode(messages);
        result = 31 * result + (gameConfig != null ? gameConfig.hashCode() : 0);
        result = 31 * result + (userAccount != null ? userAccount.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(adZones);
        result = 31 * result + Arrays.hashCode(adAdapterConfigs);
        result = 31 * result + Arrays.hashCode(adAdapterParameters);
        // The Integer is unboxed here. That matches Integer.hashCode, which is the int value
        // itself, so a timeout of 30 adds 30.
        result = 31 * result + (globalProviderTimeout != null ? globalProviderTimeout : 0);
        result = 31 * result + (dnsEntries != null ? dnsEntries.hashCode() : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + (gameData != null ? gameData.hashCode() : 0);
        result = 31 * result + (purchaseVerification != null ? purchaseVerification.hashCode() : 0);
        result = 31 * result + (vastCacheConfig != null ? vastCacheConfig.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(rtaActions);
        result = 31 * result + Arrays.hashCode(vastPriorityList);

        return result;
    }

    /**
     * The output covers the same fields as equals and leaves out the mutable and timing fields.
     * Nested objects print through their own toString, and arrays print element by element through
     * Arrays.toString.
     */
    @Override
    public String toString() {
        return "Response{" +
                "sessionID='" + sessionID + '\'' +
                ", welcomeMessage='" + welcomeMessage + '\'' +
                ", latestVersion='" + latestVersion + '\'' +
                ", serverTime=" + serverTime +
                ", messages=" + Arrays.toString(messages) +
                ", gameConfig=" + gameConfig +
                ", userAccount=" + userAccount +
                ", adZones=" + Arrays.toString(adZones) +
                ", adAdapterConfigs=" + Arrays.toString(adAdapterConfigs) +
                ", adAdapterParameters=" + Arrays.toString(adAdapterParameters) +
                ", globalProviderTimeout=" + globalProviderTimeout +
                ", dnsEntries=" + dnsEntries +
                ", actions=" + actions +
                ", gameData=" + gameData +
                ", rtaActions=" + Arrays.toString(rtaActions) +
                ", purchaseVerification=" + purchaseVerification +
                ", vastCacheConfig=" + vastCacheConfig +
                ", vastPriorityList=" + Arrays.toString(vastPriorityList) +
                '}';
    }

    /**
     * This is set after the response is built, so it plays no part in equals, hashCode or
     * toString.
     */
    public void setRequestDuration(long requestDuration) {
        this.requestDuration = requestDuration;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show through this
     * field.
     */
    public void setRequestActions(@NonNull List<Action> actions) {
        this.requestActions = actions;
    }
}
