/*
 * Gives tests a StandInAdServer built from an edited config file and made the app's server through
 * its manifest meta data. It also waits on asynchronous work by running Robolectric's main looper
 * while other threads go on. RecordingListener turns each callback into a named event that tests
 * poll.
 */
package com.zalvebex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.zalvebex.api.ActionType;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.listener.FuseSDKListenerStub;
import com.zalvebex.stubs.server.StandInAdServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in server on a free loopback port with the app's server setting
 * pointing at it, waiting for work on the main looper and on other threads, and a listener that
 * records its callbacks.
 */
public final class TestSupport {
    /**
     * Resolved against the working directory the tests run in.
     */
    public static final String CONFIG = "stubs/standin-config.xml";

    private TestSupport() {
    }

    /**
     * Starts the stand-in server with the default config, each pair of strings replaced in it
     * (the first by the second), and points the app's server setting at it.
     */
    public static StandInAdServer startServer(String... replacements) throws Exception {
        String config = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8);
        // replacements is read in pairs, so its length must be even. Pairs apply in order, each
        // replacing every occurrence, so a later pair also sees text inserted by earlier ones.
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        // The server is built from a file, so the edited config goes to a temp file that is
        // removed when the JVM exits.
        File file = File.createTempFile("standin", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        StandInAdServer server = new StandInAdServer(file);
        // Port 0 leaves the choice to the server, and getPort then reads the port it holds.
        server.start(0);
        pointAt(server.getPort());
        return server;
    }

    public static void pointAt(int port) {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the package's meta data bundle in place, so a later read of SERVER_META_DATA gets
        // "localhost:" plus the port.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(RequestBuilder.SERVER_META_DATA, "localhost:" + port);
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds; fails after 30 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time, so a condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Each round moves the looper clock 50 ms, running the tasks due by then. It then
            // sleeps 10 ms of real time so background threads can advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // One more idle runs tasks already queued, so callbacks posted alongside the awaited one
        // are delivered too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitAction(StandInAdServer server, ActionType type) throws InterruptedException {
        await(() -> !server.getActions(type).isEmpty());
    }

    /**
     * Records the callbacks it gets, by name.
     */
    public static class RecordingListener extends FuseSDKListenerStub {
        /**
         * Callbacks may come from other threads, and add, has and count lock on the listener, so
         * reads of events should go through them.
         */
        public final List<String> events = new ArrayList<>();
        public FuseError loginError;
        public RewardedInfo reward;
        public IAPOfferInfo iapOffer;

        synchronized void add(String event) {
            events.add(event);
        }

        public synchronized boolean has(String event) {
            return events.contains(event);
        }

        public synchronized int count(String event) {
            int count = 0;
            for (String e : events) {
                if (e.equals(event)) {
                    count++;
                }
            }
            return count;
        }

        @Override
        public void sessionStartReceived() {
            add("sessionStartReceived");
        }

        @Override
        public void sessionLoginError(FuseError error) {
            // loginError is written before the synchronized add, so a test that sees the event
            // through has also reads the error set with it.
            loginError = error;
            add("sessionLoginError");
        }

        @Override
        public void adAvailabilityResponse(boolean available, String zone, int error) {
            // For example, adAvailabilityResponse(true, "default", 0) records
            // "adAvailabilityResponse:default:true". The error code is dropped.
            add("adAvailabilityResponse:" + zone + ":" + available);
        }

        @Override
        public void adWillClose() {
            add("adWillClose");
        }

        @Override
        public void adFailedToDisplay() {
            add("adFailedToDisplay");
        }

        @Override
        public void adDidShow(int networkID, int mediaType) {
            add("adDidShow:" + networkID);
        }

        @Override
        public void adDeclined() {
            add("adDeclined");
        }

        @Override
        public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
            reward = rewardedInfo;
            add("rewardedAdCompleteWithObject");
        }

        @Override
        public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo) {
            iapOffer = iapOfferInfo;
            add("IAPOfferAcceptedWithObject");
        }

        @Override
        public void didReceiveGCMRegistrationToken(String token) {
            add("didReceiveGCMRegistrationToken");
        }

        @Override
        public void handleAdClickWithUrl(String url) {
            add("handleAdClickWithUrl");
        }
    }
}
