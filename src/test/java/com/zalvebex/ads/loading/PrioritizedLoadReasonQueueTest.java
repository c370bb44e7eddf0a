/*
 * Feeds five adds for three zones into the queue and pops until it is empty, checking both the
 * order and that a zone added twice leaves one entry.
 */
package com.zalvebex.ads.loading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalvebex.data.AdZone;

import org.junit.Test;

/**
 * The order in which the load queue hands out zones.
 */
public class PrioritizedLoadReasonQueueTest {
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
        // b keeps Preload: it pops before c though both are Preload, and an Other would have put
        // it after c.
        queue.add(b, LoadReason.Other);

        PrioritizedLoadReasonQueue.QueuedZone first = queue.pop();
        assertSame(a, first.adZone);
        assertEquals(LoadReason.Show, first.loadReason);
        assertSame(b, queue.pop().adZone);
        assertEquals(LoadReason.Preload, queue.pop().loadReason);
        // Three pops empty the queue, one per zone.
        assertNull(queue.pop());
    }
}
