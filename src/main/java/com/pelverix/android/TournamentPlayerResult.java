/*
 * Holds one player's outcome in a tournament (the player, the score, whether they are still
 * playing and whether they forfeited), with a comparator that ranks results by score from highest
 * to lowest.
 */
package com.pelverix.android;

import java.util.Comparator;

final class TournamentPlayerResult {
	    
	static final class TournamentPlayerResultScoreComparator implements Comparator<TournamentPlayerResult> {
			
	        @Override
	        public final int compare(TournamentPlayerResult left, TournamentPlayerResult right) {
	        	
	        	int retValue = 0;
	        	
	        	// Subtracting left from right gives a descending order: with scores 40 and 70 the
	        	// result is 30, so the 70 result sorts first. A null entry sorts after any
	        	// non-null one, and two nulls compare equal.
	        	if (left != null && right != null) {
	        		
	        		// Revert the order so the highest will be the first
	        		retValue = right.score - left.score;
	        		
	        	} else if (left == null && right != null) {
	        		// Right is at the top
	        		retValue = 1;
	        	} else if (left != null && right == null) {
	        		// Left is at the top
	        		retValue = -1;
	        	}
	        	return retValue;
	        }
	    }
		
		public final int score;
		public final TournamentPlayer player;
		public final boolean isStillPlaying;
		public final boolean didForfeit;

		public TournamentPlayerResult(TournamentPlayer player, int score, boolean isStillPlaying, boolean forfeit) {
			this.player = player;
			this.score = score;
			this.isStillPlaying = isStillPlaying;
			this.didForfeit = forfeit;
		}

		public final String toString () {
			
			final StringBuffer outStringBuffer = new StringBuffer ();
			
			outStringBuffer.append ("NPTournamentPlayerResult") // Append type
				.append ("plaer[" + (player != null ? player.toString() : "NULL") + "] ")
				.append ("score[" + Integer.toString (score) + "] ")
				.append ("isStillPlaying[" + Boolean.toString (isStillPlaying) + "] ")
				.append ("didForfeit[" + Boolean.toString (didForfeit) + "]");
			
			return outStringBuffer.toString ();
		}
		
}
