/*
 * Holds the match id of a match-expired push message, read from a Bundle or from the message's
 * properties, and writes it back under "matchId" into the extras built for the notification.
 */
package com.pelverix.android;

import android.os.Bundle;

/**
 * Push payload carrying a match id, which is copied into the notification's extras {@link Bundle}.
 */
public final class MatchExpiredPayload extends PushMessageHandler {

    public final int matchId;

    public MatchExpiredPayload(final Bundle data) {
        super();
        this.matchId = BundleUtils.getInt(data, "matchId");
    }

    public MatchExpiredPayload(final PushMessage message) {
        super();
        // A missing matchId defaults to "", so parseInt throws NumberFormatException, which the
        // notification poster catches as an IllegalArgumentException.
        this.matchId = Integer.parseInt(BundleUtils.getString(message.properties, "matchId", ""));
    }

    @Override
    public final Bundle handle(final Bundle extras) {
        extras.putInt("matchId", this.matchId);
        return extras;
    }

    @Override
    public final PushMessageType getMessageType() {
        return PushMessageType.NPPushMessageTypeMatchExpired;
    }

}
