/*
 * Drives BackEnd.start against a StandInAdServer inside Robolectric and checks what reaches the
 * server and the RecordingListener. The cases are a session start whose handlers fill the ad
 * manager, a push token sent on each start but reported to the listener only once, a login error
 * when nothing answers, and suspend and resume after a pause.
 */
package com.zalvebex;

import static com.zalvebex.TestSupport.await;
import static com.zalvebex.TestSupport.awaitAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.zalvebex.api.Action;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.stubs.server.StandInAdServer;
import com.zalvebex.stubs.server.StandInAdServer.RecordedAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the session it starts, what follows it, a failed start, and suspend and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class BackEndTest {
    /**
     * Stays null in a test that starts no server of its own, and stopServer then skips it.
     */
    private StandInAdServer server;
    /**
     * setup() creates, starts and resumes the activity, so the last test can pause and resume it.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final TestSupport.RecordingListener listener = new TestSupport.RecordingListener();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startRunsTheSessionAndLaterRequestsCarryIt() throws Exception {
        // Also points the app's server setting at this server, so it has to come before
        // BackEnd.start.
        server = TestSupport.startServer();
        BackEnd backEnd = BackEnd.start(controller.get(), "app-1", listener);
        await(() -> listener.has("sessionStartReceived"));

        RecordedAction start = server.getActions(ActionType.SESSION_START).get(0);
        assertEquals(controller.get().getPackageName(), start.params.getString("bundle"));
        assertTrue(start.params.has("w"));
        // The handlers ran: zones with their reward, adapters created.
        assertTrue(backEnd.adManager.zoneHasReward("Default"));
        assertEquals(10, backEnd.adManager.getRewardedInfo("Default").rewardAmount);

        // The push token goes to the server with the session, and to the listener once.
        awaitAction(server, ActionType.TOKEN_RECEIVED);
        RecordedAction token = server.getActions(ActionType.TOKEN_RECEIVED).get(0);
        assertNotNull(token.sessionId);
        assertNotNull(token.adId);
        assertEquals(Boolean.FALSE, token.limitAdTracking);
        assertEquals(1, listener.count("didReceiveGCMRegistrationToken"));
        assertTrue(ShadowLog.getLogsForTag("FuseSDK.FuseDebug").stream().anyMatch(l -> l.msg.equals("Session started")));
        // Replies to other actions are no new session.
        final boolean[] replied = {false};
        // A reply to an unrelated action must not be taken as a new session. If it were,
        // sessionStartReceived would count 2 below.
        backEnd.api.updateServerUTCTime(new Action.ActionListener<boolean[]>(replied) {
            @Override
            public void onActionRequestCompleted(boolean[] object, Response response) {
                object[0] = true;
            }

            @Override
            public void onActionRequestFailed(boolean[] object, @NonNull FuseError error) {
            }
        });
        await(() -> replied[0]);
        assertEquals(1, listener.count("sessionStartReceived"));

        // A second start on this device sends the same token but does not tell the listener again.
        BackEnd.start(controller.get(), "app-1", listener);
        // The unchanged token is sent again. Because it equals the stored value,
        // PushNotificationManager skips the listener, so the count stays at 1.
        await(() -> server.getActions(ActionType.TOKEN_RECEIVED).size() == 2);
        assertEquals(token.params.getString("token"), server.getActions(ActionType.TOKEN_RECEIVED).get(1).params.getString("token"));
        assertEquals(1, listener.count("didReceiveGCMRegistrationToken"));
    }

    @Test
    public void aFailedStartReachesSessionLoginError() throws Exception {
        StandInAdServer stopped = TestSupport.startServer();
        // Stopping the server at once leaves its port in the app's meta data with nothing
        // listening, so the start cannot connect.
        stopped.stop();
        BackEnd.start(controller.get(), "app-1", listener);
        await(() -> listener.has("sessionLoginError"));
        assertEquals(FuseError.NOT_CONNECTED, listener.loginError);
        assertFalse(listener.has("sessionStartReceived"));
    }

    @Test
    public void aPauseBeyondTheGracePeriodSuspendsAndResumeAsksForNeededContent() throws Exception {
        // Without its creative, adapter 2 needs new content.
        server = TestSupport.startServer("<v name=\"creative\">", "<v name=\"unused\">");
        BackEnd.start(controller.get(), "app-1", listener);
        await(() -> listener.has("sessionStartReceived"));

        // No suspend is sent during a 5 s sleep in which the main looper is not run. It arrives
        // only once await runs the looper and moves its clock on.
        controller.pause();
        Thread.sleep(5000);
        assertTrue(server.getActions(ActionType.SUSPEND_SESSION).isEmpty());
        awaitAction(server, ActionType.SUSPEND_SESSION);
        controller.resume();
        awaitAction(server, ActionType.RESUME_SESSION);
        // need lists the adapters lacking content. With the creative tag renamed in the config,
        // that is adapter 2.
        assertEquals("2", server.getActions(ActionType.RESUME_SESSION).get(0).params.getString("need"));
    }
}
