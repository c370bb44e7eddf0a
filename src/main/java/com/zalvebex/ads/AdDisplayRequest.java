/*
 * Runs the display of one ad from launch to outcome. display() records the first event, stores
 * itself in the static activeAdDisplayRequest and starts ContainerActivity. When that container
 * resumes, the request shows the preroll if there is one, or asks the adapter to display. Adapter,
 * VAST and offer callbacks each add a timed event to one shared list. A rejected preroll, a
 * failure, a close, a closed postroll, abort() or a destroyed container all lead to finish().
 * finish() acts once: it builds an AdDisplayOutcome, passes it to the handler, resumes the adapter
 * and closes the container. SimpleUrlPoker sends beacon GETs, and Factory builds requests.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.AdZone;
import com.zalvebex.data.Offer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class AdDisplayRequest implements AdAdapter.DisplayListener {

    /**
     * Assigned in display() to the request that most recently began displaying; finish() does not
     * reset it.
     */
    public static AdDisplayRequest activeAdDisplayRequest = null;

    /**
     * Event names stored in mEvents; hasEvent matches them by string equality, so each value must
     * stay distinct from the others.
     */
    public static final String DISPLAY_REQUEST_STARTED = "started";
    public static final String CONTAINER_STARTED = "container_started";
    public static final String PREROLL_SHOWN = "preroll_shown";
    public static final String PREROLL_REJECTED = "preroll_rejected";
    public static final String PREROLL_ACCEPTED = "preroll_accepted";
    public static final String ADAPTER_DISPLAY_REQUESTED = "adapter_display_requested";
    public static final String AD_DISPLAYED = "ad_displayed";
    public static final String AD_ABORTED = "ad_aborted";
    public static final String AD_FAILED_TO_DISPLAY = "ad_failed_to_display";
    public static final String AD_SKIPPED = "ad_skipped";
    public static final String AD_CLICKED = "ad_clicked";
    public static final String AD_COMPLETED = "ad_completed";
    public static final String REWARD_EARNED = "reward_earned";
    public static final String AD_CLOSED = "ad_closed";
    public static final String POSTROLL_CLOSED = "postroll_closed";
    public static final String POSTROLL_SHOWN = "postroll_shown";
    public static final String VAST_ERROR = "vast_error";
    public static final String VAST_PROGRESS = "vast_progress";
    public static final String VAST_SKIP = "vast_skip";
    public static final String VAST_REPLAY = "vast_replay";
    public static final String OFFER_DISPLAYED = "offer_displayed";
    public static final String OFFER_REJECTED = "offer_rejected";
    public static final String OFFER_ACCEPTED = "offer_accepted";


    @NonNull
    private final AdDisplayHandler mHandler;
    @NonNull
    private final AdAdapter mAdAdapter;
    @NonNull
    private final AdZone mAdZone;
    @NonNull
    private final DurationTimer mDurationTimer;
    @NonNull
    private final Date mRequestStartTime;
    /**
     * Grows in callback order and is handed to the outcome by finish(); onContainerDestroyed also
     * scans it through hasEvent to decide which closing events are still missing.
     */
    @NonNull
    private final ArrayList<AdDisplayOutcome.Event> mEvents;
    @Nullable
    private final Preroll mPreroll;
    @Nullable
    private final Postroll mPostroll;
    private final boolean mManuallyHandleMRaidClicks;
    @NonNull
    private final SimpleUrlPoker mUrlPoker;
    @Nullable
    private final Integer mContainerBackgroundColor;

    /**
     * Makes finish() take effect once; a second close, failure or abort can still add an event but
     * builds no second outcome.
     */
    private boolean isFinished;
    /**
     * Makes display() one-shot, so a repeated call neither restarts the timer nor launches a
     * second container.
     */
    private boolean started = false;
    /**
     * Set only by onRewardedVideoCompleted; onAdClosed shows the postroll only when this is true
     * and a postroll exists.
     */
    private boolean shouldShowPostroll = false;
    /**
     * Starts empty, so get() returns null until a container resumes; callbacks that need the
     * activity return early in that case.
     */
    private WeakReference<ContainerActivity> mContainerActivity = new WeakReference<>(null);

    /**
     * Supplied by the caller of display() and passed into the outcome; it is separate from
     * mRequestStartTime, which is taken at construction.
     */
    private long startTime;

    @Nullable
    Offer mOffer;

    public AdDisplayRequest(@NonNull AdAdapter adAdapter,
                            @NonNull AdZone adZone,
                            @NonNull DurationTimer durationTimer,
                            @Nullable Preroll preroll,
                            @Nullable Postroll postroll,
                            boolean manuallyHandleMRaidClicks,
                            @Nullable Integer containerBackgroundColor,
                            @NonNull SimpleUrlPoker urlPoker,
                            @NonNull ArrayList<AdDisplayOutcome.Event> events,
                            @NonNull AdDisplayHandler handler) {
        mAdAdapter = adAdapter;
        mAdZone = adZone;
        mDurationTimer = durationTimer;
        mRequestStartTime = new Date();
        mHandler = handler;
        mPreroll = preroll;
        mPostroll = postroll;
        mEvents = events;
        mOffer = null;
        mManuallyHandleMRaidClicks = manuallyHandleMRaidClicks;
        mUrlPoker = urlPoker;
        isFinished = false;
        mContainerBackgroundColor = containerBackgroundColor;
    }

    @NonNull
    public AdZone getAdZone() {
        return mAdZone;
    }

    /**
     * Counts from construction, not from display(): a request built at 1000 ms and asked at 3500
     * ms returns 2500.
     */
    public long getRequestDurationInMS() {
        return (new Date().getTime() - mRequestStartTime.getTime());
    }

    /**
     * Each event is stamped with the DurationTimer reading at the moment it is added; display()
     * starts the timer before it logs the first event.
     */
    private void addEvent(@NonNull String event) {
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, null, null));
    }

    /**
     * The integer context carries a VAST error code or progress quartile.
     */
    private void addEvent(@NonNull String event, @Nullable Integer context) {
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, null, context));
    }

    private void addEvent(@NonNull String event, @Nullable AdDisplayError error) {
        mEvents.add(new AdDisplayOutcome.Event(mDurationTimer.getCurrentDuration(), event, error, null));
    }

    /**
     * Only the handler, adapter, zone, preroll and postroll decide equality; events, timers, flags
     * and the container are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdDisplayRequest that = (AdDisplayRequest) o;

        if (!mHandler.equals(that.mHandler)) return false;
        if (!mAdAdapter.equals(that.mAdAdapter)) return false;
        if (!mAdZone.equals(that.mAdZone)) return false;
        if (mPreroll != null ? !mPreroll.equals(that.mPreroll) : that.mPreroll != null) return false;
        return mPostroll != null ? mPostroll.equals(that.mPostroll) : that.mPostroll == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme; a null preroll
        // or postroll adds 0.
        int result = mHandler.hashCode();
        result = 31 * result + mAdAdapter.hashCode();
        result = 31 * result + mAdZone.hashCode();
        result = 31 * result + (mPreroll != null ? mPreroll.hashCode() : 0);
        result = 31 * result + (mPostroll != null ? mPostroll.hashCode() : 0);
        return result;
    }

    public void display(@NonNull Activity activity, long startTime) {
        if (started) {
            return;
        }
        this.startTime = startTime;
        started = true;
        // The timer starts before the first event is logged, so DISPLAY_REQUEST_STARTED and every
        // later event are measured from this point.
        mDurationTimer.start();
        addEvent(DISPLAY_REQUEST_STARTED);

        activeAdDisplayRequest = this;
        Intent containerActivityIntent = new Intent(activity, ContainerActivity.class);
        if (mContainerBackgroundColor != null) {
            containerActivityIntent.putExtra("background_color", mContainerBackgroundColor);
        }
        // Request code 0; the container then calls onContainerActivityResumed to continue the
        // flow.
        activity.startActivityForResult(containerActivityIntent, 0);
    }

    /**
     * Returns whether the preroll took over; on true, showing the adapter waits for
     * onPrerollClosed.
     */
    boolean displayPreroll(Activity activity) {
        if (mPreroll != null) {
            addEvent(PREROLL_SHOWN);
            mPreroll.display(activity, this);
            return true;
        } else {
            return false;
        }
    }

    void displayAdapter(@NonNull Activity activity) {
        addEvent(ADAPTER_DISPLAY_REQUESTED);
        mAdAdapter.display(mAdZone, activity, this);
    }

    /**
     * If the container has already been released, the user's choice is dropped without an event or
     * a finish.
     */
    public void onPrerollClosed(boolean accepted) {
        ContainerActivity activity = mContainerActivity.get();
        if (activity == null) {
            return;
        }

        if (accepted) {
            addEvent(PREROLL_ACCEPTED);
            displayAdapter(activity);
        } else {
            addEvent(PREROLL_REJECTED);
            finish();
        }
    }

    public void onPostrollClosed() {
        addEvent(POSTROLL_CLOSED);
        finish();
    }

    /**
     * The handler receives the outcome before the adapter is resumed and the container is closed;
     * a container that is already gone is simply skipped.
     */
    private void finish() {
        if (isFinished) {
            return;
        }
        isFinished = true;
        AdDisplayOutcome outcome = new AdDisplayOutcome(startTime, mOffer, mAdAdapter, mEvents);
        mHandler.onAdDisplayFinished(this, outcome);
        mAdAdapter.resumedAfterAdDisplay();
        Activity container = mContainerActivity.get();
        if (container != null){
            container.finish();
        }
    }

    /**
     * The event is added even when the request has already finished, but finish() then does
     * nothing.
     */
    public void abort() {
        addEvent(AD_ABORTED);
        finish();
    }

    @Override
    public void onAdDisplayed(AdAdapter adapter) {
        addEvent(AD_DISPLAYED);
        // Forwards the adapter's ID and media type so the handler learns which ad actually showed.
        mHandler.onAdDidDisplay(this, adapter.getID(), adapter.getMediaType());
    }

    @Override
    public void onAdFailedToDisplay(AdAdapter adapter, AdDisplayError adDisplayError) {
        // A display failure ends the request at once, so no postroll is shown and the error
        // travels with the event.
        addEvent(AD_FAILED_TO_DISPLAY, adDisplayError);
        finish();
    }

    @Override
    public void onAdSkipped(AdAdapter adapter) {
        addEvent(AD_SKIPPED);
    }

    @Override
    public void onAdClicked(AdAdapter adapter) {
        addEvent(AD_CLICKED);
    }

    @Override
    public void onAdCompleted(AdAdapter adapter) {
        addEvent(AD_COMPLETED);
    }

    @Override
    public void onRewardedVideoCompleted(AdAdapter adapter) {
        // Earning the reward is the only way to enable the postroll.
        shouldShowPostroll = true;
        addEvent(REWARD_EARNED);
    }

    @Override
    public void onAdClosed(AdAdapter adapter) {
        addEvent(AD_CLOSED);

        // If the container is gone, AD_CLOSED is still recorded but nothing finishes here; a later
        // onContainerDestroyed then finishes without adding another close.
        ContainerActivity activity = mContainerActivity.get();
        if (activity == null) {
            return;
        }

        // The postroll is only shown once a reward has been earned
        if (mPostroll != null && shouldShowPostroll) {
            addEvent(POSTROLL_SHOWN);
            mPostroll.display(activity, this);
        } else {
            finish();
        }
    }

    @Override
    public void onVastError(AdAdapter adAdapter, int errorCode) {
        addEvent(VAST_ERROR, errorCode);
    }

    @Override
    public void onVastReplay(AdAdapter adAdapter) {
        addEvent(VAST_REPLAY);
    }

    @Override
    public void onVastSkip(AdAdapter adAdapter) {
        addEvent(VAST_SKIP);
    }

    @Override
    public void onVastProgress(AdAdapter adAdapter, int quartile) {
        addEvent(VAST_PROGRESS, quartile);
    }

    @Override
    public void onOfferDisplayed(Offer offer) {
        mOffer = offer;
        addEvent(OFFER_DISPLAYED);
    }

    @Override
    public void onOfferAccepted() {
        addEvent(OFFER_ACCEPTED);
    }

    @Override
    public void onOfferRejected() {
        addEvent(OFFER_REJECTED);
    }

    @Override
    public void onOpenMRaidUrl(@NonNull String urlToOpen) {
        // When clicks are handled manually, the URL goes to the handler instead of being opened by
        // the container.
        if (!mManuallyHandleMRaidClicks) {
            ContainerActivity container = mContainerActivity.get();
            if (container != null) {
                container.openUrl(urlToOpen);
            }
        } else {
            mHandler.reportUrlToOpen(urlToOpen);
        }
    }

    @Override
    public void sendRequestToBeacon(@NonNull String urlToPoke) {
        mUrlPoker.pokeUrl(urlToPoke);
    }

    public void onContainerActivityResumed(@NonNull ContainerActivity containerActivity) {
        // A repeated resume of the same container is ignored, so the preroll or adapter launches
        // only once per container; a new container instance runs the flow again.
        if (containerActivity.equals(mContainerActivity.get())) {
            return;
        }

        mContainerActivity = new WeakReference<>(containerActivity);
        addEvent(CONTAINER_STARTED);

        // With a preroll, showing the adapter is deferred to onPrerollClosed(true).
        if (displayPreroll(containerActivity)) {
            return;
        }

        displayAdapter(containerActivity);
    }

    public void onContainerDestroyed() {
        // A container closed while the preroll was still open counts as a rejection
        if (hasEvent(PREROLL_SHOWN)) {
            if (!hasEvent(PREROLL_ACCEPTED) && !hasEvent(PREROLL_REJECTED)) {
                addEvent(PREROLL_REJECTED);
                finish();
                return;
            }
        }
        // Destroying the container before the adapter reported closing is logged as a skip plus
        // close, so the outcome always ends with a close event even when the ad never called back;
        // a container destroyed under the postroll only finishes the request.
        if (!isFinished) {
            if (!hasEvent(AD_CLOSED)) {
                addEvent(AD_SKIPPED);
                addEvent(AD_CLOSED);
            }
            finish();
        }
    }

    /**
     * Linear scan over every recorded event; returns true if any event has that name.
     */
    private boolean hasEvent(String eventName) {
        for (AdDisplayOutcome.Event event : mEvents) {
            if (event.event.equals(eventName)) {
                return true;
            }
        }
        return false;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Sends one beacon GET per call without waiting and gives no result to the caller.
     */
    public static class SimpleUrlPoker {

        public void pokeUrl(@NonNull final String urlToPoke) {
            AsyncTask<Void, Void, Void> pokeTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] params) {
                    try {
                        URL url = new URL(urlToPoke);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setAllowUserInteraction(false);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestMethod("GET");
                        // Only a 15-second connect timeout is set; no read timeout is configured.
                        conn.setConnectTimeout(15000);
                        conn.connect();
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (IOException e) {
                    }
                    return null;
                }
            };

            // Uses AsyncTask's default executor, so beacons from several calls run one after
            // another.
            pokeTask.execute();
        }

    }

    /**
     * Holds the preroll and postroll factories and builds requests with the optional screens
     * attached.
     */
    public static class Factory {

        @NonNull
        private final PrerollFactory mPrerollFactory;

        @NonNull
        private final PostRollFactory mPostrollFactory;

        public Factory(@NonNull PrerollFactory prerollFactory, @NonNull PostRollFactory postRollFactory) {
            mPrerollFactory = prerollFactory;
            mPostrollFactory = postRollFactory;
        }

        @NonNull
        public AdDisplayRequest create(@NonNull AdAdapter adAdapter,
                                       @NonNull AdZone adZone,
                                       boolean shouldShowPreroll,
                                       @NonNull String prerollAcceptText,
                                       @NonNull String prerollRejectText,
                                       boolean shouldShowPostroll,
                                       @NonNull String postrollContinueText,
                                       boolean manuallyHandleMRaidClicks,
                                       @Nullable Integer containerBackgroundColor,
                                       @NonNull AdDisplayHandler handler) {
            // A screen is built from the zone's rewardedObject only when its flag is set;
            // otherwise null, which displayPreroll and onAdClosed treat as no screen.
            Preroll preroll = shouldShowPreroll ? mPrerollFactory.create(adZone.rewardedObject, prerollAcceptText, prerollRejectText) : null;
            Postroll postroll = shouldShowPostroll ? mPostrollFactory.create(adZone.rewardedObject, postrollContinueText) : null;
            // Each request gets its own new timer, URL poker and empty event list, so requests
            // share no event history.
            return new AdDisplayRequest(adAdapter, adZone, new DurationTimer(), preroll, postroll,
                    manuallyHandleMRaidClicks, containerBackgroundColor, new SimpleUrlPoker(), new ArrayList<AdDisplayOutcome.Event>(), handler);
        }

    }
}
