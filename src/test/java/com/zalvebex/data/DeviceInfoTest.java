/*
 * Checks, under Robolectric, three things. DeviceInfo gives one 36-character identifier across
 * instances that share only the application. Its SSL setting follows the manifest meta-data flag
 * com.zalvebex.usessl even after construction, so RequestBuilder's URL moves from http to https.
 * Two PlayServicesAdvertisingIdTask runs return the same 36-character id, with "false" as their
 * second value.
 */
package com.zalvebex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.zalvebex.ActivityProvider;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.PersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DeviceInfo's identifier and SSL setting, and the advertising id task.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theDeviceIdentifierIsStableAndSslFollowsTheManifest() {
        PersistentStorage storage = new PersistentStorage(app);
        DeviceInfo deviceInfo = new DeviceInfo(activity, storage, new ActivityProvider());
        String id = deviceInfo.getDeviceIdentifier();
        // 36 is the length of a UUID's text form: 32 hex digits and 4 hyphens.
        assertEquals(36, id.length());
        // The second DeviceInfo gets a new PersistentStorage over the same application, so equal
        // ids mean the identifier is kept outside the DeviceInfo instance.
        assertEquals(id, new DeviceInfo(activity, new PersistentStorage(app), new ActivityProvider()).getDeviceIdentifier());

        assertFalse(deviceInfo.useSSL());
        assertTrue(new RequestBuilder(app, deviceInfo, "app").getUrl().startsWith("http://localhost:8419/"));
        // The flag goes into the package's live meta-data through the shadow package manager. The
        // same deviceInfo, which already answered false, must then answer true, so useSSL reads
        // the flag on each call.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("com.zalvebex.usessl", true);
        assertTrue(deviceInfo.useSSL());
        assertTrue(new RequestBuilder(app, deviceInfo, "app").getUrl().startsWith("https://"));
    }

    @Test
    public void theAdvertisingIdTaskGivesTheDevicesId() {
        String[] first = new PlayServicesAdvertisingIdTask(app).doInBackground();
        String[] second = new PlayServicesAdvertisingIdTask(app).doInBackground();
        assertEquals(36, first[0].length());
        // Two separate task objects agree, so the id is kept for the device rather than made per
        // task.
        assertEquals(first[0], second[0]);
        assertEquals("false", first[1]);
    }
}
