/*
 * Reports a change in a room: a status code, the id of the player concerned and a map of further
 * player details. The comparison looks only at the status and the player map.
 */
package com.pelverix.android;

import java.util.Map;

/**
 * Updates room details by a room status update.
 */
final class MessageRoomUpdate extends TablerMessage {

    /**
     * The player id that joined/left.
     */
    private String playerId;
    
    /**
     * The room status.
     */
    private int status;
    
    /**
     * Any additional player details that might be relevant.
     */
    private Map<String, Object> player;
    
    public MessageRoomUpdate() {
        super(MessageType.RoomUpdate);
    }
    
    public final int getStatus() {
        return status;
    }
    
    public final void setStatus(final int status) {
        this.status = status;
    }
    
    public final void setPlayerId(final String playerId) {
        this.playerId = playerId;
    }

    public final void setPlayer(final Map<String, Object> player) {
        this.player = player;
    }
    
    public final Map<String, Object> getPlayer() {
        return player;
    }
    
    public final String getPlayerId() {
        return playerId;
    }

    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageRoomUpdate that = (MessageRoomUpdate) another;
        // playerId plays no part here: only the status delta and the compareMaps result on the two
        // player maps are passed to compareArrays.
        return compareArrays(
            status - that.status, 
            compareMaps(player, that.player));
    }

    @Override
    public final String toString() {
        // Unlike compareTo, the string also includes playerId.
        return "NPTablerMessageRoomUpdate [_player=" + player + ", _status=" + status + ", _playerId=" + playerId + "]";
    }
}
