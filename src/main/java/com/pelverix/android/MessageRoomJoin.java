/*
 * Describes a request to join a room of a given type and participant limit, together with a
 * tournament name. Such requests are compared by those three values.
 */
package com.pelverix.android;

/**
 * Join a room of a specific type.
 */
final class MessageRoomJoin extends TablerMessage {

    /** The room type. */
    private int roomType;
    
    /** The tournament name. */
    private String tournament;
    
    /** The limit on the number of participants. */
    private int roomLimit;
    
    public MessageRoomJoin() {
        super(MessageType.RoomJoin);
    }
    
    public final int getRoomType() {
        return roomType;
    }
    
    public final void setRoomType(final int roomType) {
        this.roomType = roomType;
    }
    
    public final String getTournament() {
        return tournament;
    }
    
    /**
     * Stores the name in the tournament field, which getTournament and compareTo read.
     */
    public final void setTournament(final String tournamentName) {
        this.tournament = tournamentName;
    }
    
    public final int getRoomLimit() {
        return roomLimit;
    }
    
    public final void setRoomLimit(final int roomLimit) {
        this.roomLimit = roomLimit;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageRoomJoin that = (MessageRoomJoin) another;
        // Type comes first, then limit, then name, each passed as a delta to compareArrays;
        // tournament must be set for String.compareTo. Type 2 against 2 and limit 4 against 6
        // gives -2 in the second slot.
        return compareArrays(
                roomType - that.roomType,
                roomLimit - that.roomLimit,
                tournament.compareTo(that.tournament)
        );
    }

    @Override
    public final String toString() {
        return "NPTablerMessageRoomJoin [_roomType=" + roomType + ", _roomLimit=" + roomLimit + ", _tournament=" + tournament + "]";
    }
}
