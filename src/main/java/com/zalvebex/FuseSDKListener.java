package com.zalvebex;

import android.support.annotation.NonNull;

import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * This protocol defines the required methods to receive certain callbacks from Fuse SDK.
 */
public interface FuseSDKListener {
	/**
	 * This method is called when the Fuse SDK session has started.
	 */
    void sessionStartReceived();
    
    /**
     * This method is called if there is an error authenticating this application's Fuse Publisher credentials. 
     * 
     * @param error The reason the session failed to load
     */
    void sessionLoginError(FuseError error);
    
    /**
     * Called when the sdk receives a game configuration.
     */
    void gameConfigurationReceived();
    
    /**
     * This method will be called when a user has been linked to a fuse game id.
     * 
     * @param loginType The authorization method used
     * @param loginId The id of the logged in account
     */
    void accountLoginComplete(int loginType, String loginId);
    
    /**
     * This method will be called if there is an error authorizing the Fuse ID for the user.
     * 
     * @param serviceId The id that was used to login
     * @param error Reason for the error
     */
    void accountLoginError(String serviceId, FuseError error);
    
    /**
     * This method will be called if the user taps an in-game notification.  
     * 
     * @param urlString The action of the tapped notification
     */
    void notificationAction(String urlString);
    
    /**
     * This method will be called to let the developer know that the webview notification was closed.
     */
    void notificationWillClose();
    
    /**
     * This method will be called with the result of a request to add a friend.
     * 
     * @param fuseId The Fuse id of the individual they tried to friend request
     * @param error Any applicable errors that resulted from the request attempt
     */
    void friendAdded(String fuseId, FuseError error);
    
    /**
     * This method will be called with the result of a request to remove a friend.
     * 
     * @param fuseId The Fuse id of the individual they tried to remove
     * @param error Any applicable errors that resulted from the request attempt
     */
    void friendRemoved(String fuseId, FuseError error);
    
    /**
     * This method will be called with the result of a request to accept a friend.
     * 
     * @param fuseId The Fuse id of the individual they tried to accept as a friend
     * @param error Any applicable errors that resulted from the request attempt
     */    
    void friendAccepted(String fuseId, FuseError error);
    
    /**
     * This method will be called with the result of a request to reject a friend.
     * 
     * @param fuseId The Fuse id of the individual they tried to reject as a friend
     * @param error Any applicable errors that resulted from the request attempt
     */
    void friendRejected(String fuseId, FuseError error);

    /**
     * This method will be called with the result of a friends migration request.
     * 
     * @param fuseId The Fuse id the friends were migrated for
     * @param migrateFriendsError Any applicable errors that resulted from the request attempt*/
    void friendsMigrated(String fuseId, FuseError migrateFriendsError);
        
    /**
     * This method will be called when the current Fuse player's friends list has been updated. 
     * 
     * @param playerList The updated list of friends
     */
    void friendsListUpdated(ArrayList<Player> playerList);
    
    /**
     * This method will be called if there is an error retrieving the player's friends list.
     * 
     * @param error Reason for the error
     */
    void friendsListError(FuseError error);
    
    /**
     * This method will be called with the result of a purchase verification.
     */
    void purchaseVerification(int purchaseCode, String productID, String transactionID);

    /**
     * This method will be called with the result of an ad availability request.
     */
    void adAvailabilityResponse(boolean isAdReady, String zoneName, int adMediaType);

    /**
     * This method will be called to let the developer know that an ad will be closing.
     */
    void adWillClose();
    
    /**
     * This method will be called to alert the developer that the ad failed to display.
     */
    void adFailedToDisplay();

    /**
     * This method will be called to notify the developer that an ad is displaying.
     */
    void adDidShow(int networkID, int mediaType);
    
    /**
     * This method will be called to notify the developer that the user declined the video ad.
     */
    void adDeclined();
    
    /**
     * This method will be called to notify the developer that the user has completed the ad.
     */
    void rewardedAdCompleteWithObject(RewardedInfo objRewardInfo);
    
    /**
     * This method will be called if the user accepts an in-app purchase offer.
     * 
     * @param offerDetails The details of the accepted offer
     */
    void IAPOfferAcceptedWithObject(IAPOfferInfo offerDetails);
    /**
     * Called if the user accepts a virtual goods offer, with the details of the accepted offer.
     */
    void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerDetails);
    

    /**
     * This method will be called to notify the developer of periodic time updates.
     */
    void timeUpdated(Date timeUpdate);
    
    /**
     * This method will be called to notify the developer that a new registration token has been received from the GCM.
     */
    void didReceiveGCMRegistrationToken(String newRegistrationID);

    /**
     * This method will be called to notify the developer that a user has clicked an ad.
     */
    void handleAdClickWithUrl(@NonNull String targetUrl);
}
