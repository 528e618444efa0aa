/*
 * Holds the fields of a Connect message as plain settable properties and compares two such
 * messages field by field. The constructor passes MessageType.Connect to the superclass, so every
 * instance carries that type. Nothing is set until the setters are called.
 */
package com.pelverix.android;

/**
 * Connect information.
 */
final class MessageConnect extends TablerMessage {

    /** Player join information. */
    private String packageName;
    private String playerId;
    private int clientType;
    private int clientCapabilities;
    private String sdkVersion;
    private int flags;
    
    public MessageConnect() {
        // Fixes this message's type to Connect, whose code in MessageType is 13.
        super(MessageType.Connect);
    }
    
    public final String getPackageName() {
        return packageName;
    }
    
    public final void setPackageName(final String packageName) {
        this.packageName = packageName;
    }
    
    public final String getPlayerId() {
        return playerId;
    }
    
    public final void setPlayerId(final String playerId) {
        this.playerId = playerId;
    }
    
    public final int getClientType() {
        return clientType;
    }
    
    public final void setClientType(final int clientType) {
        this.clientType = clientType;
    }
    
    public final int getClientCapabilities() {
        return clientCapabilities;
    }
    
    public final void setClientCapabilities(final int clientCapabilities) {
        this.clientCapabilities = clientCapabilities;
    }
    
    public final String getSdkVersion() {
        return sdkVersion;
    }
    
    public final void setSdkVersion(final String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
    
    public final int getFlags() {
        return flags;
    }
    
    public final void setFlags(final int flags) {
        this.flags = flags;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        // The cast requires the other message to be a MessageConnect; any other subclass throws
        // ClassCastException here.
        final MessageConnect that = (MessageConnect) another;
        // Each field gives one delta, passed in this order to compareArrays. The string fields go
        // through String.compareTo, so both messages need playerId, packageName and sdkVersion
        // set. The int fields are subtracted, so a clientType of 3 against 1 gives 2.
        return compareArrays(
                playerId.compareTo(that.playerId),
                clientType - that.clientType,
                packageName.compareTo(that.packageName),
                sdkVersion.compareTo(that.sdkVersion),
                clientCapabilities - that.clientCapabilities,
                flags - that.flags);
    }
}
