package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Push notification payload parsed from JSON, together with the state used to build its notification.
 * 
 * @see PushMessageHandler
 * @see NotificationPoster
 */
final class PushMessage {

    /**
     * The payload is mapped onto the public and annotated fields below; the transient fields are
     * not part of it.
     */
    public static PushMessage parse(final String jsonPayload) {
        return new Gson().fromJson(jsonPayload, PushMessage.class);
    }

    @SerializedName("properties")
    public Map<String, String> properties;
    @SerializedName("display")
    public Map<String, String> display;
    @SerializedName("type")
    int messageType;

    /**
     * Filled in by NotificationPoster on the main thread, not from JSON.
     */
    transient String title;
    transient String text;
    transient String ticker;
    transient Context context;
    transient Bundle extras;
    transient NotificationCompat.Builder builder;

    /**
     * Only relevant if {@link #display} is not <code>null</code>
     */
    public final boolean hasText() {
        return display.containsKey("text");
    }

    /**
     * Returns at once; the notification is built later on the main looper, so the context must
     * still be usable then.
     */
    public final void postNotification(final Context context) {
        this.context = context;
        final NotificationPoster runnable = new NotificationPoster(this);
        final Handler mainHandler = new Handler(context.getMainLooper());
        // build and post the notification on the main thread
        mainHandler.post(runnable);
    }
}
