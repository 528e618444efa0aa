/*
 * Holds the match id of a match-invite push message, read from a Bundle or from the message's
 * properties, and writes it back under "matchId" into the extras built for the notification.
 */
package com.pelverix.android;

import android.os.Bundle;

/**
 * Push payload carrying a match id, which is copied into the notification's extras {@link Bundle}.
 */
public final class MatchInvitePayload extends PushMessageHandler {

    public final int matchId;

    public MatchInvitePayload(final Bundle data) {
        super();
        this.matchId = BundleUtils.getInt(data, "matchId");
    }

    public MatchInvitePayload(final PushMessage message) {
        super();
        // A missing matchId defaults to "0", giving 0; a non-numeric value still throws
        // NumberFormatException.
        this.matchId = Integer.parseInt(BundleUtils.getString(message.properties, "matchId", "0"));
    }

    @Override
    public final Bundle handle(final Bundle extras) {
        extras.putInt("matchId", this.matchId);
        return extras;
    }

    @Override
    public final PushMessageType getMessageType() {
        return PushMessageType.NPPushMessageTypeMatchInvite;
    }

}
