package com.zalvebex.ads;

import static com.zalvebex.TestSupport.await;
import static com.zalvebex.TestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalvebex.BackEnd;
import com.zalvebex.TestSupport;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.api.ActionType;
import com.zalvebex.stubs.networks.StandInNetwork;
import com.zalvebex.stubs.server.StandInAdServer;
import com.zalvebex.stubs.server.StandInAdServer.RecordedAction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * Loading and showing zones after a session start against the stand-in server and networks.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFlowTest {
    /**
     * Created per test by start and stopped after it, so each test sees only its own recorded
     * actions.
     */
    private StandInAdServer server;
    private BackEnd backEnd;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();

    /**
     * The replacement strings go to TestSupport.startServer in pairs, a text followed by what
     * replaces it in the server's config, as the tests below use them; the helper then waits until
     * the listener has seen sessionStartReceived.
     */
    private void start(String... configReplacements) throws Exception {
        server = TestSupport.startServer(configReplacements);
        backEnd = BackEnd.start(activity, "app-1", listener);
        await(() -> listener.has("sessionStartReceived"));
    }

    /**
     * Waits for the availability event, which carries the zone name in lower case, so "Default" is
     * awaited as default.
     */
    private void load(String zone) throws InterruptedException {
        backEnd.adManager.loadZone(zone, LoadReason.Show);
        await(() -> listener.has("adAvailabilityResponse:" + zone.toLowerCase() + ":true"));
    }

    /**
     * Opens the container that the display asked for, as the system would.
     */
    private ActivityController<ContainerActivity> openContainer() {
        // Takes the next started intent off the shadow's queue; a display that started nothing
        // gives null here, as the disabled-zone test asserts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Params of the newest action of that type; with none recorded the index is -1 and the get
     * throws, so callers await the action first.
     */
    private JSONObject last(ActionType type) {
        return server.getActions(type).get(server.getActions(type).size() - 1).params;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loadingAZoneRunsItsWaterfallAndReportsIt() throws Exception {
        start();
        assertFalse(backEnd.adManager.isAdAvailable("Default"));
        load("Default");
        awaitAction(server, ActionType.NETWORK_CHECKAD_SUCCESS);

        // Both adapters of the waterfall were asked, in its order.
        assertEquals(2, server.getActions(ActionType.NETWORK_AD_REQUEST).get(0).params.getInt("ad_network"));
        // The first request went to provider 2 and the last to provider 1, matching the waterfall
        // "2,1".
        assertEquals(1, last(ActionType.NETWORK_AD_REQUEST).getInt("ad_network"));
        assertEquals(1, last(ActionType.NETWORK_AD_REQUEST).getInt("zone_id"));
        JSONObject loaded = last(ActionType.NETWORK_PROVIDER_LOADED);
        assertEquals(2, loaded.getInt("ad_network"));
        // Provider 2 is the one that loaded, at index 0 of the waterfall.
        assertEquals(0, loaded.getInt("waterfall_position"));
        assertEquals("2,1", loaded.getString("waterfall"));
        assertEquals("2,1", last(ActionType.NETWORK_CHECKAD_SUCCESS).getString("waterfall"));
        assertTrue(backEnd.adManager.isAdAvailable("Default"));
    }

    @Test
    public void showingARewardedZonePlaysPrerollAdAndPostrollAndReportsAll() throws Exception {
        start();
        // Set before the show; it comes back as account_id in the reward report.
        backEnd.adManager.setRewardedVideoUserID("user-9");
        load("Default");
        // Offers is loaded too, so the end of the test can check that it outlasts the show and
        // reload of Default.
        load("Offers");
        backEnd.adManager.displayZone("Default", null);
        ActivityController<ContainerActivity> container = openContainer();
        // The positive button of the first dialog accepts the preroll; the await then waits for
        // the next dialog to be showing.
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The postroll follows the earned reward.
        click(DialogInterface.BUTTON_POSITIVE);
        // The checks below wait only for NETWORK_AD_CLOSE; the beacon and GET_AD that follow are
        // awaited separately.
        awaitAction(server, ActionType.NETWORK_AD_CLOSE);

        JSONObject displayed = last(ActionType.NETWORK_AD_VIEW);
        assertEquals(2, displayed.getInt("ad_network"));
        assertEquals(301, displayed.getInt("asset_id"));
        assertEquals(401, displayed.getInt("campaign_id"));
        assertEquals(401, last(ActionType.NETWORK_AD_CLICK).getInt("campaign_id"));
        assertEquals(2, last(ActionType.NETWORK_AD_COMPLETE).getInt("ad_network"));
        assertEquals(2, last(ActionType.REWARDED_OFFER_ACCEPTED).getInt("ad_network"));
        JSONObject reward = last(ActionType.REWARDED_VIDEO_COMPLETED);
        assertEquals(7, reward.getInt("item_id"));
        assertEquals(10, reward.getInt("amount"));
        assertEquals("user-9", reward.getString("account_id"));
        assertTrue(listener.has("adDidShow:2"));
        assertEquals(10, listener.reward.rewardAmount);
        assertTrue(listener.has("adWillClose"));
        // The container is finishing once the ad has closed.
        assertTrue(container.get().isFinishing());
        await(() -> server.getRequestedPaths().contains("/beacon/impression/2"));
        // After the close the configs are fetched again, with the shown adapter's content.
        awaitAction(server, ActionType.GET_AD);
        assertTrue(last(ActionType.GET_AD).getString("need").contains("2"));
        // Its reply reloads the shown zone; the zone loaded before the show is still there and shows.
        await(() -> listener.count("adAvailabilityResponse:default:true") == 2);
        assertTrue(backEnd.adManager.isAdAvailable("Offers"));
        backEnd.adManager.displayZone("Offers", null);
        openContainer();
    }

    @Test
    public void aRejectedPrerollIsDeclined() throws Exception {
        start();
        load("Default");
        backEnd.adManager.displayZone("Default", null);
        openContainer();
        // The negative button declines the preroll, so no ad view is reported at all.
        click(DialogInterface.BUTTON_NEGATIVE);
        awaitAction(server, ActionType.REWARDED_OFFER_DECLINED);
        assertTrue(listener.has("adDeclined"));
        assertTrue(server.getActions(ActionType.NETWORK_AD_VIEW).isEmpty());
    }

    @Test
    public void aDisabledZoneFailsToDisplay() throws Exception {
        start();
        backEnd.adManager.displayZone("Disabled", null);
        // Checked right after the call without any await, and no container intent was started.
        assertTrue(listener.has("adFailedToDisplay"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(backEnd.adManager.isAdAvailable("Disabled"));
    }

    @Test
    public void aQueuedZoneShowsWhenItLoadsInTime() throws Exception {
        start();
        // Queued before the zone has loaded; the container opens only after the load completes,
        // which shows that the queued display fired once the zone became available.
        backEnd.adManager.displayZoneIfLoadedWithinTimeout("Default", null);
        load("Default");
        openContainer();
    }

    @Test
    public void anOfferZoneShowsItsOfferAndReportsTheAcceptance() throws Exception {
        start();
        assertTrue(backEnd.adManager.zoneHasIAPOffer("Offers"));
        assertEquals("Sword", backEnd.adManager.getVirtualGoodsOfferInfo("Offers").itemName);
        assertFalse(backEnd.adManager.zoneHasReward("Offers"));
        assertNull(backEnd.adManager.getRewardedInfo("Offers"));
        load("Offers");
        backEnd.adManager.displayZone("Offers", null);
        openContainer();
        awaitAction(server, ActionType.OFFER_CLICK);

        assertEquals(21, last(ActionType.OFFER_VIEW).getInt("offer_id"));
        assertEquals(501, last(ActionType.OFFER_CLICK).getInt("content_id"));
        assertEquals(2, last(ActionType.OFFER_CLICK).getInt("ad_zone_id"));
        assertEquals("com.example.gems", listener.iapOffer.productId);
    }

    /**
     * A network that never answers a load, so only its timer ends it.
     */
    public static class SilentNetwork extends StandInNetwork {
        @Override
        public void loadAd(Activity activity, HashMap<String, String> parameters) {
        }
    }

    @Test
    public void anAdapterThatFailedKeepsItsErrorWhenItsTimerPassesLater() throws Exception {
        // Provider 3 never answers and waits 2 s; provider 1, with no ad unit, fails at once and
        // its 300 ms timer passes while 3 is still loading.
        start("showad_to=\"5000\"", "showad_to=\"300\"",
                "video=\"0\" rewarded=\"0\"\n           pl=\"0\" rotate=\"0\" cb_ms=\"0\" timeout=\"0\" ad_type=\"0\" showad_to=\"300\"",
                "video=\"0\" rewarded=\"0\" pl=\"0\" rotate=\"0\" cb_ms=\"0\" timeout=\"0\" ad_type=\"0\" showad_to=\"2000\"",
                "com.zalvebex.stubs.networks.StandInOfferNetwork", SilentNetwork.class.getName(),
                "<id name=\"ad_unit\">unit-1</id>", "", "w=\"2,1\"", "w=\"3,1\"");
        // Loaded directly rather than through load, since this zone ends in NETWORK_CHECKAD_FAIL
        // and no positive availability event comes.
        backEnd.adManager.loadZone("Default", LoadReason.Show);
        awaitAction(server, ActionType.NETWORK_CHECKAD_FAIL);

        // One failure per provider in the waterfall "3,1".
        assertEquals(2, server.getActions(ActionType.NETWORK_PROVIDER_FAILED).size());
        for (RecordedAction failed : server.getActions(ActionType.NETWORK_PROVIDER_FAILED)) {
            // Provider 1 must keep the no-fill error it reported first rather than the timeout of
            // its later timer; provider 3 only ever times out.
            AdapterLoadError error = failed.params.getInt("ad_network") == 1 ? AdapterLoadError.PROVIDER_NO_FILL : AdapterLoadError.PROVIDER_TIMED_OUT;
            assertEquals(error.id, failed.params.getInt("error"));
        }
    }

    @Test
    public void expiredContentIsReportedFailsToLoadAndIsAskedForAgain() throws Exception {
        // Replaces ttl 600 with 1 and the waterfall "2,1" with "2", so provider 2's content
        // expires about a second after the session starts and is the zone's only source.
        start("<v name=\"ttl_s\">600</v>\n                <v name=\"click_url\">", "<v name=\"ttl_s\">1</v>\n                <v name=\"click_url\">",
                "w=\"2,1\"", "w=\"2\"");
        awaitAction(server, ActionType.CONTENT_EXPIRED);
        assertEquals(2, last(ActionType.CONTENT_EXPIRED).getInt("ad_network"));
        assertEquals(1, last(ActionType.CONTENT_EXPIRED).getInt("ttl_s"));

        // Expired content does not load; the failed check fetches configs with the expired adapter.
        backEnd.adManager.loadZone("Default", LoadReason.Show);
        awaitAction(server, ActionType.NETWORK_CHECKAD_FAIL);
        // The expired adapter counts as no fill, not as a timeout.
        assertEquals(AdapterLoadError.PROVIDER_NO_FILL.id, last(ActionType.NETWORK_PROVIDER_FAILED).getInt("error"));
        awaitAction(server, ActionType.GET_AD);
        // need lists just the expired provider.
        assertEquals("2", last(ActionType.GET_AD).getString("need"));
        // Its fresh body restarts the timer, and then the ad bodies are requested.
        await(() -> server.getActions(ActionType.CONTENT_EXPIRED).size() == 2);
        awaitAction(server, ActionType.REQUEST_AD_BODY);
        assertTrue(last(ActionType.REQUEST_AD_BODY).has("tz"));
    }
}
