/*
 * Queued actions are batched into one JSON POST on a Volley queue. postAction adds to the pending
 * list and, if no send is scheduled, posts mSend after the blocker's delay. send drains the list,
 * builds the body and enqueues the request. On the network thread the reply is parsed, stamped
 * with its duration and actions, and passed through every handler. Then each action's listener
 * gets the response, or the same FuseError on any failure. The pending list and mSendScheduled
 * share the pending list's lock, and the handler list has its own lock.
 */
package com.zalvebex.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.zalvebex.FuseError;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.log.FuseLog;
import com.mopub.volley.DefaultRetryPolicy;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.NoConnectionError;
import com.mopub.volley.ParseError;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.TimeoutError;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.Volley;

import org.json.JSONException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the actions to the server and hands the parsed replies on. Actions posted close together
 * go out in one request, no sooner than the ActionBlocker allows; the reply runs through every
 * ResponseHandler on the network thread and then reaches each action's listener on the main
 * thread.
 */
public class APIBase {
    private static final String TAG = "APIBase";
    /**
     * Per-request timeout; with the zero-retry policy below, a request gets one attempt of up to
     * 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @NonNull
    private final RequestQueue mRequestQueue;
    @NonNull
    private final RequestBuilder mRequestBuilder;
    @NonNull
    private final Handler mHandler;
    @NonNull
    private final ActionBlocker mActionBlocker;
    @NonNull
    private final ResponseParser mResponseParser = new ResponseParser();
    private final List<ResponseHandler> mResponseHandlers = new ArrayList<>();
    private final List<Action> mPendingActions = new ArrayList<>();
    /**
     * True from the moment mSend is posted until send starts, so only one run is pending at a
     * time.
     */
    private boolean mSendScheduled = false;

    private final Runnable mSend = new Runnable() {
        @Override
        public void run() {
            send();
        }
    };

    /**
     * Default wiring: a Volley queue on HurlStack, a main-looper handler and a new ActionBlocker;
     * the other constructor takes all of these as arguments.
     */
    public APIBase(@NonNull Context context, @NonNull RequestBuilder requestBuilder) {
        this(context, Volley.newRequestQueue(context, new HurlStack()), requestBuilder,
                new Handler(Looper.getMainLooper()), new ActionBlocker());
    }

    public APIBase(@NonNull Context context, @NonNull RequestQueue requestQueue, @NonNull RequestBuilder requestBuilder,
                   @NonNull Handler handler, @NonNull ActionBlocker actionBlocker) {
        mRequestQueue = requestQueue;
        mRequestBuilder = requestBuilder;
        mHandler = handler;
        mActionBlocker = actionBlocker;
    }

    /**
     * Handlers run in the order they are added.
     */
    public void addResponseHandler(@NonNull ResponseHandler handler) {
        synchronized (mResponseHandlers) {
            mResponseHandlers.add(handler);
        }
    }

    protected void postAction(@NonNull Action action) {
        synchronized (mPendingActions) {
            mPendingActions.add(action);
            if (!mSendScheduled) {
                mSendScheduled = true;
                // The delay is read only for the first action of a batch. For example, with a 200
                // ms delay, A at 0 ms schedules the send, B at 50 ms only joins the list, and both
                // go out at 200 ms.
                mHandler.postDelayed(mSend, mActionBlocker.getDelayMS());
            }
        }
    }

    private void send() {
        final List<Action> actions;
        synchronized (mPendingActions) {
            // Copy, clear and reset under the lock, so actions posted while this request is built
            // start a new batch.
            actions = new ArrayList<>(mPendingActions);
            mPendingActions.clear();
            mSendScheduled = false;
        }
        if (actions.isEmpty()) {
            return;
        }
        final byte[] body;
        try {
            // If the body cannot be built, every action in the batch fails with BAD_DATA, nothing
            // is sent and the blocker is not told.
            body = mRequestBuilder.buildBody(actions).getBytes(UTF_8);
        } catch (JSONException e) {
            FuseLog.e(TAG, "Could not build the request", e);
            fail(actions, FuseError.BAD_DATA);
            return;
        }
        // The blocker is told only about requests that are actually enqueued.
        mActionBlocker.onRequestSent();
        // Elapsed-realtime start, so the duration stamped on the response spans queueing, network
        // and parsing.
        final long start = SystemClock.elapsedRealtime();
        // No error listener is given; failures arrive through the overridden deliverError.
        Request<Response> request = new Request<Response>(Request.Method.POST, mRequestBuilder.getUrl(), null) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body;
            }

            /**
             * Runs on Volley's network thread, so the handlers do their work (VAST downloads among
             * it) off the main thread.
             */
            @Override
            protected com.mopub.volley.Response<Response> parseNetworkResponse(NetworkResponse networkResponse) {
                Response response;
                try {
                    // Any parse exception becomes a ParseError, which toFuseError maps to BAD_DATA
                    // for every action.
                    response = mResponseParser.parse(new String(networkResponse.data, UTF_8));
                } catch (Exception e) {
                    return com.mopub.volley.Response.error(new ParseError(e));
                }
                response.setRequestDuration(SystemClock.elapsedRealtime() - start);
                // The actions travel with the response so notifyListeners can reach their
                // listeners later.
                response.setRequestActions(actions);
                // All handlers finish before success is returned, so no listener hears of a
                // response before the handlers have processed it.
                handle(response);
                return com.mopub.volley.Response.success(response, null);
            }

            @Override
            protected void deliverResponse(Response response) {
                notifyListeners(response);
            }

            @Override
            public void deliverError(VolleyError error) {
                FuseLog.w(TAG, "Request failed: " + error);
                // A single network failure fails the whole batch, giving each action the same
                // error.
                fail(actions, toFuseError(error));
            }
        };
        request.setShouldCache(false);
        // Zero retries: a POST that times out is not resent.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(request);
    }

    /**
     * One response at a time, though Volley has several network threads.
     */
    private void handle(@NonNull Response response) {
        synchronized (mResponseHandlers) {
            // Two passes: every handler's handleResponse runs before any onPostHandle, so
            // post-handling sees the work of all handlers.
            for (ResponseHandler handler : mResponseHandlers) {
                handler.handleResponse(response);
            }
            for (ResponseHandler handler : mResponseHandlers) {
                handler.onPostHandle(response);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(@NonNull Response response) {
        for (Action action : response.requestActions) {
            // Actions posted without a listener get no callback.
            if (action.listener != null) {
                action.listener.onActionRequestCompleted(action.listener.object, response);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void fail(@NonNull List<Action> actions, @NonNull FuseError error) {
        for (Action action : actions) {
            if (action.listener != null) {
                action.listener.onActionRequestFailed(action.listener.object, error);
            }
        }
    }

    @NonNull
    private static FuseError toFuseError(@NonNull VolleyError error) {
        // Checked in order: ParseError gives BAD_DATA; no connection or timeout gives
        // NOT_CONNECTED; any other error that carries an HTTP response, such as a 500, gives
        // SERVER_ERROR; the rest give REQUEST_FAILED.
        if (error instanceof ParseError) {
            return FuseError.BAD_DATA;
        }
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            return FuseError.NOT_CONNECTED;
        }
        if (error.networkResponse != null) {
            return FuseError.SERVER_ERROR;
        }
        return FuseError.REQUEST_FAILED;
    }
}
