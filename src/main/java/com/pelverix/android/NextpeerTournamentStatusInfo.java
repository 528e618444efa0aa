package com.pelverix.android;

import java.util.List;

/**
 * @class NextpeerTournamentStatusInfo
 *
 * Status information of a tournament.
 */
public final class NextpeerTournamentStatusInfo {
    /**
     * The player results as a sorted list.
     */
    public final List<NextpeerTournamentPlayerResult> sortedResults;

    public NextpeerTournamentStatusInfo(List<NextpeerTournamentPlayerResult> sortedResults) {
        // Stored in the order given; this class does no sorting.
        this.sortedResults = sortedResults;
    }
}
