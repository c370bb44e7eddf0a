package com.zalvebex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.loading.PrioritizedLoadReasonQueue;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdZone;

import org.junit.Test;

import java.util.HashMap;

/**
 * The rules of the small types the jobs rest on.
 */
public class RulesTest {
    @Test
    public void hashMapCasterConvertsAndFallsBackToDefaults() {
        HashMap<String, String> map = new HashMap<>();
        map.put("n", " 42 ");
        map.put("bad", "x");
        map.put("yes", "1");
        map.put("true", "TRUE");
        map.put("no", "0");
        map.put("long", "9000000000");
        map.put("w", "3, 7,9");
        map.put("wbad", "3,x");
        map.put("versions", "1.0, 2.1");
        HashMapCaster caster = new HashMapCaster(map);

        assertEquals(42, caster.getInt("n"));
        assertEquals(0, caster.getInt("bad"));
        assertEquals(0, caster.getInt("missing"));
        assertEquals(-1, caster.getInt("missing", -1));
        assertEquals(9000000000L, caster.getLong("long"));
        assertTrue(caster.getBool("yes"));
        assertTrue(caster.getBool("true"));
        assertFalse(caster.getBool("no"));
        assertFalse(caster.getBool("missing"));
        assertArrayEquals(new int[]{3, 7, 9}, caster.getIntArray("w"));
        assertNull(caster.getIntArray("wbad"));
        assertNull(caster.getIntArray("missing"));
        assertEquals(new APIVersion("2.1"), caster.getAPIVersions("versions").get(1));
        assertTrue(caster.getAPIVersions("missing").isEmpty());
        assertNull(caster.getAPIVersion("missing"));
    }

    @Test
    public void stringUtilJoinsAndSplits() {
        assertEquals("3,7", StringUtil.join(new int[]{3, 7}, ","));
        assertEquals("", StringUtil.join(new int[0], ","));
        assertArrayEquals(new int[]{1, 2}, StringUtil.toIntArray(" 1 ,,2", ","));
        assertArrayEquals(new int[0], StringUtil.toIntArray("", ","));
        assertArrayEquals(new int[]{5, 6}, StringUtil.toIntArray("5|6", "|"));
        assertTrue(StringUtil.isNullOrEmpty(null));
        assertTrue(StringUtil.isNullOrEmpty(""));
        assertFalse(StringUtil.isNullOrEmpty(" "));
    }

    @Test
    public void loadQueuePopsHighestPriorityFirstAndKeepsOneEntryPerZone() {
        AdZone a = new AdZone(1, "a", new int[]{1}, 1, true);
        AdZone b = new AdZone(2, "b", new int[]{1}, 1, true);
        AdZone c = new AdZone(3, "c", new int[]{1}, 1, true);
        PrioritizedLoadReasonQueue queue = new PrioritizedLoadReasonQueue();
        queue.add(a, LoadReason.Other);
        queue.add(b, LoadReason.Preload);
        queue.add(c, LoadReason.Preload);
        queue.add(a, LoadReason.Show);
        queue.add(b, LoadReason.Other);

        PrioritizedLoadReasonQueue.QueuedZone first = queue.pop();
        assertSame(a, first.adZone);
        assertEquals(LoadReason.Show, first.loadReason);
        assertSame(b, queue.pop().adZone);
        assertEquals(LoadReason.Preload, queue.pop().loadReason);
        assertNull(queue.pop());
    }

    @Test
    public void apiVersionsAreEqualByTheirText() {
        assertEquals(new APIVersion("2.7.0"), new APIVersion("2.7.0"));
        assertEquals(new APIVersion("2.7.0").hashCode(), new APIVersion("2.7.0").hashCode());
        assertNotEquals(new APIVersion("2.7.0"), new APIVersion("2.7"));
        assertEquals("2.7.0", new APIVersion("2.7.0").toString());
    }
}
