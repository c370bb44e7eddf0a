/*
 * Implements FuseSDKListener with an empty body for every callback, so an instance receives each
 * event and does nothing with it. A subclass overrides only the callbacks it cares about and
 * inherits these no-ops for the rest. No state is kept, so the order in which callbacks arrive
 * does not matter here.
 */
package com.zalvebex.listener;

import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.IAPOfferInfo;
import com.zalvebex.RewardedInfo;
import com.zalvebex.VGOfferInfo;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;

/**
 * The class is not abstract, so it can be passed directly wherever a listener is required but no
 * reaction is wanted.
 */
public class FuseSDKListenerStub implements FuseSDKListener
{
	/**
	 * Called when the session with the server has started.
	 */
	@Override
	public void sessionStartReceived() {
	}

	/**
	 * Called when the session could not be started.
	 */
	@Override
	public void sessionLoginError(FuseError error) {
	}

	/**
	 * Called when the game configuration data from the server is available.
	 */
	@Override
	public void gameConfigurationReceived() {
	}

	@Override
	public void accountLoginComplete(int type, String fuseID) {
	}

	@Override
	public void accountLoginError(String fuseID, FuseError error) {
	}

	@Override
	public void notificationAction(String notificationType) {
	}

	@Override
	public void notificationWillClose() {
	}

	@Override
	public void friendAdded(String fuseID, FuseError error) {
	}

	@Override
	public void friendRemoved(String fuseID, FuseError error) {
	}

	@Override
	public void friendAccepted(String fuseID, FuseError error) {
	}

	@Override
	public void friendRejected(String fuseID, FuseError error) {
	}

	@Override
	public void friendsMigrated(String fuseID, FuseError migrateFriendsError) {
	}

	@Override
	public void friendsListUpdated(ArrayList<Player> list) {
	}

	@Override
	public void friendsListError(FuseError error) {
	}

	/**
	 * Discards the verification flag and both transaction IDs; an override must handle them to act
	 * on a purchase result.
	 */
	@Override
	public void purchaseVerification(int verified, String transaction_id, String originalTransactionID) {
	}

	/**
	 * Drops the availability flag, zone and error code alike.
	 */
	@Override
	public void adAvailabilityResponse(boolean available, String zone, int error) {
	}

	@Override
	public void adWillClose() {
	}

	@Override
	public void adFailedToDisplay() {
	}

	@Override
	public void adDidShow(int networkID, int mediaType) {
	}

	@Override
	public void adDeclined() {
	}

	@Override
	public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
		
	}

	@Override
	public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {

	}

	@Override
	public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo) {

	}

	@Override
	public void timeUpdated(Date serverDate) {

	}

	@Override
	public void didReceiveGCMRegistrationToken(String token) {

	}

	@Override
	public void handleAdClickWithUrl(@NonNull String url) {

	}
}
