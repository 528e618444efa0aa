/*
 * Reports the end of a tournament with an ordered list of rank entries and a score map, both
 * starting empty. Two reports are compared by the ranks first, then by the scores.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sent when the tournament is over. Includes the ranks and the scores.
 */
final class MessageTournamentOverWithRanks extends TablerMessage {

    
    /** The scores. */
    private Map<String, Object> scores = new HashMap<String, Object>();
    
    /** The ranks. */
    private List<String> ranks = new ArrayList<String>();
    
    public MessageTournamentOverWithRanks() {
        super(MessageType.TournamentOverWithRanks);
    }
    
    /**
     * Keeps the given list itself, so later changes to it show up in this message.
     */
    public final void setRanks(final List<String> ranks) {
        this.ranks = ranks;
    }

    public final void setScores(final Map<String, Object> scores) {
        this.scores = scores;
    }

    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageTournamentOverWithRanks that = (MessageTournamentOverWithRanks) another;
        // The rank comparison is passed to compareArrays ahead of the score comparison.
        return compareArrays(
                compareLists(ranks, that.ranks),
                compareMaps(scores, that.scores));   
    }

    @Override
    public final String toString() {
        return "NPTablerMessageTournamentOverWithRanks [_scores=" + scores + ", _ranks=" + ranks + "]";
    }
}
