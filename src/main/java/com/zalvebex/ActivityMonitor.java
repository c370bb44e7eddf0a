/*
 * Tracks whether the app session is active by receiving activity lifecycle callbacks for the whole
 * application, and reports suspends and resumes to the server. A pause of the tracked activity
 * marks the session PossiblySuspended and starts a one-shot timer in ActivityTimer. If no resume
 * cancels that timer within the timeout, the timer thread calls onProbablySuspended, which marks
 * the session Suspended and calls suspendSession. A resume cancels any pending timer and records
 * the resumed activity. If the session was Suspended, the resume also resets the session
 * timestamp, sends resumeSession with location, Wi-Fi state and adapters awaiting content, and on
 * success schedules an ad body request.
 */
package com.zalvebex;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdBodyRequestManager;
import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.Response;
import com.zalvebex.location.LocationService;
import com.zalvebex.log.FuseLog;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.ISessionTimestampProvider;
import com.zalvebex.util.StringUtil;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class monitors the lifecycle of an activity.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks, ISessionTimestampProvider {
    private static final String TAG = "ActivityMonitor";

    // Grace period after the monitored activity is paused before the
    // session is treated as suspended.
    private static final int DEFAULT_SUSPEND_TIMEOUT_MS = 15000;

    /**
     * Active after construction and after every resume; PossiblySuspended from a pause of the
     * tracked activity until a resume or the timer firing; Suspended from the timer firing until
     * the next resume.
     */
    enum SessionStatus {
        Active,
        PossiblySuspended,
        Suspended
    }

    @NonNull
    private final AdBodyRequestManager mAdBodyRequestManager;
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final LocationService mLocationService;
    @NonNull
    private SessionStatus mSessionStatus;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final ActivityTimer mTimer;
    @NonNull
    private final API mApi;
    @NonNull
    private final DeviceInfo mDeviceInfo;

    private int mSuspendTimeout;
    /**
     * Set at construction and reset only when a resume follows a Suspended state, so it marks when
     * the current session began.
     */
    private long mSessionTimestampMS = new Date().getTime();

    public ActivityMonitor(
            @NonNull Activity activity,
            @NonNull ActivityProvider activityProvider,
            @NonNull API api,
            @NonNull DeviceInfo deviceInfo,
            @NonNull LocationService locationService,
            @NonNull AdAdapterCollection adAdapterCollection,
            @NonNull AdBodyRequestManager adBodyRequestManager) {
        // Supplies a fresh ActivityTimer; the package-private constructor accepts the timer as a
        // parameter so a different one can be passed in.
        this(activity, activityProvider, api, deviceInfo, locationService, adAdapterCollection, adBodyRequestManager, new ActivityTimer());
    }

    ActivityMonitor(
            @NonNull Activity activity,
            @NonNull ActivityProvider activityProvider,
            @NonNull API api,
            @NonNull DeviceInfo deviceinfo,
            @NonNull LocationService locationService,
            @NonNull AdAdapterCollection adAdapterCollection,
            @NonNull AdBodyRequestManager adBodyRequestManager,
            @NonNull ActivityTimer timer) {

        mSessionStatus = SessionStatus.Active;
        mApi = api;
        mActivityProvider = activityProvider;
        mTimer = timer;
        // The timer task calls its listener with no null check, so the listener has to be set
        // before any pause can start the timer.
        mTimer.setListener(this);
        mDeviceInfo = deviceinfo;
        mLocationService = locationService;
        mAdAdapterCollection = adAdapterCollection;
        mAdBodyRequestManager = adBodyRequestManager;
        setSuspendTimeout(DEFAULT_SUSPEND_TIMEOUT_MS);
        // Registration is the last step, so lifecycle callbacks only arrive once every field has
        // been assigned.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * The timer reads its own copy of the timeout when it schedules, so a new value only affects
     * timers started afterwards.
     */
    private void setSuspendTimeout(int timeoutMS) {
        mSuspendTimeout = timeoutMS;
        mTimer.setSuspendTimeout(mSuspendTimeout);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        FuseLog.e(TAG, "Activity Resumed: " + activity.getClass().getCanonicalName());
        // Cancelling first stops a pending grace-period timer from suspending the session after
        // this resume. If the task already fired and is waiting on this monitor, it finds the
        // session Active and returns.
        mTimer.cancelPauseTimer();
        // Later pauses count only if they come from this activity.
        mActivityProvider.set(activity);

        if (mSessionStatus == SessionStatus.Suspended) {
            mSessionTimestampMS = new Date().getTime();

            final Location location = mLocationService.getRawLastKnownLocation(mActivityProvider.get());
            // With no last known location, latitude, longitude and accuracy are all sent as 0.
            final double latitude = location != null ? location.getLatitude() : 0;
            final double longitude = location != null ? location.getLongitude() : 0;
            final float accuracy = location != null ? location.getAccuracy() : 0;

            int[] waitingAdapterIds = mAdAdapterCollection.getAdapterIdsRequiringContent();
            // An empty list is sent as "-1"; adapter ids {3, 7} are sent as "3,7".
            String waitingAdapterIdsString = waitingAdapterIds.length == 0 ? "-1" : StringUtil.join(waitingAdapterIds, ",");
            mApi.resumeSession(mDeviceInfo.isConnectedToWifi(), latitude,
                    longitude, accuracy, waitingAdapterIdsString, new Action.ActionListener<ActivityMonitor>(this) {

                        @Override
                        public void onActionRequestCompleted(ActivityMonitor object, Response response) {
                            // Falls back to the default delay when the server response gives no
                            // auto-fetch delay.
                            int adDelay = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : AdBodyRequestManager.DEFAULT_DELAY_MS;
                            mAdBodyRequestManager.postRequest(adDelay);
                        }

                        @Override
                        public void onActionRequestFailed(ActivityMonitor object, @NonNull FuseError error) {

                        }
                    });
        }

        // Set unconditionally, so a resume during the grace period simply returns the session to
        // Active without any server call.
        mSessionStatus = SessionStatus.Active;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pauses of other activities are ignored. When activity A starts activity B, A pauses and
        // starts the timer, and B's resume then cancels it.
        if (activity == mActivityProvider.get()) {
            // A pause may come from an orientation change rather than the app
            // being backgrounded, so a grace period is used before the session
            // is treated as suspended.
            mSessionStatus = SessionStatus.PossiblySuspended;
            // If a timer already exists this returns early, so repeated pauses do not restart the
            // grace period.
            mTimer.startPauseTimer();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public synchronized void onProbablySuspended() {
        // A resume that came first has made the session active again.
        if (mSessionStatus != SessionStatus.PossiblySuspended) {
            return;
        }
        mSessionStatus = SessionStatus.Suspended;
        // No listener is passed, so the outcome of the suspend call is not handled here.
        mApi.suspendSession(null);
    }

    public SessionStatus getSessionStatus() {
        return mSessionStatus;
    }

    @Override
    public long getSessionTimestampMS() {
        return mSessionTimestampMS;
    }

    /**
     * Holds at most one pending java.util.Timer; a null field means no suspension check is
     * scheduled.
     */
    public static class ActivityTimer {
        private Timer timer;
        private int suspendTimeout;
        private ActivityMonitor listener;

        public void startPauseTimer() {
            if (timer != null) {
                return;
            }

            // A new Timer is created on each start because a cancelled java.util.Timer cannot
            // schedule further tasks.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's background thread, not the main thread;
                    // onProbablySuspended and onActivityResumed are synchronized on the monitor.
                    listener.onProbablySuspended();
                }
            }, suspendTimeout);
        }

        /**
         * The field is not cleared when the task runs, so after firing it stays set until the next
         * resume calls this method.
         */
        public void cancelPauseTimer() {
            if (timer == null) {
                return;
            }
            // Cancelling discards the task if it has not yet run and ends the timer's background
            // thread.
            timer.cancel();
            timer = null;
        }

        public void setSuspendTimeout(int suspendTimeout) {
            this.suspendTimeout = suspendTimeout;
        }

        public void setListener(ActivityMonitor listener) {
            this.listener = listener;
        }
    }
}
