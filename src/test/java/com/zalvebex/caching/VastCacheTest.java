package com.zalvebex.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvebex.ActivityProvider;
import com.zalvebex.TestSupport;
import com.zalvebex.api.API;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.handlers.VastTagHandler;
import com.zalvebex.caching.vast.VastTagParserTask;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.stubs.server.StandInAdServer;
import com.zalvebex.stubs.server.StandInAdServer.RecordedAction;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.PersistentStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

/**
 * VAST tags through VastTagHandler into the media cache, with the reports reaching the stand-in
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class VastCacheTest {
    /**
     * Shared by the provider config and the ad body in feed, so the two belong together.
     */
    private static final int PROVIDER = 4;

    private StandInAdServer mServer;
    private VastTagHandler mHandler;
    private File mCacheFolder;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityProvider activityProvider = new ActivityProvider();
        activityProvider.set(activity);
        DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), activityProvider);
        API api = new API(activity, new RequestBuilder(activity, deviceInfo, "vast-test"));
        mHandler = new VastTagHandler(activityProvider, new VastCacheManager(activity, api, deviceInfo));
        // The folder the cache manager stores media in; tests list it to count cached files.
        mCacheFolder = new File(activity.getCacheDir(), VastCacheManager.CACHE_FOLDER);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void tagUrlAndInlineXmlAreCachedAndReported() throws Exception {
        feed(null, mServer.getBaseUrl() + "/vast/tag.xml", "by-url");
        JSONObject status = awaitAction(ActionType.VAST_STATUS, "by-url");
        assertEquals(0, status.getInt("error"));
        assertEquals(200, status.getInt("http_status_code"));
        assertEquals("localhost", status.getString("video_host_name"));
        assertEquals("/vast/media.mp4", status.getString("video_path"));
        // campaign_id comes from the body values set in feed and is reported as text.
        assertEquals("404", status.getString("campaign_id"));
        assertTrue(mServer.getRequestedPaths().contains("/vast/tag.xml"));

        // Inline XML this time, offering a 3840x2160 webm and a 640x360 mp4.
        feed(null, vast("<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"3840\" height=\"2160\">"
                + mServer.getBaseUrl() + "/vast/none.webm</MediaFile>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
                + mServer.getBaseUrl() + "/vast/media.mp4</MediaFile>"), "inline");
        assertEquals(0, awaitAction(ActionType.VAST_STATUS, "inline").getInt("error"));

        File[] files = mCacheFolder.listFiles();
        // Two files, one per ad, and both .mp4, so the webm was not the file stored.
        assertEquals(2, files.length);
        for (File file : files) {
            assertTrue(file.getName().endsWith(".mp4"));
            assertEquals(4096, file.length());
        }
    }

    @Test
    public void unparsableTagAndUnplayableMediaAreReported() throws Exception {
        // A cut-off tag fails to parse, and with no media there is no host to report.
        feed(null, "<VAST version=\"3.0\"><Ad><InLine>", "broken");
        JSONObject status = awaitAction(ActionType.VAST_STATUS, "broken");
        assertEquals(VastTagParserTask.ERROR_XML_PARSE, status.getInt("error"));
        assertEquals("", status.getString("video_host_name"));

        feed(null, vast("<MediaFile delivery=\"progressive\" type=\"application/x-shockwave-flash\" width=\"640\" height=\"360\">"
                + mServer.getBaseUrl() + "/vast/media.swf</MediaFile>"), "flash");
        assertEquals(VastTagParserTask.ERROR_NO_SUPPORTED_MEDIA, awaitAction(ActionType.VAST_STATUS, "flash").getInt("error"));

        File[] files = mCacheFolder.listFiles();
        // listFiles gives null when the folder was never created, so both null and empty count as
        // nothing cached.
        assertTrue(files == null || files.length == 0);
    }

    @Test
    public void olderAdIsRemovedOverTheCountLimit() throws Exception {
        // A config that allows one ad, as the count-reason delete below shows.
        VastCacheConfig oneAd = new VastCacheConfig(1, 1, null, null, null);
        String tagUrl = mServer.getBaseUrl() + "/vast/tag.xml";
        feed(oneAd, tagUrl, "first");
        awaitAction(ActionType.VAST_STATUS, "first");
        String firstFile = mCacheFolder.listFiles()[0].getName();
        feed(oneAd, tagUrl, "second");

        // Caching the second ad pushes out the first, reported under its serve id with the count
        // reason.
        JSONObject delete = awaitAction(ActionType.VAST_DELETE, "first");
        assertEquals(VastCacheManager.DELETE_REASON_COUNT, delete.getInt("reason"));
        assertFalse(delete.getBoolean("video_displayed"));
        // Sizes are in megabytes: the 4096-byte file is 4096 / 1,000,000 = 0.004096, and the
        // reported cache size equals that one file.
        assertEquals(0.004096, delete.getDouble("file_size"), 1e-6);
        assertEquals(0.004096, delete.getDouble("current_cache_size"), 1e-6);
        File[] files = mCacheFolder.listFiles();
        assertEquals(1, files.length);
        assertFalse(firstFile.equals(files[0].getName()));
        assertTrue(mServer.getActions(ActionType.VAST_DELETE).size() == 1);
    }

    @Test
    public void theSameTagHandledTwiceIsDownloadedOnce() throws Exception {
        String tagUrl = mServer.getBaseUrl() + "/vast/tag.xml";
        // Both calls use the same serve id and tag URL.
        feed(null, tagUrl, "twice");
        feed(null, tagUrl, "twice");
        awaitAction(ActionType.VAST_STATUS, "twice");

        // The repeat yields only one report, one media download and one cached file.
        assertEquals(1, mServer.getActions(ActionType.VAST_STATUS).size());
        assertEquals(1, Collections.frequency(mServer.getRequestedPaths(), "/vast/media.mp4"));
        assertEquals(1, mCacheFolder.listFiles().length);
    }

    /**
     * Hands one response with a VAST provider and one ad body to the handler, as the API would.
     */
    private void feed(VastCacheConfig config, String script, String serveId) {
        ResponseBuilder builder = new ResponseBuilder()
                .addAdAdapterConfigs(AdAdapterConfig.createFromValues(map("id", "" + PROVIDER, "class", "com.zalvebex.stubs.networks.StandInInternalNetwork",
                        "vast", "1", "vast_cache_to", "10000", "max_size", "5"), new HashMap<String, String>()))
                .addAdAdapterParameters(new AdAdapterParameters(PROVIDER, map("script", script, "serve_id", serveId, "campaign_id", "404"),
                        new HashMap<String, String>(), new HashMap<String, String>()));
        if (config != null) {
            builder.setVastCacheConfig(config);
        }
        Response response = builder.createResponse();
        // Both handler calls are made for the same Response, handleResponse first.
        mHandler.handleResponse(response);
        mHandler.onPostHandle(response);
    }

    private JSONObject awaitAction(ActionType type, String serveId) throws InterruptedException {
        // A one-element array lets the lambda store the match, since it may only capture
        // effectively final locals.
        JSONObject[] found = new JSONObject[1];
        TestSupport.await(() -> {
            for (RecordedAction action : mServer.getActions(type)) {
                // optString does not throw for actions without serve_id; they just fail to match.
                if (serveId.equals(action.params.optString("serve_id"))) {
                    found[0] = action.params;
                    return true;
                }
            }
            return false;
        });
        // Returns the first matching action in the server's list.
        return found[0];
    }

    /**
     * Wraps the media files in an inline VAST 3.0 ad with an impression, a 5.5-second linear
     * creative and a start tracking event.
     */
    private static String vast(String mediaFiles) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"><Ad id=\"9\"><InLine>"
                + "<AdSystem>Test</AdSystem><AdTitle>Inline</AdTitle><Impression><![CDATA[http://localhost/imp]]></Impression>"
                + "<Creatives><Creative><Linear><Duration>00:00:05.500</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">http://localhost/start</Tracking></TrackingEvents>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count makes the last keysAndValues[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
