/*
 * Exercises FuseSDKListenerWrapper directly, with no server. It checks callbacks before and after
 * an app listener is set, ad availability delivered through the main looper, game data reaching a
 * game data listener, and callbacks dropped once the listener is cleared.
 */
package com.zalvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The wrapper forwards each callback to the app's listener; ad availability arrives through the
 * main looper, and game data only reaches a game data listener that was set.
 */
@RunWith(RobolectricTestRunner.class)
public class FuseSDKListenerWrapperTest {
    @Test
    public void callbacksAreForwardedToTheAppsListeners() {
        FuseSDKListenerWrapper wrapper = new FuseSDKListenerWrapper();
        TestSupport.RecordingListener listener = new TestSupport.RecordingListener();
        // Sent before any listener is set, so the test needs it to be dropped without throwing.
        wrapper.gameDataSetAcknowledged(1);
        wrapper.setListener(listener);

        wrapper.adDeclined();
        wrapper.adAvailabilityResponse(true, "default", 0);
        assertTrue(listener.has("adDeclined"));
        // adAvailabilityResponse is posted to the main looper and stays absent until idle() runs
        // the queued task, while adDeclined arrives at once.
        assertFalse(listener.has("adAvailabilityResponse:default:true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.has("adAvailabilityResponse:default:true"));

        final List<Integer> acknowledged = new ArrayList<>();
        wrapper.setGameDataListener(new GameDataListener() {
            @Override
            public void gameDataReceived(String userId, HashMap<String, String> gameDataResponse, int token) {
            }

            @Override
            public void gameDataError(FuseError error, int token) {
            }

            @Override
            public void gameDataSetAcknowledged(int token) {
                acknowledged.add(token);
            }
        });
        // Only token 2 is recorded, because token 1 came before the game data listener was set and
        // was not kept for it.
        wrapper.gameDataSetAcknowledged(2);
        assertEquals(List.of(2), acknowledged);

        // Without a listener the callbacks go nowhere, without failing.
        wrapper.setListener(null);
        wrapper.adDeclined();
        // Still 1, because the second adDeclined reaches no one once the listener is cleared.
        assertEquals(1, listener.count("adDeclined"));
    }
}
