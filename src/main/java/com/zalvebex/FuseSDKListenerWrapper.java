/*
 * Sits between the SDK and the app's listeners. Every FuseSDKListener callback is passed on to one
 * replaceable app listener, and the three game data callbacks go to a separate, optional
 * GameDataListener. The app listener field is kept non-null by falling back to a
 * FuseSDKListenerStub, so the forwarding methods call it without checks. The game data callbacks
 * are dropped when no game data listener is set. Most callbacks run on whichever thread the SDK
 * calls them from; only the ad availability response is moved to the main thread.
 */
package com.zalvebex;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.listener.FuseSDKListenerStub;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FuseSDKListenerWrapper implements FuseSDKListener, GameDataListener {

    /**
     * Starts as a stub, and setListener puts a new stub back on null, so no forwarding method has
     * to test for null.
     */
    private FuseSDKListener listener = new FuseSDKListenerStub();
    /**
     * Bound to the main looper at construction, so posted runnables run on the main thread
     * whatever thread creates the wrapper.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setGameDataListener is called; while it is null, game data results are
     * discarded.
     */
    private GameDataListener gameDataListener;

    @Override
    public void sessionStartReceived() {
        listener.sessionStartReceived();
    }

    @Override
    public void sessionLoginError(FuseError error) {
        listener.sessionLoginError(error);
    }

    @Override
    public void gameConfigurationReceived() {
        listener.gameConfigurationReceived();
    }

    @Override
    public void accountLoginComplete(int loginType, String loginId) {
        listener.accountLoginComplete(loginType, loginId);
    }

    @Override
    public void accountLoginError(String serviceId, FuseError error) {
        listener.accountLoginError(serviceId, error);
    }

    @Override
    public void notificationAction(String urlString) {
        listener.notificationAction(urlString);
    }

    @Override
    public void notificationWillClose() {
        listener.notificationWillClose();
    }

    @Override
    public void friendAdded(String fuseId, FuseError error) {
        listener.friendAdded(fuseId, error);
    }

    @Override
    public void friendRemoved(String fuseId, FuseError error) {
        listener.friendRemoved(fuseId, error);
    }

    @Override
    public void friendAccepted(String fuseId, FuseError error) {
        listener.friendAccepted(fuseId, error);
    }

    @Override
    public void friendRejected(String fuseId, FuseError error) {
        listener.friendRejected(fuseId, error);
    }

    @Override
    public void friendsMigrated(String fuseId, FuseError migrateFriendsError) {
        listener.friendsMigrated(fuseId, migrateFriendsError);
    }

    @Override
    public void friendsListUpdated(ArrayList<Player> playerList) {
        listener.friendsListUpdated(playerList);
    }

    @Override
    public void friendsListError(FuseError error) {
        listener.friendsListError(error);
    }

    @Override
    public void purchaseVerification(int transaction_code, String transaction_id, String originalTransactionID) {
        // Arguments are passed on in the order received; the parameter names here differ from the
        // interface's, but position decides what the listener gets.
        listener.purchaseVerification(transaction_code, transaction_id, originalTransactionID);
    }

    @Override
    public void adAvailabilityResponse(final boolean isAdReady, final String zoneName, final int adMediaType) {
        // Posted rather than called directly, so the app receives this result on the main thread.
        // The listener field is read when the runnable runs, so a listener set after the post but
        // before it runs gets the call.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.adAvailabilityResponse(isAdReady, zoneName, adMediaType);
            }
        });
    }

    @Override
    public void adWillClose() {
        listener.adWillClose();
    }

    @Override
    public void adFailedToDisplay() {
        listener.adFailedToDisplay();
    }

    @Override
    public void adDidShow(int networkID, int mediaType) {
        listener.adDidShow(networkID, mediaType);
    }

    @Override
    public void adDeclined() {
        listener.adDeclined();
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo objRewardInfo) {
        listener.rewardedAdCompleteWithObject(objRewardInfo);
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerDetails) {
        listener.IAPOfferAcceptedWithObject(offerDetails);
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerDetails) {
        listener.virtualGoodsOfferAcceptedWithObject(offerDetails);
    }

    @Override
    public void timeUpdated(Date timeUpdate) {
        listener.timeUpdated(timeUpdate);
    }

    @Override
    public void didReceiveGCMRegistrationToken(String newRegistrationID) {
        listener.didReceiveGCMRegistrationToken(newRegistrationID);
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String targetUrl) {
        listener.handleAdClickWithUrl(targetUrl);
    }

    /**
     * Passing null removes the app listener by putting a fresh stub in its place.
     */
    public void setListener(@Nullable FuseSDKListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new FuseSDKListenerStub();
        }
    }

    @Override
    public void gameDataReceived(String userId, HashMap<String, String> gameDataResponse, int token) {
        // Without a game data listener the response and its token are dropped, not queued, so a
        // listener set later never sees earlier results.
        if (gameDataListener != null) {
            gameDataListener.gameDataReceived(userId, gameDataResponse, token);
        }
    }

    @Override
    public void gameDataError(FuseError error, int token) {
        if (gameDataListener != null) {
            gameDataListener.gameDataError(error, token);
        }
    }

    @Override
    public void gameDataSetAcknowledged(int token) {
        if (gameDataListener != null) {
            gameDataListener.gameDataSetAcknowledged(token);
        }
    }

    /**
     * Accepts null, which turns the three game data callbacks into no-ops.
     */
    public void setGameDataListener(GameDataListener gameDataListener) {
        this.gameDataListener = gameDataListener;
    }
}
