/*
 * Holds the match id that a join request targets, under the MatchJoin type, and compares such
 * messages by that id alone.
 */
package com.pelverix.android;

/**
 * A message to join a specific match.
 */
final class MessageMatchJoin extends TablerMessage {

    /** Match to join. */
    private int matchId;
    
    public MessageMatchJoin() {
        super(MessageType.MatchJoin);
    }
    
    public final int getMatchId() {
        return matchId;
    }
    
    public final void setMatchId(final int matchId) {
        this.matchId = matchId;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageMatchJoin that = (MessageMatchJoin) another;
        // The ids are subtracted, so 7 against 4 gives 3; the cast requires the other message to
        // be a MessageMatchJoin.
        return matchId - that.matchId; 
    }

    @Override
    public final String toString() {
        return "NPTablerMessageMatchJoin [_matchId=" + matchId + "]";
    }
}
