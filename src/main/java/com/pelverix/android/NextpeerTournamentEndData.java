package com.pelverix.android;

import java.util.List;

/**
 * @class NextpeerTournamentEndData
 *
 * Holds information about a tournament that has ended.
 */
public final class NextpeerTournamentEndData {
    /**
     * The unique identifier of the tournament which just finished. Can be used as a reference to the tournament.
     */
    public final String tournamentUuid;

    /**
     * The current player, as an object.
     */
    public final NextpeerTournamentPlayer currentPlayer;

    /**
     * The opponent players, as objects.
     */
    public final List<NextpeerTournamentPlayer> opponents;

    /**
     * The total number of players in this tournament.
     */
    public final int tournamentTotalPlayers;

    public NextpeerTournamentEndData(String tournamentUuid,
            NextpeerTournamentPlayer currentPlayer,
            List<NextpeerTournamentPlayer> opponents,
            int tournamentTotalPlayers) {
        this.tournamentUuid = tournamentUuid;
        this.currentPlayer = currentPlayer;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.opponents = opponents;
        this.tournamentTotalPlayers = tournamentTotalPlayers;
    }

    /**
     * Equality uses only tournamentUuid, and two null uuids count as equal. Players and player
     * count are ignored.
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

        NextpeerTournamentEndData another = (NextpeerTournamentEndData) obj;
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
        // Must match equals, so only the uuid is hashed. A null uuid hashes to 31.
        return 31 + ((tournamentUuid == null) ? 0 : tournamentUuid.hashCode());
    }

    @Override
    public String toString() {
        return "NextpeerTournamentEndData [tournamentUuid=" + tournamentUuid + "]";
    }
}
