package com.pelverix.android;

import java.lang.reflect.Type;
import java.util.Comparator;

final class TournamentMatchPlayer extends TournamentPlayer {
	
    /**
     * The numeric values are the codes that fromValue matches. Changing one changes how incoming
     * status codes are read.
     */
    public enum TournamentMatchPlayerStatus {
    	
    	NPTournamentMatchPlayerStatusTypeCreated(1),
	   	NPTournamentMatchPlayerStatusTypeInvited(2),
	   	NPTournamentMatchPlayerStatusTypeAccepted(3),
	   	NPTournamentMatchPlayerStatusTypePlayed(4),
	   	NPTournamentMatchPlayerStatusTypeQuit(5),
	   	NPTournamentMatchPlayerStatusTypeDeclined(6),
	   	NPTournamentMatchPlayerStatusTypeArchived(7);
    	
    	private int value;
    	
    	private TournamentMatchPlayerStatus(int value) {
    	    this.value = value;
    	}

    	public final int getValue() {
    	    return this.value;
    	}

    	/**
    	 * Returns null for a code no constant carries, so callers must supply their own fallback.
    	 */
    	public static TournamentMatchPlayerStatus fromValue(int value) {
    	    for (TournamentMatchPlayerStatus v : values()) {
	    		if (v.value == value) {
	    		    return v;
	    		}
    	    }
    	    return null;
    	}
        
    }
    
    static final class TournamentMatchPlayerDeserializer implements com.google.gson.JsonDeserializer {

		@Override
		public final Object deserialize(com.google.gson.JsonElement jElement, Type type, com.google.gson.JsonDeserializationContext context) {

			// Retrieve the json object from the element
			com.google.gson.JsonObject jPlayer = jElement.getAsJsonObject();
			
			// -999 is the "no score" sentinel. isValid accepts it beside non-negative scores, and
			// getSortScore returns it to sink pending players.
			int score = -999;
			int highScore = -999;
            boolean isRecording = false;
			TournamentMatchPlayerStatus status = TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeCreated;
			String name = null;
            String imageUrl = null;
			String userId = null;
            
			com.google.gson.JsonElement jTemp = jPlayer.get("name");
			if (jTemp != null) {
				name = jTemp.getAsString();
			}
            
			jTemp = jPlayer.get("imageUrl");
			if (jTemp != null) {
				imageUrl = jTemp.getAsString();
			}
            
			jTemp = jPlayer.get("recording");
			if (jTemp != null) {
				isRecording = jTemp.getAsInt() == 1;
			}

            // Try a couple of keys to retrieve the player's user id
            // We support a couple of different formats, so we need to cover the different keys
            String[] possibleKeys = new String[] { "id", "userId", "userUuid" };
            // The first key present wins in the listed order; later keys are ignored even when
            // they are also present.
            for (String key : possibleKeys) {
                if (jPlayer.has(key)) {
                    userId = jPlayer.get(key).getAsString();
                    break;
                }
            }
			
			jTemp = jPlayer.get("score");
			if (jTemp != null) {
				score = jTemp.getAsInt();
			}
            
            // Without matchHighScore the high score copies score, so it stays -999 when score is
            // also absent.
            if (jPlayer.has("matchHighScore")) {
                highScore = jPlayer.get("matchHighScore").getAsInt();
            } else {
                highScore = score;
            }
			
			jTemp = jPlayer.get("status");
			if (jTemp != null) {
				status = TournamentMatchPlayerStatus.fromValue(jTemp.getAsInt());
				// An unknown status code falls back to Created, which makes the player count as
				// pending.
				if (status == null) {
					status = TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeCreated;
				}
			}
			
			TournamentMatchPlayer retValue = new TournamentMatchPlayer(score, highScore, status, name, userId, imageUrl, isRecording);
			return retValue;
		}
    }

    // Final vars
    public final TournamentMatchPlayerStatus status;
    
	// Private vars
	private final int mScore;
	private final int mHighScore;

    public TournamentMatchPlayer(int score, int highScore, TournamentMatchPlayerStatus status, String name, String userId, 
            String imageUrl, boolean isRecording) {
        super(name, userId, imageUrl, isRecording);
        
        mHighScore = highScore;
        mScore = score;
        
        this.status = status;
    }

    /**
     * @return The computed sorting score
     */
    public final int getSortScore() {
    	// If the current state of the player is still pending, the player will be at the bottom
    	return isPending() ? -999 : mHighScore;
    }
    
	@Override
	public final boolean isValid() {
		// A negative score other than the -999 sentinel makes the player invalid.
		return super.isValid() && status != null && (mScore >= 0 || mScore == -999);
	}
	
    /**
     * Played, Quit, Declined and Archived are not pending and so sort by their high score.
     */
    public final boolean isPending() {
        return status == TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeCreated || status == TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeInvited || status == TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeAccepted;
    }
	
    @Override
    public final String toString() {
        if (name != null && getUserId() != null) {
            return "NPTournamentMatchPlayer id[" + getUserId() + "] name[" + name + "] status[" + status.getValue() + "]";
        }

        return super.toString();
    }
    
    /**
     * Orders highest sort score first, then players at -999 (pending or scoreless), with null
     * entries after all non-null ones.
     */
    static final class TournamentMatchPlayerComparator implements Comparator<TournamentMatchPlayer> {
        
    	@Override
        public final int compare(TournamentMatchPlayer left, TournamentMatchPlayer right) {
            
    		int retValue = 0;
    		
    		if (left != null && right != null) {
    			
    			// Check if both players are still at a pending state
    			// If so, we need to handle accepted and declined differently
    			if (left.isPending() && right.isPending()) {
    				
    				// Check if this is the declined case
    				boolean wasLeftDeclined = left.status == TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeDeclined;
    				boolean wasRightDeclined = right.status == TournamentMatchPlayerStatus.NPTournamentMatchPlayerStatusTypeDeclined;
    				if (wasLeftDeclined != wasRightDeclined) {
    					
    					// Set 1 if left is declined and -1 if right is declined
    					retValue = wasLeftDeclined ? 1 : -1;
    				}
    				
    				// Otherwise, we consider this to be equal
    				
    			} else {
	    			// Revert the order so the highest will be the first
	    			int localScore = left.getSortScore();
	    			int remoteScore = right.getSortScore();
	    			// Example: left 50 and right 80 give 80 - 50 = 30, so right sorts before left.
	    			if (localScore != -999 && remoteScore != -999) {
	    				retValue = remoteScore - localScore;
	    			} else if (localScore == -999 && remoteScore != -999) {
	    				// Remote player is at the top
	    				retValue = 1;
	    			} else if (localScore != -999 && remoteScore == -999) {
	    				// Local player is at the top
	    				retValue = -1;
	    			}
	    			// Otherwise, both stays at the bottom, so we assume that they are equal
    			}
    			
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
	
}
