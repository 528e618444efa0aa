package com.pelverix.android;

import java.util.List;

/**
 * @class NextpeerTournamentStartData
 *
 * Holds information about the tournament (and the current player and the opponent players).
 */
public final class NextpeerTournamentStartData {
    /**
     * The unique identifier or the tournament as a string. Can be used as a reference to the tournament.
     */
    public final String tournamentUuid;

    /**
     * The human readable name of the tournament.
     */
    public final String tournamentName;

    /**
     * The number of seconds for which you need to play this tournament.
     */
    public final int tournamentTimeSeconds;

    /**
     * The random seed used for this tournament.
     */
    public final int tournamentRandomSeed;

    /**
     * Is the tournament controlled by the game.
     */
    public final boolean tournamentIsGameControlled;

    /**
     * The current player, as an object.
     */
    public final NextpeerTournamentPlayer currentPlayer;

    /**
     * The opponent players, as objects.
     */
    public final List<NextpeerTournamentPlayer> opponents;

    /**
     * The number of players in this tournament.
     */
    public final int numberOfPlayers;

    /**
     * The opponents list is kept as passed, not copied. numberOfPlayers is not checked against its
     * size.
     */
    public NextpeerTournamentStartData(String tournamentUuid,
            String tournamentName,
            int tournamentTimeSeconds,
            int tournamentRandomSeed,
            boolean tournamentIsGameControlled,
            NextpeerTournamentPlayer currentPlayer,
            List<NextpeerTournamentPlayer> opponents,
            int numberOfPlayers) {
        this.tournamentUuid = tournamentUuid;
        this.tournamentName = tournamentName;
        this.tournamentTimeSeconds = tournamentTimeSeconds;
        this.tournamentRandomSeed = tournamentRandomSeed;
        this.tournamentIsGameControlled = tournamentIsGameControlled;
        this.currentPlayer = currentPlayer;
        this.opponents = opponents;
        this.numberOfPlayers = numberOfPlayers;
    }

    /**
     * Equality uses only tournamentUuid, and two null uuids count as equal. Name, time, seed and
     * players are ignored.
     */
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

        NextpeerTournamentStartData another = (NextpeerTournamentStartData) obj;
        if (tournamentUuid == null) {
            if (another.tournamentUuid != null) {
                return false;
            }
        } else if (!tournamentUuid.equals(another.tournamentUuid)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Must match equals. A null uuid hashes to 31.
        return 31 + ((tournamentUuid == null) ? 0 : tournamentUuid.hashCode());
    }

    @Override
    public String toString() {
        return "NextpeerTournamentStartData [tournamentUuid=" + tournamentUuid + ", tournamentName=" + tournamentName + "]";
    }
}
