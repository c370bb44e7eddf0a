/*
 * Holds ad adapters keyed by their id, builds them from configs through a factory, and answers
 * lookups in the order of a zone's waterfall. Each adapter added registers this collection as its
 * expiry listener. Expiry therefore passes from the adapter to this collection, then on to the one
 * optional Listener with the current time attached. Parameter updates are matched by adapter id,
 * and ids needing new content are gathered the same way. scheduleAdapterAutoInit posts each
 * adapter's network init to a Handler according to that adapter's init delay.
 */
package com.zalvebex.ads;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AdAdapterCollection implements AdAdapter.ExpiryListener {
    private static final String TAG = "AdAdapterCollection";

    /**
     * Keyed by adapter id, so adding an adapter whose id is already present replaces the earlier
     * one.
     */
    private final HashMap<Integer, AdAdapter> mAdAdapters;

    public static class UnavailableAdAdapterException extends Exception {
        public UnavailableAdAdapterException(String detailMessage) {
            super(detailMessage);
        }
    }

    @Nullable
    Listener mListener;

    @NonNull
    private final AdAdapterFactory mAdAdapterFactory;

    @Nullable
    private AdAdapter.DebugListener debugListener = null;

    @SuppressLint("UseSparseArrays")
    public AdAdapterCollection(@NonNull AdAdapterFactory adAdapterFactory) {
        mAdAdapters = new HashMap<>();
        mAdAdapterFactory = adAdapterFactory;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void addAdAdapter(@NonNull AdAdapter adapter) {
        // Registered before storing so that expiry of any adapter held in the map reaches
        // onContentExpired.
        adapter.setExpiryListener(this);
        mAdAdapters.put(adapter.getID(), adapter);
    }

    public void createAdAdapters(AdAdapterConfig[] configs) {
        for (AdAdapterConfig config: configs) {
            AdAdapter adapter = mAdAdapterFactory.createAdAdapter(config);
            // Configs the factory returns null for are skipped silently. The debug listener is
            // applied only to adapters created here, so setDebugListener must be called before
            // this for it to reach them.
            if (adapter != null) {
                if (debugListener != null) {
                    adapter.setDebugListener(debugListener);
                }
                addAdAdapter(adapter);
            }
        }
    }

    @Nullable
    public AdAdapter get(int id) {
        return mAdAdapters.get(id);
    }

    /**
     * All AdAdapters in this collection, keyed by adapter id.
     */
    @NonNull
    public HashMap<Integer, AdAdapter> getAll() {
        // Returns the internal map itself, so changes made through it alter this collection.
        return mAdAdapters;
    }

    public AdAdapter[] getAdaptersForZone(AdZone zone) {
        // The zone's waterfall determines the order adapters are checked
        int[] adapterIds = zone.waterfall.getOrderedProviders();

        ArrayList<AdAdapter> sortedAdapters = new ArrayList<>();
        for (int id : adapterIds) {
            AdAdapter adapter = get(id);
            // Waterfall ids with no matching adapter are dropped, so the result keeps waterfall
            // order but may be shorter; e.g. waterfall [3, 7, 5] with only 3 and 5 present gives
            // adapters 3 then 5.
            if (adapter != null) {
                sortedAdapters.add(adapter);
            }
        }
        return sortedAdapters.toArray(new AdAdapter[sortedAdapters.size()]);
    }

    @Nullable
    public AdAdapter getTopAvailableAdapterForZone(AdZone zone) {
        // The zone's waterfall determines the order adapters are checked
        int[] adapterIds = zone.waterfall.getOrderedProviders();
        // The first adapter in waterfall order that exists and reports an ad available for this
        // zone wins; null when none do, including for an empty waterfall.
        for (int id: adapterIds) {
            AdAdapter adapter = get(id);
            if (adapter != null && adapter.isAdAvailable(zone)) {
                return adapter;
            }
        }
        return null;
    }

    /**
     * Passes updated parameters to the adapters with matching ids.
     */
    public void updateAdAdapterParameters(AdAdapterParameters[] adAdapterParameters) {
        for (AdAdapterParameters parameters : adAdapterParameters) {
            AdAdapter adAdapter = get(parameters.id);
            if (adAdapter != null) {
                adAdapter.updateParameters(parameters);
            }
        }
    }

    @NonNull
    public int[] getAdapterIdsRequiringContent() {
        ArrayList<Integer> ids = new ArrayList<>();

        // Ids come out in HashMap iteration order, not waterfall or insertion order; an empty
        // array is returned when no adapter needs new parameters.
        for (AdAdapter adapter : mAdAdapters.values()) {
            if (adapter.fuseAdNeedsNewParameters()) {
                ids.add(adapter.getID());
            }
        }

        int[] results = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            results[i] = ids.get(i);
        }

        return results;
    }

    public interface Listener {
        void onContentExpired(int adapterId, long time, long ttl);
    }

    @Override
    public void onContentExpired(@NonNull AdAdapter adapter, long ttl) {
        if (mListener != null) {
            // The time in ms is taken when the expiry is relayed, not when the content was loaded;
            // nothing is sent when no listener is set.
            mListener.onContentExpired(adapter.getID(), System.currentTimeMillis(), ttl);
        }
    }

    public void scheduleAdapterAutoInit(@NonNull Handler handler) {
        FuseLog.d(TAG, "Scheduling adapter auto inits");
        int countLazyInit = 0;
        int countImmediate = 0;
        int countDelayed = 0;
        for (final AdAdapter adAdapter : mAdAdapters.values()) {
            final int initDelay = adAdapter.getInitDelay();
            // A negative delay leaves the adapter for lazy init and posts nothing. Zero posts the
            // init to run as soon as the handler's looper reaches it. A positive value delays it
            // by that many ms, e.g. 5000 runs about five seconds later.
            if (initDelay < 0) {
                countLazyInit++;
                FuseLog.v(TAG, adAdapter.getName() + " - Lazy Init");
                continue;
            }

            final Runnable initRunnable = new Runnable() {
                @Override
                public void run() {
                    adAdapter.initNetwork();
                }
            };

            if (initDelay == 0) {
                countImmediate++;
                FuseLog.v(TAG, adAdapter.getName() + " - Immediate Init");
                handler.post(initRunnable);
            } else {
                countDelayed++;
                FuseLog.v(TAG, adAdapter.getName() + " - Delayed Auto Init: " + initDelay);
                handler.postDelayed(initRunnable, initDelay);

            }
        }
        FuseLog.d(TAG, "Scheduling adapter auto init finished.  Lazy: " + countLazyInit + ", immediate: " + countImmediate + ", delayed: " + countDelayed);
    }

    public void setDebugListener(@Nullable AdAdapter.DebugListener debugListener) {
        this.debugListener = debugListener;
    }
}
