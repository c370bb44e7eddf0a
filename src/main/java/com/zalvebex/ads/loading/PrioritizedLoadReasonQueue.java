package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;

import java.util.ArrayList;

/**
 * Zones waiting to load. pop gives the zone with the highest priority reason, the earliest added
 * among equals. A zone is queued once: adding it again only raises its reason.
 */
public class PrioritizedLoadReasonQueue {
    public static class QueuedZone {
        @NonNull
        public final AdZone adZone;
        @NonNull
        public final LoadReason loadReason;

        QueuedZone(@NonNull AdZone adZone, @NonNull LoadReason loadReason) {
            this.adZone = adZone;
            this.loadReason = loadReason;
        }
    }

    private final ArrayList<QueuedZone> mQueue = new ArrayList<>();

    public synchronized void add(@NonNull AdZone zone, @NonNull LoadReason reason) {
        for (int i = 0; i < mQueue.size(); i++) {
            QueuedZone queued = mQueue.get(i);
            // Matched by AdZone.equals.
            if (queued.adZone.equals(zone)) {
                if (reason.getPriority() > queued.loadReason.getPriority()) {
                    // Replaced in place, so a raised zone keeps its turn among equals; a lower or
                    // equal reason leaves it as it is.
                    mQueue.set(i, new QueuedZone(zone, reason));
                }
                return;
            }
        }
        mQueue.add(new QueuedZone(zone, reason));
    }

    @Nullable
    public synchronized QueuedZone pop() {
        QueuedZone best = null;
        for (QueuedZone queued : mQueue) {
            // Strictly greater, so the first of equal priority stays best.
            if (best == null || queued.loadReason.getPriority() > best.loadReason.getPriority()) {
                best = queued;
            }
        }
        // On an empty queue best is null, the remove does nothing and pop returns null.
        mQueue.remove(best);
        return best;
    }
}
