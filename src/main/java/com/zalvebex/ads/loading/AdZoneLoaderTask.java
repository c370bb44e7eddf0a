package com.zalvebex.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.model.AdLoadResult;
import com.zalvebex.ads.model.AdapterLoadError;
import com.zalvebex.ads.model.AdapterLoadResult;
import com.zalvebex.ads.model.FuseCheckAdError;
import com.zalvebex.data.AdZone;
import com.zalvebex.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents a task running in the background that will use a waterfall of AdProviders
 * to attempt to retrieve an ad to show the user.
 */
public class AdZoneLoaderTask implements AdAdapter.LoadListener {
    private static final String TAG = AdZoneLoaderTask.class.getSimpleName();
    @NonNull
    private final AdZone zone;

    public @NonNull
    AdZone getAdZone() {
        return zone;
    }

    @NonNull
    private LoadReason loadReason;

    public @NonNull LoadReason getLoadReason() {
        return loadReason;
    }

    /**
     * Only ever raises the reason; a lower-priority request leaves the current one in place.
     */
    public void upgradeLoadReason(LoadReason loadReason) {
        if(loadReason.getPriority() > this.loadReason.getPriority()){
            this.loadReason = loadReason;
        }
    }

    public enum State {Init, Loading, Finished}

    @NonNull
    private final AdAdapter[] adapters;

    private final int concurrentLoads;
    @NonNull
    private final Listener listener;

    @NonNull
    private final TimerController timerController;

    /**
     * The maximum amount of time that we're willing to spend waiting
     * for providers to respond with ads before we give up and deliver whatever
     * ads we have.
     */
    private final long maxTotalLoadTime;

    /**
     * List of AdProviders in our waterfall that we have not yet started to attempt to
     * download ads from.
     */
    @NonNull
    private ArrayList<AdAdapter> remainingAdaptersToLoad;

    /**
     * List of AdProviders that are downloading ads in the background right now.
     */
    @NonNull
    private Set<AdAdapter> loadingAdapters;

    /**
     * The state of the current loading task.  See State class for more info
     */
    @NonNull
    private State state;

    /**
     * Map of the load errors we have encountered so far with the ad providers.
     */
    @NonNull
    private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;

    @NonNull
    private HashMap<AdAdapter, Integer> adapterLoadStartTimes;

    private HashSet<TimestampedVastError> vastErrors;

    public AdZoneLoaderTask(@NonNull AdZone zone, @NonNull AdAdapter[] adapters, int concurrentLoads,
                            long maxTotalLoadTime, @NonNull LoadReason loadReason,
                            @NonNull TimerController timerController, @NonNull Listener listener) {
        this.adapters = adapters;
        this.concurrentLoads = concurrentLoads;
        this.maxTotalLoadTime = maxTotalLoadTime;
        this.loadReason = loadReason;
        this.adapterErrors = new HashMap<>();
        this.state = AdZoneLoaderTask.State.Init;
        // The waterfall order of adapters is the priority order: earlier entries are preferred
        // when several have ads.
        this.loadingAdapters = new HashSet<>(concurrentLoads);
        this.remainingAdaptersToLoad = new ArrayList<>(adapters.length);
        Collections.addAll(remainingAdaptersToLoad, adapters);
        this.timerController = timerController;
        // Timer callbacks reach this task through the owner, so it must be set before start()
        // schedules any timer.
        timerController.setOwner(this);
        this.zone = zone;
        this.listener = listener;
        this.adapterLoadStartTimes = new HashMap<>();
        this.vastErrors = new HashSet<>();
    }

    public @NonNull
    AdZoneLoaderTask.State getState() {
        return state;
    }

    public void start() {
        if (this.state != AdZoneLoaderTask.State.Init) {
            return;
        }

        //Start the timeout timer
        this.state = State.Loading;
        // The overall timeout runs even with an empty waterfall; reportCompletion cancels it.
        timerController.startTimeoutTimer(maxTotalLoadTime);

        if(adapters.length == 0){
            // A null suggested error lets reportCompletion choose CHECKAD_WATERFALL_EMPTY.
            reportCompletion(null);//Immediately report that loading is done!
            return;
        }

        //Begin loading some ads
        startLoading(concurrentLoads);
    }

    private void startLoading(int adaptersToLoadCount) {
        //Take the specified number of ad providers and pop them off the list of ad providers that we
        //have not yet attempted to get ads from.

        adaptersToLoadCount = Math.min(adaptersToLoadCount, remainingAdaptersToLoad.size());
        if(adaptersToLoadCount==0){
            FuseLog.v(TAG,"No More Adapters To Load");
        }
        AdAdapter[] adaptersToLoad = popAdapters(adaptersToLoadCount);

        //After we've removed them from the ad providers we're waiting for, add them to the set of
        //ad providers that are currently loading
        for (AdAdapter adapter : adaptersToLoad) {
            // Every popped adapter is marked loading before any load begins, so onAdLoaded for an
            // early one defers behind later ones in this batch only where the waterfall order says
            // so.
            loadingAdapters.add(adapter);
        }

        //Once the list of loading providers is updated, we can proceed to load from them.
        for (AdAdapter adapterToLoad : adaptersToLoad) {

            // An earlier adapter in this batch may already have completed the task, for example
            // through a cached ad; the rest are then left unstarted.
            if (state != AdZoneLoaderTask.State.Loading) {
                FuseLog.v(TAG, "Downloading is completed, preventing more adapters from loading");
                return; //If this stuff is running in a background thread, this may not be complete yet.
            }

            // An ad that is already cached counts as loaded at once, with no timer or start time
            // recorded.
            if (adapterToLoad.isAdAvailable(zone)) {
                onAdLoaded(adapterToLoad);
            } else {
                timerController.startTimerForAdapter(adapterToLoad, adapterToLoad.getTimeoutForLoadReason(loadReason));
                // The start time is in milliseconds since the overall timer began, read after the
                // adapter timer is armed.
                adapterLoadStartTimes.put(adapterToLoad, timerController.getCurrentDuration());
                // The adapter reports back through onAdLoaded or onAdFailedToLoad; unless it has
                // answered first, its timer reports PROVIDER_TIMED_OUT on the main thread.
                adapterToLoad.load(this, zone);
            }
        }
    }

    //Method call used by startLoading for removing items from list
    private AdAdapter[] popAdapters(int numberToPop) {
        AdAdapter[] resultArray = new AdAdapter[numberToPop];

        for (int i = 0; i < numberToPop; i++) {
            resultArray[i] = remainingAdaptersToLoad.remove(0);
        }

        return resultArray;
    }

    /**
     * Duration is the end time minus the start time. With a start of 200 and a failure at 1500,
     * the duration is 1300. An adapter that never started gets a start time of -1 and is measured
     * from 0.
     */
    public AdapterLoadResult createProviderResult(AdAdapter adapter) {
        TimestampedProviderStatus errorWithDuration = adapterErrors.get(adapter);
        Integer startTime = adapterLoadStartTimes.get(adapter);
        int endTime = startTime == null ? 0 : startTime;
        AdapterLoadError error = null;

        if (errorWithDuration != null) {
            // A recorded error takes precedence, and its timestamp ends the duration.
            endTime = errorWithDuration.duration;
            error = errorWithDuration.error;
        } else if (adapter.isAdAvailable(zone)) {
            endTime = timerController.getCurrentDuration();
            error = null;
        } else if (loadingAdapters.contains(adapter)) {
            // Still loading at completion, so the duration is 0.
            error = AdapterLoadError.PROVIDER_STILL_LOADING;
        } else if (!hasStartedLoadingAdapter(adapter)) {
            error = AdapterLoadError.PROVIDER_LOAD_NOT_STARTED;
        }

        return new AdapterLoadResult(
                // Adapter ID
                adapter.getID(),

                // Did Load
                adapter.isAdAvailable(zone),

                // Start Time
                (startTime == null ? -1 : startTime),

                // Duration
                endTime - (startTime == null ? 0 : startTime),

                // Error
                error);
    }

    private boolean hasStartedLoadingAdapter(AdAdapter adapter) {
        boolean hasStarted = true;

        for (AdAdapter pendingAdapter : remainingAdaptersToLoad) {
            // Compared by reference, matching the identity checks elsewhere in this class.
            if (adapter == pendingAdapter) {
                hasStarted = false;
                break;
            }
        }

        return hasStarted;
    }

    public AdLoadResult result = null;

    //Should be called when loading is done.  Will report the item to the listener in the correct
    //manner with the correct information.  Listener should never be notified directly.
    private void reportCompletion(@Nullable FuseCheckAdError suggestedError) {
        // Guards against reporting twice. Timeouts, late adapter callbacks and cancel() all land
        // here after the first report.
        if (state != AdZoneLoaderTask.State.Loading) {
            return;
        }

        state = AdZoneLoaderTask.State.Finished;
        // Stops the shared Timer, so any adapter timers still pending never fire.
        timerController.cancel();

        ArrayList<AdapterLoadResult> providerResults = new ArrayList<>(adapters.length);

        boolean didLoad = false;

        // For each waterfall provider generate proper result
        for (AdAdapter adapter : adapters) {
            AdapterLoadResult providerResult = createProviderResult(adapter);
            if (providerResult.didLoad) {
                didLoad = true;
            }

            providerResults.add(providerResult);
        }

        FuseCheckAdError error;

        // Any loaded adapter overrides a timeout or other suggested error.
        if (didLoad) {
            error = null;
        } else if(suggestedError!=null){
            error = suggestedError;
        }else if (adapters.length==0){
            error = FuseCheckAdError.CHECKAD_WATERFALL_EMPTY;
        }else{
            error = FuseCheckAdError.CHECKAD_NO_FILL;
        }

        result = new AdLoadResult(
        	//Did Load
        	didLoad,

        	//Start Time
        	timerController.getStartTime(),
        	
        	//Total Duration
        	timerController.getCurrentDuration(),

        	//Terminal Error
        	error,

            //VAST Errors
            vastErrors,

        	//Provider Results
        	providerResults.toArray(new AdapterLoadResult[0]));

        // Called while still on the callback's thread; AdLoader may start the next zone inside
        // this call.
        listener.loaderFinished(zone, result);
    }

    public void onLoadingTimeoutReached() {
        reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
    }

    public void cancel() {
        this.state = AdZoneLoaderTask.State.Finished;
        timerController.cancel();
    }

    /**
     * Called by individual ad provider when it finishes loading successfully
     *
     * We will compare this finished ad provider with the state of the waterfall
     * to determine was ads to choose.
     */
    @Override
    public void onAdLoaded(@NonNull AdAdapter loadedAdapter) {
        timerController.cancelTimerForAdapter(loadedAdapter);
        // A prior error for this adapter would otherwise mask its success in createProviderResult.
        adapterErrors.remove(loadedAdapter);

        // Completes only if no earlier adapter in the waterfall is still loading; otherwise it
        // waits for that adapter to fail or time out.
        for (AdAdapter adapter : adapters) {
            if (adapter == loadedAdapter) {
                reportCompletion(null);
                break;
            }
            else if(this.loadingAdapters.contains(adapter)) {
                FuseLog.v(TAG,
                        "Adapter " + loadedAdapter.getID()
                                + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
                break;
            }
        }
    }

    /**
     * Returns true when an adapter ahead of the given one in the waterfall is still loading.
     */
    private boolean shouldDeferReporting(AdAdapter loadedAdapter) {
        boolean defer = false;

        for (AdAdapter adapter : adapters) {
            if (adapter == loadedAdapter) {
                defer = false;
                break;
            }

            if (this.loadingAdapters.contains(adapter)) {
                defer = true;
                break;
            }
        }

        return defer;
    }

    @Override
	public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error) {
        timerController.cancelTimerForAdapter(adapter);
        // Recorded even after completion or cancel; only the refill below is skipped then.
        adapterErrors.put(adapter, new TimestampedProviderStatus(timerController.getCurrentDuration(), error));

        if (this.loadingAdapters.contains(adapter) && state==State.Loading) {
            this.loadingAdapters.remove(adapter);
            // Frees one concurrent slot and fills it with the next waterfall adapter, if any
            // remain.
            this.startLoading(1);
        }

        // Scans in waterfall order. An unstarted adapter stops the scan, since nothing after it
        // can yet be final. The first adapter with an ad completes the task unless an earlier one
        // is still loading.
        for (AdAdapter a : adapters) {
            if (!hasStartedLoadingAdapter(a)) {
                return;
            }

            if (a.isAdAvailable(zone)) {
                if (shouldDeferReporting(a)) {
                    return;
                } else {
                    reportCompletion(null);
                }
            }
        }

        // Nothing is left loading and nothing else completed the task, so it ends without a fill.
        if (loadingAdapters.size() == 0) {
            this.reportCompletion(null);
        }
    }

    @Override
    public void onVastError(@NonNull AdAdapter adAdapter, int errorCode) {
        // Timestamp is absolute wall-clock milliseconds: the start time plus elapsed time.
        this.vastErrors.add(new TimestampedVastError(adAdapter.getID(), errorCode, timerController.getStartTime()+timerController.getCurrentDuration()));
    }

    public static class Factory{
        public AdZoneLoaderTask newAdZoneLoaderTask(AdZone adZone,
                                                AdAdapter[] providers,
                                                int concurrentLoads,
                                                long maxTotalLoadTime,
                                                LoadReason loadReason,
                                                Listener listener) {

            return new AdZoneLoaderTask(adZone, providers, concurrentLoads,
                    maxTotalLoadTime, loadReason, new AdZoneLoaderTask.TimerController(), listener);
        }
    }

    public interface Listener {
        void loaderFinished(AdZone adZone, AdLoadResult result);
    }

    /**
     * All timers share one Timer thread; each callback is posted to the main looper, so task
     * callbacks run on the main thread.
     */
    public static class TimerController {
        private Timer timer;
        private TimerTask timeoutTimer;
        private HashMap<AdAdapter, TimerTask> loadTimers;
        private AdZoneLoaderTask owner;
        private long startTime;
        private Handler handler;

        public TimerController() {
            this.timer = new Timer("AdLoaderTask Timer");
            this.loadTimers = new HashMap<>();
            this.handler = new Handler(Looper.getMainLooper());
        }

        public void startTimeoutTimer(long timeInMillis) {
            startTime = new Date().getTime();

            timeoutTimer = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.onLoadingTimeoutReached();
                            }
                        });
                    }
                }
            };
            timer.schedule(timeoutTimer, timeInMillis);
        }

        public void startTimerForAdapter(final AdAdapter adapter, long timeInMillis) {
            TimerTask adapterTimer = new TimerTask() {
                @Override
                public void run() {
                    if (owner != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An adapter that answered first has taken its timer out.
                                if (loadTimers.remove(adapter) != null) {
                                    owner.onAdFailedToLoad(adapter, AdapterLoadError.PROVIDER_TIMED_OUT);
                                }
                            }
                        });
                    }
                }
            };
            loadTimers.put(adapter, adapterTimer);

            //Run task on shared thread.
            timer.schedule(adapterTimer, timeInMillis);
        }

        public void cancel() {
            timer.cancel();
        }

        public void cancelTimerForAdapter(AdAdapter adapter) {
            TimerTask adapterTimer = loadTimers.remove(adapter);
            if (adapterTimer != null) {
                adapterTimer.cancel();
            }
        }

        public void setOwner(AdZoneLoaderTask owner) {
            this.owner = owner;
        }

        public int getCurrentDuration() {
            // Milliseconds since startTimeoutTimer, cast to int. Before that is called, startTime
            // is 0, so the value is the truncated epoch time.
            return (int)(new Date().getTime() - startTime);
        }

        public long getStartTime() {
            return startTime;
        }
    }
}
