package com.pelverix.android;

/**
 * Connect information.
 */
final class MessageConnect extends TablerMessage {

    /** Player join information. */
    private String host;
    private String playerId;
    private int serverPort;
    private int seat;
    private String sessionToken;
    private int sequence;
    
    public MessageConnect() {
        super(MessageType.Connect);
    }
    
    public final String getHost() {
        return host;
    }
    
    public final void setHost(final String host) {
        this.host = host;
    }
    
    public final String getPlayerId() {
        return playerId;
    }
    
    public final void setPlayerId(final String playerId) {
        this.playerId = playerId;
    }
    
    public final int getServerPort() {
        return serverPort;
    }
    
    public final void setServerPort(final int serverPort) {
        this.serverPort = serverPort;
    }
    
    public final int getSeat() {
        return seat;
    }
    
    public final void setSeat(final int seat) {
        this.seat = seat;
    }
    
    public final String getSessionToken() {
        return sessionToken;
    }
    
    public final void setSessionToken(final String sessionToken) {
        this.sessionToken = sessionToken;
    }
    
    public final int getSequence() {
        return sequence;
    }
    
    public final void setSequence(final int sequence) {
        this.sequence = sequence;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageConnect that = (MessageConnect) another;
        return compareArrays(
                playerId.compareTo(that.playerId),
                serverPort - that.serverPort,
                host.compareTo(that.host),
                sessionToken.compareTo(that.sessionToken),
                seat - that.seat,
                sequence - that.sequence);
    }
}
