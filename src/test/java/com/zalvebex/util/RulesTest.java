package com.zalvebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.ads.loading.PrioritizedLoadReasonQueue;
import com.zalvebex.data.AdZone;

import org.junit.Test;

/**
 * The rules of the small types the jobs rest on.
 */
public class RulesTest {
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
}
