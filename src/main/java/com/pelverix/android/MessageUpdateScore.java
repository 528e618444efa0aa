/*
 * Holds a score update: an integer score plus a byte marking whether it is final. Updates are
 * compared by score, then by that marker.
 */
package com.pelverix.android;

/**
 * Update score message.
 */
final class MessageUpdateScore extends TablerMessage {

    /** The score to set */
    private int score;
    
    /** Is this a final score update? */
    private byte isFinal;
    
    public MessageUpdateScore() {
        super(MessageType.UpdateScore);
    }
    
    public final int getScore() {
        return score;
    }
    
    public final void setScore(final int score) {
        this.score = score;
    }
    
    public final byte getFinal() {
        return isFinal;
    }
    
    public final void setFinal(final byte isFinal) {
        this.isFinal = isFinal;
    }

    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageUpdateScore that = (MessageUpdateScore) another;
        // Scores of 120 and 100 give 20 in the first slot. The byte is widened to int, so a final
        // marker of 1 against 0 gives 1.
        return compareArrays(
                this.score - that.score,
                this.isFinal - that.isFinal);
    }

    @Override
    public final String toString() {
        return "NPTablerMessageUpdateScore [_score=" + score + ", _isFinal=" + isFinal + "]";
    }
}
