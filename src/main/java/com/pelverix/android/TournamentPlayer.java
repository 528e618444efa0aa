package com.pelverix.android;

import android.text.TextUtils;

import java.util.Map;

/**
 * Two players are equal when their user ids match; name, image and recording flag take no part.
 */
class TournamentPlayer {

	// Final vars
	public final String name;
	public final String imageUrl;
	public final boolean isRecording;
	
	// Private vars
	private PlayerIpContainer mPlayersIpcontainer;
	private String mUserId;

    /**
     * Constructor for complete player information.
     * @param name The display name of the player
     * @param userId The Nextpeer user id of the player
     * @param imageUrl The url to the player's image
     * @param isRecording Wheter the player is recording
     */
    public TournamentPlayer(String name, String userId, String imageUrl, boolean isRecording) {
    	this.name = name;
    	mUserId = userId;
    	this.imageUrl = imageUrl;
    	this.isRecording = isRecording;
    }

    /**
     * Create a new instance of {@link TournamentPlayer} using a mapping of all of the objects.
     * @param playerData The player's data, mapped by key.
     */
    public TournamentPlayer(Map<String, Object> playerData) {
    	
        // Values are cast directly, so a non-String under these keys throws ClassCastException.
        if (playerData.containsKey("name")) {
            name = (String) playerData.get("name");
        } else {
            name = null;
        }
        
        // Try a couple of keys to retrieve the player's user id
        // We support a couple of different formats, so we need to cover the different keys
        String[] possibleKeys = new String[] { "id", "userId", "userUuid" };
        mUserId = null;
        // The first key present wins in the listed order, matching the JSON deserializer.
        for (String key : possibleKeys) {
            if (playerData.containsKey(key)) {
                mUserId = (String) playerData.get(key);
                break;
            }
        }

        if (playerData.containsKey("imageUrl")) {
            imageUrl = (String) playerData.get("imageUrl");
        } else {
            imageUrl = null;
        }
        if (playerData.containsKey("recording")) {
            // "recording" must hold an Integer; only the value 1 means true, and an absent key
            // means false.
            isRecording = (Integer) playerData.get("recording") == 1;
        } else {
            isRecording = false;
        }
        
        // Only this constructor builds endpoints; the four-argument constructor leaves
        // getEndpoints returning null.
        String publicAddress = ByteBufferUtils.getString (playerData, "publicUdpHost");
        String internalAddress = ByteBufferUtils.getString (playerData, "internalUdpHost"); 
        Number publicPort = ByteBufferUtils.getNumber (playerData, "publicUdpPort");
        Number internalPort = ByteBufferUtils.getNumber (playerData, "internalUdpPort");
        
        // Create the endpoints
    	mPlayersIpcontainer = PlayerIpContainer.create (publicAddress, publicPort, internalAddress, internalPort);
    }
    
	public boolean isValid() {
	    // The IP container is not part of the validation
	    return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(mUserId) && !TextUtils.isEmpty(imageUrl);
	}
    
    public final String getUserId() {
    	return mUserId;
    }

    public final PlayerIpContainer getEndpoints() {
        return mPlayersIpcontainer;
    }
    
    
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
        
	    TournamentPlayer other = (TournamentPlayer) obj;
	    if (mUserId == null) {
	        if (other.mUserId != null) {
	            return false;
	        }
        	
	    } else if (!mUserId.equals(other.mUserId)) {
	        return false;
	    }
	    
	    return true;
	}
    
	@Override
	public int hashCode() {
		final int prime = 31;
		// The hash uses only the user id so it agrees with equals; a null id hashes to 0.
		int result = ((mUserId == null) ? 0 : mUserId.hashCode()) * prime;
		return result;
	}

	
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "NPTournamentPlayer [name=" + name + ", mUserId=" + mUserId + ", isRecording=" + isRecording + ", mPlayersIpcontainer="
                + mPlayersIpcontainer + "]";
    }
    
}
