/*
 * Holds one tournament match as read from JSON through the Gson field names, with lazily cached
 * derived views. The status code is mapped to MatchStatus once and kept. The players are copied
 * and sorted once by TournamentMatchPlayer's comparator. Both caches are transient, so they are
 * not serialized, and isValid combines field checks with each player's own isValid.
 */
package com.pelverix.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An instance of a match of a tournament. It contains general information about the match
 *
 */
final class TournamentMatch {

    @com.google.gson.annotations.SerializedName("creator")
    public final String creator;
    @com.google.gson.annotations.SerializedName("matchId")
    public final int matchId;
    @com.google.gson.annotations.SerializedName("secondsLeft")
    public final int secondsLeft;
    @com.google.gson.annotations.SerializedName("status")
    private final int status;
    @com.google.gson.annotations.SerializedName("players")
    public final ArrayList<TournamentMatchPlayer> players;
    @com.google.gson.annotations.SerializedName("tournamentId")
    public final String tournamentId;
    @com.google.gson.annotations.SerializedName("limit")
    public final int limit;




    /**
     * Both caches are filled on first use and never refreshed, so a later change to the players
     * list does not show in the sorted copy.
     */
    private transient MatchStatus cachedStatus = null;
    private transient ArrayList<TournamentMatchPlayer> cachedSortedPlayers = null;

    public TournamentMatch(String creator, int matchId, int limit, int status, ArrayList<TournamentMatchPlayer> players, String tournamentId) {
        super();
        this.creator = creator;
        this.matchId = matchId;
        // A match built by this constructor always fails isValid's secondsLeft >= 0 check.
        this.secondsLeft = -999;
        this.status = status;
        this.players = players;
        this.tournamentId = tournamentId;
        this.limit = limit;
    }

    public final ArrayList<TournamentMatchPlayer> getSortedPlayers() {

        if (cachedSortedPlayers == null) {
            // Sorts a copy, so the players list keeps its own order.
            cachedSortedPlayers = new ArrayList<TournamentMatchPlayer>(players);
            Collections.sort(cachedSortedPlayers, new TournamentMatchPlayer.TournamentMatchPlayerComparator());
        }

        return cachedSortedPlayers;

    }

    /**
     * Return the match status
     *
     * @return {@link MatchStatus}
     */
    public final MatchStatus getStatus() {
        if (cachedStatus == null) {
            cachedStatus = MatchStatus.fromValue(this.status);
        }

        return cachedStatus;
    }

    public final boolean isValid() {
        boolean valid = true;

        // Empty players, a blank creator or tournament id, a negative limit or secondsLeft, or an
        // unknown status all fail; for example, status 4 has no constant and maps to Unknown.
        valid = valid && (players != null && players.size() > 0 && !TextUtils.isEmpty(creator) && limit >= 0  && secondsLeft >= 0 && this.getStatus() != MatchStatus.NPTournamentMatchInfoStatusTypeUnknown && !TextUtils.isEmpty(tournamentId));

        if (valid) {
            // Stops at the first invalid player.
            for(TournamentMatchPlayer player : players) {
                valid = valid && player.isValid();

                if (!valid) {
                    break;
                }
            }
        }

        return valid;
    }

    /**
     * Matches of a tournament have different statuses to describe their state.
     *
     */
    public enum MatchStatus {

        NPTournamentMatchInfoStatusTypeUnknown(0), NPTournamentMatchInfoStatusTypeOpen(1), NPTournamentMatchInfoStatusTypeClosed(2), NPTournamentMatchInfoStatusTypeExpired(3), NPTournamentMatchInfoStatusTypeArchived(5);

        private final int value;

        MatchStatus(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Falls back to Unknown rather than null, so getStatus never returns null and its cache is
         * filled on the first call.
         */
        public static MatchStatus fromValue(int value) {
            for (MatchStatus candidate : MatchStatus.values()) {
                if (candidate.value == value) {
                    return candidate;
                }
            }

            return NPTournamentMatchInfoStatusTypeUnknown;
        }
    }


}
