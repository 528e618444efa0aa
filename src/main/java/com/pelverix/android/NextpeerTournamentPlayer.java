/*
 * Holds the data for one tournament player. equals and hashCode depend only on playerId.
 * isCurrentUser compares playerId with the user id of the loaded profile and caches the answer
 * once a profile is available.
 */
package com.pelverix.android;

import android.text.TextUtils;

/**
 * @class NextpeerTournamentPlayer
 *
 * Holds data about a player in a tournament.
 */
public final class NextpeerTournamentPlayer {
    /**
     * The ID of the player.
     */
    public final String playerId;

    /**
     * The human readable player name.
     */
    public final String playerName;

    /**
     * The URL of the player image.
     */
    public final String playerImageUrl;

    /**
     * Is the player a bot.
     */
    public final boolean playerIsBot;

    /**
     * Becomes true only after a real comparison is stored in isCurrentUserCached, so an unresolved
     * player asks ProfileManager again on every call.
     */
    private boolean isCurrentUserResolved;
    private boolean isCurrentUserCached;

    public NextpeerTournamentPlayer(String playerId, String playerName, String playerImageUrl, boolean playerIsBot) {
        this.isCurrentUserResolved = false;
        this.isCurrentUserCached = false;
        this.playerId = playerId;
        this.playerName = playerName;
        this.playerImageUrl = playerImageUrl;
        this.playerIsBot = playerIsBot;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        NextpeerTournamentPlayer another = (NextpeerTournamentPlayer) obj;
        if (playerId == null) {
            if (another.playerId != null) {
                return false;
            }
        } else if (!playerId.equals(another.playerId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals, so equal ids give equal hashes; a null id hashes to 31.
        return 31 + ((playerId == null) ? 0 : playerId.hashCode());
    }

    public boolean isCurrentUser() {
        // If ProfileManager.getInstance() is null, nothing is resolved and the stored false is
        // returned. A null profile also returns false without caching, so a call made after the
        // profile loads can still return true.
        if (!isCurrentUserResolved) {
            ProfileManager session = ProfileManager.getInstance();
            if (session != null) {
                UserProfile userSession = session.getProfile();
                if (userSession == null) {
                    return false;
                }

                // TextUtils.equals treats two nulls as equal, so a null playerId matches a null
                // profile user id.
                isCurrentUserCached = TextUtils.equals(playerId, userSession.player.userId);
                isCurrentUserResolved = true;
            }
        }

        return isCurrentUserCached;
    }

    @Override
    public String toString() {
        return "NextpeerTournamentPlayer [playerId=" + playerId + ", playerName=" + playerName + "]";
    }
}
