/*
 * Records the ordered events of one ad display, plus the optional adapter and offer involved.
 * Answers are derived by event name: whether the ad showed, completed, was clicked, aborted or
 * earned a reward, and the timestamp, count or context of a given event. Lookups scan the event
 * list from the start, so the first event with a name is the one reported by default. Equality and
 * hash code depend on the event list only.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.data.Offer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The result of an ad display request: the events that happened during the display,
 * together with the adapter and offer involved.
 */
public class AdDisplayOutcome {
    public static class Event {
        public final float time;
        @NonNull
        public final String event;
        @Nullable
        public final AdDisplayError error;
        /**
         * Optional extra integer for the event; getEventContext reports -1 when it is absent.
         */
        @Nullable public final Integer context;

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("Event{");
            sb.append("time=").append(time);
            sb.append(", event='").append(event).append('\'');
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Event event1 = (Event) o;

            // Two events are equal when time and name match; error and context are ignored, as
            // they are in hashCode.
            if (Float.compare(event1.time, time) != 0) return false;
            return event.equals(event1.event);

        }

        @Override
        public int hashCode() {
            // +0.0 and -0.0 both hash to 0 here because != treats them as equal; other times use
            // their float bits.
            int result = (time != +0.0f ? Float.floatToIntBits(time) : 0);
            result = 31 * result + event.hashCode();
            return result;
        }

        public Event(float time, @NonNull String event) {
            this(time, event, null, null);
        }

        public Event(float time, @NonNull String event, @Nullable AdDisplayError error) {
            this(time, event, error, null);
        }

        public Event(float time, @NonNull String event, @Nullable AdDisplayError error, @Nullable Integer context) {
            this.time = time;
            this.event = event;
            this.error = error;
            this.context = context;
        }
    }

    @Nullable private final AdAdapter adAdapter;

    @Nullable private final Offer offer;

    @NonNull
    public final ArrayList<Event> events;

    private final long startTime;

    public AdDisplayOutcome(long startTime, @NonNull Event... events) {
        this(startTime, null, null, events);
    }

    public AdDisplayOutcome(long startTime, @Nullable Offer offer, @Nullable AdAdapter adAdapter, @NonNull Event... events) {
        ArrayList<Event> list = new ArrayList<>();
        // The varargs are copied into a new list so events can be appended later.
        Collections.addAll(list, events);
        this.events = list;
        this.adAdapter = adAdapter;
        this.offer = offer;
        this.startTime = startTime;
    }

    public AdDisplayOutcome(long startTime, @Nullable Offer offer, @Nullable AdAdapter adAdapter, @NonNull ArrayList<Event> events) {
        this.adAdapter = adAdapter;
        // This overload stores the caller's list itself, so later changes the caller makes to it
        // show in this outcome.
        this.events = events;
        this.offer = offer;
        this.startTime = startTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdDisplayOutcome that = (AdDisplayOutcome) o;

        return events.equals(that.events);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("AdDisplayOutcome{");
        sb.append("events=[");
        for (Event event : events) {
            sb.append("\t").append(event.toString()).append(",\n");
        }
        sb.append("]}");
        return sb.toString();
    }

    @Nullable
    private Event findEvent(@NonNull String eventType) {
        return findEvent(eventType, 0);
    }

    @Nullable
    private Event findEvent(@NonNull String eventType, int index) {
        // Counts only events with a matching name, zero-based; e.g. events [a, b, a] with name a
        // and index 1 return the third event. Null is returned when there are fewer matches than
        // index + 1.
        int count = 0;
        for (Event event : events) {
            if (event.event.equals(eventType)) {
                if (count == index) {
                    return event;
                } else {
                    count++;
                }
            }
        }

        return null;
    }

    @Nullable
    public Long getEventTimestamp(@NonNull String eventType) {
        return getEventTimestamp(eventType, 0);
    }

    /**
     * @param index The index of the instance of this event type. Eg if "watched_20_percent" happened
     *              at 10 seconds and 20 seconds then you could ask for the event timestamp at index
     *              0 or 1.
     *
     * @return null if the requested event didn't happen
     */
    @Nullable
    public Long getEventTimestamp(@NonNull String eventType, int index) {
        Event event = findEvent(eventType, index);
        if (event == null) return null;
        // The float time is cast to long, dropping any fraction, e.g. 12.7 becomes 12.
        return (long) event.time;
    }

    public int getEventCount(@NonNull String eventType) {
        int count = 0;
        for (Event event : events) {
            if (event.event.equals(eventType)) {
                count++;
            }
        }

        return count;
    }

    public int getEventContext(String eventType,int index){
        Event event = findEvent(eventType, index);

        if(event != null){
            if(event.context != null){
                return event.context;
            }
        }

        return -1;
    }

    private boolean hasEvent(@NonNull String eventType) {
        return findEvent(eventType) != null;
    }

    @Override
    public int hashCode() {
        return events.hashCode();
    }

    /**
     * A failed display or a rejected preroll counts as not shown; any other list, including an
     * empty one, counts as shown.
     */
    public boolean didShowAd() {
        //noinspection RedundantIfStatement
        if (hasEvent("ad_failed_to_display") || hasEvent("preroll_rejected")) {
            return false;
        }

        return true;
    }

    public boolean didAbortAd() {
        return hasEvent("ad_aborted");
    }

    public boolean didEarnReward() {
        // A failure overrides any reward event in the same outcome.
        if (hasEvent("ad_failed_to_display")) {
            return false;
        }

        return hasEvent("reward_earned");
    }

    /**
     * A failure outranks everything. When ad_completed is present a skip is ignored, e.g.
     * [ad_skipped, ad_completed] returns true while [ad_skipped] alone returns false.
     */
    public boolean didCompleteAd() {
        if (hasEvent("ad_failed_to_display")) {
            return false;
        }

        if (hasEvent("ad_completed")) {
            return true;
        }

        // A display that was not skipped counts as completed
        if(!hasEvent("ad_skipped")){
            return true;
        }

        return false;
    }

    public boolean didClickAd() {
        return hasEvent("ad_clicked");
    }

    @Nullable
    public Integer getAdapterId() {
        if (adAdapter == null) {
            return null;
        }

        return adAdapter.getID();
    }

    @Nullable
    public Integer getAdapterMediaType() {
        if (adAdapter == null) {
            return null;
        }

        return adAdapter.getMediaType();
    }


    /**
     * Returns the asset id of the adapter that was shown.
     *
     * Null will be returned if there is no adapter.
     */
    @Nullable public Integer getAssetId() {
        return adAdapter != null ? adAdapter.getAssetId() : null;
    }

    @Nullable Integer getCampaignId() {
        return adAdapter != null ? adAdapter.getCampaignId() : null;
    }

    @Nullable
    public AdDisplayError getError() {
        // The error comes from the first failure event only; null when there was no failure or
        // that event carried no error.
        Event failure = findEvent("ad_failed_to_display");
        return failure != null ? failure.error : null;
    }

    /**
     * @return The Offer that represents what was shown on screen. Null if an offer was not created.
     */
    @Nullable
    public Offer getOffer() {
        return offer;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean wasVideoAd() {
        // False when there is no adapter.
        return adAdapter != null && adAdapter.isVideo();
    }
}
