/*
 * Runs ad loads for zones one task at a time. loadZone does one of three things: it folds a
 * request into the running AdZoneLoaderTask, queues it, or preempts the running task and builds a
 * new one through the factory. When a task reports through loaderFinished, the current task is
 * cleared and the listener is told. The next queued zone is then popped and loaded, so the queue
 * drains one task after another. A larger getPriority value wins.
 */
package com.zalvebex.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;

import java.util.Date;
import java.util.HashSet;

public class AdLoader implements AdZoneLoaderTask.Listener{

    /**
     * In milliseconds; used as each new task's total load time until setGlobalTimeout replaces it.
     */
    private static final int DEFAULT_ZONE_LOAD_TIME = 10000;

    /**
     * Passed to each task as how many adapters it loads at the same time.
     */
    private static final int MAX_CONCURRENT_LOADS = 3;
    private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME;

    @NonNull private final AdAdapterCollection mAdAdapterCollection;
    @NonNull private final AdZoneLoaderTask.Factory mTaskFactory;
    @Nullable private AdZoneLoaderTask mCurrentTask;
    private final PrioritizedLoadReasonQueue mQueue;
    @Nullable private Listener mListener;

    public AdLoader(@NonNull AdAdapterCollection adAdapterCollection,
                    @NonNull AdZoneLoaderTask.Factory factory,
                    @NonNull PrioritizedLoadReasonQueue queue) {
        mAdAdapterCollection = adAdapterCollection;
        mTaskFactory = factory;
        mQueue = queue;
    }

    public synchronized void loadZone(@NonNull AdZone zone, @NonNull LoadReason loadReason) {
        if(mCurrentTask!=null){
            boolean loadZoneIsCurrentTask = mCurrentTask.getAdZone().equals(zone);
            if (loadZoneIsCurrentTask) {
                mCurrentTask.upgradeLoadReason(loadReason);
                return;
            }

            // True only when the running task's priority is strictly greater, e.g. running 2
            // against new 1; on a tie the new request takes over.
            boolean isLowerPriority = mCurrentTask.getLoadReason().getPriority() > loadReason.getPriority();
            if(isLowerPriority){
                mQueue.add(zone, loadReason); //queue the new ad zone and return
                return;
            }else{
                mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
                // Cancelling marks the task Finished and stops its timers, so it never reports to
                // this loader; the queued entry is what brings that zone back later.
                mCurrentTask.cancel(); //cancel current task to run the new one
            }
        }

        // Checked after any preemption, so a disabled zone still displaces the running task, which
        // then returns from the queue via loaderFinished.
        if (!zone.getEnabled()) {
            //return new result for disabled zone
            loaderFinished(zone, new AdLoadResult(false, new Date().getTime(), 0L, FuseCheckAdError.CHECKAD_WATERFALL_DISABLED, new HashSet<TimestampedVastError>()));
            return;
        }

        mCurrentTask = mTaskFactory.newAdZoneLoaderTask(zone,
                mAdAdapterCollection.getAdaptersForZone(zone),
                MAX_CONCURRENT_LOADS, mGlobalTimeout, loadReason, this);
        mCurrentTask.start();
    }

    @Nullable
    public AdZoneLoaderTask getCurrentTask() {
        return mCurrentTask;
    }

    @Override
    public void loaderFinished(AdZone adZone, AdLoadResult adLoadResult) {
        mCurrentTask = null;
        if (mListener != null) {
            mListener.didFinishLoadingAdZone(adZone, adLoadResult);
        }

        PrioritizedLoadReasonQueue.QueuedZone queuedZone = mQueue.pop();
        if(queuedZone!=null) {
            loadZone(queuedZone.adZone, queuedZone.loadReason);
        }
    }

    public void setListener(@NonNull Listener listener) {
        mListener = listener;
    }

    /**
     * Only tasks created after this call see the new value.
     */
    public void setGlobalTimeout(int timeout) {
        mGlobalTimeout = timeout;
    }

    public interface Listener {
        void didFinishLoadingAdZone(AdZone adZone, AdLoadResult result);
    }
}
