/*
 * Holds a room as the server describes it: name, id, limit, type, tournament time limit, extra
 * data and the players already present. The map and the list start out empty rather than null,
 * though their setters can replace them with any value. compareTo weighs the scalar fields, then
 * the name, then the extra data and the player list.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room details (id, players etc).
 */
final class MessageRoomDetails extends TablerMessage {
    
    /** The room name */
    private String roomName;

    /** The room id. */
    private int roomId;
    
    /** the limit of the room. */
    private int roomLimit;
    
    /** The room type. */
    private int roomType;
    
    /** Tournament time limit. */
    private int tournamentTimeLimit;
    
    /** Any extra data that may be sent from server */
    private Map<String, Object> extraData = new HashMap<String, Object>();
    
    /** List of players that are already in */
    private List<TournamentPlayer> existingPlayers = new ArrayList<TournamentPlayer>();

    public MessageRoomDetails() {
        super(MessageType.RoomDetails);
    }
    
    public final int getRoomId() {
        return roomId;
    }
    
    public final void setRoomId(final int roomId) {
        this.roomId = roomId;
    }
    

    public final String getRoomName() {
        return roomName;
    }

    public final void setRoomName(final String roomName) {
        this.roomName = roomName;
    }

    /**
     * Returns the held list itself, so changes made through it alter this message and its
     * comparisons.
     */
    public final List<TournamentPlayer> getExistingPlayers() {
        return existingPlayers;
    }

    public final void setExistingPlayers(final List<TournamentPlayer> existingPlayers) {
        this.existingPlayers = existingPlayers;
    }

    public final Map<String, Object> getExtraData() {
        return extraData;
    }
    
    public final void setExtraData(final Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public final int getRoomLimit() {
        return roomLimit;
    }

    public final void setRoomLimit(final int roomLimit) {
        this.roomLimit = roomLimit;
    }

    public final int getRoomType() {
        return roomType;
    }

    public final void setRoomType(final int roomType) {
        this.roomType = roomType;
    }

    public final int getTournamentTimeLimit() {
        return tournamentTimeLimit;
    }

    public final void setTournamentTimeLimit(final int tournamentTimeLimit) {
        this.tournamentTimeLimit = tournamentTimeLimit;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageRoomDetails that = (MessageRoomDetails) another;
        // "wraith" is left out of the comparison, on copies so that both messages keep it
        final Map<String, Object> mine = new HashMap<String, Object>(extraData);
        final Map<String, Object> theirs = new HashMap<String, Object>(that.extraData);
        // Because the key is removed on both copies, a message holding "wraith" and one without it
        // compare alike on the map. Both extraData maps must be non-null for the HashMap copies.
        mine.remove("wraith");
        theirs.remove("wraith");
        // These deltas go to compareArrays in this order; roomName must be set on this side. Rooms
        // with ids 10 and 12 give -2 in the first slot.
        return compareArrays(
                roomId - that.roomId,
                roomLimit - that.roomLimit,
                roomType - that.roomType,
                tournamentTimeLimit - that.tournamentTimeLimit,
                roomName.compareTo(that.roomName),
                roomId - that.roomId,
                compareMaps(mine, theirs),
                compareLists(existingPlayers, that.existingPlayers)
                );
    }

    @Override
    public final String toString() {
        // Prints every field, including the whole extra data map and player list.
        return "NPTablerMessageRoomDetails [_roomId=" + roomId + ", _roomLimit=" + roomLimit + ", _roomType=" + roomType + ", _tournamentTimeLimit="
                + tournamentTimeLimit + ", _roomName=" + roomName + ", _extraData=" + extraData + ", _existingPlayers=" + existingPlayers + "]";
    }
}
