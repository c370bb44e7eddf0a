package com.zalvebex.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.log.FuseLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report to the server: its type, its payload and who hears the server's answer.
 */
public class Action {
    @NonNull
    public final ActionType type;
    @NonNull
    public final Params params;
    @Nullable
    public final ActionListener listener;

    /**
     * The params object is kept as given, so a put on it before the body is built still ends up in
     * the request.
     */
    public Action(@NonNull ActionType type, @NonNull Params params, @Nullable ActionListener listener) {
        this.type = type;
        this.params = params;
        this.listener = listener;
    }

    /**
     * The payload, as JSON.
     */
    public static class Params {
        /**
         * Made empty with each Params and never replaced; only put fills it.
         */
        @NonNull
        public final JSONObject json = new JSONObject();

        /**
         * Takes any JSON value: a string, a number, a boolean, a JSONObject or a JSONArray. A
         * value that JSON cannot hold, such as NaN, is logged and left out.
         */
        public Params put(@NonNull String key, @Nullable Object value) {
            try {
                // A null value removes the key instead of storing JSON null.
                json.put(key, value);
            } catch (JSONException e) {
                FuseLog.e("Action.Params", "Could not put " + key + " = " + value, e);
            }
            // Returns this even when the put failed, so calls can chain: new Params().put("a",
            // 1).put("b", 2).
            return this;
        }
    }

    /**
     * Hears the server's answer to an action, with the object it was made for.
     */
    public abstract static class ActionListener<T> {
        /**
         * Package-private, so only code in com.zalvebex.api reads it.
         */
        final T object;

        public ActionListener(T object) {
            this.object = object;
        }

        public abstract void onActionRequestCompleted(T object, Response response);

        public abstract void onActionRequestFailed(T object, @NonNull FuseError error);
    }
}
