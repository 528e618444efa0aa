package com.pelverix.android;

/**
 * Request body identifying the user and the game.
 */
final class AuthRequest {

    @com.google.gson.annotations.SerializedName("userUuid")
    private final String userUuid;
    
    @com.google.gson.annotations.SerializedName("gameId")
    private final int gameId;
        
    @com.google.gson.annotations.SerializedName("capabilities")
    private final int capabilities;
    
    /**
     * Initialize a new request object
     * @param userUuid - the user's UUID
     * @param gameId - the current game id
     */
    public AuthRequest(String userUuid, int gameId) {
        this.userUuid = userUuid;
        this.gameId = gameId;
        this.capabilities = 0;
    }
    
}
