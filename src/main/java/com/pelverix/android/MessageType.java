package com.pelverix.android;

/**
 * Represents each of the message types.
 */
enum MessageType {
    
    Connect(13),
    Event(2),
    TournamentCustomMessage(3), 
    RoomUpdate(5),
    RoomDetails(6), 
    RoomJoin(7), 
    UpdateScore(8), 
    TournamentOverWithRanks(9), 
    MatchJoin(12),
    RecordingControl(14);
    
    /** The message code. */
    private final int code;

    /**
     * Initialize a message type w/ a code.
     *
     * @param code the underlying code.
     */
    private MessageType(final int code) {
        this.code = code;
    }
    
    /**
     * Locate a message by the code.
     *
     * @param code the message code.
     * @return the matching message type, or null if none matches.
     */
    public static MessageType fromCode(final int code) {
        for (MessageType msg : values()) {
            if (msg.code == code) {
                return msg;
            }
        }
        
        return null;
    }

    /**
     * @return the message code.
     */
    public final int getCode() {
        return code;
    }
}
