/*
 * Runs ExampleActivity under Robolectric against the StandInAdServer from TestSupport and plays
 * the user. It waits for the app to start an activity and builds ContainerActivity from that
 * intent. It presses the positive button of the first dialog, waits for a different dialog and
 * presses its positive button too. Finally it waits until the server has recorded a
 * NETWORK_AD_CLOSE action and prints the action count. The server is stopped in finally even when
 * a wait or click throws.
 */
package com.zalvebex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalvebex.TestSupport;
import com.zalvebex.ads.ContainerActivity;
import com.zalvebex.api.ActionType;
import com.zalvebex.stubs.server.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the example app under Robolectric against the stand-in server, playing the user: it
 * accepts the preroll and continues after the postroll. The README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StandInAdServer server = TestSupport.startServer();
        System.out.println("Stand-in ad server at " + server.getBaseUrl());
        try {
            ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // Loading and showing follow the session start reply, so the test polls until the app
            // has started an activity before taking its intent.
            TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent container = shadowOf(app).getNextStartedActivity();
            // Robolectric only records started activities without running them, so
            // ContainerActivity is built here from the captured intent.
            Robolectric.buildActivity(ContainerActivity.class, container).setup();
            AlertDialog preroll = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("User accepts the preroll");
            preroll.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The wait compares against the preroll instance, so it ends only once a new dialog,
            // the postroll, has replaced it.
            TestSupport.await(() -> ShadowDialog.getLatestDialog() != preroll);
            System.out.println("User continues after the postroll");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The close action is the last step of the cycle, so its arrival at the server marks
            // the end of the run.
            TestSupport.await(() -> !server.getActions(ActionType.NETWORK_AD_CLOSE).isEmpty());
            System.out.println("The server received: " + server.getActions().size() + " actions");
        } finally {
            server.stop();
        }
    }
}
