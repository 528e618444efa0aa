package com.pelverix.android;

/**
 * @class NextpeerTournamentPlayerResult
 *
 * Contains the data specific to a single result achieved by a player in a particular tournament.
 */
public final class NextpeerTournamentPlayerResult {
    /**
     * The player this result belongs to.
     */
    public final NextpeerTournamentPlayer player;

    /**
     * Indicates whether this player is still playing.
     */
    public final boolean isStillPlaying;

    /**
     * Indicates whether the player forfeited the tournament.
     */
    public final boolean didForfeit;

    /**
     * The score of the player.
     */
    public final int score;

    /**
     * Plain value holder with no equals override, so two results compare by identity.
     */
    public NextpeerTournamentPlayerResult(NextpeerTournamentPlayer player, boolean isStillPlaying, boolean didForfeit, int score) {
        this.player = player;
        this.isStillPlaying = isStillPlaying;
        this.didForfeit = didForfeit;
        this.score = score;
    }
}
