/*
 * Builds provider configs from plain key/value maps and checks which of them AdAdapterFactory
 * turns into adapters. A DeviceInfo built on a Robolectric activity lets the test compare the
 * adapter's parameters with it.
 */
package com.zalvebex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.zalvebex.ActivityProvider;
import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.PersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * The factory makes the adapter that a provider config names, and none for a disabled config or a
 * missing class.
 */
@RunWith(RobolectricTestRunner.class)
public class AdAdapterFactoryTest {
    /**
     * Every config gets id "5", which is the ID the adapter reports below; only the class name and
     * the enabled flag vary.
     */
    private static AdAdapterConfig config(String className, String enabled) {
        HashMap<String, String> values = new HashMap<>();
        values.put("id", "5");
        values.put("class", className);
        values.put("enabled", enabled);
        return AdAdapterConfig.createFromValues(values, null);
    }

    @Test
    public void theNamedNetworkIsWrappedAndTheRestGiveNull() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo deviceInfo = new DeviceInfo(activity, new PersistentStorage(activity), new ActivityProvider());
        AdAdapterFactory factory = new AdAdapterFactory(new ActivityProvider(), deviceInfo);

        AdAdapter adapter = factory.createAdAdapter(config("com.zalvebex.stubs.networks.StandInNetwork", "1"));
        assertEquals(5, adapter.getID());
        assertEquals("StandInNetwork", adapter.getName());
        // The factory passes device facts into the adapter's parameters, so is_tablet must equal
        // the DeviceInfo flag as text.
        assertEquals(String.valueOf(deviceInfo.isTablet), adapter.getParameters().get("is_tablet"));
        assertNull(factory.createAdAdapter(config("com.zalvebex.stubs.networks.StandInNetwork", "0")));
        // Neither a class that cannot be found nor one that exists but is no network, such as
        // String, yields an adapter.
        assertNull(factory.createAdAdapter(config("com.example.NoSuchNetwork", "1")));
        assertNull(factory.createAdAdapter(config("java.lang.String", "1")));
    }
}
