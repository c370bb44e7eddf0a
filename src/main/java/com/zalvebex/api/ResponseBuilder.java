/*
 * Builds a Response step by step through chained setters and adders, each of which returns the
 * same builder. Lists for messages, zones and adapters start empty. The map and list fields that
 * are created on first use stay null until something is added, and Response keeps that
 * null-versus-empty difference. createResponse must come last: it attaches each collected reward
 * and offer to the AdZone with the matching id, changing those zone objects in place, then turns
 * the lists into arrays for the Response constructor. Rewards and offers reach the Response only
 * through the zones.
 */
package com.zalvebex.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.caching.VastCacheConfig;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Message;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseBuilder {
    private static final String TAG = "ResponseBuilder";
    private String sessionID = null;
    private String welcomeMessage = null;
    private APIVersion latestVersion = null;
    /**
     * -1 stands for "no server time set" and is passed to Response unchanged if setServerTime is
     * never called.
     */
    private long serverTime = -1;
    @Nullable
    public VerifiedPurchase.VerificationResponse purchaseVerification;
    private ArrayList<Message> messages = new ArrayList<Message>();
    @Nullable
    private HashMap<String, String> gameConfig = null;
    private Account userAccount = null;
    private ArrayList<AdZone> adZones = new ArrayList<AdZone>();
    private ArrayList<AdAdapterConfig> adAdapterConfigs = new ArrayList<AdAdapterConfig>();
    private ArrayList<AdAdapterParameters> adAdapterParameters = new ArrayList<AdAdapterParameters>();

    // not part of the normal object
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    /**
     * Rewards and offers are held only until createResponse, which hangs each one on its zone.
     * Zones must therefore be added before createResponse runs, though the order of adds does not
     * matter.
     */
    private ArrayList<Reward> rewards = new ArrayList<Reward>();
    /**
     * This map is created on the first addDNSEntry, so it is null in the Response when no entry
     * arrived.
     */
    @Nullable
    private HashMap<String, String> dnsEntries;
    /**
     * null means no friend data was seen; an empty list (from setNoFriends) means there are none.
     */
    @Nullable
    private ArrayList<Player> friends = null;
    @Nullable
    private HashMap<ActionType, FuseError> errors = null;
    @Nullable
    ArrayList<FriendActionError> friendActionErrors = null;
    @Nullable
    private Integer autoFetchAdDelay = null;
    @Nullable
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> actions;
    @Nullable
    private HashMap<String, String> gameData = null;
    @Nullable
    private Integer globalProviderTimeout = null;
    @Nullable
    public ActionType[] rtaActions;
    private Float serverResponseTime;
    @Nullable
    private Boolean autoloadOnStart;
    @Nullable
    private Boolean autoloadOnAdClose;
    @Nullable
    private Integer vastExpiryDays;
    @Nullable
    VastCacheConfig vastCacheConfig;

    private int[] vastPriorityList;

    @NonNull
    public ResponseBuilder setSessionID(@NonNull String s) {
        this.sessionID = s;
        return this;
    }

    public ResponseBuilder setWelcomeMessage(@NonNull String s) {
        this.welcomeMessage = s;
        return this;
    }

    /**
     * The string is parsed into an APIVersion at once, so a bad version string surfaces here
     * rather than in createResponse. A second call replaces the first.
     */
    public ResponseBuilder setLatestVersion(@NonNull String s) {
        this.latestVersion = new APIVersion(s);
        return this;
    }

    public ResponseBuilder setServerTime(long time) {
        this.serverTime = time;
        return this;
    }

    public ResponseBuilder setPurchaseVerification(VerifiedPurchase.VerificationResponse verification) {
        this.purchaseVerification = verification;
        return this;
    }

    public ResponseBuilder addMessage(@NonNull Message m) {
        this.messages.add(m);
        return this;
    }

    public ResponseBuilder setGameConfig(@NonNull HashMap<String, String> h) {
        this.gameConfig = h;
        return this;
    }

    public ResponseBuilder addAccount(@NonNull Account a) {
        this.userAccount = a;
        return this;
    }

    public ResponseBuilder addAdZones(@NonNull AdZone z) {
        this.adZones.add(z);
        return this;
    }


    public ResponseBuilder addOffer(@NonNull Offer offer) {
        this.offers.add(offer);
        return this;
    }

    public ResponseBuilder addReward(@NonNull Reward reward) {
        this.rewards.add(reward);
        return this;
    }

    public ResponseBuilder addAdAdapterConfigs(@NonNull AdAdapterConfig adapterConfig) {
        this.adAdapterConfigs.add(adapterConfig);
        return this;
    }

    public ResponseBuilder addAdAdapterParameters(@NonNull AdAdapterParameters adAdapterParameters) {
        this.adAdapterParameters.add(adAdapterParameters);
        return this;
    }

    /**
     * The map is created on first use. A repeated name overwrites the older entry: adding
     * ("a","1") and then ("a","2") leaves only a→2.
     */
    public ResponseBuilder addDNSEntry(@NonNull String name, @NonNull String value) {
        if (this.dnsEntries == null) {
            this.dnsEntries = new HashMap<String, String>();
        }
        this.dnsEntries.put(name, value);
        return this;
    }

    public ResponseBuilder setGlobalProviderTimeout(int t) {
        this.globalProviderTimeout = t;
        return this;
    }

    /**
     * This is keyed by the integer action code, and the last value wins: addAction(3, true)
     * followed by addAction(3, false) leaves 3→false.
     */
    @SuppressLint("UseSparseArrays")
    public ResponseBuilder addAction(int action, boolean enabled) {
        if (this.actions == null) {
            this.actions = new HashMap<Integer, Boolean>();
        }
        this.actions.put(action, enabled);
        return this;
    }

    /**
     * Each raw code is mapped through ActionType.fromValue, keeping order and length. An input of
     * [5, 7] becomes a two-element array, and an empty input gives an empty array, not null.
     */
    public ResponseBuilder setRTAActions(@NonNull final int[] rta_actions) {
        ActionType[] converted_actions = new ActionType[rta_actions.length];
        for (int i = 0; i < rta_actions.length; i++) {
            converted_actions[i] = ActionType.fromValue(rta_actions[i]);
        }
        this.rtaActions = converted_actions;
        return this;
    }

    public ResponseBuilder setGameData(@NonNull HashMap<String, String> gameData) {
        this.gameData = gameData;
        return this;
    }

    public ResponseBuilder addFriend(@NonNull Player friend) {
        if (this.friends == null) {
            this.friends = new ArrayList<Player>();
        }
        this.friends.add(friend);
        return this;
    }

    /**
     * This marks the friend list as known to be empty. It creates the list if it is missing and
     * clears any friends added earlier, so addFriend calls made before this one are discarded.
     */
    public ResponseBuilder setNoFriends() {
        if (this.friends == null) {
            this.friends = new ArrayList<Player>();
        } else {
            this.friends.clear();
        }
        return this;
    }

    /**
     * One error is kept per action type; a second error for the same ActionType replaces the
     * first.
     */
    public ResponseBuilder addError(@NonNull ActionType action, @NonNull FuseError error) {
        if (this.errors == null) {
            this.errors = new HashMap<ActionType, FuseError>();
        }
        this.errors.put(action, error);
        return this;
    }

    /**
     * This takes a boxed Boolean, so passing null resets the flag to "not sent".
     * setAutoloadOnAdClose takes a primitive and cannot do that.
     */
    public ResponseBuilder setAutoloadOnStart(Boolean value) {
        autoloadOnStart = value;
        return this;
    }

    public ResponseBuilder setAutoloadOnAdClose(boolean value) {
        autoloadOnAdClose = value;
        return this;
    }

    /**
     * The three values are wrapped into a FriendActionError and appended in call order. Duplicates
     * are kept; nothing is merged.
     */
    public ResponseBuilder addFriendActionError(@NonNull String fuse_id, @NonNull String post_id, @NonNull FuseError err) {
        if (this.friendActionErrors == null) {
            this.friendActionErrors = new ArrayList<FriendActionError>();
        }
        this.friendActionErrors.add(new FriendActionError(fuse_id, post_id, err));
        return this;
    }

    public ResponseBuilder setVastCacheConfig(@NonNull VastCacheConfig value) {
        vastCacheConfig = value;
        return this;
    }

    /**
     * This changes the collected AdZone objects in place, so calling it again re-applies the same
     * rewards and offers to them. Items with no matching zone are logged and dropped.
     */
    public Response createResponse() {
        // build zones
        for (Reward r : rewards) {
            boolean zoneFound = false;
            for (AdZone z : adZones) {
                // Only the first zone in add order with a matching id gets the reward, because the
                // loop breaks there. A later zone with the same id is never reached.
                if (z.id == r.zoneId) {
                    zoneFound = true;
                    // Two rewards for the same zone overwrite each other, and the one added last
                    // stays.
                    z.rewardedObject = r;
                    break;
                }
            }
            // An unmatched reward is logged, and it appears nowhere in the resulting Response.
            if (!zoneFound) {
                FuseLog.e(TAG,"Couldn't find zone to apply reward to: " + r);
            }
        }

        for (Offer o : offers) {
            boolean zoneFound = false;
            for (AdZone z : adZones) {
                if (z.id == o.adZoneID) {
                    zoneFound = true;
                    // Offers of type TYPE_IAP go into the IAP slot, and every other type goes
                    // into the virtual-goods slot. A later offer for the same zone and slot
                    // overwrites an earlier one.
                    if (o.type == Offer.TYPE_IAP) {
                        z.IAPOfferObject = o;
                    } else {
                        z.virtualGoodsOfferObject = o;
                    }
                    break;
                }
            }
            if (!zoneFound) {
                FuseLog.e(TAG, "Couldn't find zone to apply reward to");
            }
        }

        // toArray with an array sized to the list fills that array exactly, so an empty list gives
        // a length-0 array rather than null.
        AdZone[] adZonesArr = adZones.toArray(new AdZone[adZones.size()]);
        Message[] messageArray = messages.toArray(new Message[messages.size()]);
        AdAdapterConfig[] adAdapterConfigsArray = adAdapterConfigs.toArray(new AdAdapterConfig[adAdapterConfigs.size()]);
        AdAdapterParameters[] adAdapterParametersArray = adAdapterParameters.toArray(new AdAdapterParameters[adAdapterParameters.size()]);
        // Unlike the four lists above, this stays null when no friend action error was added, so
        // the Response field can be null.
        FriendActionError[] actionErrorsArr = friendActionErrors == null ? null : friendActionErrors.toArray(new FriendActionError[friendActionErrors.size()]);

        // requestDuration and requestActions are not part of this call; they are set on the
        // Response afterwards.
        return new Response(sessionID, welcomeMessage, latestVersion, serverTime, messageArray, gameConfig, userAccount, adZonesArr, adAdapterConfigsArray, adAdapterParametersArray, dnsEntries, actions, gameData, globalProviderTimeout, rtaActions, friends, errors, actionErrorsArr, serverResponseTime, autoFetchAdDelay, autoloadOnStart, autoloadOnAdClose, vastExpiryDays, purchaseVerification, vastCacheConfig, vastPriorityList);
    }

    /**
     * The primitive is boxed, so once this is called the Response field is no longer null.
     */
    public ResponseBuilder setServerResponseTime(float serverTotalResponseTime) {
        this.serverResponseTime = serverTotalResponseTime;
        return this;
    }

    /**
     * Passing null clears a delay set earlier.
     */
    public ResponseBuilder setAutoFetchAdDelay(@Nullable Integer delayMs) {
        this.autoFetchAdDelay = delayMs;
        return this;
    }

    public ResponseBuilder setVastExpiryDays(int value) {
        vastExpiryDays = value;
        return this;
    }

    /**
     * The array is stored and then handed on by reference, without copying.
     */
    public ResponseBuilder setVastPriorityList(int[] vastPriorityList) {
        this.vastPriorityList = vastPriorityList;
        return this;
    }
}
