package com.zalvebex.api;

import static com.zalvebex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.zalvebex.ActivityProvider;
import com.zalvebex.FuseError;
import com.zalvebex.TestSupport;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.login.AccountType;
import com.zalvebex.stubs.server.StandInAdServer;
import com.zalvebex.stubs.server.StandInAdServer.RecordedAction;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.PersistentStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Server talk: actions reach the stand-in server and its parsed replies reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class APITest {
    private StandInAdServer server;
    private RequestBuilder requestBuilder;
    private API api;
    private final HashMap<String, Response> responses = new HashMap<>();

    /**
     * Failures are ignored, so a failed request leaves no entry and the await on its name does not
     * succeed.
     */
    private Action.ActionListener<String> listener(String name) {
        return new Action.ActionListener<String>(name) {
            @Override
            public void onActionRequestCompleted(String object, Response response) {
                responses.put(object, response);
            }

            @Override
            public void onActionRequestFailed(String object, @NonNull FuseError error) {
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), new ActivityProvider());
        requestBuilder = new RequestBuilder(activity, deviceInfo, "app-1");
        api = new API(activity, requestBuilder);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void actionsReachTheServerAndTheParsedReplyReachesTheirListeners() throws Exception {
        api.startSession("user", "model", "35", "hw", "US", "en", 1, "UTC", "0", 800, 480, 0, 800, true, false, false,
                null, null, null, 2.0, false, null, "com.example", "android-id", listener("start"));
        await(() -> responses.containsKey("start"));
        Response start = responses.get("start");
        assertNotNull(start.sessionID);
        assertEquals(4, start.adZones.length);
        assertEquals(4, start.adAdapterConfigs.length);
        assertEquals(2, start.adAdapterParameters.length);
        assertEquals(Integer.valueOf(30000), start.autoFetchAdsDelay);
        assertNotNull(start.adZones[0].rewardedObject);
        // The sent params are checked on the server's record of SESSION_START, not on the request
        // built locally.
        RecordedAction sent = server.getActions(ActionType.SESSION_START).get(0);
        assertEquals("en", sent.params.getString("language"));
        assertTrue(!sent.params.has("lat"));

        // Actions posted together go out in one request, which carries the session id once known.
        requestBuilder.setSessionID(start.sessionID);
        api.registerLoginID("acc-1", AccountType.FACEBOOK.value, "alias", 1, "token", listener("login"));
        api.registerInAppPurchase("gems", "order-1", "", "purchased", 1L, "ptoken", 0.99f, "USD", 3, listener("purchase"));
        api.updateServerUTCTime(listener("time"));
        // Four entries: start plus the three posted below.
        await(() -> responses.size() == 4);
        Response reply = responses.get("login");
        // The same Response object reaches all three listeners, and it holds the three actions of
        // the shared request.
        assertSame(reply, responses.get("purchase"));
        assertSame(reply, responses.get("time"));
        assertEquals(3, reply.requestActions.size());
        assertEquals(AccountType.FACEBOOK, reply.userAccount.type);
        assertEquals("acc-1", reply.userAccount.accountId);
        assertEquals(new VerifiedPurchase.VerificationResponse(0, "order-1", "order-1"), reply.purchaseVerification);
        assertTrue(reply.serverTime > 1600000000L);
        RecordedAction login = server.getActions(ActionType.REGISTER_ID).get(0);
        // The login action was recorded with the session id set on the builder above.
        assertEquals(start.sessionID, login.sessionId);
        assertEquals("alias", login.params.getString("account_alias"));
        // The price went out as the float 0.99f, so it is compared as a double within 0.001.
        assertEquals(0.99, server.getActions(ActionType.INAPP_PURCHASE).get(0).params.getDouble("price"), 0.001);
    }

    @Test
    public void aSecondRequestWaitsForTheMinimalDelay() throws Exception {
        // The looper runs without its clock moving on, so only what is due now runs.
        api.suspendSession(listener("first"));
        // Runs due looper work until the first reply arrives, at most 1000 rounds of 10 ms.
        for (int i = 0; i < 1000 && !responses.containsKey("first"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Posted right after the first reply; 300 ms later the server still holds one action, so
        // the second request is held back by the minimal delay between requests.
        api.endSession(listener("second"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, server.getActions().size());
        // It still goes out in the end, as the second recorded action.
        await(() -> responses.containsKey("second"));
        assertEquals(ActionType.SESSION_END, server.getActions().get(1).type);
    }
}
