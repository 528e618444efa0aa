/*
 * Carries a server-defined custom message as a key-value map plus a raw byte array. Two such
 * messages are compared by the bytes first, then by the map.
 */
package com.pelverix.android;

import java.util.Arrays;
import java.util.Map;

/**
 * Contains a custom message from the server.
 */
final class MessageTournamentCustom extends TablerMessage {

    /** The message contents. */
    private Map<String, Object> messageContent;
    
    /** A custom buffer. */
    private byte[] customBuffer;
    
    public MessageTournamentCustom() {
        super(MessageType.TournamentCustomMessage);
    }

    public final Map<String, Object> getMessageContent() {
        return messageContent;
    }
    
    public final void setMessageContent(final Map<String, Object> messageContent) {
        this.messageContent = messageContent;
    }

    public final byte[] getCustomBuffer() {
        return customBuffer;
    }
    
    public final void setCustomBuffer(final byte[] customBuffer) {
        this.customBuffer = customBuffer;
    }
    
    @Override
    public final int compareTo(final TablerMessage another) {
        final MessageTournamentCustom that = (MessageTournamentCustom) another;
        final int customBufferDelta;
        
        // if arrays are of different length then this is non zero
        if (this.customBuffer.length - that.customBuffer.length != 0) {
            // Length decides first: 10 bytes against 8 gives 2, without looking at the contents.
            customBufferDelta = this.customBuffer.length - that.customBuffer.length;
        } else {
            // compare each item in the array
            int tmp = 0;
            for (int i = 0; i < this.customBuffer.length; i++) {
                if (this.customBuffer[i] != that.customBuffer[i]) {
                    // The first differing byte decides using signed values: 0x10 against 0x7F
                    // gives 16 - 127 = -111, and (byte) 0x80 counts as -128.
                    tmp = this.customBuffer[i] - that.customBuffer[i];
                    break;
                }
            }
            // This stays 0 when every byte matches, including for two empty arrays; both arrays
            // must be non-null.
            customBufferDelta = tmp;
        }

        return compareArrays(
                customBufferDelta,
                compareMaps(messageContent, that.messageContent));
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the bytes as a decimal list, since an array's own toString shows
        // only its type and hash.
        return "NPTablerMessageTournamentCustom [_messageContent=" + messageContent + ", _customBuffer=" + Arrays.toString(customBuffer) + "]";
    }
}
